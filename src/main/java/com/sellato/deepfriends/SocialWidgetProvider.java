/*
 * Builds the social home-screen widget from the JSON snapshot read through WidgetSnapshot: a
 * summary line, a highlight box for the latest "coup bas" entry, and an activity list whose rows
 * come from SocialListRemoteViewsService. The snapshot is read once per update, and the same
 * derived texts are applied to every widget id passed in. A size or options change reruns the full
 * update for just that one widget. Once all widgets have been pushed, the list data is marked
 * stale so the service reloads its rows.
 */
package com.sellato.deepfriends;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * Social widget: latest "coup de bas" + the friends activity feed (RemoteViews list).
 * Built from the JSON snapshot stored in the "df_widget_prefs" preferences.
 */
public class SocialWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
    SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
    // A missing or unparsable snapshot comes back as an empty object, so every lookup below falls
    // back to its default.
    JSONObject snap = WidgetSnapshot.read(prefs);

    JSONObject cb = snap.optJSONObject("coupBas");
    int cbUnseen = WidgetSnapshot.getInt(snap, "coupsBasUnseen", 0);
    // The count only decides whether the empty placeholder shows; the rows themselves are loaded
    // by the service.
    int activityCount = WidgetSnapshot.getArray(snap, "activity").length();

    // Social stat: pending friend requests if any, otherwise the friend count.
    int requests = WidgetSnapshot.getInt(snap, "requestsCount", 0);
    int friendsCount = WidgetSnapshot.getInt(snap, "friendsCount", 0);
    String meta;
    // Pending requests take priority: requests 3 gives "3 DEMANDES D'AMI" and hides the friend
    // count, while requests 0 with friendsCount 1 gives "1 AMI".
    if (requests > 0) {
      meta = requests + (requests > 1 ? " DEMANDES D'AMI" : " DEMANDE D'AMI");
    } else {
      meta = friendsCount + (friendsCount > 1 ? " AMIS" : " AMI");
    }

    for (int id : appWidgetIds) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_social);
      views.setTextViewText(R.id.widget_social_meta, meta);

      // --- "Coup de bas" highlight ---
      if (cb != null) {
        String head = "COUP BAS";
        // With cbUnseen 2 this gives "COUP BAS · 2 NOUVEAUX"; with zero unseen the heading stays
        // bare.
        if (cbUnseen > 0) head += " · " + cbUnseen + (cbUnseen > 1 ? " NOUVEAUX" : " NOUVEAU");
        views.setTextViewText(R.id.widget_cb_head, head);
        views.setTextViewText(R.id.widget_cb_time, cb.optString("time", ""));
        views.setTextViewText(R.id.widget_cb_text, cb.optString("text", ""));
        int votes = cb.optInt("votes", 0);
        // Only counts above one are plural, so 0 votes reads "0 confirmation" and 3 votes reads "3
        // confirmations".
        views.setTextViewText(R.id.widget_cb_meta,
          cb.optString("headline", "") + " · " + votes + " confirmation" + (votes > 1 ? "s" : ""));
        // A distinct background when it concerns the user.
        views.setInt(R.id.widget_cb_box, "setBackgroundResource",
          cb.optBoolean("onMe") ? R.drawable.widget_cb_me : R.drawable.widget_cb);
        // The box and its placeholder are toggled as a pair, so exactly one of them is visible.
        views.setViewVisibility(R.id.widget_cb_box, android.view.View.VISIBLE);
        views.setViewVisibility(R.id.widget_cb_none, android.view.View.GONE);
      } else {
        views.setViewVisibility(R.id.widget_cb_box, android.view.View.GONE);
        views.setViewVisibility(R.id.widget_cb_none, android.view.View.VISIBLE);
      }

      // --- Activity feed (RemoteViewsService -> ListView) ---
      Intent svcIntent = new Intent(context, SocialListRemoteViewsService.class);
      svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
      // Intent equality ignores extras, so the intent, widget id included, is encoded into its
      // data URI to keep each widget's service intent distinct; otherwise widgets could end up
      // sharing one adapter.
      svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
      views.setRemoteAdapter(R.id.widget_social_list, svcIntent);
      views.setEmptyView(R.id.widget_social_list, R.id.widget_social_empty);
      // Set explicitly from the snapshot count as well as through setEmptyView.
      views.setViewVisibility(R.id.widget_social_empty, activityCount == 0 ? android.view.View.VISIBLE : android.view.View.GONE);

      // Tap -> open the app with the "social" action.
      Intent openApp = new Intent(context, MainActivity.class);
      openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      openApp.putExtra("df_action", "social");
      // Different request codes (13 here, 14 below) keep the two PendingIntents apart;
      // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
      PendingIntent openPending = PendingIntent.getActivity(context, 13, openApp,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      views.setOnClickPendingIntent(R.id.widget_cb_box, openPending);
      views.setOnClickPendingIntent(R.id.widget_social_title, openPending);
      // Per-item pending intent template for the list rows.
      Intent templateIntent = new Intent(context, MainActivity.class);
      templateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Must be mutable because each row's fill-in intent is merged into this template, and an
      // immutable template would ignore those fill-ins.
      PendingIntent template = PendingIntent.getActivity(context, 14, templateIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      views.setPendingIntentTemplate(R.id.widget_social_list, template);

      manager.updateAppWidget(id, views);
    }
    // Called after every widget is updated so the list factory re-reads the new snapshot.
    manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_social_list);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
    // A resize simply rebuilds that single widget through the normal update path.
    onUpdate(context, manager, new int[]{ appWidgetId });
  }
}
