package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Capacitor's PluginCall (see README): one call of the web layer with its JSON
 * options. It holds the answer that the web layer receives, which may come from another thread.
 */
public class PluginCall {

  private final JSObject data;
  private final CountDownLatch answered = new CountDownLatch(1);
  private volatile JSObject result;
  private volatile String errorMessage;
  private volatile String errorCode;

  public PluginCall(JSObject data) { this.data = data; }

  public JSObject getData() { return data; }

  public String getString(String name) {
    Object v = data.opt(name);
    return v instanceof String ? (String) v : null;
  }

  public Boolean getBoolean(String name, Boolean def) {
    Object v = data.opt(name);
    return v instanceof Boolean ? (Boolean) v : def;
  }

  public Long getLong(String name, Long def) {
    Object v = data.opt(name);
    return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : def;
  }

  public Integer getInt(String name, Integer def) {
    Object v = data.opt(name);
    return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : def;
  }

  public void resolve() { resolve(new JSObject()); }

  public void resolve(JSObject answer) {
    result = answer;
    // The answer is only recorded for await and getResult, whereas Capacitor's PluginCall sends it
    // on to the web layer.
    answered.countDown();
  }

  public void reject(String message) { reject(message, null); }

  public void reject(String message, String code) {
    errorMessage = message;
    errorCode = code;
    answered.countDown();
  }

  /** Waits for the answer; false when none came within the time. */
  public boolean await(long millis) throws InterruptedException {
    return answered.await(millis, TimeUnit.MILLISECONDS);
  }

  /** The resolved answer, or null while unanswered or when rejected. */
  public JSObject getResult() { return result; }

  public String getErrorMessage() { return errorMessage; }

  public String getErrorCode() { return errorCode; }
}
