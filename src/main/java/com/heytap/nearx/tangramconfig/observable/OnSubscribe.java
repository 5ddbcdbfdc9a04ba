/*
 * Contract whose call receives a Function1 emitter that implementations push values through.
 */
package com.heytap.nearx.tangramconfig.observable;

import kotlin.jvm.functions.Function1;

public interface OnSubscribe<T> {

    /**
     * 业务方实现具体逻辑
     *
     * @param t 事件发射器
     */
    void call(Function1 t);
}
