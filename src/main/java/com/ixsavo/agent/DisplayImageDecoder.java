package com.ixsavo.agent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes images no larger than the screen needs. */
final class DisplayImageDecoder {
  private DisplayImageDecoder() {}

  /** The screen's longer edge. */
  static int maxEdgeForDisplay(int widthPixels, int heightPixels) {
    return Math.max(widthPixels, heightPixels);
  }

  /**
   * Decodes with the smallest power-of-two sample size that brings the longer edge to maxEdge or
   * under; null where the file does not decode.
   */
  static Bitmap decodeFile(String path, int maxEdge) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      return null;
    }
    int edge = Math.max(options.outWidth, options.outHeight);
    int sample = 1;
    while (edge / sample > maxEdge) {
      sample *= 2;
    }
    options.inJustDecodeBounds = false;
    options.inSampleSize = sample;
    return BitmapFactory.decodeFile(path, options);
  }
}
