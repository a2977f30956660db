/*
 * Hosts the Capacitor web app with the widget plug-in registered. It copies the df_action extra of
 * the launching intent, or of any later one, into the plug-in's preferences, and a static flag
 * tracks whether the screen is in front.
 */
package com.sellato.deepfriends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Point d'entrée : enregistre le plug-in des widgets et garde l'action (df_action) de l'intent
 * qui a ouvert l'app, que le JS lit ensuite par consumePendingAction.
 */
public class MainActivity extends BridgeActivity {

  /** True while the app is shown; the background service then posts no notification. */
  public static volatile boolean foreground;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, which builds the bridge and its list of plug-ins.
    registerPlugin(DeepFriendsWidgetPlugin.class);
    super.onCreate(savedInstanceState);
    keepAction(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent rather than the first one.
    setIntent(intent);
    keepAction(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    foreground = true;
  }

  @Override
  public void onPause() {
    foreground = false;
    super.onPause();
  }

  private void keepAction(Intent intent) {
    String action = intent == null ? null : intent.getStringExtra("df_action");
    // An intent without the extra leaves any stored action in place.
    if (action == null) return;
    getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE).edit()
        .putString(DeepFriendsWidgetPlugin.PENDING_ACTION_KEY, action).apply();
  }
}
