/*
 * Checks that a df_action extra on the launch or on a later intent reaches the web layer through
 * consumePendingAction, and that MainActivity.foreground follows resume and pause.
 */
package com.sellato.deepfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchKeepsTheTappedActionForTheWebLayerOnce() throws Exception {
    MainActivity app = Bridge.launch("quest:42").get();

    assertEquals("quest:42", Bridge.call(app, "consumePendingAction", "{}").getResult().getString("action"));
    // The first call took the action, so the second finds none.
    assertTrue(Bridge.call(app, "consumePendingAction", "{}").getResult().isNull("action"));
  }

  @Test
  public void newIntentReplacesThePendingActionAndForegroundFollowsTheScreen() throws Exception {
    ActivityController<MainActivity> controller = Bridge.launch(null);
    // setup left the activity resumed.
    assertTrue(MainActivity.foreground);
    assertTrue(Bridge.call(controller.get(), "consumePendingAction", "{}").getResult().isNull("action"));

    // newIntent goes through onNewIntent, which stores the new action; the pause that follows
    // leaves it stored.
    controller.newIntent(new Intent().putExtra("df_action", "notifications"));
    controller.pause();
    assertFalse(MainActivity.foreground);
    assertEquals("notifications",
        Bridge.call(controller.get(), "consumePendingAction", "{}").getResult().getString("action"));
  }
}
