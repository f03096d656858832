/*
 * Static logging helpers that write to the Android log under the tag "DozeLog", at debug, warning
 * and error level. Whether debug output is on is read once, when the class loads, from an HTC
 * debug flag. All the trace methods have empty bodies.
 */
package com.htc.doze;

import android.content.Context;
import android.util.Log;

import com.htc.doze.DozeController.DozeMode;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.text.SimpleDateFormat;

public class DozeLog {

    private static final boolean debugEnabled;
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private static final int logLimit;

    static {
        // This is read once in the static initialiser, so a later change to the flag is not seen.
        debugEnabled = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
        // 400 when debug is enabled, 50 otherwise.
        logLimit = debugEnabled ? 400 : 50;
    }

    public DozeLog() {
    }

    // The trace hooks are no-ops.
    public static void tracePickupWakeUp(Context context, boolean withinDebounce) {
    }

    public static void traceDozing(Context context, boolean dozing) {
    }


    public static void traceMessage(String message) {
    }

    public static void traceState(DozeMode state) {
    }

    public static void traceProximityResult(Context context, boolean near, long millis, int reason) {
    }

    /**
     * Logs whatever the flag says, unlike logDebugIfEnabled below.
     */
    public static void logDebug(String message) {
      Log.d("DozeLog", message);
    }

    public static void logDebugIfEnabled(String message) {
        if(debugEnabled) {
            Log.d("DozeLog", message);
        }
    }

    public static void logError(String message) {
      Log.e("DozeLog", message);
    }

    public static void logWarning(String message) {
      Log.w("DozeLog", message);
    }

    public static void tracePulseDropped(Context context, boolean pulsePending, DozeMode state, boolean success) {
    }

    public static void traceValue(Context context, int event) {
    }

}
