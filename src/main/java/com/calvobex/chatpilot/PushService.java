/*
 * Keeps push opt-in state and the messaging token in the "push" preferences and turns incoming
 * messages into app actions. enable() flips auto-init and fetches or deletes the token;
 * onNewToken() stores refreshed tokens only while opted in. Messages whose "event" is not "inbox"
 * go straight to MainActivity.callEvent; inbox events and dropped-message notices go through
 * notifyInbox(), which refreshes the visible activity or schedules a background inbox job and
 * posts a notification.
 */
package com.calvobex.chatpilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PushService extends FirebaseMessagingService {

  public static void enable(Context context, boolean wanted) {
    final SharedPreferences store =
        context.getApplicationContext()
            .getSharedPreferences("push", Context.MODE_PRIVATE);
    final boolean was = store.getBoolean("enabled", false);
    // Turning off something that was never on and has no stored token changes nothing, so the
    // messaging client is not touched.
    if (!wanted && !was && !store.contains("token")) return;
    store.edit().putBoolean("enabled", wanted).apply();
    final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
    messaging.setAutoInitEnabled(wanted);
    if (wanted) {
      messaging.getToken()
          .addOnSuccessListener(
              token -> {
                // The token arrives later, so enabled is checked again in case push was turned off
                // in the meantime.
                if (store.getBoolean("enabled", false)) {
                  store.edit().putString("token", token).apply();
                }
              });
    } else {
      store.edit().remove("token").apply();
      messaging.deleteToken();
    }
  }

  @Override
  public void onNewToken(String token) {
    final SharedPreferences store = getSharedPreferences("push", MODE_PRIVATE);
    if (!store.getBoolean("enabled", false)) return;
    store.edit().putString("token", token).apply();
  }

  @Override
  public void onDeletedMessages() {
    // A null id means no duplicate check, so the notification is posted even if the last one was
    // announced.
    notifyInbox(null);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    if (!"inbox".equals(message.getData().get("event"))) {
      MainActivity.callEvent(this, message.getData());
      return;
    }
    notifyInbox(message.getMessageId());
  }

  private void notifyInbox(String id) {
    final SharedPreferences store = getSharedPreferences("push", MODE_PRIVATE);
    if (!store.getBoolean("enabled", false)) return;
    // While the activity is on screen, the inbox is refreshed in place and no notification is
    // posted.
    if (MainActivity.visible) {
      MainActivity.refreshInbox();
      return;
    }
    // The job is scheduled before the duplicate check, so a repeated message still triggers an
    // inbox sync.
    MainActivity.InboxJob.schedule(this, false);
    // Skip a message that was already announced.
    if (id != null && id.equals(store.getString("last", ""))) return;
    final NotificationManager manager = getSystemService(NotificationManager.class);
    if (!manager.areNotificationsEnabled()) return;
    // Creating the channel on every notification ensures it exists before it is used for posting.
    manager.createNotificationChannel(
        new NotificationChannel(
            "messages", "Messages", NotificationManager.IMPORTANCE_HIGH));
    final PendingIntent open =
        PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE);
    final Notification notification =
        new Notification.Builder(this, "messages")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Ayɔnkofa")
            .setContentText("New chat activity")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build();
    try {
      // The fixed id 1 makes each new notification replace the previous one.
      manager.notify(1, notification);
      MainActivity.pushShown();
      // The id is remembered only after posting succeeded, so a refused post does not suppress a
      // later retry.
      if (id != null) store.edit().putString("last", id).apply();
    } catch (SecurityException ignored) {
      // Posting was refused; nothing more to do.
    }
  }
}
