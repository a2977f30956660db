/*
 * Feeds the scrolling list in the notifications widget. On each data refresh, the factory re-reads
 * the shared JSON snapshot and keeps its "notifications" array. Each entry then becomes one row
 * with a title, a body and a read-state dot. A row click adds only a fill-in intent, which the
 * host merges into the pending-intent template that NotificationWidgetProvider sets on the list.
 */
package com.sellato.deepfriends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationListRemoteViewsService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new NotificationListFactory(getApplicationContext());
  }

  private static class NotificationListFactory implements RemoteViewsFactory {
    private final Context context;
    /**
     * Starts empty, so getCount returns 0 until the first onDataSetChanged.
     */
    private JSONArray notifications = new JSONArray();

    NotificationListFactory(Context ctx) { this.context = ctx; }

    @Override public void onCreate() {}

    /**
     * The host calls this after notifyAppWidgetViewDataChanged. Replacing the whole array keeps
     * getCount and getViewAt reading the same snapshot.
     */
    @Override public void onDataSetChanged() {
      SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
      JSONObject snapshot = WidgetSnapshot.read(prefs);
      notifications = WidgetSnapshot.getArray(snapshot, "notifications");
    }

    @Override public void onDestroy() {}

    @Override public int getCount() { return notifications.length(); }

    @Override
    public RemoteViews getViewAt(int position) {
      RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_notification_item);
      JSONObject item = notifications.optJSONObject(position);
      // A missing or non-object entry gives a blank row instead of failing.
      if (item == null) return row;

      row.setTextViewText(R.id.widget_notification_item_title, item.optString("title", ""));
      row.setTextViewText(R.id.widget_notification_item_body, item.optString("body", ""));

      // Entries without a "read" key count as unread, so they get the GOLD dot and the INK title.
      boolean read = item.optBoolean("read", false);
      row.setInt(R.id.widget_notification_item_dot, "setColorFilter", read ? 0xFF3A3833 : WidgetImages.GOLD);
      row.setTextColor(R.id.widget_notification_item_title, read ? 0xFFC9C4BA : WidgetImages.INK);

      Intent fill = new Intent();
      fill.putExtra("df_action", "notifications");
      row.setOnClickFillInIntent(R.id.widget_notification_item_row, fill);
      return row;
    }

    @Override public RemoteViews getLoadingView() { return null; }
    @Override public int getViewTypeCount() { return 1; }
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return false; }
  }
}
