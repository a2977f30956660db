/*
 * Reads the JSON snapshot string from preferences and provides lookups that return defaults rather
 * than throwing or returning null, so callers can read absent fields directly.
 */
package com.sellato.deepfriends;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the JSON widget snapshot stored in preferences (never throws). */
final class WidgetSnapshot {

  private WidgetSnapshot() {}

  static JSONObject read(SharedPreferences prefs) {
    String raw = prefs.getString(DeepFriendsWidgetPlugin.SNAPSHOT_KEY, null);
    if (raw == null) return new JSONObject();
    // A parse failure discards the whole snapshot and returns an empty object.
    try { return new JSONObject(raw); } catch (Exception e) { return new JSONObject(); }
  }

  static String getString(JSONObject o, String key, String def) {
    String v = o.optString(key, def);
    // An empty string is treated the same as a missing key.
    return (v == null || v.isEmpty()) ? def : v;
  }

  static int getInt(JSONObject o, String key, int def) { return o.optInt(key, def); }

  static JSONArray getArray(JSONObject o, String key) {
    JSONArray a = o.optJSONArray(key);
    // An absent or non-array value gives a fresh empty array, so length() is always safe to call.
    return a != null ? a : new JSONArray();
  }
}
