/*
 * Toggles immersive fullscreen on a window's decor view by adding or removing the hide-navigation,
 * immersive and fullscreen system UI flags while keeping any other flags already set; exceptions
 * from the view are swallowed.
 */
package com.zenlevia.cnj.util;

import android.view.View;

public class FullscreenHelper {

  public static void enableImmersiveMode(View decorView) {
    try {
      decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE
          | View.SYSTEM_UI_FLAG_FULLSCREEN);
    } catch (Exception ignore) {
    }
  }

  public static void disableImmersiveMode(View decorView) {
    try {
      decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
          & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          & ~View.SYSTEM_UI_FLAG_IMMERSIVE
          & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
    } catch (Exception ignore) {
    }
  }
}
