/*
 * Draws the agenda widget from the shared snapshot: a summary line, a week strip image sized to
 * each widget's width, and an event list served by CalendarListRemoteViewsService. Each widget id
 * gets its own views and its own adapter intent. After all widgets are pushed, the list data is
 * marked changed so the factory rereads calendarRows. A size change reruns onUpdate() for that
 * widget only.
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
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

public class CalendarWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager mgr, int[] widgetIds) {
    SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
    JSONObject data = WidgetSnapshot.read(prefs);
    int cTotal = WidgetSnapshot.getInt(data, "calendarCount", 0);

    for (int appWidgetId : widgetIds) {
      RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);

      // calendarSummary is used first, with calendarToday and then empty text as fallbacks.
      rv.setTextViewText(R.id.widget_cal_today,
          WidgetSnapshot.getString(data, "calendarSummary", WidgetSnapshot.getString(data, "calendarToday", "")));

      Bundle opts = mgr.getAppWidgetOptions(appWidgetId);
      // The width falls back to 250 and never goes below 160, so after the 32 margin the week
      // image is at least 128 wide. A reported width of 300 gives 268.
      int minW = Math.max(160, opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250));
      int minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
      int accent = WidgetImages.parse(WidgetSnapshot.getString(data, "accent", "#f0c75e"), WidgetImages.GOLD);
      rv.setImageViewBitmap(R.id.widget_cal_week,
          WidgetImages.renderWeek(context, minW - 32, 58f,
              WidgetSnapshot.getArray(data, "calendarWeek"), accent));
      // The week strip is hidden below a minimum height of 130.
      rv.setViewVisibility(R.id.widget_cal_week, minH < 130 ? View.GONE : View.VISIBLE);

      Intent service = new Intent(context, CalendarListRemoteViewsService.class);
      service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
      rv.setRemoteAdapter(R.id.widget_cal_list, service);
      rv.setEmptyView(R.id.widget_cal_list, R.id.widget_cal_empty);
      // Besides serving as the list's empty view, its visibility is set from calendarCount, and a
      // count of 0 shows it.
      rv.setViewVisibility(R.id.widget_cal_empty, cTotal == 0 ? View.VISIBLE : View.GONE);

      /* deep links */
      Intent open = new Intent(context, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      open.putExtra("df_action", "agenda");
      // The header and the empty view share request code 16, while the list template uses 17, so
      // the two pending intents stay separate.
      PendingIntent openPi = PendingIntent.getActivity(context, 16, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      rv.setOnClickPendingIntent(R.id.widget_cal_header, openPi);
      rv.setOnClickPendingIntent(R.id.widget_cal_empty, openPi);
      Intent tpl = new Intent(context, MainActivity.class);
      tpl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      rv.setPendingIntentTemplate(R.id.widget_cal_list, PendingIntent.getActivity(context, 17, tpl,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

      mgr.updateAppWidget(appWidgetId, rv);
    }
    // Runs after every updateAppWidget so that each list's factory reloads calendarRows.
    mgr.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_cal_list);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int appWidgetId, Bundle newOptions) {
    onUpdate(context, mgr, new int[]{ appWidgetId });
  }
}
