package com.oplus.aiunit.antispam.client;

/**
 * FileName: AntiSpamCallback
 * Description: 返回结果接口
 */
public interface AntiSpamCallback {

    /**
     * module request failed
     * @param errorCode error code
     * @param msg error message
     *
     */
    void onFailure(int errorCode, String msg);

    /**
     * indicates the task is processing.
     *
     * @param result AntiSpamResult with intermediate result
     */
    void onProcess(AntiSpamResult result);

    /**
     * module request successful
     * @param result AntiSpamResult  result
     *
     */
    void onSuccess(AntiSpamResult result);

}
