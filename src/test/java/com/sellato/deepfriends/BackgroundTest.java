/*
 * Drives the background watcher end to end. The plug-in calls setBackground, notifCursor and
 * markNotifSeen write the settings and the cursor, and a PeekServer serves held items. Each test
 * then starts BackgroundNotifService by hand and runs its first poll. Only after that does it
 * check the posted notifications, the cursor and whether the service stopped itself.
 * MainActivity.foreground decides whether alerts are posted, so tests that expect alerts pause the
 * activity first.
 */
package com.sellato.deepfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.HandlerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import server.PeekServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

  /**
   * Items with ids 3, 5 and 8: from cursor 3 only 5 and 8 are newer, hence two alerts and a cursor
   * of 8 in the watcher test.
   */
  private static final String HELD = "[{id: 3, title: 'Vieux', body: 'déjà vu', go: 'old'},"
      + " {id: 5, title: 'Léa', body: 'Un feel pour toi', go: 'feels'},"
      + " {id: 8, title: 'Tom', body: 'Coup bas', go: 'social'}]";

  private ActivityController<MainActivity> screen;
  private MainActivity app;
  private PeekServer server;
  private ServiceController<BackgroundNotifService> service;
  private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

  @Before
  public void startApp() throws Exception {
    screen = Bridge.launch(null);
    app = screen.get();
    // Built with the token 'jeton'; the test that enables 'périmé' expects that token to be
    // refused.
    server = new PeekServer("jeton", HELD);
  }

  @After
  public void stop() {
    if (service != null) service.destroy();
    server.close();
  }

  private long cursor() throws Exception {
    return Bridge.call(app, "notifCursor", "{}").getResult().getLong("id");
  }

  private void enable(String token, long cursor) throws Exception {
    Bridge.call(app, "setBackground",
        "{enabled: true, token: '" + token + "', api: '" + server.url() + "', cursor: " + cursor + "}");
  }

  /** Starts the service as Android does, and waits until its first poll has run. */
  private BackgroundNotifService runService() {
    if (service != null) service.destroy();
    // create then startCommand, the order Android uses, before the poll thread is looked for.
    service = Robolectric.buildService(BackgroundNotifService.class).create().startCommand(0, 1);
    // The poll runs on a HandlerThread named df-notif; idling its looper runs the queued work now,
    // so the asserts that follow see its effects.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t instanceof HandlerThread && t.getName().equals("df-notif") && t.isAlive()) {
        shadowOf(((HandlerThread) t).getLooper()).idle();
      }
    }
    return service.get();
  }

  private NotificationManager notifications() {
    return (NotificationManager) Bridge.context().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** The notifications posted beside the service's own running one. */
  private int alerts() {
    // The shadow also counts the service's own foreground notification, hence the minus one.
    return shadowOf(notifications()).size() - 1;
  }

  @Test
  public void setBackgroundStartsTheWatcherTakesTheCursorOnAccountChangeAndStops() throws Exception {
    enable("jeton", 4);
    SharedPreferences p = BackgroundNotifService.prefs(Bridge.context());
    assertTrue(p.getBoolean("bg_on", false));
    assertEquals(server.url(), p.getString("bg_api", null));
    assertEquals(BackgroundNotifService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    assertEquals(4, cursor());

    // Same token: the stored cursor 4 is kept and the 1 passed is ignored; another token takes the
    // new cursor 1.
    enable("jeton", 1);
    assertEquals(4, cursor());
    enable("autre", 1);
    assertEquals(1, cursor());

    // Switching off is expected to clear the token and stop the service.
    Bridge.call(app, "setBackground", "{enabled: false}");
    assertFalse(p.getBoolean("bg_on", true));
    assertNull(p.getString("bg_token", null));
    assertEquals(BackgroundNotifService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void markNotifSeenMovesTheCursorForwardOnly() throws Exception {
    Bridge.call(app, "markNotifSeen", "{id: 12}");
    assertEquals(12, cursor());
    // 7 is below 12, so the cursor stays at 12.
    Bridge.call(app, "markNotifSeen", "{id: 7}");
    assertEquals(12, cursor());
  }

  @Test
  public void watcherPostsOneNotificationPerNewItemAndMovesTheCursor() throws Exception {
    enable("jeton", 3);
    // Pausing clears MainActivity.foreground, which lets the watcher post alerts.
    screen.pause();
    BackgroundNotifService svc = runService();

    Notification running = shadowOf(svc).getLastForegroundNotification();
    assertEquals(MainActivity.class.getName(),
        shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

    assertEquals(8, cursor());
    assertEquals(2, alerts());
    // Alert ids are expected to be 5000 plus the item id.
    Notification feel = shadowOf(notifications()).getNotification(5000 + 5);
    assertEquals("Léa", feel.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Un feel pour toi", feel.extras.getString(Notification.EXTRA_TEXT));
    Intent open = shadowOf(feel.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("feels", open.getStringExtra("df_action"));
  }

  @Test
  public void watcherPostsNothingWhileTheAppIsShown() throws Exception {
    enable("jeton", 3);
    // The activity stays resumed here, so nothing is posted and the cursor is not advanced past 3.
    runService();
    assertEquals(0, alerts());
    assertEquals(3, cursor());
  }

  @Test
  public void refusedTokenSwitchesTheModeOffAndStops() throws Exception {
    enable("périmé", 0);
    screen.pause();
    BackgroundNotifService svc = runService();
    assertFalse(BackgroundNotifService.prefs(svc).getBoolean("bg_on", true));
    assertTrue(shadowOf(svc).isStoppedBySelf());
    assertEquals(0, alerts());
  }

  @Test
  public void watcherStopsWithoutSettingsAndRestartsWhenSwipedAway() throws Exception {
    enable("jeton", 3);
    // Cleared so that the next started service can only come from onTaskRemoved.
    shadowApp.clearStartedServices();
    BackgroundNotifService svc = runService();
    svc.onTaskRemoved(new Intent());
    assertEquals(BackgroundNotifService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

    // With the mode off, a fresh service start finds no settings and stops itself.
    Bridge.call(app, "setBackground", "{enabled: false}");
    screen.pause();
    svc = runService();
    assertTrue(shadowOf(svc).isStoppedBySelf());
  }
}
