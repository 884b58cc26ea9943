/*
 * Checks a show before it starts: the kind must be text, image or video; text needs non-blank text
 * and nothing else is checked; image and video need a url or a path, and a url must be http, https
 * or aran. A path is checked only for being present.
 */
package com.ixsavo.agent;

/** The rules a show must meet before any activity starts. */
final class DisplayPolicy {
  private DisplayPolicy() {}

  static void validate(String kind, String text, String url, String path) {
    if (!"text".equals(kind) && !"image".equals(kind) && !"video".equals(kind)) {
      throw new IllegalArgumentException("Display kind must be text, image or video");
    }
    if ("text".equals(kind)) {
      if (text == null || text.trim().isEmpty()) {
        throw new IllegalArgumentException("Display text is empty");
      }
      return;
    }
    // Both may be set; neither is preferred here.
    if (url == null && path == null) {
      throw new IllegalArgumentException("Display " + kind + " needs a url or a path");
    }
    if (url != null
        && !url.startsWith("http://")
        && !url.startsWith("https://")
        && !url.startsWith("aran://")) {
      throw new IllegalArgumentException("Display url must be http, https or aran");
    }
  }
}
