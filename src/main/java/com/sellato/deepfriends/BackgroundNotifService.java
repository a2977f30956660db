/*
 * Runs a foreground service that polls a server for new friend events and raises one system
 * notification for each. start() launches the service only when the mode flag is on and a token is
 * stored. onCreate() creates the channels, posts the ongoing notification and starts a
 * HandlerThread whose tick runs poll() and then reschedules itself. poll() reads the API base,
 * token and cursor from the shared preferences file, fetches the events after the cursor, notifies
 * each event whose id is above the stored cursor, then moves the cursor forward. A 401 reply, a
 * cleared flag or a missing credential stops the service; other failures wait for the next tick.
 */
package com.sellato.deepfriends;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service du mode arrière-plan : une notification permanente maintient
 * le processus vivant même appli fermée, et un HandlerThread interroge
 * `/api/notifications/peek?after=<cursor>` toutes les 60 s. Chaque événement
 * inédit déclenche une vraie notification Android.
 */
public class BackgroundNotifService extends Service {

  /**
   * Preference keys used by start(), onStartCommand() and poll(): the mode flag, the API base URL,
   * the auth token and the last event id already handled.
   */
  static final String KEY_ON = "bg_on";
  static final String KEY_API = "bg_api";
  static final String KEY_TOKEN = "bg_token";
  static final String KEY_CURSOR = "bg_cursor";
  /**
   * builder() compares against CH_ALERTS to choose the priority used before API 26.
   */
  static final String CH_SERVICE = "df_service";
  static final String CH_ALERTS = "df_alerts";

  /**
   * The delay is counted from the end of one poll, so ticks never overlap on the single handler
   * thread.
   */
  private static final long PERIOD_MS = 60_000L;

