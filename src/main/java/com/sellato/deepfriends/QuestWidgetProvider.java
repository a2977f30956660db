package com.sellato.deepfriends;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compte-rendu des quêtes : une seule carte.
 * <ul>
 *   <li>Méta : « N EN RETARD » (rouge) s'il y a du retard, sinon « N EN COURS »</li>
 *   <li>L'anneau mesure la part des quêtes faites aujourd'hui (faites / (faites + ouvertes))</li>
 *   <li>La liste scrollable est simplifiée : statut sous le titre + sous-tâches</li>
 * </ul>
 */
public class QuestWidgetProvider extends AppWidgetProvider {

  /**
   * A resize changes the min height, so the whole widget is rebuilt to re-evaluate the summary
   * visibility.
   */
  @Override
  public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr,
                                        int appWidgetId, android.os.Bundle newOptions) {
    onUpdate(ctx, mgr, new int[] {appWidgetId});
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                       int[] appWidgetIds) {
    SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
    JSONObject snapshot = WidgetSnapshot.read(prefs);
    JSONArray allQuests = WidgetSnapshot.getArray(snapshot, "allQuests");

    int accent = WidgetImages.parse(WidgetSnapshot.getString(snapshot, "accent", "#f0c75e"), WidgetImages.GOLD);

    int questsDoneToday  = WidgetSnapshot.getInt(snapshot, "questsDoneToday", 0);
    // The open count is the list length, so the meta, the ring and the empty view agree with the
    // list. For example, 3 done and 1 open fill the ring to 0.75; with both at zero it stays
    // empty.
    int questsOpenCount  = allQuests.length();
    int questsLateCount  = WidgetSnapshot.getInt(snapshot, "questsLate", 0);
    int level            = WidgetSnapshot.getInt(snapshot, "level", 1);
    int xp               = WidgetSnapshot.getInt(snapshot, "xp", 0);
    int xpMax            = WidgetSnapshot.getInt(snapshot, "xpMax", 500);
    // Clamped so the XP bar fraction stays finite. For example, xp 120 of 500 gives 0.24.
    if (xpMax <= 0) xpMax = 1;

    // Légende compacte : un seul méta, retard prioritaire sur en cours.
    String openLabel = questsOpenCount + " EN COURS";
    String lateLabel = questsLateCount + " EN RETARD";

    for (int appWidgetId : appWidgetIds) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quest);

      // === MÉTA : compteurs. Rouge ⇔ retard, gris sinon. ===
      views.setTextViewText(R.id.widget_quest_meta,
          questsLateCount > 0 ? lateLabel : openLabel);
      views.setTextColor(R.id.widget_quest_meta, questsLateCount > 0 ? WidgetImages.NEG : WidgetImages.MUTE);

      // Anneau : avancement relatif à (done / total).
      views.setImageViewBitmap(R.id.widget_quest_ring,
          WidgetImages.ring(context, 50f,
              (questsDoneToday + questsOpenCount) > 0
                  ? (float) questsDoneToday / (questsDoneToday + questsOpenCount)
                  : 0f,
              accent,
              String.valueOf(questsDoneToday)));
      views.setTextViewText(R.id.widget_quest_level, "Niveau " + level);
      // The word is singular for 0 and 1 and plural from 2, e.g. "3 faites aujourd'hui · 120/500
      // XP".
      views.setTextViewText(R.id.widget_quest_sub,
          questsDoneToday + (questsDoneToday > 1 ? " faites" : " faite") +
          " aujourd'hui · " + xp + "/" + xpMax + " XP");

      // === RÉSUMÉ MASQUABLE : visible seulement si le widget a assez de hauteur. ===
      // appWidgetMinHeight en dp ; on cache le résumé quand le widget est resserré
      // pour que la liste reste visible. ~170dp est le pivot pour afficher/masquer.
      android.os.Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetId);
      // An absent option reads as 200, so the summary shows by default. Exactly 170 still shows
      // it.
      int minHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
      boolean showSummary = minHeight >= 170;
      views.setViewVisibility(R.id.widget_quest_summary,
          showSummary ? View.VISIBLE : View.GONE);
      views.setImageViewBitmap(R.id.widget_quest_xpbar,
          WidgetImages.bar(context, 160f, 5f, (float) xp / xpMax, accent));

      // === LISTE QUÊTES ACTIVES (scroll) ===
      Intent srvIntent = new Intent(context, QuestListRemoteViewsService.class);
      srvIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      // The widget id goes in the data URI because extras do not count for intent equality. This
      // keeps one list factory per widget.
      srvIntent.setData(android.net.Uri.parse(srvIntent.toUri(Intent.URI_INTENT_SCHEME)));
      views.setRemoteAdapter(R.id.widget_quest_list, srvIntent);
      views.setEmptyView(R.id.widget_quest_list, R.id.widget_quest_empty);
      // Visibility follows the list length read here.
      views.setViewVisibility(R.id.widget_quest_empty,
          questsOpenCount == 0 ? View.VISIBLE : View.GONE);

      // === TAP : header, résumé et vue vide ouvrent l'onglet quêtes de l'app
      // via un seul PendingIntent. Les clics sur les items individuels
      // utilisent le template PendingIntent complété par le service.
      Intent openIntent = new Intent(context, MainActivity.class);
      openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      openIntent.putExtra("df_action", "quests");
      PendingIntent openPi = PendingIntent.getActivity(
          context, 21, openIntent,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.widget_quest_header,  openPi);
      views.setOnClickPendingIntent(R.id.widget_quest_summary, openPi);
      views.setOnClickPendingIntent(R.id.widget_quest_empty,   openPi);

      Intent tmpl = new Intent(context, MainActivity.class);
      tmpl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Mutable so each row's fill-in URI and df_action can be merged in.
      PendingIntent itemTemplate = PendingIntent.getActivity(
          context, 0, tmpl,
          PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      views.setPendingIntentTemplate(R.id.widget_quest_list, itemTemplate);

      appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    // Runs after all updates so each list factory reloads the snapshot.
    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_quest_list);
  }
}
