/*
 * Builds the shell of the "Ce qu'ils pensent" widget: a header with the feel count, a list backed
 * by FeelsListRemoteViewsService, an empty-state text chosen by friend count, and taps that open
 * MainActivity with df_action "feels". Rows come from the service's factory, which reads the same
 * snapshot; the notify call at the end makes it reload after every update.
 */
package com.sellato.deepfriends;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

/** Widget "Ce qu'ils pensent" — avis de la semaine et réactions, en liste. */
public class FeelsWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
    JSONObject snap = WidgetSnapshot.read(prefs);
    int feels = WidgetSnapshot.getArray(snap, "feels").length();
    int reactions = WidgetSnapshot.getArray(snap, "reactions").length();
    boolean hasFriends = WidgetSnapshot.getInt(snap, "friendsCount", 0) > 0;

    for (int id : ids) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_feels);
      // Three feels give "3 AVIS · RESET DIM."; with none the header reads "CETTE SEMAINE".
      views.setTextViewText(R.id.widget_feels_count,
          feels > 0 ? feels + " AVIS · RESET DIM." : "CETTE SEMAINE");

      Intent svc = new Intent(context, FeelsListRemoteViewsService.class);
      svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
      // Intent equality ignores extras, so encoding the whole intent, widget id included, into its
      // data URI makes each instance's adapter intent distinct.
      svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
      views.setRemoteAdapter(R.id.widget_feels_list, svc);
      views.setEmptyView(R.id.widget_feels_list, R.id.widget_feels_empty);
      views.setTextViewText(R.id.widget_feels_empty,
          hasFriends ? "Rien de déterré cette semaine.\nAucun avis posé sur toi."
          : "Ajoute des amis pour voir\nce qu'ils pensent de toi.");
      // Visibility is also set explicitly from the snapshot counts, alongside setEmptyView.
      views.setViewVisibility(R.id.widget_feels_empty, (feels + reactions == 0) ? View.VISIBLE : View.GONE);

      Intent open = new Intent(context, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      open.putExtra("df_action", "feels");
      // Request codes 11 and 12 keep this PendingIntent apart from the list template below.
      PendingIntent openPi = PendingIntent.getActivity(context, 11, open,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.widget_feels_title, openPi);
      views.setOnClickPendingIntent(R.id.widget_feels_empty, openPi);

      Intent tpl = new Intent(context, MainActivity.class);
      tpl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // FLAG_MUTABLE is required so each row's fill-in intent can add its df_action extra to the
      // template.
      views.setPendingIntentTemplate(R.id.widget_feels_list,
          PendingIntent.getActivity(context, 12, tpl,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

      manager.updateAppWidget(id, views);
    }
    // Forces the factory's onDataSetChanged so the rows match the snapshot just read.
    manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_feels_list);
  }
}
