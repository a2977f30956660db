/*
 * Supplies the rows of the "Ce qu'ils pensent" list widget. On each onDataSetChanged the factory
 * rebuilds its rows from the shared snapshot: one per entry of "feels", then, only if "reactions"
 * is non-empty, a section header and at most six reaction rows, each a copy tagged with a "kind"
 * field. getViewAt turns a row into either the section layout or the feels layout with avatar and
 * status chip bitmaps. Each feels row carries a fill-in intent with df_action "feels" that merges
 * into the template PendingIntent set by FeelsWidgetProvider.
 */
package com.sellato.deepfriends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Liste "Ce qu'ils pensent" : les avis posés sur toi, puis une section
    avec au plus 6 réactions à ce que tu fais. */
public class FeelsListRemoteViewsService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new Factory(getApplicationContext());
  }

  private static class Factory implements RemoteViewsFactory {
    private final Context context;
    /**
     * Owned by the factory and rebuilt on each data change; getCount and getViewAt read only this
     * list.
     */
    private final List<JSONObject> rows = new ArrayList<>(); // kind: feel | reac | section

    Factory(Context context) { this.context = context; }

    @Override public void onCreate() {}

    @Override
    public void onDataSetChanged() {
      SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
      JSONObject snap = WidgetSnapshot.read(prefs);
      // Cleared first so rows from a previous snapshot never linger after a rebuild.
      rows.clear();
      JSONArray feels = WidgetSnapshot.getArray(snap, "feels");
      JSONArray reac = WidgetSnapshot.getArray(snap, "reactions");
      for (int i = 0; i < feels.length(); i++) add("feel", feels.optJSONObject(i));
      if (reac.length() > 0) {
        // The header exists only when reactions exist; ten reactions yield the header plus six
        // rows.
        try { rows.add(new JSONObject().put("kind", "section").put("label", "SUR CE QUE TU FAIS")); } catch (Exception ignored) {}
        for (int i = 0; i < Math.min(6, reac.length()); i++) add("reac", reac.optJSONObject(i));
      }
    }

    private void add(String kind, JSONObject o) {
      if (o == null) return;
      // Copies through the JSON text so adding "kind" does not touch the snapshot's own objects;
      // null entries and copy failures are dropped silently.
      try { rows.add(new JSONObject(o.toString()).put("kind", kind)); } catch (Exception ignored) {}
    }

    @Override public void onDestroy() {}
    @Override public int getCount() { return rows.size(); }
    /**
     * Two layouts are used: the section header and the feels item.
     */
    @Override public int getViewTypeCount() { return 2; }
    @Override public long getItemId(int position) { return position; }
    /**
     * Ids are positions, so they are declared unstable because rows shift whenever the data
     * changes.
     */
    @Override public boolean hasStableIds() { return false; }
    @Override public RemoteViews getLoadingView() { return null; }

    @Override
    public RemoteViews getViewAt(int position) {
      JSONObject o = rows.get(position);
      String kind = o.optString("kind");
      if ("section".equals(kind)) {
        RemoteViews sec = new RemoteViews(context.getPackageName(), R.layout.widget_section_item);
        sec.setTextViewText(R.id.widget_section_label, o.optString("label"));
        return sec;
      }
      RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_feels_item);
      String name = o.optString("name", "");
      int etat = WidgetImages.parse(o.optString("etatColor"), WidgetImages.GOLD);
      row.setImageViewBitmap(R.id.widget_feel_avatar,
          WidgetImages.avatar(context, name, WidgetImages.parse(o.optString("color"), WidgetImages.MUTE), 30));
      row.setImageViewBitmap(R.id.widget_feel_chip,
          WidgetImages.chip(context, o.optString("etatLabel", ""), etat));
      if ("feel".equals(kind)) {
        row.setTextViewText(R.id.widget_feel_caption, "« " + o.optString("caption", "") + " »");
        row.setTextViewText(R.id.widget_feel_name, name);
      } else {
        // Reaction rows show the "about" text and the first word of the name joined with the time,
        // for example "first · time".
        row.setTextViewText(R.id.widget_feel_caption, o.optString("about", ""));
        row.setTextViewText(R.id.widget_feel_name,
            name.split(" ")[0] + " · " + o.optString("time", ""));
      }
      // The fill-in only adds df_action; target activity and flags come from the template
      // PendingIntent.
      Intent fill = new Intent();
      fill.putExtra("df_action", "feels");
      row.setOnClickFillInIntent(R.id.widget_feel_row, fill);
      return row;
    }
  }
}
