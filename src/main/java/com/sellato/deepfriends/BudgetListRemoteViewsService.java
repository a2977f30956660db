/*
 * Feeds the scrolling list of the budget widget from the stored widget snapshot.
 * onDataSetChanged() rebuilds a flat row list: a header followed by one row per budget category,
 * then a header followed by one row per account, each row tagged with a type key t. getViewAt()
 * picks a layout from that tag. "c" draws a name, a percent label and a progress bar, "a" draws an
 * account's remaining amount, and any other tag draws a section header. Clicking a category or
 * account row fills in df_action=budget on the template that the widget provider sets.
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

/**
 * Factory : barres catégories + reste par compte.
 */
public class BudgetListRemoteViewsService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new Factory(getApplicationContext());
  }

  /**
   * onDataSetChanged() writes rows and accent, and getViewAt() reads them.
   */
  private static class Factory implements RemoteViewsFactory {
    private final Context context;
    private final List<JSONObject> rows = new ArrayList<>();
    /**
     * This fallback accent applies until the snapshot is read.
     */
    private int accent = WidgetImages.GOLD;

    Factory(Context ctx) { this.context = ctx; }

    @Override public void onCreate() {}

    @Override
    public void onDataSetChanged() {
      SharedPreferences prefs = context.getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
      JSONObject data = WidgetSnapshot.read(prefs);
      accent = WidgetImages.parse(WidgetSnapshot.getString(data, "accent", "#f0c75e"), WidgetImages.GOLD);
      // Clearing first keeps a refresh from appending to the previous list.
      rows.clear();
      JSONArray cats = WidgetSnapshot.getArray(data, "budgetCats");
      JSONArray accounts = WidgetSnapshot.getArray(data, "accounts");
      // A header is added only when its section has entries, so a snapshot with no accounts
      // produces no COMPTES header.
      if (cats.length() > 0) rows.add(head("CATÉGORIES"));
      // Entries that are not objects are dropped.
      for (int i = 0; i < cats.length(); i++) { JSONObject o = cats.optJSONObject(i); if (o != null) rows.add(tag(o, "c")); }
      if (accounts.length() > 0) rows.add(head("COMPTES"));
      for (int i = 0; i < accounts.length(); i++) { JSONObject o = accounts.optJSONObject(i); if (o != null) rows.add(tag(o, "a")); }
    }

    private static JSONObject head(String label) {
      JSONObject o = new JSONObject();
      try { o.put("t", "h"); o.put("label", label); } catch (Exception ignore) {}
      return o;
    }
    /**
     * Copies the source object through its JSON text, so adding t leaves the snapshot entry
     * unchanged. If the copy fails the row is an empty object, which getViewAt() draws as a header
     * with an empty label.
     */
    private static JSONObject tag(JSONObject src, String tt) {
      JSONObject o; try { o = new JSONObject(src.toString()); o.put("t", tt); } catch (Exception e) { o = new JSONObject(); } return o;
    }

    @Override public void onDestroy() {}
    @Override public int getCount() { return rows.size(); }
    /**
     * Positions double as ids, and because hasStableIds is false the host does not rely on them
     * across refreshes.
     */
    @Override public long getItemId(int i) { return i; }
    @Override public boolean hasStableIds() { return false; }
    /**
     * The three layouts are category, account and section header.
     */
    @Override public int getViewTypeCount() { return 3; }
    @Override public RemoteViews getLoadingView() { return null; }

    @Override
    public RemoteViews getViewAt(int position) {
      // A position past the end gives an empty row, which draws as an empty header.
      JSONObject row = position < rows.size() ? rows.get(position) : new JSONObject();
      String t = row.optString("t", "h");
      RemoteViews rv;
      if ("c".equals(t)) {
        rv = new RemoteViews(context.getPackageName(), R.layout.widget_budget_cat_item);
        double ratio = row.optDouble("ratio", 0.0);
        // For example, ratio 0.85 shows "spentLabel · 85 %" in the muted color. Ratio 1.2 shows
        // 120 % in the negative color with the bar clamped full. Ratios of 9.99 and above show
        // "hors prévision" instead.
        boolean over = ratio > 1.0;
        rv.setTextViewText(R.id.widget_bc_name, row.optString("name", ""));
        rv.setTextViewText(R.id.widget_bc_pct,
            ratio >= 9.99 ? "hors prévision" : row.optString("spentLabel", "") + " · " + Math.round(ratio * 100) + " %");
        rv.setTextColor(R.id.widget_bc_pct, over ? WidgetImages.NEG : WidgetImages.MUTE);
        rv.setImageViewBitmap(R.id.widget_bc_bar,
            WidgetImages.bar(context, 240, 4, (float) Math.min(1.0, ratio),
                over ? WidgetImages.NEG : WidgetImages.parse(row.optString("color"), accent)));
        rv.setOnClickFillInIntent(R.id.widget_bc_row, open());
      } else if ("a".equals(t)) {
        rv = new RemoteViews(context.getPackageName(), R.layout.widget_budget_acc_item);
        rv.setTextViewText(R.id.widget_ba_name, row.optString("name", ""));
        rv.setTextViewText(R.id.widget_ba_reste, row.optString("resteLabel", ""));
        // positive defaults to true, so a missing flag draws the amount in the ink color.
        rv.setTextColor(R.id.widget_ba_reste, row.optBoolean("positive", true) ? WidgetImages.INK : WidgetImages.NEG);
        rv.setOnClickFillInIntent(R.id.widget_ba_row, open());
      } else {
        rv = new RemoteViews(context.getPackageName(), R.layout.widget_section_item);
        rv.setTextViewText(R.id.widget_section_label, row.optString("label", ""));
      }
      return rv;
    }

    /**
     * Only the extra is set, because the list's pending intent template supplies the activity and
     * the flags.
     */
    private static Intent open() {
      Intent i = new Intent();
      i.putExtra("df_action", "budget");
      return i;
    }
  }
}
