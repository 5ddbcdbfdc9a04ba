/*
 * Emitter that is both a Function1 and an OnErrorSubscriber, taking one value per invoke.
 */
package com.heytap.nearx.tangramconfig.observable;

import kotlin.jvm.functions.Function1;

/**
 * FileName: Subscriber
 * Description: 事件发射器
 */
public interface Subscriber<T> extends Function1, OnErrorSubscriber {

    @Override
    Object invoke(Object value);
}
