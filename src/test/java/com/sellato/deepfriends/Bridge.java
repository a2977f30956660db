/*
 * Helpers the tests share. They launch MainActivity with an optional df_action and call the
 * plug-in, waiting for its answer. They also act as the launcher for widgets: they place and
 * resize them, fill their lists from the RemoteViewsService factories, and tap views or rows, each
 * tap returning the activity intent it started.
 */
package com.sellato.deepfriends;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the web layer (calls through the bridge stand-in) and the home screen (widgets). */
final class Bridge {

  private Bridge() {}

  static ActivityController<MainActivity> launch(String dfAction) {
    Intent intent = new Intent(context(), MainActivity.class);
    if (dfAction != null) intent.putExtra("df_action", dfAction);
    // setup runs create, start and resume, so the activity is in front afterwards.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Calls the plug-in as the web layer does and waits for the answer. */
  static PluginCall call(MainActivity app, String method, String options) throws Exception {
    // The call goes to the plug-in registered under DeepFriendsWidget; if no answer comes within
    // 10 seconds the assertion fails and names the method.
    PluginCall call = app.callPlugin("DeepFriendsWidget", method, options);
    assertTrue(method + " answered", call.await(10_000));
    return call;
  }

  static Context context() { return RuntimeEnvironment.getApplication(); }

  static SharedPreferences prefs() {
    return context().getSharedPreferences(DeepFriendsWidgetPlugin.PREFS_NAME, Context.MODE_PRIVATE);
  }

  static AppWidgetManager widgets() { return AppWidgetManager.getInstance(context()); }

  /** Places a widget as the launcher does; its provider draws it at once. */
  static int place(Class<? extends AppWidgetProvider> provider, int layout) {
    // The shadow returns the new widget id, which the other helpers take.
    return shadowOf(widgets()).createWidget(provider, layout);
  }

  static View view(int widgetId) { return shadowOf(widgets()).getViewFor(widgetId); }

  /** Resizes a placed widget: the launcher stores the new options and tells the provider. */
  static View resize(int id, int minWidth, int minHeight) {
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
    // The options are stored before the broadcast, so the manager and the broadcast agree on the
    // new size.
    widgets().updateAppWidgetOptions(id, options);
    shadowOf(widgets()).getAppWidgetProviderFor(id).onReceive(context(),
        new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    // The view is read again after the provider has redrawn it.
    return view(id);
  }

  /** Fills a widget's list from its service's factory, as the home screen's adapter does. */
  static ListView list(View widget, int listId, Class<? extends RemoteViewsService> service) {
    ListView list = widget.findViewById(listId);
    Intent intent = new Intent(context(), service);
    // The service is built with the same intent that is passed to onGetViewFactory.
    RemoteViewsFactory factory =
        Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
    // onCreate comes before onDataSetChanged, the order the host uses, so the factory has its data
    // before getCount is asked.
    factory.onCreate();
    factory.onDataSetChanged();
    list.setAdapter(new BaseAdapter() {
      @Override public int getCount() { return factory.getCount(); }
      @Override public Object getItem(int position) { return null; }
      @Override public long getItemId(int position) { return factory.getItemId(position); }
      @Override public View getView(int position, View convert, ViewGroup parent) {
        RemoteViews row = factory.getViewAt(position);
        // Marks each row as a list child, as the host does for collection items.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return row.apply(parent.getContext(), parent);
      }
    });
    // A fixed box of 600 by 4000 pixels: without measure and layout the ListView makes no child
    // views and getChildAt returns null. 4000 is tall enough for every row these tests use.
    list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 600, 4000);
    return list;
  }

  /** Taps a list row; answers the intent that the tap started. */
  static Intent tapRow(ListView list, int position) {
    // The position also serves as the item id.
    list.performItemClick(list.getChildAt(position), position, position);
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** Taps a view; answers the intent that the tap started. */
  static Intent tap(View root, int viewId) {
    root.findViewById(viewId).performClick();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  static TextView textView(View root, int id) { return root.findViewById(id); }

  static String text(View root, int id) { return textView(root, id).getText().toString(); }

  static int visibility(View root, int id) { return root.findViewById(id).getVisibility(); }
}
