/*
 * Renders the dashboard home-screen widget from the JSON snapshot stored under the preferences
 * file that DeepFriendsWidgetPlugin writes. onUpdate reads the snapshot once and pulls level, XP,
 * quest counts, accent colour and the remaining-balance label, each with a default. It then builds
 * one RemoteViews per widget id, drawing the XP ring and bar with WidgetImages, and attaches a tap
 * that launches the app. refreshAllWidgets in the plugin triggers this after each snapshot push by
 * broadcasting APPWIDGET_UPDATE with the placed ids.
 */
package com.sellato.deepfriends;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import org.json.JSONObject;

/** Widget Dashboard — niveau, XP et quêtes du jour. Niveau et barre dessinés en bitmaps. */
public class DashboardWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    // Read once outside the loop, so every placed instance shows identical values.
    SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
    JSONObject snap = WidgetSnapshot.read(prefs);

    int level = WidgetSnapshot.getInt(snap, "level", 1);
    int xp = WidgetSnapshot.getInt(snap, "xp", 0);
    // Clamped to at least 1 because it is the divisor of the progress fraction below; a snapshot
    // with xpMax 0 divides by 1 instead of producing infinity or NaN. For example, xp 250 and
    // xpMax 500 give 0.5 for both the ring and the bar.
    int xpMax = Math.max(1, WidgetSnapshot.getInt(snap, "xpMax", 500));
    int questsDone = WidgetSnapshot.getInt(snap, "questsDoneToday", 0);
    int questsTotal = WidgetSnapshot.getInt(snap, "questsTotalActive", 0);
    // WidgetImages.GOLD is passed as the fallback colour for parse.
    int accent = WidgetImages.parse(WidgetSnapshot.getString(snap, "accent", "#f0c75e"), WidgetImages.GOLD);
    // Read straight from the JSON with a default of true, so the label keeps the ink colour unless
    // the snapshot explicitly marks the estimate as not positive.
    boolean restePositive = snap.optBoolean("resteEstimePositive", true);
    String myName = WidgetSnapshot.getString(snap, "myName", "");

    for (int id : ids) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dashboard);

      // Keeps only the first space-separated word, uppercased; "first last" becomes "FIRST", and
      // an empty name leaves the eyebrow blank.
      views.setTextViewText(R.id.widget_dashboard_eyebrow,
          myName.isEmpty() ? "" : myName.split(" ")[0].toUpperCase());

      // Niveau dessiné : cerclage (avancée vers xpMax) + numéro au centre
      views.setImageViewBitmap(R.id.widget_dashboard_level,
          WidgetImages.ring(context, 52, (float) xp / xpMax, accent, String.valueOf(level)));

      views.setTextViewText(R.id.widget_dashboard_title, "Niveau " + level);
      views.setTextViewText(R.id.widget_dashboard_quests, xp + " / " + xpMax + " XP");
      // Barre de progression XP (bitmap)
      views.setImageViewBitmap(R.id.widget_dashboard_xpbar,
          WidgetImages.bar(context, 160, 5, (float) xp / xpMax, accent));

      views.setTextViewText(R.id.widget_dashboard_done, String.valueOf(questsDone));
      // The "open" field shows the questsTotalActive count as given, not a difference from
      // questsDone.
      views.setTextViewText(R.id.widget_dashboard_open, String.valueOf(questsTotal));

      views.setTextViewText(R.id.widget_dashboard_reste,
          WidgetSnapshot.getString(snap, "resteEstimeLabel", "—"));
      // Only the boolean picks the colour; the label text itself is shown unchanged.
      views.setTextColor(R.id.widget_dashboard_reste,
          restePositive ? WidgetImages.INK : WidgetImages.NEG);

      // Tap → lancer l'app
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      // Request code 0 with FLAG_UPDATE_CURRENT means all dashboard instances share one
      // PendingIntent; an explicit mutability flag is required by recent Android versions.
      PendingIntent pi = PendingIntent.getActivity(context, 0, launch,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.widget_root, pi);

      // Nothing changes on screen until the views are pushed for this id.
      manager.updateAppWidget(id, views);
    }
  }
}
