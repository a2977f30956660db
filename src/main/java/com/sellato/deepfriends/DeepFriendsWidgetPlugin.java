/*
 * Capacitor plugin bridging the web layer to native widgets, a background notification watcher and
 * screen-time statistics. updateSnapshot stores the JSON pushed from JS under one preferences key,
 * then refreshAllWidgets broadcasts an update to each provider with placed instances and tells
 * list widgets to reload, and the providers read that same key back. setBackground, notifCursor
 * and markNotifSeen share an API base, token, on flag and numeric cursor in
 * BackgroundNotifService's preferences; markNotifSeen only ever raises the cursor. usageStats
 * checks usage access, then rebuilds per-day foreground time from UsageEvents on a worker thread
 * and resolves with daily summaries.
 */
package com.sellato.deepfriends;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Réceptacle du snapshot poussé par le JS : on le stocke et on rafraîchit
 * tous les widgets. Gère aussi le veilleur de notifications en arrière-plan
 * et les statistiques d'utilisation.
 */
@CapacitorPlugin(name = "DeepFriendsWidget")
public class DeepFriendsWidgetPlugin extends Plugin {

  /**
   * Every widget provider and list service opens this same file name, so changing it here
   * separates them from what the plugin writes.
   */
  public static final String PREFS_NAME = "df_widget_prefs";
  public static final String SNAPSHOT_KEY = "snapshot";
  public static final String PENDING_ACTION_KEY = "pending_action";

  @PluginMethod
  public void updateSnapshot(PluginCall call) {
    Context ctx = getContext();
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Replaces the previous snapshot with the whole call payload as JSON text; apply() updates the
    // in-memory preferences immediately, so the widget updates triggered on the next line read the
    // new value within this process.
    prefs.edit().putString(SNAPSHOT_KEY, call.getData().toString()).apply();
    refreshAllWidgets(ctx);
    call.resolve();
  }

  /** Renvoie l'action en attente posée par un widget, puis l'efface. */
  @PluginMethod
  public void consumePendingAction(PluginCall call) {
    Context ctx = getContext();
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String action = prefs.getString(PENDING_ACTION_KEY, null);
    if (action != null) {
      // Removing the key makes the action one-shot: a second call resolves with action null.
      prefs.edit().remove(PENDING_ACTION_KEY).apply();
    }
    JSObject r = new JSObject();
    r.put("action", action);
    call.resolve(r);
  }

  /* ── Veilleur de notifications (service d'arrière-plan) ──────────────────
     Active ou coupe le service avec l'API et le jeton fournis par le JS. */
  @PluginMethod
  public void setBackground(PluginCall call) {
    Context ctx = getContext();
    SharedPreferences.Editor e = BackgroundNotifService.prefs(ctx).edit();
    // Anything but an explicit true, including a missing value, is treated as disabled.
    boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    String token = call.getString("token");
    String api = call.getString("api");
    // Read before the editor's changes are applied, so it still reflects the account active before
    // this call.
    String prevToken = BackgroundNotifService.prefs(ctx).getString(BackgroundNotifService.KEY_TOKEN, null);
    if (on && token != null && api != null) {
      // Changement de compte → reprendre le curseur fourni par le JS,
      // pas celui de l'ancien compte.
      if (prevToken == null || !prevToken.equals(token)) {
        // With the same token on a repeated enable, the stored cursor is kept, so re-enabling does
        // not rewind to the value JS sends.
        e.putLong(BackgroundNotifService.KEY_CURSOR, call.getLong("cursor", 0L));
      }
      e.putString(BackgroundNotifService.KEY_API, api)
          .putString(BackgroundNotifService.KEY_TOKEN, token)
          .putBoolean(BackgroundNotifService.KEY_ON, true).apply();
      // The settings are applied before start so the service finds the API, token and on flag
      // already in memory.
      BackgroundNotifService.start(ctx);
    } else {
      // Disabling, or enabling without both token and api, clears the token; the next enable
      // therefore sees prevToken null and adopts the JS cursor.
      e.putBoolean(BackgroundNotifService.KEY_ON, false).remove(BackgroundNotifService.KEY_TOKEN).apply();
      BackgroundNotifService.stop(ctx);
    }
    call.resolve();
  }

