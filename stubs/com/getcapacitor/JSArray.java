package com.getcapacitor;

import org.json.JSONArray;

/** Stand-in for Capacitor's JSArray (see README): a JSON array handed to the web layer. */
public class JSArray extends JSONArray {}
