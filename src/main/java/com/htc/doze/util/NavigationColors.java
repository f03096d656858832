/*
 * Works out the navigation bar color once and caches it. The system UI theme is asked for a value,
 * with a fallback to "#f5f5f5" when no theme loads or the result is empty, and the parsed color is
 * reused by later calls.
 */
package com.htc.doze.util;

import android.graphics.Color;

public class NavigationColors {
  /**
   * -1 means the color has not been computed yet.
   */
  private static int cachedColor = -1;

  public static int getNavigationColor() {
    if (cachedColor == -1) {
      String defaultColorString = "#f5f5f5";
      com.htc.lib0.a.b theme = getSystemUiTheme();
      String navigationColorString = theme != null ?
              theme.a("navigation_background", defaultColorString) :
              defaultColorString;

      if (navigationColorString.isEmpty()) {
        navigationColorString = defaultColorString;
      }
      cachedColor = Color.parseColor(navigationColorString);
    }

    return cachedColor;
  }

  public static final com.htc.lib0.a.b getSystemUiTheme() {
    com.htc.lib0.a.b theme = null;
    try {
      // Any exception while loading the theme is printed and null is returned, which
      // getNavigationColor treats as a signal to use the default.
      theme = new com.htc.lib0.a.a().a("SystemUI", 1, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return theme;
  }

}
