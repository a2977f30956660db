/*
 * Feeds the scrolling quest list in the quest widget. Each data refresh re-reads the shared
 * snapshot's "allQuests" array. Each entry becomes a row with a title, a deadline status, a colour
 * dot, a priority mark and an optional subtask count. A row click adds a fill-in intent carrying
 * the quest id, which the host merges into the template that QuestWidgetProvider sets on the list.
 */
package com.sellato.deepfriends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestListRemoteViewsService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new QuestListFactory(getApplicationContext());
  }

  private static class QuestListFactory implements RemoteViewsFactory {
    private final Context context;
    /**
     * Empty until onDataSetChanged runs, so the list reports no rows before the first load.
     */
    private JSONArray quests = new JSONArray();

    QuestListFactory(Context ctx) { this.context = ctx; }

    @Override public void onCreate() {}

    @Override public void onDataSetChanged() {
      SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
      JSONObject snapshot = WidgetSnapshot.read(prefs);
      quests = WidgetSnapshot.getArray(snapshot, "allQuests");
    }

    @Override public void onDestroy() {}

    @Override public int getCount() { return quests.length(); }

    @Override
    public RemoteViews getViewAt(int position) {
      RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_quest_item);
      JSONObject q = quests.optJSONObject(position);
      // A missing or non-object entry yields a blank row.
      if (q == null) return row;

      // A missing or unparseable "color" falls back to MUTE, passed as parse's second argument.
      int color = WidgetImages.parse(q.optString("color"), WidgetImages.MUTE);
      boolean late = q.optBoolean("late", false);

      row.setTextViewText(R.id.widget_quest_item_title, q.optString("title", ""));

      // Statut du délai : en gras quand la quête est en retard.
      String label = q.optString("statusLabel", "");
      // A late quest gets a bold span over its whole label and the NEG colour. Others show the
      // plain label in MUTE.
      if (late) {
        android.text.SpannableString ss = new android.text.SpannableString(label);
        ss.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
            0, label.length(),
            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        row.setTextViewText(R.id.widget_quest_item_status, ss);
      } else {
        row.setTextViewText(R.id.widget_quest_item_status, label);
      }
      row.setTextColor(R.id.widget_quest_item_status, late ? WidgetImages.NEG : WidgetImages.MUTE);

      row.setInt(R.id.widget_quest_item_dot, "setColorFilter", color);
      // Without its own "prioColor", the priority mark reuses the dot's colour.
      int prioColor = WidgetImages.parse(q.optString("prioColor"), color);
      row.setInt(R.id.widget_quest_item_prio, "setColorFilter", prioColor);

      int subTotal = q.optInt("subTotal", 0);
      // Shown only for a positive total: subDone 2 and subTotal 5 gives "2/5 sous-tâches".
      // Otherwise the line is hidden.
      if (subTotal > 0) {
        int subDone = q.optInt("subDone", 0);
        row.setTextViewText(R.id.widget_quest_item_sub, subDone + "/" + subTotal + " sous-tâches");
        row.setViewVisibility(R.id.widget_quest_item_sub, View.VISIBLE);
      } else {
        row.setViewVisibility(R.id.widget_quest_item_sub, View.GONE);
      }

      Intent fill = new Intent();
      fill.setData(android.net.Uri.parse("deepfriends://quest/" + q.optLong("id", -1)));
      fill.putExtra("df_action", "quest:" + q.optLong("id", -1));
      row.setOnClickFillInIntent(R.id.widget_quest_item_row, fill);

      return row;
    }

    @Override public RemoteViews getLoadingView() { return null; }
    @Override public int getViewTypeCount() { return 1; }
    /**
     * Positions serve as ids and hasStableIds is false, so the host rebinds rows after each
     * refresh.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return false; }
  }
}
