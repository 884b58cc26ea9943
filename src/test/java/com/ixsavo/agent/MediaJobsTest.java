/*
 * Exercises the display agent's image and video jobs end to end through broadcast commands,
 * fetching either from a folder served by a peer or from a local path. JUnit builds a new instance
 * for each test, so each test drives its own AndroidHost. Each test then inspects the view that
 * host shows and the per-context media cache, which is looked up by the source URL. The helper
 * streamUntilCached seeds the cache that the video tests rely on. The last test checks the
 * decoder's power-of-two sampling directly.
 */
package com.ixsavo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image and video jobs from a URL or a path, with the media cache and the image decoder. */
@RunWith(RobolectricTestRunner.class)
public final class MediaJobsTest {
  /**
   * The temporary root doubles as the directory the peer serves, so files written there are
   * reachable by URL, while files from newFile serve as local paths.
   */
  @Rule public final TemporaryFolder folder = new TemporaryFolder();
  private final AndroidHost host = new AndroidHost();

  /** A 1600x1200 PNG. */
  static File png(File file) throws Exception {
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
          .compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /**
   * Throws ClassCastException, failing the test, if the shown drawable is not a bitmap.
   */
  private static Bitmap bitmapOf(ImageView image) {
    return ((BitmapDrawable) image.getDrawable()).getBitmap();
  }

  @Test
  public void showsAnImageFromAUrlThenFromTheCache() throws Exception {
    // The 1600x1200 source shown as 400 wide means it was sampled down by 4, so the cached copy
    // later shows 1200/4 = 300 high.
    png(new File(folder.getRoot(), "pic.png"));
    String url;
    try (AndroidHost.Peer peer = new AndroidHost.Peer(folder.getRoot())) {
      url = peer.url + "/pic.png";
      host.broadcast("command=show&kind=image&url=" + url);
      assertEquals(400, bitmapOf(host.shown(ImageView.class)).getWidth());
    }
    // The peer is closed by now, so the second show can only succeed from the cached file.
    assertNotNull(cache().peek(url));
    host.broadcast("command=show&kind=image&url=" + url);
    assertEquals(300, bitmapOf(host.shown(ImageView.class)).getHeight());
  }

  @Test
  public void showsAnImageFromAPath() throws Exception {
    File file = png(folder.newFile("local.png"));
    host.broadcast("command=show&kind=image&path=" + file);
    ImageView image = host.shown(ImageView.class);
    assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
    assertEquals(400, bitmapOf(image).getWidth());
  }

  @Test
  public void showsFallbackTextForA404OrNoImage() throws Exception {
    Files.writeString(new File(folder.getRoot(), "bad.png").toPath(), "not an image");
    try (AndroidHost.Peer peer = new AndroidHost.Peer(folder.getRoot())) {
      host.broadcast("command=show&kind=image&url=" + peer.url + "/missing.png");
      assertEquals("无法显示图片", host.shown(TextView.class).getText().toString());
      // A failed download leaves nothing in the cache under its URL.
      assertNull(cache().peek(peer.url + "/missing.png"));
      host.broadcast("command=show&kind=image&url=" + peer.url + "/bad.png");
      assertEquals("无法显示图片", host.shown(TextView.class).getText().toString());
    }
  }

  /** Shows a video from a peer's URL, checks that it streams, and waits for it in the cache. */
  private String streamUntilCached() throws Exception {
    // The clip is 100,000 zero bytes, and only its length and its route through the cache are
    // checked, not its playback.
    Files.write(new File(folder.getRoot(), "clip.mp4").toPath(), new byte[100_000]);
    try (AndroidHost.Peer peer = new AndroidHost.Peer(folder.getRoot())) {
      String url = peer.url + "/clip.mp4";
      host.broadcast("command=show&kind=video&url=" + url);
      // The first show streams straight from the URL rather than waiting for the download.
      assertEquals(url, shadowOf(host.shown(VideoView.class)).getVideoURIString());
      // The cache entry can appear after the view is up, so the test waits for it instead of
      // checking once.
      assertTrue(host.await(() -> cache().peek(url) != null, 5000));
      return url;
    }
  }

  private DisplayMediaCache cache() {
    return DisplayMediaCache.forContext(host.app);
  }

  @Test
  public void playsAVideoFromAUrlThenFromTheCache() throws Exception {
    String url = streamUntilCached();
    assertEquals(100_000, cache().peek(url).length());
    host.broadcast("command=show&kind=video&url=" + url);
    // Once cached, the same URL plays from the local file URI.
    assertEquals(
        Uri.fromFile(cache().peek(url)).toString(),
        shadowOf(host.shown(VideoView.class)).getVideoURIString());
  }

  @Test
  public void playsAVideoFromAPath() throws Exception {
    File clip = folder.newFile("clip.mp4");
    host.broadcast("command=show&kind=video&path=" + clip);
    VideoView video = host.shown(VideoView.class);
    assertEquals(Uri.fromFile(clip).toString(), shadowOf(video).getVideoURIString());
  }

  @Test
  public void aStreamErrorFallsBackOnceToTheCachedFileAtTheSavedPosition() throws Exception {
    String url = streamUntilCached();
    VideoView stream = host.shown(VideoView.class);
    // The seek sets 4000 ms as the position the fallback should resume at.
    stream.seekTo(4000);
    shadowOf(stream).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

    VideoView cached = host.shown(VideoView.class);
    assertEquals(Uri.fromFile(cache().peek(url)).toString(), shadowOf(cached).getVideoURIString());
    MediaPlayer player = new MediaPlayer();
    player.setDataSource(cache().peek(url).getPath());
    player.prepare();
    // Passing a prepared real player to the listener lets the view seek it, and idling the main
    // looper runs any work posted for that.
    shadowOf(cached).getOnPreparedListener().onPrepared(player);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4000, player.getCurrentPosition());

    // A second error, now on the cached file, has no further fallback, so the view is cleared and
    // status reports nothing showing.
    shadowOf(cached).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    assertTrue(host.await(() -> host.current() == null, 1000));
    assertTrue(host.broadcast("command=status")[1].contains("\"showing\":false"));
  }

  @Test
  public void samplesByThePowerOfTwoThatFitsTheLongerEdge() throws Exception {
    String path = png(folder.newFile("big.png")).getPath();
    assertEquals(1600, DisplayImageDecoder.decodeFile(path, 1600).getWidth());
    assertEquals(800, DisplayImageDecoder.decodeFile(path, 800).getWidth());
    // Fitting the longer edge of 1600: a limit of 1600 keeps sample 1, 800 needs 2, and 799 forces
    // the next power, 4, giving 400.
    assertEquals(400, DisplayImageDecoder.decodeFile(path, 799).getWidth());
    // For a 1080x1920 screen the limit is the longer side.
    assertEquals(1920, DisplayImageDecoder.maxEdgeForDisplay(1080, 1920));
    // An empty file cannot decode, which yields null rather than an exception.
    assertNull(DisplayImageDecoder.decodeFile(folder.newFile("empty.png").getPath(), 800));
  }
}
