package com.ixsavo.agent;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Media files kept on disk under a key (a URL or an Aran cache key), one cache for the process. */
final class DisplayMediaCache {
  private static DisplayMediaCache instance;

  private final File dir;

  private DisplayMediaCache(File dir) {
    this.dir = dir;
  }

  static synchronized DisplayMediaCache forContext(Context context) {
    File dir = new File(context.getApplicationContext().getCacheDir(), "display-media");
    if (instance == null || !instance.dir.equals(dir)) {
      instance = new DisplayMediaCache(dir);
    }
    return instance;
  }

  /** The cached file for a key, or null. */
  File peek(String key) {
    File file = fileFor(key);
    return file.isFile() ? file : null;
  }

  File getOrDownload(String url) throws IOException {
    File cached = peek(url);
    if (cached != null) {
      return cached;
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Download failed with HTTP " + connection.getResponseCode());
      }
      try (InputStream in = connection.getInputStream()) {
        return store(url, in);
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Writes the stream to a temporary file and moves it into place only when complete, so peek
   * never sees half a file and a failure leaves nothing behind.
   */
  File store(String key, InputStream in) throws IOException {
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Cannot create " + dir);
    }
    File target = fileFor(key);
    File partial = File.createTempFile("download", ".part", dir);
    try {
      try (OutputStream out = new FileOutputStream(partial)) {
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
        }
      }
      if (!partial.renameTo(target)) {
        throw new IOException("Cannot move " + partial + " to " + target);
      }
      return target;
    } finally {
      partial.delete();
    }
  }

  private File fileFor(String key) {
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
      StringBuilder name = new StringBuilder();
      for (byte b : digest) {
        name.append(String.format("%02x", b));
      }
      return new File(dir, name.toString());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
