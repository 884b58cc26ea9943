/*
 * Shows one item full screen (text, image or video), chosen by intent extras, and rebuilds the
 * view tree whenever a new intent arrives. apply() bumps applyGeneration, cancels the background
 * load, stops the drift tick and releases any player before building new content. Background work
 * runs on the single-thread loader, captures the generation and posts back to the main handler,
 * dropping its result if the generation has moved on. Video plays either in a VideoView from a URI
 * or through a SurfaceView and MediaPlayer fed by a MediaDataSource, and each path can fall back
 * once to a cached file after an error. Playback position is kept in static fields keyed by URL,
 * so a later showing of the same item resumes where it stopped.
 */
package com.ixsavo.agent;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.widget.TextViewCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/** Full-screen presenter for text, image and video. */
public final class DisplayActivity extends Activity {
  /**
   * Intent extra keys; apply() treats EXTRA_KIND values "text", "image" and "video" as content
   * kinds and finishes on any other value, including a missing one.
   */
  static final String EXTRA_KIND = "kind";
  static final String EXTRA_TEXT = "text";
  static final String EXTRA_URL = "url";
  static final String EXTRA_PATH = "path";

  /**
   * Set in onCreate and cleared in onDestroy only when it still points at that instance, so a
   * newer instance registered first is not unregistered by an older one being destroyed.
   */
  private static WeakReference<DisplayActivity> active = new WeakReference<>(null);

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread, so loads run one at a time in submission order.
   */
  private final ExecutorService loader = Executors.newSingleThreadExecutor();
  /**
   * Incremented by apply() and onDestroy(); tasks compare their captured value before touching the
   * UI. Example: an image load captures 3, a new intent makes it 4, and the posted result sees 3
   * != 4 and recycles its bitmap.
   */
  private final AtomicInteger applyGeneration = new AtomicInteger();
  /**
   * Holds only the most recently submitted task; cancelLoad() interrupts it.
   */
  private Future<?> loadTask;

  private FrameLayout root;
  /**
   * View currently shown, moved by the drift tick and relaid out on configuration change; null
   * between teardown and rebuild.
   */
  private View content;
  /**
   * Set only on the data-source path; callbacks compare against it so events from a player that
   * has been replaced are ignored.
   */
  private MediaPlayer mediaPlayer;
  private MediaDataSource aranSource;
  private VideoView videoView;
  /**
   * True once prepareAsync has been issued for the current player, so a recreated surface restarts
   * playback instead of preparing again, and onResume starts the player only when it is set.
   */
  private boolean aranPrepared;
  /**
   * Set in onPause and cleared in onResume; stops the prepared listener from starting playback
   * while the activity is in the background.
   */
  private boolean paused;
  /**
   * Key used to save the position and to look up a cached copy on error; null for a local path
   * that has no URL.
   */
  private String playingVideoUrl;
  private boolean playingFromNetwork;
  /**
   * When true, the cache fallback has already been used and the next error finishes the activity.
   */
  private boolean videoErrorFallbackTried;
  /** 进程内：最近一次视频播放位置，供息屏/挂起后恢复。 */
  private static String savedVideoUrl;
  /**
   * Static like savedVideoUrl, so it outlives an instance; it is read only when the new item's key
   * equals savedVideoUrl.
   */
  private static final AtomicInteger savedVideoPositionMs = new AtomicInteger();
  private AranP2pConfig p2pConfig;

  /** 单线程释放，避免 MediaPlayer.release 在主线程卡顿。 */
  private static final ExecutorService PLAYER_CLEANUP =
      Executors.newSingleThreadExecutor(
          runnable -> {
            // Daemon thread, so a pending release never keeps the process alive.
            Thread thread = new Thread(runnable, "display-player-cleanup");
            thread.setDaemon(true);
            return thread;
          });

  /**
   * True only while a registered instance exists and is not finishing; the controller uses it to
   * reset its own state.
   */
  static boolean isActive() {
    DisplayActivity activity = active.get();
    return activity != null && !activity.isFinishing();
  }

