package com.ixsavo.agent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * The agent's start: answers the ordered broadcast com.ixsavo.agent.DISPLAY, as `am broadcast`
 * sends it, with the display's JSON as result data.
 */
public final class AgentReceiver extends BroadcastReceiver {
  /** One controller for the process, created on the first broadcast. */
  static DisplayController controller;

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      JSONObject result;
      if (controller == null) {
        controller = new DisplayController(context);
      }
      String command = intent.getStringExtra("command");
      if ("show".equals(command)) {
        result =
            controller.show(
                intent.getStringExtra(DisplayActivity.EXTRA_KIND),
                intent.getStringExtra(DisplayActivity.EXTRA_TEXT),
                intent.getStringExtra(DisplayActivity.EXTRA_URL),
                intent.getStringExtra(DisplayActivity.EXTRA_PATH),
                AranP2pConfig.fromIntent(intent));
      } else if ("stop".equals(command)) {
        result = controller.stop();
      } else if ("status".equals(command)) {
        result = controller.status();
      } else {
        throw new IllegalArgumentException("Unknown command: " + command);
      }
      setResult(Activity.RESULT_OK, result.toString(), null);
    } catch (Exception e) {
      setResult(
          Activity.RESULT_CANCELED, "{\"error\": " + JSONObject.quote(e.getMessage()) + "}", null);
    }
  }
}
