package com.ixsavo.agent;

import android.util.Log;

/** The agent's log: every message goes to android.util.Log under one tag. */
final class AgentLog {
  private static final String TAG = "IxsavoAgent";

  private AgentLog() {}

  /** Level "warn" logs at WARN; any other level logs at INFO. */
  static void add(String level, String message) {
    if ("warn".equals(level)) {
      Log.w(TAG, message);
    } else {
      Log.i(TAG, message);
    }
  }
}
