package com.getcapacitor;

import android.content.Context;

/** Stand-in for Capacitor's plug-in base class (see README). */
public class Plugin {

  Context context;

  /** The context of the activity that registered this plug-in. */
  public Context getContext() { return context; }
}
