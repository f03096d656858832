/*
 * Asks the platform's hidden WindowManagerGlobal singleton to trim memory at the given level,
 * reaching it through reflection. Any failure, such as the class or method being absent, is
 * printed and otherwise ignored.
 */
package com.htc.doze.util;

import android.util.Log;

import java.lang.reflect.Method;

public class MemoryTrimmer {
  private static final String TAG = MemoryTrimmer.class.getSimpleName();

  public static void trimMemory(int level) {
    try {
      Log.d(TAG, "trimMemory, level = " + level);
      Class clazz = Class.forName("android.view.WindowManagerGlobal");
      Method getInstance = clazz.getDeclaredMethod("getInstance");
      Object windowManagerGlobal = getInstance.invoke(null);
      Method trimMemory = clazz.getDeclaredMethod("trimMemory", int.class);
      trimMemory.invoke(windowManagerGlobal, level);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
