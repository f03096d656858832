/*
 * Throws an IllegalStateException unless called on the thread of the main Looper.
 */
package com.htc.doze.util;

import android.os.Looper;

public final class ThreadChecks {

    private ThreadChecks() {}

    public static void checkMainThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("must be called on the main thread");
        }
    }
}
