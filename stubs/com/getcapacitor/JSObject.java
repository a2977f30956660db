package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Capacitor's JSObject (see README): a JSON object exchanged with the web layer, whose
 * {@code put} calls do not throw.
 */
public class JSObject extends JSONObject {

  public JSObject() {}

  public JSObject(String json) throws JSONException { super(json); }

  @Override public JSObject put(String key, boolean value) { return set(key, value); }

  @Override public JSObject put(String key, int value) { return set(key, value); }

  @Override public JSObject put(String key, long value) { return set(key, value); }

  @Override public JSObject put(String key, Object value) { return set(key, value); }

  private JSObject set(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      // A value that JSONObject refuses throws here, whereas Capacitor's JSObject swallows the
      // JSONException and returns itself.
      throw new IllegalArgumentException(key, e);
    }
    return this;
  }
}
