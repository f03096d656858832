package com.htc.lib0.htcdebugflag;

import android.os.Build;

/**
 * Stand-in for the maker's debug flag library, which no registry serves: the flag is on in any
 * build that is not a plain user build.
 */
public class HtcWrapHtcDebugFlag {
    public static final boolean Htc_DEBUG_flag = !"user".equals(Build.TYPE);
}
