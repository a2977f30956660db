/*
 * Draws the monthly budget widget from the snapshot stored in the shared preferences. onUpdate()
 * reads the values once, then builds views for each widget id: the month header, the real
 * remaining amount, a forecast subtitle, a progress bar, a spending sparkline and a list served by
 * BudgetListRemoteViewsService. Which parts show depends on each widget's minimum height. Once all
 * widgets are pushed, the list data is marked changed so the factory reloads it. A size change
 * reruns onUpdate() for that one widget.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BudgetWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager mgr, int[] widgetIds) {
    SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
    JSONObject data = WidgetSnapshot.read(prefs);

    int accent = WidgetImages.parse(WidgetSnapshot.getString(data, "accent", "#f0c75e"), WidgetImages.GOLD);
    // Falls back to resteEstimePositive, then to true.
    boolean realPositive = data.optBoolean("realPositive", data.optBoolean("resteEstimePositive", true));
    // Serves both as the fallback for realLabel and as the forecast figure in the subtitle.
    String resteLabelSafe = WidgetSnapshot.getString(data, "resteEstimeLabel", "—");

    /* header / reste / barre / courbe */
    int pct = WidgetSnapshot.getInt(data, "budgetPct", 0);
    String spentLabel = WidgetSnapshot.getString(data, "spentLabel", "");
    String prevLabel = WidgetSnapshot.getString(data, "prevLabel", "");
    JSONArray series = WidgetSnapshot.getArray(data, "recentSpending");
    List<Double> spentSeries = new ArrayList<>();
    // A missing or non-object point becomes 0, so the sparkline keeps one point per entry.
    for (int i = 0; i < series.length(); i++) {
      JSONObject o = series.optJSONObject(i);
      spentSeries.add(o == null ? 0.0 : o.optDouble("amount", 0));
    }

    // The current month name in French, upper-cased and read from the device clock at each update,
    // for example "mars" becomes MARS.
    String monthLabel = new SimpleDateFormat("MMMM", Locale.FRENCH).format(new Date()).toUpperCase(Locale.FRENCH);

    for (int appWidgetId : widgetIds) {
      RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_budget);

      rv.setTextViewText(R.id.widget_budget_header, monthLabel);
      rv.setTextViewText(R.id.widget_budget_reste,
          WidgetSnapshot.getString(data, "realLabel", resteLabelSafe));
      rv.setTextColor(R.id.widget_budget_reste, realPositive ? WidgetImages.INK : WidgetImages.NEG);
      // Gives for example "Prévisionnel 320 € · 480 € / 800 €". The part after the dot is left out
      // when spentLabel is empty.
      rv.setTextViewText(R.id.widget_budget_sub, "Prévisionnel " + resteLabelSafe +
          (spentLabel.isEmpty() ? "" : " · " + spentLabel + " / " + prevLabel));

      // At 100 % or more the bar turns negative, while pct 75 gives a 0.75 fill in the accent
      // color.
      int barColor = pct >= 100 ? WidgetImages.NEG : accent;
      rv.setImageViewBitmap(R.id.widget_budget_bar,
          WidgetImages.bar(context, 240f, 5f, pct / 100f, barColor));
      rv.setImageViewBitmap(R.id.widget_budget_sparkline,
          WidgetImages.renderSparkline(WidgetImages.dp(context, 84f), WidgetImages.dp(context, 34f),
              spentSeries, accent));

      /* masquer le chart sur les formats trop courts */
      Bundle opts = mgr.getAppWidgetOptions(appWidgetId);
      // With no reported height the value is 200, which shows every part. Below 140 the bar and
      // the sparkline are hidden, and below 110 the list is hidden too.
      int minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
      rv.setViewVisibility(R.id.widget_budget_sparkline, minH < 140 ? View.GONE : View.VISIBLE);
      rv.setViewVisibility(R.id.widget_budget_bar, minH < 140 ? View.GONE : View.VISIBLE);
      rv.setViewVisibility(R.id.widget_budget_list, minH < 110 ? View.GONE : View.VISIBLE);

      /* liste scrollable catégories + comptes (RemoteViewsFactory) */
      Intent service = new Intent(context, BudgetListRemoteViewsService.class);
      service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      // Putting the intent's own URI in its data makes the intents of different widget ids
      // unequal, so the system does not share one factory across widgets.
      service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
      rv.setRemoteAdapter(R.id.widget_budget_list, service);

      /* deep links */
      Intent open = new Intent(context, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      open.putExtra("df_action", "budget");
      // Request code 2 is used for the whole-widget tap.
      PendingIntent openPi = PendingIntent.getActivity(context, 2, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      rv.setOnClickPendingIntent(R.id.widget_root, openPi);
      Intent tpl = new Intent(context, MainActivity.class);
      tpl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // The template must be mutable so each row's fill-in intent can add its df_action extra.
      rv.setPendingIntentTemplate(R.id.widget_budget_list, PendingIntent.getActivity(context, 15, tpl,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

      mgr.updateAppWidget(appWidgetId, rv);
    }
    // Runs after the widgets are updated so that each list's factory reruns onDataSetChanged() on
    // the new snapshot.
    mgr.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_budget_list);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int appWidgetId, Bundle newOptions) {
    onUpdate(context, mgr, new int[]{ appWidgetId });
  }
}
