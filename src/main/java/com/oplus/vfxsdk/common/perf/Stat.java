/*
 * Holds a forward and a reverse HashMap, returned by reference so callers fill and read them
 * directly.
 */
package com.oplus.vfxsdk.common.perf;

import java.util.HashMap;

public final class Stat {

    private HashMap reverseMap = new HashMap();
    private HashMap forwardMap = new HashMap();

    public final HashMap getForwardMap() {
        return this.forwardMap;
    }

    public final HashMap getReverseMap() {
        return this.reverseMap;
    }
}
