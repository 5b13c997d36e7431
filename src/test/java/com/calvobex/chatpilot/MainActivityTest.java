/*
 * Robolectric tests that run MainActivity, PushService and PortraitMask together. Each test starts
 * from a set-up activity and a created PushService. Pushes are fed in through
 * service.onMessageReceived, and the main looper is idled so that posted work runs. Results are
 * then read from the WebView's shadow, the notification manager, the job scheduler and shared
 * preferences. After each test the Firebase instances are cleared, so the next activity's onCreate
 * initializes Firebase again.
 */
package com.calvobex.chatpilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.mlkit.common.internal.MlKitInitProvider;
import java.io.ByteArrayOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * JUnit builds a new test instance per test method, so each test gets a fresh activity. setup()
   * runs the activity through resume, leaving visible true and live pointing at it.
   */
  private final ActivityController<MainActivity> started =
      Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity activity = started.get();
  private final PushService service = Robolectric.buildService(PushService.class).create().get();

  @After
  public void clear() {
    FirebaseApp.clearInstancesForTest();
  }

  private static WebView view(MainActivity activity) {
    // The WebView is the content frame's only child because onCreate calls setContentView(view).
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private ShadowWebView page() {
    return shadowOf(view(activity));
  }

  private String receive(String event) {
    service.onMessageReceived(
        new RemoteMessage.Builder("x").addData("event", event).setMessageId("m1").build());
    // Runs anything the service or run() posted to the main looper before the last script is read.
    ShadowLooper.idleMainLooper();
    return page().getLastEvaluatedJavascript();
  }

  private static String png(int size, int color, int padding) {
    final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    // Appends zero bytes after the PNG data, which enlarges the string without changing the image.
    out.write(new byte[padding], 0, padding);
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  @Test
  public void startLoadsPageWithBridges() {
    assertEquals("http://localhost:8080/", page().getLastLoadedUrl());
    assertSame(activity, page().getJavascriptInterface("MainActivity"));
    assertTrue(page().getJavascriptInterface("PortraitMask") instanceof PortraitMask);
    assertTrue(MainActivity.visible);
    started.pause();
    assertFalse(MainActivity.visible);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void portraitMaskTrailsFramesByOne() {
    Robolectric.setupContentProvider(MlKitInitProvider.class);
    final PortraitMask mask = (PortraitMask) page().getJavascriptInterface("PortraitMask");
    // Each row holds the red and green level, the blue level, and the alpha expected in the last
    // pixel. The stub segmenter scores mean brightness, so row one scores (140+140+141)/765 ≈
    // 0.55.
    for (int[] gray : new int[][] {{140, 141, 128}, {89, 89, 0}, {191, 192, 255}}) {
      mask.close();
      final String frame = png(160, Color.rgb(gray[0], gray[0], gray[1]), 0);
      // The mask trails by one frame: the first call has no earlier result and returns "".
      assertEquals("", mask.frame(frame));
      ShadowLooper.idleMainLooper();
      final byte[] alpha = Base64.decode(mask.frame(frame), Base64.NO_WRAP);
      // 160 × 160 = 25600, one alpha byte per pixel.
      assertEquals(25600, alpha.length);
      // & 0xff turns the signed byte into 0–255.
      assertEquals(gray[2], alpha[25599] & 0xff);
    }
    ShadowLooper.idleMainLooper();
    // A null frame, an oversized payload and an 80-pixel frame each return "".
    assertEquals("", mask.frame(null));
    assertEquals("", mask.frame(png(160, 0, 64000)));
    assertEquals("", mask.frame(png(80, 0, 0)));
    mask.frame(png(160, 0, 0));
    // Closing with a frame still pending drops its result, so the next frame again returns "".
    mask.close();
    ShadowLooper.idleMainLooper();
    assertEquals("", mask.frame(png(160, 0, 0)));
  }

  @Test
  public void pushOptInKeepsTokenUntilOptOut() {
    // No token has arrived yet, so the opt-in returns "".
    assertEquals("", activity.push(true));
    service.onNewToken("t1");
    assertEquals("t1", activity.push(true));
    assertEquals("", activity.push(false));
    service.onNewToken("t2");
    // After opt-out, the later token t2 is not stored and only the flag remains.
    assertEquals("{enabled=false}", activity.getSharedPreferences("push", 0).getAll().toString());
  }

  @Test
  public void inboxPushRefreshesVisiblePageElseNotifiesOnce() {
    activity.push(true);
    final NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // While the page is visible, an inbox push refreshes it and posts no notification.
    assertEquals("refreshInbox()", receive("inbox"));
    assertEquals(0, shadowOf(manager).size());
    started.pause();
    // Once paused, the same push posts notification 1, marks it shown on the page and schedules
    // the inbox job.
    assertEquals("pushShown()", receive("inbox"));
    assertEquals(1, activity.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    final Intent open = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    manager.cancelAll();
    // After the user clears the notification, another inbox push does not post it again.
    receive("inbox");
    assertEquals(0, shadowOf(manager).size());
    // onDeletedMessages posts the notification even though the earlier one was cleared.
    service.onDeletedMessages();
    assertEquals(1, shadowOf(manager).size());
  }

  @Test
  public void otherEventReachesPageOrStartsActivity() {
    assertEquals("callEvent({\"event\":\"call\"})", receive("call"));
    // destroy() clears live, so the next event makes run() return false and start an activity.
    started.pause().stop().destroy();
    receive("call");
    final Intent start = shadowOf(activity).getNextStartedActivity();
    assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    final WebView later = view(Robolectric.buildActivity(MainActivity.class, start).setup().get());
    // The client's onPageFinished is called directly to trigger the hand-off of the event extra.
    shadowOf(later).getWebViewClient().onPageFinished(later, "");
    assertEquals("callEvent({\"event\":\"call\"})", shadowOf(later).getLastEvaluatedJavascript());
  }

  @Test
  public void inboxJobRefreshesPage() {
    Robolectric.buildService(MainActivity.InboxJob.class).create().get().onStartJob(null);
    assertEquals("refreshInbox()", page().getLastEvaluatedJavascript());
  }
}
