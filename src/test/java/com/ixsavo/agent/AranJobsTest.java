/*
 * Covers Aran media end to end: a Peer process serves the temporary folder, each file's name being
 * the ID it answers for, and shows go through the receiver. The object is 200,000 bytes from a
 * seeded Random, so every file written holds the same bytes and reads can be compared byte for
 * byte. A peer at port 1 comes first in lists to check that a failing peer is skipped and the next
 * one tried.
 */
package com.ixsavo.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaDataSource;
import android.net.Uri;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Aran media from P2P peers or an embedded file, through AgentReceiver. */
@RunWith(RobolectricTestRunner.class)
public final class AranJobsTest {
  /**
   * A fresh folder each run, so peers and embedded files never see another run's files.
   */
  @Rule public final TemporaryFolder folder = new TemporaryFolder();
  /**
   * The host's constructor clears AgentReceiver.controller, so each run starts as a new process.
   */
  private final AndroidHost host = new AndroidHost();
  private final byte[] object = new byte[200_000];

  public AranJobsTest() {
    new Random(7).nextBytes(object);
  }

  private File write(String name) throws IOException {
    return Files.write(new File(folder.getRoot(), name).toPath(), object).toFile();
  }

  /** A MediaPlayer on a SurfaceView plays, through AranMediaDataSource, the object's bytes. */
  private void assertPlaysTheObject() throws Exception {
    // An Aran video is expected on a SurfaceView fed by MediaPlayer; a cached file shows in a
    // VideoView instead.
    host.shown(SurfaceView.class);
    ShadowMediaPlayer.State started = ShadowMediaPlayer.State.STARTED;
    assertTrue(host.await(() -> shadowOf(host.player).getState() == started, 5000));
    MediaDataSource source = host.playerSource();
    assertTrue(source instanceof AranMediaDataSource);
    byte[] read = new byte[object.length];
    // One call must return all 200,000 bytes: remotely readFully fills the count, and the local
    // file read is expected to as well.
    assertEquals(object.length, source.readAt(0, read, 0, read.length));
    assertArrayEquals(object, read);
  }

  @Test
  public void playsAVideoFromPeersThenFromTheCache() throws Exception {
    write("vid42");
    DisplayMediaCache cache = DisplayMediaCache.forContext(host.app);
    try (AndroidHost.Peer peer = new AndroidHost.Peer(folder.getRoot())) {
      host.broadcast(
          "command=show&kind=video&url=aran://vid42&p2p_peers=http://127.0.0.1:1," + peer.url);
      assertPlaysTheObject();
      // The export runs in the background, so the cache entry is awaited rather than checked at
      // once.
      assertTrue(host.await(() -> cache.peek("aran://vid42") != null, 5000));
    }
    // The peer is closed here, so the show below, which carries no peers, can only succeed from
    // the cache.
    assertArrayEquals(object, Files.readAllBytes(cache.peek("aran://vid42").toPath()));
    host.broadcast("command=show&kind=video&url=aran://vid42");
    assertEquals(
        Uri.fromFile(cache.peek("aran://vid42")).toString(),
        shadowOf(host.shown(VideoView.class)).getVideoURIString());
  }

  @Test
  public void finishesWhenNoPeerHoldsTheVideo() throws Exception {
    try (AndroidHost.Peer peer = new AndroidHost.Peer(folder.getRoot())) {
      // The peer serves an empty folder, so no peer holds "none" and the activity is expected to
      // finish by itself.
      host.broadcast("command=show&kind=video&url=aran://none&p2p_peers=" + peer.url);
      assertTrue(host.await(() -> host.current() == null, 5000));
    }
    host.broadcast("command=show&kind=video&url=aran://none");
    assertTrue(host.await(() -> host.current() == null, 5000));
    // Status must report nothing showing after both failures.
    assertTrue(host.broadcast("command=status")[1].contains("\"showing\":false"));
  }

  @Test
  public void playsAnEmbeddedVideoAndExportsIt() throws Exception {
    // The .aran ending makes the path an Aran object, cached under the path itself.
    File clip = write("clip.aran");
    host.broadcast("command=show&kind=video&path=" + clip);
    assertPlaysTheObject();
    DisplayMediaCache cache = DisplayMediaCache.forContext(host.app);
    assertTrue(host.await(() -> cache.peek(clip.getPath()) != null, 5000));
    assertArrayEquals(object, Files.readAllBytes(cache.peek(clip.getPath()).toPath()));
  }

  @Test
  public void showsAranImagesFromPeersOrAFile() throws Exception {
    MediaJobsTest.png(new File(folder.getRoot(), "img7"));
    File embedded = MediaJobsTest.png(new File(folder.getRoot(), "pic.aran"));
    ImageView image;
    try (AndroidHost.Peer peer = new AndroidHost.Peer(folder.getRoot())) {
      host.broadcast("command=show&kind=image&url=aran://img7&p2p_peers=" + peer.url);
      image = host.shown(ImageView.class);
      assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
      // "lost" is not in the folder, so a TextView with this text is expected instead of an image.
      host.broadcast("command=show&kind=image&url=aran://lost&p2p_peers=" + peer.url);
      assertEquals("无法显示图片", host.shown(TextView.class).getText().toString());
    }
    host.broadcast("command=show&kind=image&path=" + embedded);
    image = host.shown(ImageView.class);
    assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
  }

  @Test
  public void triesThePeersInTurnAndReadsAtAnyPosition() throws Exception {
    write("obj");
    Intent intent = new Intent();
    try (AndroidHost.Peer peer = new AndroidHost.Peer(folder.getRoot())) {
      // The space after the comma and the trailing slash check that peers are trimmed and slashes
      // stripped.
      intent.putExtra("p2p_peers", "http://127.0.0.1:1, " + peer.url + "/");
      AranP2pConfig p2p = AranP2pConfig.fromIntent(intent);
      AranMediaDataSource source = new AranMediaDataSource(AranMedia.open("aran://obj", null, p2p));
      assertEquals(object.length, source.getSize());
      byte[] buffer = new byte[100];
      // A window in the middle: bytes 1000 to 1099.
      assertEquals(100, source.readAt(1000, buffer, 0, 100));
      assertArrayEquals(Arrays.copyOfRange(object, 1000, 1100), buffer);
      // Only 10 bytes remain; written from offset 5 they fill buffer[5..14], so the object's last
      // byte lands at 14.
      assertEquals(10, source.readAt(object.length - 10, buffer, 5, 100));
      assertEquals(object[object.length - 1], buffer[14]);
      // Position equal to the size is past the end.
      assertEquals(-1, source.readAt(object.length, buffer, 0, 100));
      source.close();
      // With only the failing peer, open must throw.
      intent.putExtra("p2p_peers", "http://127.0.0.1:1");
      assertThrows(
          IOException.class,
          () -> AranMedia.open("aran://obj", null, AranP2pConfig.fromIntent(intent)));
    }
  }
}
