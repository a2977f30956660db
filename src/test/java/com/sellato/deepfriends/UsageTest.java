/*
 * Checks the usage plug-in calls. The usage-access check follows the GET_USAGE_STATS app-op, and
 * openUsageAccess opens the app's own settings screen or falls back to the general one.
 * askBatteryExemption starts a request only when asked and not yet exempt, and usageStats rebuilds
 * per-day totals from usage events. Shadows of AppOpsManager, PackageManager, PowerManager and
 * UsageStatsManager supply the system state each test needs.
 */
package com.sellato.deepfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {

  /**
   * Milliseconds in a minute; event times are given as minutes after midnight times this.
   */
  private static final long MIN = 60_000L;
  private MainActivity app;
  private Context ctx;

  @Before
  public void startApp() {
    app = Bridge.launch(null).get();
    ctx = Bridge.context();
  }

  private void usageAccess(int mode) {
    // Sets the mode for this app's own uid and package, the pair the plug-in is expected to check.
    shadowOf((AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.getPackageName(), mode);
  }

  private JSObject answer(String method, String options) throws Exception {
    return Bridge.call(app, method, options).getResult();
  }

  private Intent nextStarted() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void usageAccessIsGrantedOnlyWhenTheAppOpIsAllowed() throws Exception {
    // MODE_DEFAULT counts as not granted; only MODE_ALLOWED grants access.
    usageAccess(AppOpsManager.MODE_DEFAULT);
    assertFalse(answer("usageAccess", "{}").getBoolean("granted"));
    usageAccess(AppOpsManager.MODE_ALLOWED);
    assertTrue(answer("usageAccess", "{}").getBoolean("granted"));
  }

  private void settingsScreen(boolean takesPackage) {
    // A settings activity registered by hand for the usage-access action.
    ComponentName screen = new ComponentName("com.android.settings", "UsageAccess");
    shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(screen);
    IntentFilter filter = new IntentFilter(Settings.ACTION_USAGE_ACCESS_SETTINGS);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    if (takesPackage) filter.addDataScheme("package");
    shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(screen, filter);
    // With activity checks on, starting an intent that no activity resolves throws, so only the
    // registered screen can open.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
  }

  @Test
  public void openUsageAccessOpensTheAppsScreen() throws Exception {
    settingsScreen(true);
    answer("openUsageAccess", "{}");
    Intent opened = nextStarted();
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened.getAction());
    assertEquals("package:" + ctx.getPackageName(), opened.getDataString());
  }

  @Test
  public void openUsageAccessFallsBackToTheGeneralScreen() throws Exception {
    // Without the package scheme the package-specific intent resolves to nothing, so the plug-in
    // is expected to open the general screen with no data.
    settingsScreen(false);
    answer("openUsageAccess", "{}");
    Intent opened = nextStarted();
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened.getAction());
    assertNull(opened.getData());
  }

  @Test
  public void askBatteryExemptionAsksOnlyWhenAskedAndNotExempt() throws Exception {
    PowerManager power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    // No ask flag: the answer only reports the state and nothing is started.
    assertFalse(answer("askBatteryExemption", "{}").getBoolean("exempt"));
    assertNull(nextStarted());

    assertFalse(answer("askBatteryExemption", "{ask: true}").getBoolean("exempt"));
    Intent request = nextStarted();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
    assertEquals("package:" + ctx.getPackageName(), request.getDataString());

    // Once the app is exempt, even an ask starts nothing.
    shadowOf(power).setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
    assertTrue(answer("askBatteryExemption", "{ask: true}").getBoolean("exempt"));
    assertNull(nextStarted());
  }

  private void install(String pkg, String label) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    // nonLocalizedLabel gives the label the stats report, such as Alpha.
    info.applicationInfo.nonLocalizedLabel = label;
    shadowOf(ctx.getPackageManager()).installPackage(info);
  }

  private void event(long time, String pkg, int type) {
    UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
    shadowOf(usm).addEvent(EventBuilder.buildEvent()
        .setTimeStamp(time).setPackage(pkg).setEventType(type).build());
  }

  @Test
  public void usageStatsRebuildsEachDayFromTheEvents() throws Exception {
    usageAccess(AppOpsManager.MODE_ALLOWED);
    install("com.example.alpha", "Alpha");
    install("com.example.beta", "Beta");
    // The launcher is registered as the home app; its nine minutes, from 480 to 489, are left out
    // of the totals below.
    ResolveInfo launcher = new ResolveInfo();
    launcher.activityInfo = new ActivityInfo();
    launcher.activityInfo.packageName = "com.example.launcher";
    shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);

    Calendar today = Calendar.getInstance();
    today.set(Calendar.HOUR_OF_DAY, 0);
    today.set(Calendar.MINUTE, 0);
    today.set(Calendar.SECOND, 0);
    today.set(Calendar.MILLISECOND, 0);
    // d is yesterday's midnight: today's midnight minus 24 hours.
    long d = today.getTimeInMillis() - 24 * 60 * MIN; // yesterday, a whole day
    // Beta was already open at midnight: its first event, a pause, counts from the day's start.
    event(d + 20 * MIN, "com.example.beta", Event.ACTIVITY_PAUSED);
    // The KEYGUARD_HIDDEN events at 329 and 719 are the two pickups expected.
    event(d + 329 * MIN, "android", Event.KEYGUARD_HIDDEN);
    event(d + 330 * MIN, "com.example.alpha", Event.ACTIVITY_RESUMED);
    event(d + 390 * MIN, "com.example.alpha", Event.ACTIVITY_PAUSED);
    event(d + 480 * MIN, "com.example.launcher", Event.ACTIVITY_RESUMED);
    event(d + 489 * MIN, "com.example.launcher", Event.ACTIVITY_PAUSED);
    event(d + 490 * MIN, "com.example.beta", Event.ACTIVITY_RESUMED);
    // The screen going off ends Beta's span opened at 490, giving 30 minutes.
    event(d + 520 * MIN, "android", Event.SCREEN_NON_INTERACTIVE);
    event(d + 719 * MIN, "android", Event.KEYGUARD_HIDDEN);
    event(d + 720 * MIN, "com.example.beta", Event.ACTIVITY_RESUMED);
    // Alpha's resume ends Beta's span opened at 720, giving 20 minutes.
    event(d + 740 * MIN, "com.example.alpha", Event.ACTIVITY_RESUMED);
    event(d + 770 * MIN, "com.example.alpha", Event.ACTIVITY_PAUSED);
    event(d + 1380 * MIN, "com.example.alpha", Event.ACTIVITY_RESUMED);
    event(d + 1425 * MIN, "com.example.alpha", Event.ACTIVITY_PAUSED);
    // System UI, resumed at the end, adds nothing to the totals.
    event(d + 1430 * MIN, "com.android.systemui", Event.ACTIVITY_RESUMED);

    // Two days are asked for: index 0 is today, index 1 is yesterday.
    JSONArray days = answer("usageStats", "{days: 2}").getJSONArray("days");

    assertEquals(2, days.length());
    // %tF formats the date as year-month-day.
    assertEquals(String.format(Locale.ROOT, "%tF", today), days.getJSONObject(0).getString("date"));
    JSONObject y = days.getJSONObject(1);
    // Alpha 60 + 30 + 45, Beta 20 + 30 + 20; night: Beta 20, Alpha 30 before 6h and 45 after 23h.
    assertEquals(205, y.getLong("total"));
    // Night covers the minutes before 6h, minute 360, and those from 23h, minute 1380.
    assertEquals(95, y.getLong("night"));
    assertEquals(2, y.getInt("pickups"));
    // Apps are listed as label and minutes pairs, most used first.
    assertEquals("[[\"Alpha\",135],[\"Beta\",70]]", y.getJSONArray("apps").toString());
  }

  @Test
  public void usageStatsClampsTheDaysAndNeedsAccess() throws Exception {
    usageAccess(AppOpsManager.MODE_ALLOWED);
    // 30 days is clamped down to 14, and 0 is raised to 1.
    assertEquals(14, answer("usageStats", "{days: 30}").getJSONArray("days").length());
    assertEquals(1, answer("usageStats", "{days: 0}").getJSONArray("days").length());

    usageAccess(AppOpsManager.MODE_IGNORED);
    // Without access the call is rejected with NO_ACCESS and carries no result.
    PluginCall refused = Bridge.call(app, "usageStats", "{days: 3}");
    assertEquals("NO_ACCESS", refused.getErrorCode());
    assertNull(refused.getResult());
  }
}
