/*
 * Feeds the scrolling activity list in the social widget. Each data refresh re-reads the shared
 * snapshot's "activity" array. Each entry becomes a row with an avatar drawn from the name and
 * colour, a sentence that opens with the name's first word, and a time label. A row click adds a
 * fill-in intent with the "social" action.
 */
package com.sellato.deepfriends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialListRemoteViewsService extends RemoteViewsService {
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new Factory(getApplicationContext());
  }

  private static class Factory implements RemoteViewsFactory {
    private final Context context;
    /**
     * Empty until onDataSetChanged, so getCount is 0 before the first load.
     */
    private JSONArray items = new JSONArray();

    Factory(Context c) { this.context = c; }

    @Override public void onCreate() {}
    @Override public void onDataSetChanged() {
      SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
      JSONObject snapshot = WidgetSnapshot.read(prefs);
      items = WidgetSnapshot.getArray(snapshot, "activity");
    }
    @Override public void onDestroy() {}
    @Override public int getCount() { return items.length(); }

    @Override
    public RemoteViews getViewAt(int position) {
      RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_social_item);
      JSONObject a = items.optJSONObject(position);
      // A missing or non-object entry yields a blank row.
      if (a == null) return row;
      String name = a.optString("name", "");
      // Falls back to INK when "color" is absent or can't be parsed. The same value tints both the
      // avatar and the name.
      int color = WidgetImages.parse(a.optString("color"), WidgetImages.INK);
      row.setImageViewBitmap(R.id.widget_act_avatar, WidgetImages.avatar(context, name, color, 26f));
      // Texte : "Nom en couleur", puis l'action.
      String first = name.split(" ")[0];
      android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(first + " " + a.optString("text", ""));
      sb.setSpan(new android.text.style.ForegroundColorSpan(color), 0, first.length(),
          android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, first.length(),
          android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      row.setTextViewText(R.id.widget_act_text, sb);
      row.setTextViewText(R.id.widget_act_time, a.optString("time", ""));
      Intent fill = new Intent();
      fill.putExtra("df_action", "social");
      row.setOnClickFillInIntent(R.id.widget_act_row, fill);
      return row;
    }

    @Override public RemoteViews getLoadingView() { return null; }
    @Override public int getViewTypeCount() { return 1; }
    /**
     * Positions serve as ids and hasStableIds is false, so rows are rebound after each refresh.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return false; }
  }
}
