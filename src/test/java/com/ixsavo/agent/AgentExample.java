/*
 * Drives the app through AndroidHost with the whitespace-separated queries of the broadcasts
 * property, status alone by default. Each broadcast's result code and data are printed, the host
 * steps for two seconds, and every view under the content is printed through describe. After the
 * last broadcast, the decor view of the activity then showing is drawn into an ARGB bitmap and
 * written as a PNG; no activity means nothing is drawn.
 */
package com.ixsavo.agent;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaDataSource;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, run as {@code mvn -q test -Dtest=AgentExample -Dbroadcasts='...'} with
 * broadcasts such as {@code command=show&kind=text&text=Hi command=status}: sends each broadcast
 * to the app, prints its result and what the screen then shows, and draws the last screen to
 * target/display.png.
 */
@RunWith(RobolectricTestRunner.class)
public final class AgentExample {
  @Test
  public void run() throws Exception {
    AndroidHost host = new AndroidHost();
    DisplayActivity activity = null;
    // Queries are split on whitespace, so spaces inside text must be written as + or %20, which
    // the host URL-decodes.
    for (String query : System.getProperty("broadcasts", "command=status").trim().split("\\s+")) {
      String[] result = host.broadcast(query);
      System.out.println(query + " -> " + result[0] + " " + result[1]);
      // Background loads (downloads, peers, the cache) get two seconds.
      host.await(() -> false, 2000);
      activity = host.current();
      if (activity == null) {
        System.out.println("  screen: no display activity");
      } else {
        for (View view : AndroidHost.views(activity.findViewById(android.R.id.content))) {
          System.out.println("  screen: " + describe(view, host));
        }
      }
    }
    // Only the activity left by the last broadcast is drawn.
    if (activity == null) {
      return;
    }
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap =
        Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream("target/display.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen drawn to target/display.png");
  }

  /**
   * Order matters: VideoView is a SurfaceView, so it is matched before the SurfaceView branch,
   * which stands for a MediaPlayer playing an Aran source.
   */
  private static String describe(View view, AndroidHost host) throws Exception {
    String name = view.getClass().getSimpleName();
    if (view instanceof TextView) {
      return name + " \"" + ((TextView) view).getText() + "\"";
    }
    if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
      Bitmap image = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
      return name + " bitmap " + image.getWidth() + "x" + image.getHeight();
    }
    if (view instanceof VideoView) {
      return name + " " + shadowOf((VideoView) view).getVideoURIString();
    }
    if (view instanceof SurfaceView && host.player != null) {
      MediaDataSource source = host.playerSource();
      return name + " MediaPlayer " + shadowOf(host.player).getState() + " from "
          + source.getClass().getSimpleName() + " of " + source.getSize() + " bytes";
    }
    return name;
  }
}
