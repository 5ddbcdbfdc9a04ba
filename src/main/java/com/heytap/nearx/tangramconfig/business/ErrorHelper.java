/*
 * Computes a return code for a config code from its stored version and trace step, and wraps it
 * with the given file in a ConfigResult. A positive stored version means the config is present, so
 * the method returns code 0 at once. Otherwise the current step of the TangramConfigCtrl trace is
 * mapped to -100, -200, 0 or -1.
 */
package com.heytap.nearx.tangramconfig.business;

import android.text.TextUtils;

import com.heytap.nearx.tangramconfig.TangramConfigCtrl;
import com.heytap.nearx.tangramconfig.bean.ConfigTrace;
import com.heytap.nearx.tangramconfig.datasource.DirConfig;

import java.io.File;

import logging.Logger;

/**
 * FileName: ErrorHelper
 * Description: 根据配置版本和配置追踪步骤计算配置结果返回码
 */
public class ErrorHelper {

    private static final String TAG = "CloudConfig-ErrorMr";

    private TangramConfigCtrl tangramConfigCtrl;
    private DirConfig dirConfig;
    private Logger logger;

    public ErrorHelper(TangramConfigCtrl tangramConfigCtrl, DirConfig dirConfig) {
        this.tangramConfigCtrl = tangramConfigCtrl;
        this.dirConfig = dirConfig;
        // The logger is read once here, and print does nothing when it is null.
        logger = tangramConfigCtrl.getLogger();
    }

    private void print(String tag, String s) {
        if (logger != null) {
            logger.log(tag, s, null, "");
        }
    }

    public ConfigResult errorCode(String configCode, File file) {
        ConfigResult configResult = null;
        // An empty code, or a null dirConfig or ctrl, returns null rather than a ConfigResult, so
        // callers must check for it.
        if (!TextUtils.isEmpty(configCode) && dirConfig != null && tangramConfigCtrl != null) {
            int code = dirConfig.configVersion(configCode, 0);
            print(TAG, "---------------configVersion : " + code);
            if (code > 0) {
                return new ConfigResult(file, 0);
            }

            final ConfigTrace configTrace = tangramConfigCtrl.trace(configCode);
            // With no trace, the switch uses the stored version itself, which is always 0 or less
            // here; for example, 0 maps to -1.
            int curStep = code;
            if (configTrace != null) {
                print(TAG, "---------------trace : " + configTrace);
                curStep = configTrace.getCurrStep();
                print(TAG, "---------------curStep : " + curStep);
            }

            // 把配置当前步骤映射为返回码
            int retCode;
            switch (curStep) {
                case -101:
                case -7:
                case -6:
                case -4:
                    retCode = -100;
                    break;
                case -8:
                case -3:
                case -2:
                    retCode = -200;
                    break;
                case -5:
                    retCode = 0;
                    break;
                default:
                    // code is never positive here because that case already returned, so this
                    // branch always gives -1.
                    if (code > 0) {
                        retCode = 0;
                    } else {
                        retCode = -1;
                    }
                    break;
            }
            print(TAG, "---------------retCode : " + retCode);
            return new ConfigResult(file, retCode);
        }
        return configResult;
    }
}
