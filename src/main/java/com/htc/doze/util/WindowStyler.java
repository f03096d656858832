/*
 * Gives an activity's navigation bar the color from NavigationColors and switches on the light
 * navigation bar flag, so the bar's icons are drawn dark against that background.
 */
package com.htc.doze.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class WindowStyler {
  public static void applyNavigationBarStyle(Activity activity) {
    activity.getWindow().setNavigationBarColor(NavigationColors.getNavigationColor());
    // The flag is ORed onto the current flags, so any other system UI flags already set stay as
    // they are.
    int currentSystemUiFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
    int newSystemUiFlags = currentSystemUiFlags;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      newSystemUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    } else {
      newSystemUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    }

    activity.getWindow().getDecorView().setSystemUiVisibility(newSystemUiFlags);
  }
}