  private HandlerThread thread;
  private Handler handler;

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      // Catching every Throwable keeps one failed poll from ending the loop.
      try { poll(); } catch (Throwable ignore) { /* réessaie au prochain tick */ }
      // Once onDestroy has set handler to null, no reschedule happens and the loop ends.
      if (handler != null) handler.postDelayed(this, PERIOD_MS);
    }
  };

  static SharedPreferences prefs(Context c) {
    // This is the same private file the widget plugin uses, so settings written by the plugin are
    // read here.
    return c.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
  }

  /** Démarre le service si le mode est actif ET qu'on a un token (sinon no-op). */
  static void start(Context c) {
    SharedPreferences pr = prefs(c);
    // Both checks come before any start call, so nothing launches while the mode is off or no
    // token is saved.
    if (!pr.getBoolean(KEY_ON, false)) return;
    if (pr.getString(KEY_TOKEN, null) == null) return;
    Intent i = new Intent(c, BackgroundNotifService.class);
    try {
      // From API 26 this goes through startForegroundService, which obliges onCreate to call
      // startForeground. Any exception from either call is swallowed so that callers never fail.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
      else c.startService(i);
    } catch (Throwable ignore) { /* pas bloquant */ }
  }

  static void stop(Context c) {
    c.stopService(new Intent(c, BackgroundNotifService.class));
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    channels(this);
    // Tap sur la notif permanente → ouvre l'app.
    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 40 keeps this PendingIntent apart from the alert intents in poll(), whose codes
    // are 5000 plus the event id modulo 100000.
    PendingIntent pi = PendingIntent.getActivity(this, 40, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder b = builder(this, CH_SERVICE)
        .setContentTitle("Deep Friends actif")
        .setContentText("Tu seras prévenu même appli fermée.")
        .setContentIntent(pi)
        .setOngoing(true);
    Notification n = b.build();
    // From Android 14 a foreground-service type must be given, here special-use. Older versions
    // take the two-argument form, with notification id 1 in both cases.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(1, n);
    }

    thread = new HandlerThread("df-notif");
    thread.start();
    handler = new Handler(thread.getLooper());
    // Network I/O stays off the main thread, and the first poll is queued at once.
    handler.post(tick);
  }

  /**
   * Runs on every start request, including repeated start() calls. Removing the pending tick
   * before posting leaves only one loop scheduled and triggers an immediate poll. START_STICKY
   * asks the system to recreate the service after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Mode désactivé depuis le démarrage → on se retire proprement.
    if (!prefs(this).getBoolean(KEY_ON, false)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (handler != null) {
      handler.removeCallbacks(tick);
      handler.post(tick);
    }
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Clearing every queued callback before quitting the looper stops the loop, and the null
    // handler makes a tick that is already running skip its reschedule.
    if (handler != null) handler.removeCallbacksAndMessages(null);
    if (thread != null) thread.quitSafely();
    handler = null;
    super.onDestroy();
  }

  /** L'utilisateur balaie l'appli des récents → on tente de relancer le service. */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // The relaunch goes through start(), so it is still subject to the flag and token checks.
    start(getApplicationContext());
    super.onTaskRemoved(rootIntent);
  }

  private void poll() throws Exception {
    SharedPreferences pr = prefs(this);
    String api = pr.getString(KEY_API, null);
    String token = pr.getString(KEY_TOKEN, null);
    // This check runs on every tick, so clearing the flag or the credentials stops the service at
    // its next poll.
    if (!pr.getBoolean(KEY_ON, false) || api == null || token == null) { stopSelf(); return; }
    // L'appli est au premier plan : pas de notification système.
    if (MainActivity.foreground) return;

    // With no stored cursor the value is 0, so the first request asks for every event after id 0.
    long cursor = pr.getLong(KEY_CURSOR, 0L);
    HttpURLConnection c = (HttpURLConnection)
        new URL(api + "/api/notifications/peek?after=" + cursor).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(15000);
    // The token travels in a custom header, not in the URL.
    c.setRequestProperty("x-df-token", token);
    JSONObject json;
    try {
      int code = c.getResponseCode();
      if (code == 401) { // token refusé → on désactive le mode et on s'arrête
        pr.edit().putBoolean(KEY_ON, false).apply();
        stopSelf();
        return;
      }
      if (code != 200) return; // réessai au prochain tick
      json = new JSONObject(read(c.getInputStream()));
    } finally {
      // Releases the socket on every path, a refused or failed poll included.
      c.disconnect();
    }
    JSONArray items = json.optJSONArray("items");
    // If the reply has no last field, the current cursor is kept and the stored value does not
    // move.
    long last = json.optLong("last", cursor);

    // Curseur relu après la requête : seuls les ids au-delà sont notifiés.
    long seen = prefs(this).getLong(KEY_CURSOR, 0L);
    // The foreground flag is checked again because the app may have come to the front during the
    // request.
    if (items != null && !MainActivity.foreground) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      for (int i = 0; i < items.length(); i++) {
        JSONObject it = items.optJSONObject(i);
        // Entries that are not objects are skipped, and so are ids at or below the stored cursor.
        // A missing id reads as 0, so it is skipped whenever the cursor is 0 or more.
        if (it == null || it.optLong("id") <= seen) continue;
        long id = it.optLong("id");
        String title = it.optString("title", "Deep Friends");
        String body = it.optString("body", "");
        String go = it.optString("go", "");

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // df_action is set only when go is non-empty.
        if (!go.isEmpty()) open.putExtra("df_action", go);
        // The same value serves as notification id and request code, for example id 123456 gives
        // 5000 + 23456 = 28456. Distinct request codes keep FLAG_UPDATE_CURRENT from overwriting
        // another alert's extras. Ids that differ by 100000 share a slot.
        int nid = 5000 + (int) (id % 100000);
        PendingIntent pi = PendingIntent.getActivity(this, nid, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder nb = builder(this, CH_ALERTS)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true);
        // Notifying again with an existing nid replaces the notification in that slot.
        nm.notify(nid, nb.build());
      }
    }

    // Ne jamais réécrire un curseur plus ancien que celui déjà stocké.
    if (last > seen) {
      pr.edit().putLong(KEY_CURSOR, last).apply();
    }
  }

  /**
   * Loads the whole stream into memory and decodes it as UTF-8. read() returns -1 at end of
   * stream, which ends the loop, and the stream is closed here rather than by the caller.
   */
  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    in.close();
    return out.toString("UTF-8");
  }

  /** Notification builder portable (channelId ignoré < O). */
  private static Notification.Builder builder(Context c, String channelId) {
    // The constructor that takes a channel exists only from API 26, so older versions use the
    // constructor without a channel.
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(c, channelId)
        : new Notification.Builder(c);
    b.setSmallIcon(R.drawable.ic_stat_df).setShowWhen(true);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // Below API 26 there are no channels, so priority stands in for channel importance.
      b.setPriority(CH_ALERTS.equals(channelId)
          ? Notification.PRIORITY_HIGH : Notification.PRIORITY_MIN);
    }
    return b;
  }

  /**
   * Does nothing below API 26, where builder() uses priority instead. Re-creating an existing
   * channel keeps the user's settings, so this can run on every onCreate. The service channel uses
   * minimum importance so the ongoing notice stays quiet, and the alerts channel uses high
   * importance.
   */
  static void channels(Context c) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel svc = new NotificationChannel(
        CH_SERVICE, "Service en arrière-plan", NotificationManager.IMPORTANCE_MIN);
    svc.setDescription("Notification permanente qui garde Deep Friends à l'écoute.");
    svc.setShowBadge(false);
    nm.createNotificationChannel(svc);

    NotificationChannel al = new NotificationChannel(
        CH_ALERTS, "Activité des amis", NotificationManager.IMPORTANCE_HIGH);
    al.setDescription("Coups Bas, Feels, demandes d'ami, invitations…");
    nm.createNotificationChannel(al);
  }
}
