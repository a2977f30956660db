/*
 * Feeds the agenda widget's list straight from the calendarRows array of the stored snapshot,
 * without reshaping it. Rows whose t is "h" draw as section headers. All other rows draw as an
 * event with time, title, kind and a thin colored bar, and open with df_action=agenda.
 */
package com.sellato.deepfriends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarListRemoteViewsService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new Factory(getApplicationContext());
  }

  private static class Factory implements RemoteViewsFactory {
    private final Context context;
    private JSONArray rows = new JSONArray();

    Factory(Context ctx) { this.context = ctx; }

    @Override public void onCreate() {}

    @Override
    public void onDataSetChanged() {
      SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
      JSONObject data = WidgetSnapshot.read(prefs);
      // Each refresh replaces the array rather than merging into it, and getCount() follows its
      // length.
      rows = WidgetSnapshot.getArray(data, "calendarRows");
    }

    @Override public void onDestroy() {}
    @Override public int getCount() { return rows.length(); }
    @Override public long getItemId(int i) { return i; }
    @Override public boolean hasStableIds() { return false; }
    @Override public int getViewTypeCount() { return 2; }
    @Override public RemoteViews getLoadingView() { return null; }

    @Override
    public RemoteViews getViewAt(int position) {
      // A missing or non-object row becomes an empty object, which draws as a blank event because
      // its t is not "h".
      JSONObject row = rows.optJSONObject(position);
      if (row == null) row = new JSONObject();
      if ("h".equals(row.optString("t"))) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_section_item);
        rv.setTextViewText(R.id.widget_section_label, row.optString("label", ""));
        return rv;
      }
      RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_item);
      rv.setTextViewText(R.id.widget_ce_time, row.optString("time", ""));
      rv.setTextViewText(R.id.widget_ce_title, row.optString("title", ""));
      rv.setTextViewText(R.id.widget_ce_kind, row.optString("kind", ""));
      // Gold is passed as the fallback to WidgetImages.parse. The bar below is drawn 2 wide, 30
      // tall and fully filled, so it reads as a vertical stripe.
      int c = WidgetImages.parse(row.optString("color"), WidgetImages.GOLD);
      rv.setImageViewBitmap(R.id.widget_ce_bar, WidgetImages.bar(context, 2f, 30f, 1f, c));
      // Only the extra is set, because the list's template supplies the activity and the flags.
      Intent fill = new Intent();
      fill.putExtra("df_action", "agenda");
      rv.setOnClickFillInIntent(R.id.widget_ce_row, fill);
      return rv;
    }
  }
}
