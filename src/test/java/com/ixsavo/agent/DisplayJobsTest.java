/*
 * Covers the text, stop and status commands through AndroidHost.broadcast, comparing the JSON
 * result data as exact strings, so field order and spacing matter. shownText walks content, then a
 * FrameLayout root whose background must be black, then a ScrollView, then the TextView, checking
 * the background on each call. The policy is also tested directly on DisplayPolicy.validate.
 */
package com.ixsavo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text, stop and status jobs, through AgentReceiver. */
@RunWith(RobolectricTestRunner.class)
public final class DisplayJobsTest {
  private final AndroidHost host = new AndroidHost();

  /**
   * A show answers with the same shape as status; keep_awake is true only while something shows.
   */
  private static final String SHOWING_TEXT =
      "{\"kind\":\"display\",\"showing\":true,\"display_kind\":\"text\",\"keep_awake\":true}";
  private static final String STOPPED =
      "{\"kind\":\"display\",\"showing\":false,\"display_kind\":null,\"keep_awake\":false}";

  private TextView shownText() {
    FrameLayout content = host.current().findViewById(android.R.id.content);
    FrameLayout root = (FrameLayout) content.getChildAt(0);
    assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
    return (TextView) ((ScrollView) root.getChildAt(0)).getChildAt(0);
  }

  @Test
  public void showsTextCentredWhiteOnBlackAndReplacesIt() {
    String[] result = host.broadcast("command=show&kind=text&text=Hello+world");
    assertEquals("RESULT_OK", result[0]);
    assertEquals(SHOWING_TEXT, result[1]);
    DisplayActivity shown = host.current();
    TextView text = shownText();
    assertEquals("Hello world", text.getText().toString());
    assertEquals(Color.WHITE, text.getCurrentTextColor());
    // Masking with CENTER requires both the vertical and horizontal centre bits while ignoring
    // other gravity bits.
    assertEquals(Gravity.CENTER, text.getGravity() & Gravity.CENTER);

    host.broadcast("command=show&kind=text&text=Second");
    // A second show reuses the same activity, delivered by the host through newIntent.
    assertSame(shown, host.current());
    assertEquals("Second", shownText().getText().toString());
  }

  @Test
  public void longTextScrollsFromItsFirstLine() {
    // 200 repeats make the text taller than the ScrollView; a top of 0 means it starts at its
    // first line rather than being centred above the top.
    host.broadcast("command=show&kind=text&text=" + "Line+of+a+long+notice+".repeat(200));
    TextView text = shownText();
    ScrollView scroll = (ScrollView) text.getParent();
    assertTrue(text.getHeight() > scroll.getHeight());
    assertEquals(0, text.getTop());
  }

  @Test
  public void refusesBlankTextAndTextWithPeers() {
    // "+" decodes to a single space, which is blank after trimming.
    String[] result = host.broadcast("command=show&kind=text&text=+");
    assertEquals("{\"error\": \"Display text is empty\"}", result[1]);
    // Peers are refused with text: the error must mention P2P and no activity may start.
    result = host.broadcast("command=show&kind=text&text=Hi&p2p_peers=http://127.0.0.1:1");
    assertEquals("RESULT_CANCELED", result[0]);
    assertTrue(result[1].contains("P2P"));
    assertNull(host.current());
    // An unknown command throws inside the receiver and comes back cancelled.
    assertEquals("RESULT_CANCELED", host.broadcast("command=reboot")[0]);
  }

  @Test
  public void stopFinishesTheActivity() {
    host.broadcast("command=show&kind=text&text=Hello");
    DisplayActivity shown = host.current();
    String[] result = host.broadcast("command=stop");
    assertEquals(STOPPED, result[1]);
    // Checked on the kept reference, since the host destroys a finishing activity and current() is
    // then null.
    assertTrue(shown.isFinishing());
    assertNull(host.current());
  }

  @Test
  public void statusFollowsAnActivityThatFinishedByItself() throws Exception {
    host.broadcast("command=show&kind=text&text=Hello");
    assertEquals(SHOWING_TEXT, host.broadcast("command=status")[1]);
    // Finished directly, not by stop, so status must notice the activity went away on its own.
    host.current().finish();
    assertEquals(STOPPED, host.broadcast("command=status")[1]);
  }

  @Test
  public void policyRefusesBadShows() {
    // Rows are kind, text, url, path, each breaking one rule: unknown kind, no kind, blank text,
    // no source, an ftp url.
    String[][] refused = {
      {"audio", null, "http://a", null},
      {null, "Hi", null, null},
      {"text", " ", null, null},
      {"image", null, null, null},
      {"video", null, "ftp://a/b", null}
    };
    for (String[] show : refused) {
      assertThrows(
          IllegalArgumentException.class,
          () -> DisplayPolicy.validate(show[0], show[1], show[2], show[3]));
    }
    // An aran url and a bare path pass; the path is not checked to exist.
    DisplayPolicy.validate("video", null, "aran://id", null);
    DisplayPolicy.validate("image", null, null, "/sdcard/a.png");
  }
}
