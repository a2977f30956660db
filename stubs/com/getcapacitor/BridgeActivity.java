package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Stand-in for Capacitor's BridgeActivity (see README). The real one runs the web layer in a
 * WebView and passes its calls to the registered plug-ins; here {@link #callPlugin} is that call.
 */
public class BridgeActivity extends Activity {

  private final Map<String, Plugin> plugins = new HashMap<>();

  /** Creates the plug-in bound to this activity, under its {@code @CapacitorPlugin} name. */
  public void registerPlugin(Class<? extends Plugin> type) {
    try {
      Plugin plugin = type.getDeclaredConstructor().newInstance();
      plugin.context = this;
      plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(type.getName(), e);
    }
  }

  /**
   * A call of the web layer: the plug-in by its name, a {@code @PluginMethod} by its name, with
   * JSON options. The returned call holds the answer.
   */
  public PluginCall callPlugin(String pluginName, String methodName, String options)
      throws JSONException {
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null) throw new IllegalArgumentException("No plug-in " + pluginName);
    PluginCall call = new PluginCall(new JSObject(options));
    try {
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
      // The method runs right here on the calling thread, unlike Capacitor, which runs plug-in
      // methods on its own background thread, so the answer may already be set when this returns.
      method.invoke(plugin, call);
    } catch (NoSuchMethodException | IllegalAccessException e) {
      throw new IllegalArgumentException("No method " + methodName + " in " + pluginName, e);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(methodName, e.getCause());
    }
    return call;
  }
}
