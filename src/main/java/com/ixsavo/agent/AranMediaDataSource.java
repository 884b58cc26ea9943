package com.ixsavo.agent;

import android.media.MediaDataSource;

import java.io.IOException;

/** Feeds MediaPlayer from an open Aran object. */
final class AranMediaDataSource extends MediaDataSource {
  private final AranMedia media;

  AranMediaDataSource(AranMedia media) {
    this.media = media;
  }

  @Override
  public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
    return media.readAt(position, buffer, offset, size);
  }

  @Override
  public long getSize() {
    return media.size();
  }

  /** Declares no checked exception: DisplayActivity closes sources outside try blocks. */
  @Override
  public void close() {
    try {
      media.close();
    } catch (IOException e) {
      AgentLog.add("warn", "Aran media close failed");
    }
  }
}
