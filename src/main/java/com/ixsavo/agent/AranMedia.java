/*
 * Opens an Aran object for random reads, either from a local file when no url is given or by
 * probing each configured peer with a one-byte Range request at peer/aran/ID and keeping the first
 * that answers 206 with a Content-Range, whose total after the slash becomes the size. readAt then
 * serves any window: locally by seek and read under a lock on the file, remotely by one ranged
 * request per call, read fully. exportToCache wraps readAt in a sequential stream so
 * DisplayMediaCache.store copies the whole object under the cacheKey. Remote reads keep no
 * connection between calls.
 */
package com.ixsavo.agent;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An Aran object open for reads at any position: an aran://ID fetched from P2P peers with HTTP
 * Range requests, or an embedded file whose name ends in .aran. Its bytes are the media itself.
 */
final class AranMedia implements Closeable {
  private static final String SCHEME = "aran://";

  private final RandomAccessFile file;
  private final String location;
  private final long size;

  private AranMedia(RandomAccessFile file, String location, long size) {
    this.file = file;
    this.location = location;
    this.size = size;
  }

  /**
   * A null argument gives false, and a path counts by its .aran ending alone.
   */
  static boolean isAran(String urlOrPath) {
    return urlOrPath != null && (urlOrPath.startsWith(SCHEME) || urlOrPath.endsWith(".aran"));
  }

  /**
   * The url wins and the embedded path is the key only when url is null, so an embedded file is
   * cached under its own path.
   */
  static String cacheKey(String url, String embeddedAran) {
    return url != null ? url : embeddedAran;
  }

  static AranMedia open(String url, String embeddedAran, AranP2pConfig p2p) throws IOException {
    if (url == null) {
      RandomAccessFile file = new RandomAccessFile(embeddedAran, "r");
      return new AranMedia(file, null, file.length());
    }
    String id = url.substring(SCHEME.length());
    // With no config or an empty peer list the loop is skipped and the IOException below is
    // thrown.
    if (p2p != null) {
      for (String peer : p2p.peers) {
        String location = peer.replaceAll("/+$", "") + "/aran/" + id;
        try {
          // Bytes 0 to 0: the probe asks for one byte only.
          HttpURLConnection connection = request(location, 0, 0);
          try {
            // A peer that holds the object answers the first byte and names the size.
            String range = connection.getHeaderField("Content-Range");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL && range != null) {
              // For example "bytes 0-0/200000" gives 200000.
              long size = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
              // A null file marks the object as remote; location is kept for the ranged reads in
              // readAt.
              return new AranMedia(null, location, size);
            }
          } finally {
            connection.disconnect();
          }
        } catch (IOException e) {
          // A peer that fails is logged and skipped; one that answers without 206 or Content-Range
          // is skipped silently.
          AgentLog.add("warn", "Aran peer " + peer + " failed: " + e.getMessage());
        }
      }
    }
    throw new IOException("No peer holds " + url);
  }

  /** The cached file for the object, or the whole object copied into the cache. */
  static File exportToCache(
      DisplayMediaCache cache, String url, String embeddedAran, AranP2pConfig p2p)
      throws IOException {
    // A cache hit returns before any file is opened or peer contacted.
    String key = cacheKey(url, embeddedAran);
    File cached = cache.peek(key);
    if (cached != null) {
      return cached;
    }
    try (AranMedia media = open(url, embeddedAran, p2p)) {
      return cache.store(
          key,
          new InputStream() {
            // Advanced by each count returned, so the stream walks the object in order from byte 0
            // until readAt gives -1.
            private long position;

            @Override
            public int read() throws IOException {
              byte[] one = new byte[1];
              // The mask keeps a byte of 0xFF as 255 instead of -1, which would read as the end.
              return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
              int n = media.readAt(position, buffer, offset, length);
              if (n > 0) {
                position += n;
              }
              return n;
            }
          });
    }
  }

  long size() {
    return size;
  }

  /** Reads up to length bytes at position; -1 at or past the end. */
  int readAt(long position, byte[] buffer, int offset, int length) throws IOException {
    // -1 at the end is what MediaDataSource and the cache's copy loop both stop on.
    if (position >= size) {
      return -1;
    }
    // Clamped to what remains: size 200000, position 199990, length 100 gives 10.
    int count = (int) Math.min(length, size - position);
    if (count == 0) {
      return 0;
    }
    if (file != null) {
      // seek and read share the file pointer, so the lock keeps concurrent readers from reading at
      // each other's positions.
      synchronized (file) {
        file.seek(position);
        return file.read(buffer, offset, count);
      }
    }
    // The range is inclusive: position 1000 with count 100 asks for bytes=1000-1099.
    HttpURLConnection connection = request(location, position, position + count - 1);
    try {
      // Only 206 is accepted, since a full 200 body would start at byte 0, not at position.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
        throw new IOException("Aran peer answered HTTP " + connection.getResponseCode());
      }
      try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
        // readFully blocks until all count bytes arrive or throws EOFException on a short body.
        in.readFully(buffer, offset, count);
      }
      return count;
    } finally {
      connection.disconnect();
    }
  }

  @Override
  public void close() throws IOException {
    if (file != null) {
      file.close();
    }
  }

  private static HttpURLConnection request(String location, long first, long last)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
    connection.setRequestProperty("Range", "bytes=" + first + "-" + last);
    return connection;
  }
}
