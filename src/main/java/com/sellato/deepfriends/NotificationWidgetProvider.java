/*
 * Renders the notifications widget for every id passed in. The unread count, accent colour and
 * companion id are read once from the shared snapshot. They set the card background and an unread
 * pill with its count. Each widget then gets a remote list served by
 * NotificationListRemoteViewsService, plus click handlers that open MainActivity with the
 * "notifications" action. Once all widgets are pushed, the list data is flagged as changed, so the
 * service's factory reloads the snapshot and rebuilds its rows.
 */
package com.sellato.deepfriends;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Liste scrollable des dernières notifications, avec compteur non-lu et tap
 * qui ouvre le panneau Notifications. Fond choisi selon le compagnon actif.
 */
public class NotificationWidgetProvider extends AppWidgetProvider {
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                       int[] appWidgetIds) {
    SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
    JSONObject snapshot = WidgetSnapshot.read(prefs);
    JSONArray notifications = WidgetSnapshot.getArray(snapshot, "notifications");
    int unread = WidgetSnapshot.getInt(snapshot, "unreadNotifCount", 0);
    int accent;
    try {
      // If Color.parseColor rejects the stored accent string, it throws, and the catch falls back
      // to GOLD.
      accent = Color.parseColor(WidgetSnapshot.getString(snapshot, "accent", "#f0c75e"));
    } catch (Exception e) {
      accent = WidgetImages.GOLD;
    }
    float density = context.getResources().getDisplayMetrics().density;
    // Pill arrondi derrière le compteur non-lu, taille fixe en dp.
    float pillW = 34f * density;
    float pillH = 18f * density;
    Bitmap unreadPillBg = WidgetImages.renderPill(Math.round(pillW), Math.round(pillH), accent);

    // Computed once outside the loop and reused for every widget id.
    int cardResId = WidgetImages.cardBackgroundFor(WidgetSnapshot.getString(snapshot, "companionId", null));

    for (int appWidgetId : appWidgetIds) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_notifications);

      views.setInt(R.id.widget_root, "setBackgroundResource", cardResId);

      // Liste remote (scroll).
      Intent srvIntent = new Intent(context, NotificationListRemoteViewsService.class);
      srvIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      // Intent equality ignores extras. Encoding the whole intent, widget id included, into its
      // data URI keeps each widget's adapter intent distinct.
      srvIntent.setData(Uri.parse(srvIntent.toUri(Intent.URI_INTENT_SCHEME)));
      views.setRemoteAdapter(R.id.widget_notification_list, srvIntent);
      views.setEmptyView(R.id.widget_notification_list, R.id.widget_notifications_empty);
      // Set directly from the array length as well as through setEmptyView, so the empty state
      // matches the data read here.
      views.setViewVisibility(R.id.widget_notifications_empty,
          notifications.length() == 0 ? View.VISIBLE : View.GONE);

      // Compteur non-lu — fond + texte assortis à l'accent courant.
      if (unread > 0) {
        views.setViewVisibility(R.id.widget_notifications_unread_wrap, View.VISIBLE);
        // Caps the label: 12 unread shows "9+", 4 shows "4".
        views.setTextViewText(R.id.widget_notifications_unread, unread > 9 ? "9+" : String.valueOf(unread));
        views.setTextColor(R.id.widget_notifications_unread, accent);
        views.setImageViewBitmap(R.id.widget_notifications_unread_bg, unreadPillBg);
      } else {
        views.setViewVisibility(R.id.widget_notifications_unread_wrap, View.GONE);
      }

      // Tap sur un élément de la liste → ouvre Notifications (template complété
      // par le service). Tap compteur/vide → idem.
      Intent openIntent = new Intent(context, MainActivity.class);
      openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      openIntent.putExtra("df_action", "notifications");
      // Mutable so that each row's fill-in intent can be merged into it.
      PendingIntent template = PendingIntent.getActivity(
          context, 0, openIntent,
          PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      views.setPendingIntentTemplate(R.id.widget_notification_list, template);

      // Request code 1 keeps this PendingIntent apart from the template built with code 0 from the
      // same Intent. FLAG_UPDATE_CURRENT refreshes its extras.
      PendingIntent openPi = PendingIntent.getActivity(
          context, 1, openIntent,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.widget_notifications_unread, openPi);
      views.setOnClickPendingIntent(R.id.widget_notifications_empty, openPi);

      appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    // Triggers onDataSetChanged in the list factories after the layouts above have been applied.
    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_notification_list);
  }
}
