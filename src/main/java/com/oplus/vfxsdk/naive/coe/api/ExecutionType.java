/*
 * Whether work runs deferred or immediately; @Keep keeps the enum through shrinking, and
 * getEntries returns a list built once from values().
 */
package com.oplus.vfxsdk.naive.coe.api;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * FileName: ExecutionType
 * Description: 执行类型
 */
@Keep
public enum ExecutionType {
    Deferred, // 延迟执行
    Immediate; // 立即执行

    private static final EnumEntries<ExecutionType> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ExecutionType> getEntries() {
        return ENTRIES;
    }
}
