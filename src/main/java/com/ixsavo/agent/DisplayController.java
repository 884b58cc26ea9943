/*
 * Starts DisplayActivity with the requested content through an intent, finishes it, and reports
 * its state as a JSON object. Each entry point is synchronized, and status() resets the flags when
 * the activity has ended on its own.
 */
package com.ixsavo.agent;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Starts and stops the full-screen display and reports its state. */
final class DisplayController {
  private final Context context;
  private volatile boolean showing;
  private volatile String displayKind;
  private volatile boolean keepAwake;

  DisplayController(Context context) {
    // Application context, so the controller holds no activity; this is also why NEW_TASK is set
    // below.
    this.context = context.getApplicationContext();
  }

  synchronized JSONObject status() throws Exception {
    // The activity may have finished by itself, so the stored flags are reset before reporting.
    if (showing && !DisplayActivity.isActive()) {
      showing = false;
      keepAwake = false;
      displayKind = null;
    }
    return payload();
  }

  synchronized JSONObject show(String kind, String text, String url, String path, AranP2pConfig p2p)
      throws Exception {
    DisplayPolicy.validate(kind, text, url, path);
    if (p2p != null && "text".equals(kind)) {
      // Text with P2P options is rejected after the policy check and before anything starts.
      throw new IllegalArgumentException("Display text cannot include P2P options");
    }
    if (ScreenStatus.display(context) == null) {
      throw new IllegalStateException("No display is available on this device");
    }
    Intent intent = new Intent(context, DisplayActivity.class);
    // NEW_TASK is needed when starting from a non-activity context; CLEAR_TOP with SINGLE_TOP
    // delivers to an existing instance via onNewIntent.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra(DisplayActivity.EXTRA_KIND, kind);
    if (text != null) intent.putExtra(DisplayActivity.EXTRA_TEXT, text);
    if (url != null) intent.putExtra(DisplayActivity.EXTRA_URL, url);
    if (path != null) intent.putExtra(DisplayActivity.EXTRA_PATH, path);
    if (p2p != null) p2p.putExtra(intent);
    context.startActivity(intent);
    // State is set once startActivity returns; status() corrects it if the activity is no longer
    // active.
    displayKind = kind;
    showing = true;
    keepAwake = true;
    AgentLog.add("info", "Display kiosk started (" + kind + ")");
    return payload();
  }

  synchronized JSONObject stop() throws Exception {
    DisplayActivity.finishActive();
    showing = false;
    keepAwake = false;
    displayKind = null;
    AgentLog.add("info", "Display kiosk stopped");
    return payload();
  }

  private JSONObject payload() throws Exception {
    return new JSONObject()
        .put("kind", "display")
        .put("showing", showing)
        .put("display_kind", displayKind == null ? JSONObject.NULL : displayKind)
        .put("keep_awake", keepAwake);
  }

  /**
   * Stops the display and swallows any exception.
   */
  synchronized void close() {
    try {
      stop();
    } catch (Exception ignored) {
    }
  }
}
