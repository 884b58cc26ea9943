package com.ixsavo.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the Android host for the app under Robolectric, and no more: it sends ordered broadcasts as
 * `am broadcast` does, runs the activity that the app starts, and stands for the device's media
 * framework (media info for MediaPlayer, surfaces for SurfaceView).
 */
final class AndroidHost {
  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<DisplayActivity> activity;
  MediaPlayer player;
  private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());

  AndroidHost() {
    // A new process: the receiver creates its controller on the first broadcast.
    AgentReceiver.controller = null;
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
  }

  /**
   * Sends com.ixsavo.agent.DISPLAY with the extras of a query string such as
   * "command=show&kind=text&text=Hello"; returns the result code and data.
   */
  String[] broadcast(String query) {
    Intent intent = new Intent("com.ixsavo.agent.DISPLAY");
    for (String pair : query.split("&")) {
      String[] keyValue = pair.split("=", 2);
      intent.putExtra(
          URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
          keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
    }
    String[] result = new String[2];
    app.sendOrderedBroadcast(
        intent,
        null,
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent answer) {
            result[0] = getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED";
            result[1] = getResultData();
          }
        },
        null,
        Activity.RESULT_CANCELED,
        null,
        null);
    step();
    return result;
  }

  /** Runs the main looper, the activity's life cycle and new surfaces until done or time is up. */
  boolean await(BooleanSupplier done, long millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
      step();
      if (done.getAsBoolean()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }

  /** The MediaDataSource that the activity hands its player, read as the media framework would. */
  MediaDataSource playerSource() throws ReflectiveOperationException {
    Field field = DisplayActivity.class.getDeclaredField("aranSource");
    field.setAccessible(true);
    return (MediaDataSource) field.get(current());
  }

  /** stubs/AranPeer.java serving a folder, started as the README runs it. */
  static final class Peer implements AutoCloseable {
    final Process process;
    final String url;

    Peer(File dir) throws IOException {
      String java = System.getProperty("java.home") + "/bin/java";
      process =
          new ProcessBuilder(java, "stubs/AranPeer.java", "0", dir.getPath())
              .redirectError(ProcessBuilder.Redirect.INHERIT)
              .start();
      // The peer prints the port it took once it listens.
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      url = "http://127.0.0.1:" + out.readLine();
    }

    @Override
    public void close() throws InterruptedException {
      process.destroy();
      process.waitFor();
    }
  }

  DisplayActivity current() {
    return activity == null ? null : activity.get();
  }

  /**
   * Waits for the innermost view of the activity's content to be of the type, with its bitmap
   * where it is an image, and returns it; null where it never is.
   */
  <T extends View> T shown(Class<T> type) throws InterruptedException {
    View[] last = new View[1];
    await(
        () -> {
          if (current() == null) {
            return false;
          }
          List<View> all = views(current().findViewById(android.R.id.content));
          last[0] = all.get(all.size() - 1);
          return type.isInstance(last[0])
              && (!(last[0] instanceof ImageView) || ((ImageView) last[0]).getDrawable() != null);
        },
        5000);
    return type.isInstance(last[0]) ? type.cast(last[0]) : null;
  }

  /** A view and all views under it, depth first. */
  static List<View> views(View view) {
    List<View> all = new ArrayList<>(List.of(view));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        all.addAll(views(((ViewGroup) view).getChildAt(i)));
      }
    }
    return all;
  }

  private void step() {
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedActivity();
    if (started != null) {
      if (activity != null) {
        activity.newIntent(started);
      } else {
        activity = Robolectric.buildActivity(DisplayActivity.class, started).setup();
      }
    }
    if (activity != null && activity.get().isFinishing()) {
      activity.pause().stop().destroy();
      activity = null;
    }
    if (activity != null) {
      for (View view : views(activity.get().getWindow().getDecorView())) {
        // A VideoView is a SurfaceView too, but Robolectric plays it without a surface.
        if (view instanceof SurfaceView
            && !(view instanceof VideoView)
            && surfaces.add((SurfaceView) view)) {
          ShadowSurfaceView.FakeSurfaceHolder holder =
              shadowOf((SurfaceView) view).getFakeSurfaceHolder();
          for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
          }
        }
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
