package com.oplus.vfxsdk.naive.coe.engine;

import androidx.annotation.Keep;

import com.oplus.vfxsdk.naive.coe.engine.Event.Event;

/**
 * FileName: NativeCallback
 * Description: native 回调 用于动效调用
 * Usage: 和native相关的调用 Java定义回调接口来实现C++内部与外层的交互
 */
@Keep
public interface NativeCallback {

    /**
     * 获取ID
     * @return ID
     */
    int getID();

    /**
     * 开始回调
     */
    void onStart();

    /**
     * 动效动画开始
     */
    default void onRenderStart(){}

    /**
     * 动效动画退出
     */
    default void onRenderQuit(){}

    /**
     * 图层动画开始
     * @param name 图层名称
     */
    void onAnimStart(String name);

    /**
     * 图层动画更新
     * @param name 图层名称
     * @param progress 动画进度
     * @param values 更新的属性值
     */
    void onAnimUpdate(String name, double progress, float... values);

    /**
     * 图层动画结束
     * @param name 图层名称
     */
    void onAnimEnd(String name);

    /**
     * 图层事件
     * @param event 图层事件
     */
    void onEvent(Event event);

    /**
     * 每帧回调
     * @param frame 帧数
     */
    void onUpdate(double frame);

}
