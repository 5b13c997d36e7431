/*
 * Shows the chat web app in a WebView, with PortraitMask and push() as JavaScript bridges.
 * refreshInbox(), pushShown() and callEvent() run the page function of the same name in the live
 * activity; an event that finds none starts one, which hands it to the page once loaded.
 */
package com.calvobex.chatpilot;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.Map;

import org.json.JSONObject;

public final class MainActivity extends Activity {

  /**
   * True from onResume until onPause. It is static and volatile so that code off the UI thread
   * reads the latest value without holding an activity.
   */
  static volatile boolean visible;
  /**
   * Points at the most recently created instance. onDestroy clears it only if it still points at
   * itself, so destroying an older instance does not unset a newer one.
   */
  private static volatile MainActivity live;

  private final PortraitMask mask = new PortraitMask();
  private WebView view;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // FirebaseApp.initializeApp throws if the default app already exists, so a recreated activity
    // must skip this step.
    if (FirebaseApp.getApps(this).isEmpty()) {
      FirebaseApp.initializeApp(
          this,
          new FirebaseOptions.Builder()
              .setApplicationId(getString(R.string.google_app_id))
              .setApiKey(getString(R.string.google_api_key))
              .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
              .setProjectId(getString(R.string.project_id))
              .build());
    }
    view = new WebView(this);
    view.getSettings().setJavaScriptEnabled(true);
    view.addJavascriptInterface(mask, "PortraitMask");
    // Only the methods marked @JavascriptInterface, here push(), can be called by the page under
    // the name MainActivity.
    view.addJavascriptInterface(this, "MainActivity");
    view.setWebViewClient(
        new WebViewClient() {
          @Override
          public void onPageFinished(WebView page, String url) {
            // An event that started this activity goes to the page once.
            final String event = getIntent().getStringExtra("event");
            if (event == null) return;
            // The extra is removed before the script runs. A reload then fires onPageFinished
            // again, finds null, and does not replay the event.
            getIntent().removeExtra("event");
            // The event is JSON object text, so it is spliced in as a literal argument, e.g.
            // callEvent({"event":"call"}).
            page.evaluateJavascript("callEvent(" + event + ")", null);
          }
        });
    view.loadUrl(getString(R.string.url));
    setContentView(view);
    // This is set only at the end of onCreate. Until then run() returns false, and callEvent
    // starts another activity instead.
    live = this;
  }

  @Override
  protected void onResume() {
    super.onResume();
    visible = true;
  }

  @Override
  protected void onPause() {
    visible = false;
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (live == this) live = null;
    mask.close();
    super.onDestroy();
  }

  @JavascriptInterface
  public String push(boolean wanted) {
    PushService.enable(this, wanted);
    // Gives the saved token, or "" when none has been stored.
    return getSharedPreferences("push", MODE_PRIVATE).getString("token", "");
  }

  static void refreshInbox() {
    run("refreshInbox()");
  }

  static void pushShown() {
    run("pushShown()");
  }

  static void callEvent(Context context, Map<String, String> data) {
    // A map such as event=call becomes {"event":"call"}.
    final String event = new JSONObject(data).toString();
    // When an activity is alive, the event goes straight to its page. Otherwise it rides in the
    // "event" extra and onPageFinished delivers it.
    if (run("callEvent(" + event + ")")) return;
    context.startActivity(
        new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("event", event));
  }

  // Evaluates the script in the live activity's page on its UI thread; false when none is alive.
  private static boolean run(String script) {
    final MainActivity activity = live;
    if (activity == null) return false;
    // evaluateJavascript must run on the UI thread. true means the script was queued, not that it
    // has run.
    activity.runOnUiThread(() -> activity.view.evaluateJavascript(script, null));
    return true;
  }

  public static final class InboxJob extends JobService {

    static void schedule(Context context, boolean persisted) {
      // The job always uses id 1, so scheduling again replaces a pending inbox job rather than
      // adding a second one.
      context.getSystemService(JobScheduler.class).schedule(
          new JobInfo.Builder(1, new ComponentName(context, InboxJob.class))
              .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
              .setPersisted(persisted)
              .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
      refreshInbox();
      // false tells the scheduler the work is already finished, because the refresh is only queued
      // to the page. With no live activity, nothing happens.
      return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
      // false asks the scheduler not to retry a stopped job.
      return false;
    }
  }
}
