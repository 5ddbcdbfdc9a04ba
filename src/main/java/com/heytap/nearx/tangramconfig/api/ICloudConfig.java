package com.heytap.nearx.tangramconfig.api;

import b9.q_2;

import java.util.Map;

import org.json.JSONException;

/**
 * FileName: ICloudConfig
 * Description: 云控引擎抽象 提供基础调用API
 */
public interface ICloudConfig {

    /**
     * 检测是否有更新
     *
     * @return <code>true</code> 如果有更新
     * <code>false</code> 如果没有更新
     */
    boolean checkUpdate();


    /**
     * 获取当前产品Id对应的配置Version
     *
     * @return 当前产品Id对应的配置Version
     */
    q_2 productVersion();

    /**
     * 注册业务逻辑
     *
     * @param cls 业务方Api声明的java接口
     * @param <T> 泛型
     * @return 返回被代理后的接口实现
     */
    <T> T create(final Class<T> cls);


    /**
     * 销毁
     */
    void destroy();


    /**
     * 获取指定配置对应的Version
     *
     * @param key 配置code
     * @return 配置code对应的Version
     */
    q_2 configCodeVersion(String key);


    /**
     * 获取文件操作服务入口
     *
     * @return 文件服务
     */
    FileService fileService();

    /**
     * 通知CloudConfig 条件维度发生变化
     *
     * @param type 条件维度类型
     */
    void notifyConditionDimenChanged(int type);


    /**
     * 获取调用端的实时条件维度信息
     *
     * @return 实时条件维度信息
     */
    Map<String, String> conditions();

    /**
     * 通知CloudConfig 产品已更新
     *
     * @param id 产品id
     * @throws JSONException 解析json异常
     */
    void notifyProductUpdated(int id) throws JSONException;
}