  static void finishActive() {
    DisplayActivity activity = active.get();
    if (activity != null) {
      // Finish is posted to the UI thread because callers may run on another thread.
      activity.runOnUiThread(activity::finish);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    active = new WeakReference<>(this);
    // Keeps the screen on and shows the activity over the lock screen, turning the screen on when
    // it starts.
    getWindow()
        .addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    // On API 27 and later the activity methods are also called alongside the window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    setContentView(root);
    // Immersive mode is set before content is added, so the first layout already has the full
    // screen.
    applyImmersive();
    apply(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so getIntent() returns the latest request.
    setIntent(intent);
    apply(intent);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applyImmersive();
    // Only the VideoView path is handled here; it seeks to its own current position and restarts
    // if stopped, so video keeps going after the change.
    if (videoView != null) {
      try {
        int position = videoView.getCurrentPosition();
        if (position > 0) {
          videoView.seekTo(position);
        }
        if (!videoView.isPlaying()) {
          videoView.start();
        }
      } catch (Exception ignored) {
      }
    }
    if (content != null) {
      content.requestLayout();
    }
  }

  /** 静帧漂移 tick（图片 / 文本）。 */
  private boolean driftForward = true;
  private int drift;
  private final Runnable driftTick =
      new Runnable() {
        @Override
        public void run() {
          if (isFinishing() || content == null) {
            return;
          }
          drift += driftForward ? 1 : -1;
          if (drift >= 24) {
            driftForward = false;
          }
          if (drift <= -24) {
            driftForward = true;
          }
          content.setTranslationX(drift);
          content.setTranslationY(drift / 2f);
          main.postDelayed(this, 800);
        }
      };

  /**
   * Teardown order matters: the generation bump comes first, so results already posted by old
   * tasks are ignored. The drift tick is removed so it is never posted twice, and the player is
   * released, saving its position, before views are cleared.
   */
  private void apply(Intent intent) {
    applyGeneration.incrementAndGet();
    cancelLoad();
    main.removeCallbacks(driftTick);
    releasePlayer();
    root.removeAllViews();
    content = null;

    String kind = intent.getStringExtra(EXTRA_KIND);
    String text = intent.getStringExtra(EXTRA_TEXT);
    String url = intent.getStringExtra(EXTRA_URL);
    String path = intent.getStringExtra(EXTRA_PATH);
    // Read before branching because the background loaders capture it.
    p2pConfig = AranP2pConfig.fromIntent(intent);

    if ("text".equals(kind)) {
      showText(text);
    } else if ("image".equals(kind)) {
      ImageView image = new ImageView(this);
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      image.setAdjustViewBounds(true);
      root.addView(
          image,
          new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT,
              Gravity.CENTER));
      content = image;
      loadImage(image, url, path);
      main.post(driftTick);
    } else if ("video".equals(kind)) {
      // Aran content is checked on either extra first; otherwise a local path wins over the URL.
      if (AranMedia.isAran(url) || AranMedia.isAran(path)) {
        playAranVideo(url, path);
      } else if (path != null) {
        playVideoUri(Uri.fromFile(new File(path)), null, false);
      } else {
        playVideoWithCache(url);
      }
    } else {
      finish();
    }
  }

  private void showText(String text) {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // 24 dp of padding, but at least 24 px; at density 2.0 that is 48 px.
    int padding = Math.max(24, Math.round(24f * metrics.density));
    int contentHeight = Math.max(metrics.heightPixels, 1);

    // 长文也放进滚动区。
    ScrollView scrollView = new ScrollView(this);
    scrollView.setFillViewport(true);
    scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

    TextView view = new TextView(this);
    view.setText(text == null ? "" : text);
    view.setTextColor(Color.WHITE);
    view.setGravity(Gravity.CENTER);
    view.setPadding(padding, padding, padding, padding);
    view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    // Minimum height of one screen keeps short text vertically centred, while longer text grows
    // and scrolls.
    view.setMinHeight(contentHeight);
    view.setEllipsize(null);
    view.setHorizontallyScrolling(false);
    view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
    view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
    // 自动缩放：16sp 到 32sp，步长 1sp。
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
        view,
        16,
        32,
        1,
        TypedValue.COMPLEX_UNIT_SP);
    scrollView.addView(
        view,
        new ScrollView.LayoutParams(
            ScrollView.LayoutParams.MATCH_PARENT,
            ScrollView.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL));

    root.addView(
        scrollView,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));
    content = scrollView;
    main.post(driftTick);
  }

  /** 缓存命中播放本地文件；未命中边流式播放边在后台下载到缓存。 */
  private void playVideoWithCache(String url) {
    DisplayMediaCache cache = DisplayMediaCache.forContext(this);
    File cached = cache.peek(url);
    if (cached != null) {
      playVideoUri(Uri.fromFile(cached), url, false);
      return;
    }
    // 下载只为以后直接播放本地文件；完成后不切换当前播放。
    playVideoUri(Uri.parse(url), url, true);
    // Prefetch failures are only logged; streaming continues.
    loadTask =
        loader.submit(
            () -> {
              try {
                cache.getOrDownload(url);
              } catch (Exception e) {
                AgentLog.add("warn", "Display video cache prefetch failed");
              }
            });
  }

  private void playVideoUri(Uri uri, String positionKey, boolean fromNetwork) {
    playVideoUri(uri, positionKey, fromNetwork, false);
  }

  /** VideoView 循环播放，并从同一路径上次记下的位置继续。 */
  private void playVideoUri(Uri uri, String positionKey, boolean fromNetwork, boolean errorFallback) {
    VideoView video = new VideoView(this);
    root.addView(
        video,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));

    content = video;
    videoView = video;
    playingVideoUrl = positionKey;
    playingFromNetwork = fromNetwork;
    videoErrorFallbackTried = errorFallback;
    // Example: savedVideoUrl is "u" with 5000 saved; a key of "u" seeks to 5000 ms once prepared,
    // and any other key starts at 0.
    final int resumeMs =
        (positionKey != null && positionKey.equals(savedVideoUrl)) ? savedVideoPositionMs.get() : 0;

    video.setOnPreparedListener(
        prepared -> {
          prepared.setLooping(true);
          prepared.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
          if (resumeMs > 0) {
            try {
              prepared.seekTo(resumeMs);
            } catch (Exception ignored) {
            }
          }
        });
    video.setOnErrorListener(
        (mp, what, extra) -> {
          AgentLog.add("warn", "Display video playback failed");
          // Returns true, so the error counts as handled.
          return handleVideoError();
        });
    video.setOnInfoListener((mp, what, extra) -> false);
    video.setVideoURI(uri);
    // Called right after setVideoURI; VideoView begins playback once preparation completes.
    video.start();
  }

  /**
   * Allows one fallback: if the stream came from the network and the cache now holds the file, the
   * position is saved, the view is stopped and removed, and the file is played marked as fallback.
   * Every other case finishes.
   */
  private boolean handleVideoError() {
    if (videoErrorFallbackTried) {
      finish();
      return true;
    }
    videoErrorFallbackTried = true;
    if (playingFromNetwork && playingVideoUrl != null) {
      File cached = DisplayMediaCache.forContext(this).peek(playingVideoUrl);
      if (cached != null) {
        AgentLog.add("info", "Display video falling back to cache after stream error");
        rememberVideoPosition();
        String url = playingVideoUrl;
        if (videoView != null) {
          try {
            videoView.stopPlayback();
          } catch (Exception ignored) {
          }
        }
        videoView = null;
        root.removeAllViews();
        playVideoUri(Uri.fromFile(cached), url, false, true);
        return true;
      }
    }
    finish();
    return true;
  }

  /** Aran：缓存命中走本地文件，否则经 MediaDataSource 流式播放并在后台导出到缓存。 */
  private void playAranVideo(String url, String embeddedAran) {
    int token = applyGeneration.get();
    AranP2pConfig p2p = p2pConfig;
    DisplayMediaCache cache = DisplayMediaCache.forContext(this);
    String cacheKey = AranMedia.cacheKey(url, embeddedAran);
    File cached = cache.peek(cacheKey);
    if (cached != null) {
      playVideoUri(Uri.fromFile(cached), cacheKey, false);
      return;
    }
    loadTask =
        loader.submit(
            () -> {
              AranMediaDataSource source = null;
              try {
                source = new AranMediaDataSource(AranMedia.open(url, embeddedAran, p2p));
                AranMediaDataSource readySource = source;
                main.post(
                    () -> {
                      // A source that arrives after a new intent or while finishing is closed
                      // here, because no player will ever own it.
                      if (isFinishing() || token != applyGeneration.get()) {
                        readySource.close();
                        return;
                      }
                      playAranDataSource(readySource, cacheKey);
                    });
                if (!Thread.currentThread().isInterrupted()
                    && token == applyGeneration.get()
                    && (url != null || embeddedAran != null)) {
                  try {
                    AranMedia.exportToCache(cache, url, embeddedAran, p2p);
                  } catch (Exception e) {
                    AgentLog.add("warn", "Display Aran cache prefetch failed");
                  }
                }
              } catch (Exception e) {
                AgentLog.add("warn", "Display Aran video load failed");
                // source is still null if the constructor or open threw, so only a created source
                // is closed.
                if (source != null) {
                  source.close();
                }
                main.post(
                    () -> {
                      if (!isFinishing() && token == applyGeneration.get()) {
                        finish();
                      }
                    });
              }
            });
  }

  /** Aran MediaDataSource：使用 SurfaceView + MediaPlayer 以支持 MediaDataSource。 */
  private void playAranDataSource(AranMediaDataSource dataSource, String positionKey) {
    SurfaceView surface = new SurfaceView(this);
    root.addView(
        surface,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));

    content = surface;
    aranSource = dataSource;
    aranPrepared = false;
    playingVideoUrl = positionKey;
    playingFromNetwork = false;
    // Reset here so the first error on this player may still fall back to the cache.
    videoErrorFallbackTried = false;
    final int resumeMs =
        (positionKey != null && positionKey.equals(savedVideoUrl)) ? savedVideoPositionMs.get() : 0;
    MediaPlayer player = new MediaPlayer();
    mediaPlayer = player;
    try {
      player.setDataSource(dataSource);
    } catch (Exception e) {
      AgentLog.add("warn", "Display video playback failed");
      // releasePlayer drops the idle player and closes dataSource, its aranSource, so the
      // fallback's video view is read and paused instead.
      releasePlayer();
      // Marked as fallback, so an error during cached playback finishes.
      File cached = positionKey == null ? null : DisplayMediaCache.forContext(this).peek(positionKey);
      if (cached != null) {
        playVideoUri(Uri.fromFile(cached), positionKey, false, true);
      } else {
        finish();
      }
      return;
    }
    player.setLooping(true);
    player.setOnPreparedListener(
        prepared -> {
          if (mediaPlayer != prepared) return;
          prepared.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
          if (resumeMs > 0) {
            try {
              prepared.seekTo(resumeMs);
            } catch (Exception ignored) {
            }
          }
          // Prepared while paused, it is started by onResume instead.
          if (!paused) {
            prepared.start();
          }
        });
    player.setOnErrorListener(
        (mp, what, extra) -> {
          // Errors from a player already replaced are swallowed without any action.
          if (mediaPlayer != mp) return true;
          AgentLog.add("warn", "Display video playback failed");
          File cached = positionKey == null ? null : DisplayMediaCache.forContext(this).peek(positionKey);
          if (cached != null && !videoErrorFallbackTried) {
            rememberVideoPosition();
            releasePlayer();
            root.removeAllViews();
            playVideoUri(Uri.fromFile(cached), positionKey, false, true);
          } else {
            finish();
          }
          return true;
        });
    surface
        .getHolder()
        .addCallback(
            new SurfaceHolder.Callback() {
              @Override
              public void surfaceCreated(SurfaceHolder holder) {
                // The first creation issues prepareAsync; a later creation, after the surface was
                // destroyed, only restarts the already prepared player.
                if (mediaPlayer != player) return;
                try {
                  player.setDisplay(holder);
                } catch (Exception e) {
                  AgentLog.add("warn", "Display video surface attach failed");
                  return;
                }
                if (!aranPrepared) {
                  aranPrepared = true;
                  try {
                    player.prepareAsync();
                  } catch (Exception e) {
                    AgentLog.add("warn", "Display video prepare failed");
                    finish();
                  }
                } else {
                  try {
                    player.start();
                  } catch (Exception ignored) {
                  }
                }
              }

              @Override
              public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Zero-sized changes are skipped; otherwise the holder is reattached.
                if (mediaPlayer != player || width <= 0 || height <= 0) return;
                try {
                  player.setDisplay(holder);
                } catch (Exception ignored) {
                }
              }

              @Override
              public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != player) return;
                try {
                  // Detaches the destroyed surface from the player; playback state is kept for
                  // when the surface returns.
                  player.setDisplay(null);
                } catch (Exception ignored) {
                }
              }
            });
  }

  /** 后台解码：采样上限由展示分辨率决定，避免大图原始分辨率占满显存。 */
  private void loadImage(ImageView target, String url, String path) {
    int token = applyGeneration.get();
    AranP2pConfig p2p = p2pConfig;
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    final int maxEdge = DisplayImageDecoder.maxEdgeForDisplay(metrics.widthPixels, metrics.heightPixels);
    loadTask =
        loader.submit(
            () -> {
              try {
                Bitmap bitmap;
                if (AranMedia.isAran(url) || AranMedia.isAran(path)) {
                  DisplayMediaCache cache = DisplayMediaCache.forContext(this);
                  File file = AranMedia.exportToCache(cache, url, path, p2p);
                  bitmap = DisplayImageDecoder.decodeFile(file.getAbsolutePath(), maxEdge);
                } else if (path != null) {
                  File file = new File(path);
                  bitmap = DisplayImageDecoder.decodeFile(file.getAbsolutePath(), maxEdge);
                } else {
                  DisplayMediaCache cache = DisplayMediaCache.forContext(this);
                  File file = cache.getOrDownload(url);
                  bitmap = DisplayImageDecoder.decodeFile(file.getAbsolutePath(), maxEdge);
                }
                if (bitmap == null) {
                  throw new IllegalStateException("Cannot decode image");
                }
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                main.post(
                    () -> {
                      if (!isFinishing() && token == applyGeneration.get()) {
                        target.setImageDrawable(drawable);
                      } else {
                        // A superseded result is recycled, not shown.
                        bitmap.recycle();
                      }
                    });
              } catch (Exception e) {
                AgentLog.add("warn", "Display image load failed");
                main.post(
                    () -> {
                      if (!isFinishing() && token == applyGeneration.get()) {
                        showImageFallback();
                      }
                    });
              } catch (OutOfMemoryError e) {
                AgentLog.add("warn", "Display image OOM");
                main.post(
                    () -> {
                      if (!isFinishing() && token == applyGeneration.get()) {
                        showImageFallback();
                      }
                    });
              }
            });
  }

  /**
   * Replaces the image with a text message and restarts drift; callbacks are removed first so only
   * one tick runs.
   */
  private void showImageFallback() {
    main.removeCallbacks(driftTick);
    root.removeAllViews();
    int pad = Math.max(24, Math.round(24 * getResources().getDisplayMetrics().density));
    TextView fallback = new TextView(this);
    fallback.setText("无法显示图片");
    fallback.setTextColor(Color.WHITE);
    fallback.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    fallback.setGravity(Gravity.CENTER);
    fallback.setPadding(pad, pad, pad, pad);
    root.addView(
        fallback,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));
    content = fallback;
    main.post(driftTick);
  }

  /** 记下当前播放位置，供同一路径恢复继续播放。 */
  private void rememberVideoPosition() {
    if (playingVideoUrl == null) {
      return;
    }
    try {
      int position = 0;
      if (mediaPlayer != null) {
        position = mediaPlayer.getCurrentPosition();
      } else if (videoView != null) {
        position = videoView.getCurrentPosition();
      }
      if (position > 0) {
        savedVideoUrl = playingVideoUrl;
        savedVideoPositionMs.set(position);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * The position is saved before any field is cleared. mediaPlayer is nulled before release so
   * identity-checked callbacks ignore the old player. The source is closed on the calling thread,
   * while release runs on PLAYER_CLEANUP.
   */
  private void releasePlayer() {
    rememberVideoPosition();
    MediaPlayer player = mediaPlayer;
    MediaDataSource source = aranSource;
    mediaPlayer = null;
    aranSource = null;
    aranPrepared = false;
    if (videoView != null) {
      try {
        videoView.stopPlayback();
      } catch (Exception ignored) {
      }
    }
    videoView = null;
    playingVideoUrl = null;
    playingFromNetwork = false;
    videoErrorFallbackTried = false;
    if (source != null) {
      try {
        source.close();
      } catch (Exception ignored) {
      }
    }
    if (player != null) {
      PLAYER_CLEANUP.execute(
          () -> {
            try {
              player.release();
            } catch (Exception ignored) {
            }
          });
    }
  }

  private void cancelLoad() {
    if (loadTask != null) {
      // cancel(true) interrupts the task; tasks also check the generation, which covers work that
      // has already passed its interruption checks.
      loadTask.cancel(true);
    }
    loadTask = null;
  }

  /**
   * Sticky immersive full screen; it is reapplied on focus, resume and configuration change
   * because the system can reveal the bars.
   */
  private void applyImmersive() {
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      applyImmersive();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    paused = false;
    applyImmersive();
    if (videoView != null) {
      try {
        // VideoView playback is restarted only if not already playing.
        if (!videoView.isPlaying()) {
          videoView.start();
        }
      } catch (Exception ignored) {
      }
    } else if (mediaPlayer != null && aranPrepared) {
      try {
        mediaPlayer.start();
      } catch (Exception ignored) {
      }
    }
  }

  @Override
  protected void onPause() {
    // Saves the position before pausing, so a later showing of the same key resumes from here.
    rememberVideoPosition();
    paused = true;
    if (videoView != null) {
      try {
        videoView.pause();
      } catch (Exception ignored) {
      }
    } else if (mediaPlayer != null) {
      try {
        mediaPlayer.pause();
      } catch (Exception ignored) {
      }
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Same teardown as apply(), plus shutdownNow of the loader; the bump makes any queued
    // main-thread posts no-ops.
    applyGeneration.incrementAndGet();
    cancelLoad();
    releasePlayer();
    main.removeCallbacks(driftTick);
    loader.shutdownNow();
    if (active.get() == this) {
      active.clear();
    }
    super.onDestroy();
  }
}
