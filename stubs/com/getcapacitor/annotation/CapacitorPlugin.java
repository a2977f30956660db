package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Capacitor's plug-in annotation (see README): the name under which the web layer
 * calls the plug-in through {@link com.getcapacitor.BridgeActivity}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  /**
   * This is required here, unlike in Capacitor, where it has a default.
   */
  String name();
}
