/*
 * Kinds of real-time ASR acknowledgement data, each holding the string that getValue returns;
 * getEntries gives a list built once from values() in declaration order.
 */
package com.oplus.aiunit.realtime_asr.result;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AckDataType {
    TYPE_INTERMEDIATE("INTERMMEDIATE"),  // 中间结果
    TYPE_VAD_FINAL("VAD_FINAL"),         // VAD结果
    TYPE_FINAL("FINAL"),                 // 最终结果
    TYPE_END("END");                     // 结束

    private static final EnumEntries<AckDataType> ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String value;

    AckDataType(String value) {
        this.value = value;
    }

    public static EnumEntries<AckDataType> getEntries() {
        return ENTRIES;
    }

    public final String getValue() {
        return value;
    }
}
