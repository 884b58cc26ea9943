package com.ixsavo.agent;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/** The device's screen. */
final class ScreenStatus {
  private ScreenStatus() {}

  /** The default display, or null where the device has none. */
  static Display display(Context context) {
    DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    return manager == null ? null : manager.getDisplay(Display.DEFAULT_DISPLAY);
  }
}