  @PluginMethod
  public void notifCursor(PluginCall call) {
    JSObject r = new JSObject();
    // Resolves 0 when no cursor has been stored yet.
    r.put("id",
        BackgroundNotifService.prefs(getContext()).getLong(BackgroundNotifService.KEY_CURSOR, 0L));
    call.resolve(r);
  }

  /** Le JS confirme avoir traité les notifs jusqu'à cet id.
      Avance le curseur partagé, sans jamais le faire reculer. */
  @PluginMethod
  public void markNotifSeen(PluginCall call) {
    SharedPreferences p = BackgroundNotifService.prefs(getContext());
    long id = call.getLong("id", 0L);
    // Example: stored 120, id 100 leaves it at 120, id 150 moves it to 150; a missing id defaults
    // to 0 and never advances anything.
    if (id > p.getLong(BackgroundNotifService.KEY_CURSOR, 0L)) {
      p.edit().putLong(BackgroundNotifService.KEY_CURSOR, id).apply();
    }
    call.resolve();
  }

  /** Indique si l'app est exemptée des optimisations batterie ; si demandé,
      ouvre le dialogue système pour l'exemption. */
  @PluginMethod
  public void askBatteryExemption(PluginCall call) {
    Context ctx = getContext();
    JSObject r = new JSObject();
    try {
      // Battery optimization exemption exists from API 23; older versions report exempt true
      // without asking.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        boolean exempt = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        r.put("exempt", exempt);
        if (!exempt && Boolean.TRUE.equals(call.getBoolean("ask", false))) {
          // NEW_TASK lets the settings dialog start from a context that is not an activity.
          Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
              .setData(Uri.parse("package:" + ctx.getPackageName()))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          ctx.startActivity(i);
        }
      } else {
        r.put("exempt", true);
      }
    } catch (Exception e) {
      // Any failure reports exempt false instead of rejecting the call.
      r.put("exempt", false);
    }
    call.resolve(r);
  }

  /* ── Statistiques d'utilisation ──────────────────────────────────────────── */

  static boolean hasUsageAccess(Context ctx) {
    try {
      AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
      int mode;
      // unsafeCheckOpNoThrow replaces the checkOpNoThrow call deprecated from API 29; both return
      // the same mode constants.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), ctx.getPackageName());
      } else {
        mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), ctx.getPackageName());
      }
      // Only MODE_ALLOWED counts, so MODE_DEFAULT or an ignored mode reads as no access.
      return mode == AppOpsManager.MODE_ALLOWED;
    } catch (Exception e) { return false; }
  }

  @PluginMethod
  public void usageAccess(PluginCall call) {
    JSObject r = new JSObject();
    r.put("granted", hasUsageAccess(getContext()));
    call.resolve(r);
  }

  /** Ouvre l'écran système de l'accès aux données d'utilisation — l'autorisation
      ne se demande pas par dialogue. Si l'écran ciblé sur l'app n'existe pas,
      on réessaie sans préciser le package. */
  @PluginMethod
  public void openUsageAccess(PluginCall call) {
    Context ctx = getContext();
    Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      i.setData(Uri.parse("package:" + ctx.getPackageName()));
      ctx.startActivity(i);
    } catch (Exception e) {
      i.setData(null);
      try { ctx.startActivity(i); }
      catch (Exception ignored) { /* pas d'écran de réglages : rien à ouvrir */ }
    }
    call.resolve();
  }

  @PluginMethod
  public void usageStats(PluginCall call) {
    Context ctx = getContext();
    if (!hasUsageAccess(ctx)) {
      // The NO_ACCESS code lets JS tell a missing permission apart from runtime failures, which
      // are rejected later without a code.
      call.reject("Accès aux données d'utilisation non autorisé", "NO_ACCESS");
      return;
    }
    // Clamped to 1..14: 30 becomes 14, 0 becomes 1, and a missing value gives 7.
    int days = Math.max(1, Math.min(14, call.getInt("days", 7)));

    // Reconstitue, jour par jour, des résumés prêts à afficher : total,
    // minutes de nuit, déverrouillages et top 12 des apps. Hors thread UI.
    new Thread(() -> {
      // The call is resolved or rejected from this worker thread; the plugin method itself returns
      // immediately.
      try {
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        PackageManager pm = ctx.getPackageManager();

        // Exclus : launchers + interface système
        Set<String> skip = new HashSet<>();
        // System UI and every home-screen handler go into the skip set, which addUsage consults so
        // launcher time never enters totals or rankings.
        skip.add("com.android.systemui");
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo ri : pm.queryIntentActivities(home, 0)) {
          skip.add(ri.activityInfo.packageName);
        }

        Map<String, String> labels = new HashMap<>();
        JSArray out = new JSArray();
        Calendar cal = Calendar.getInstance();
        // cal is today's local midnight; day d starts d times 24 hours earlier, so d 0 is today
        // and d 1 is yesterday.
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();

        for (int d = 0; d < days; d++) {
          long dayStart = cal.getTimeInMillis() - d * 86_400_000L;
          // Today's window ends at the current time, so a still-open session is counted only up to
          // now.
          long dayEnd = Math.min(dayStart + 86_400_000L, now);
          Map<String, Long> totals = new HashMap<>();
          // A one-element array lets addUsage add night time through its parameter.
          long[] night = {0};
          int pickups = 0;

          // Reconstitution premier plan depuis les transitions
          String cur = null; long since = dayStart; boolean first = false;
          // cur is the package considered in the foreground since `since`; first records whether
          // any event has been seen in this day's window.
          UsageEvents ev = usm.queryEvents(dayStart, dayEnd);
          UsageEvents.Event e = new UsageEvents.Event();
          while (ev.hasNextEvent()) {
            ev.getNextEvent(e);
            int type = e.getEventType();
            long t = e.getTimeStamp();
            String pkg = e.getPackageName();
            if (type == UsageEvents.Event.ACTIVITY_RESUMED
                || type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
              if (cur != null && !cur.equals(pkg)) {
                // Resuming a different package closes the previous session at t; a repeated resume
                // of the same package keeps its original start time.
                addUsage(totals, night, skip, cur, since, t, dayStart);
              }
              if (cur == null || !cur.equals(pkg)) { cur = pkg; since = t; }
            } else if (type == UsageEvents.Event.ACTIVITY_PAUSED
                || type == UsageEvents.Event.MOVE_TO_BACKGROUND) {
              if (cur != null && cur.equals(pkg)) {
                addUsage(totals, night, skip, cur, since, t, dayStart);
                cur = null;
              } else if (cur == null && !first) {
                // A pause that is the very first event of the day means the app was already open
                // at midnight, so it is credited from dayStart; a first-event pause at 00:10 adds
                // 10 minutes. Later unmatched pauses are dropped.
                addUsage(totals, night, skip, pkg, dayStart, t, dayStart);
              }
            } else if (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE) {
              // Screen-off ends the current session even when no pause event follows.
              if (cur != null) {
                addUsage(totals, night, skip, cur, since, t, dayStart);
                cur = null;
              }
            } else if (type == UsageEvents.Event.KEYGUARD_HIDDEN) {
              // Each KEYGUARD_HIDDEN event counts as one unlock.
              pickups++;
            }
            // Set after every event type, so the midnight carry-over above applies only when a
            // pause is literally the first event.
            first = true;
          }
          // A session still open at the end of the window is closed at dayEnd, which is now for
          // today.
          if (cur != null) addUsage(totals, night, skip, cur, since, dayEnd, dayStart);

          long total = 0;
          for (long v : totals.values()) total += v;

          List<Map.Entry<String, Long>> ranked = new ArrayList<>(totals.entrySet());
          // Sorted by descending time so the first 12 entries are the heaviest apps.
          ranked.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));

          JSArray apps = new JSArray();
          for (int i = 0; i < Math.min(12, ranked.size()); i++) {
            String pkg = ranked.get(i).getKey();
            // The label cache spans all days of the call, so each package's label is resolved
            // once; an unknown package falls back to its package name.
            String label = labels.get(pkg);
            if (label == null) {
              try {
                label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
              } catch (Exception ex) { label = pkg; }
              labels.put(pkg, label);
            }
            JSArray pair = new JSArray();
            pair.put(label);
            // Milliseconds to rounded minutes: 90,000 ms is 1.5, which rounds to 2.
            pair.put(Math.round(ranked.get(i).getValue() / 60000d));
            apps.put(pair);
          }

          Calendar dc = Calendar.getInstance();
          dc.setTimeInMillis(dayStart);
          JSObject day = new JSObject();
          // Built from dayStart in the local calendar; Calendar months are zero-based, hence the
          // plus one.
          day.put("date", String.format(Locale.ROOT, "%04d-%02d-%02d",
              dc.get(Calendar.YEAR), dc.get(Calendar.MONTH) + 1, dc.get(Calendar.DAY_OF_MONTH)));
          // Summed before rounding and over all apps, so it can exceed the sum of the rounded
          // top-12 minutes.
          day.put("total", Math.round(total / 60000d));
          day.put("night", Math.round(night[0] / 60000d));
          day.put("pickups", pickups);
          day.put("apps", apps);
          out.put(day);
        }
        JSObject r = new JSObject();
        r.put("days", out);
        call.resolve(r);
      } catch (Exception ex) {
        call.reject("Temps d'écran indisponible : " + ex.getMessage());
      }
    }).start();
  }

  /**
   * Drops empty or reversed spans and skipped packages, adds the span to the package total, then
   * adds its overlap with 00:00–06:00 and with 23:00–24:00 of that day to night[0]. A 22:30–23:30
   * session adds 60 total minutes and 30 night minutes.
   */
  private static void addUsage(Map<String, Long> totals, long[] night, Set<String> skip,
                               String pkg, long from, long to, long dayStart) {
    if (to <= from || skip.contains(pkg)) return;
    totals.put(pkg, (totals.containsKey(pkg) ? totals.get(pkg) : 0L) + (to - from));
    long night6 = dayStart + 21_600_000L;   // 06h
    long night23 = dayStart + 82_800_000L;  // 23h
    night[0] += Math.max(0, Math.min(to, night6) - Math.max(from, dayStart));
    night[0] += Math.max(0, Math.min(to, dayStart + 86_400_000L) - Math.max(from, night23));
  }

  /* Rafraîchit tous les widgets installés. */
  static void refreshAllWidgets(Context ctx) {
    // Only providers listed here receive refreshes after a snapshot push, so a new widget provider
    // must be added to this array.
    Class<?>[] providers = new Class<?>[]{
        DashboardWidgetProvider.class, QuestWidgetProvider.class,
        BudgetWidgetProvider.class, NotificationWidgetProvider.class,
        FeelsWidgetProvider.class, SocialWidgetProvider.class, CalendarWidgetProvider.class
    };
    AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
    for (Class<?> clazz : providers) {
      ComponentName cn = new ComponentName(ctx, clazz);
      int[] ids = manager.getAppWidgetIds(cn);
      // Providers with no placed instance are skipped rather than sent an empty update.
      if (ids.length == 0) continue;
      // The explicit component targets the broadcast at that provider alone.
      Intent intent = new Intent(ctx, clazz);
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
      ctx.sendBroadcast(intent);
    }
    // Les widgets avec une liste dynamique doivent aussi être invités à jeter
    // leurs vues en cache du RemoteViewsFactory
    int[] qids = manager.getAppWidgetIds(new ComponentName(ctx, QuestWidgetProvider.class));
    if (qids.length > 0) manager.notifyAppWidgetViewDataChanged(qids, R.id.widget_quest_list);
    int[] nids = manager.getAppWidgetIds(new ComponentName(ctx, NotificationWidgetProvider.class));
    if (nids.length > 0) manager.notifyAppWidgetViewDataChanged(nids, R.id.widget_notification_list);
    int[] fids = manager.getAppWidgetIds(new ComponentName(ctx, FeelsWidgetProvider.class));
    if (fids.length > 0) manager.notifyAppWidgetViewDataChanged(fids, R.id.widget_feels_list);
    int[] sids = manager.getAppWidgetIds(new ComponentName(ctx, SocialWidgetProvider.class));
    if (sids.length > 0) manager.notifyAppWidgetViewDataChanged(sids, R.id.widget_social_list);
    int[] cids = manager.getAppWidgetIds(new ComponentName(ctx, CalendarWidgetProvider.class));
    if (cids.length > 0) manager.notifyAppWidgetViewDataChanged(cids, R.id.widget_cal_list);
    // Six of the seven providers have a list to reload; the dashboard has none and gets only the
    // broadcast above.
    int[] bids = manager.getAppWidgetIds(new ComponentName(ctx, BudgetWidgetProvider.class));
    if (bids.length > 0) manager.notifyAppWidgetViewDataChanged(bids, R.id.widget_budget_list);
  }
}
