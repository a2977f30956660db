/*
 * Holds the widgets' shared colour palette and bitmap drawing helpers. Each drawing method
 * allocates an ARGB_8888 bitmap, paints onto it with a Canvas, and returns it so it can be set on
 * RemoteViews. Most sizes are given in dp and converted with dp(); the render* methods take pixel
 * sizes instead. Text is vertically centred by shifting the baseline by half of (ascent +
 * descent).
 */
package com.sellato.deepfriends;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared palette + "canvas" bitmap rendering for the home-screen widgets. */
final class WidgetImages {

  static final int INK  = 0xFFECE8DF;
  static final int GOLD = 0xFFF0C75E;
  static final int POS  = 0xFF8EE6A5;
  static final int NEG  = 0xFFE8748F;
  static final int MUTE = 0xFF8D8A83;

  private WidgetImages() {}

  /** Widget background; currently the same for every category. */
  static int cardBackgroundFor(String category) {
    return R.drawable.widget_background;
  }

  /**
   * Rounds to whole pixels: at density 2.75, 10dp gives 27.5, which rounds to 28.
   */
  static int dp(Context c, float v) {
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  /**
   * Any exception from parsing, such as an unknown or malformed colour string, yields the
   * fallback.
   */
  static int parse(String c, int fallback) {
    try { return Color.parseColor(c); } catch (Exception e) { return fallback; }
  }

  /**
   * Swaps in a new alpha (0–255) while keeping the RGB channels.
   */
  private static int alpha(int color, int a) {
    return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
  }

  /**
   * Takes the upper-cased first letter of at most two whitespace-separated words: "jean paul
   * marie" gives "JP", and a blank name gives "?".
   */
  static String initials(String name) {
    StringBuilder b = new StringBuilder();
    for (String w : String.valueOf(name).trim().split("\\s+")) {
      if (!w.isEmpty() && b.length() < 2) b.append(Character.toUpperCase(w.charAt(0)));
    }
    return b.length() == 0 ? "?" : b.toString();
  }

  /** Round avatar: the person's color + initials, as a bitmap. */
  static Bitmap avatar(Context c, String name, int color, float sizeDp) {
    int s = dp(c, sizeDp);
    Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(bmp);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(color);
    cv.drawCircle(s / 2f, s / 2f, s / 2f, p);
    p.setColor(0xFF0B0B0D);
    p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    p.setTextSize(s * 0.38f);
    p.setTextAlign(Paint.Align.CENTER);
    Paint.FontMetrics fm = p.getFontMetrics();
    // Ascent is negative and descent positive, so subtracting half their sum puts the middle of
    // the glyphs on the circle's centre.
    cv.drawText(initials(name), s / 2f, s / 2f - (fm.ascent + fm.descent) / 2f, p);
    return bmp;
  }

  /** Pill-shaped chip with a dot, sized to its text. */
  static Bitmap chip(Context c, String label, int color) {
    DisplayMetrics dm = c.getResources().getDisplayMetrics();
    Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
    t.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    // Text uses scaledDensity so it follows the user's font scale, while padding and height use
    // plain density.
    t.setTextSize(10.5f * dm.scaledDensity);
    t.setColor(color);
    float padL = 7 * dm.density, dot = 6 * dm.density, gap = 5 * dm.density, padR = 8 * dm.density;
    float h = 20 * dm.density;
    // Width is fixed chrome plus the measured label: at density 2 that is 14 + 12 + 10 + 16 = 52
    // px before the text.
    int w = Math.round(padL + dot + gap + t.measureText(label) + padR);
    Bitmap bmp = Bitmap.createBitmap(Math.max(1, w), Math.round(h), Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(bmp);
    Paint f = new Paint(Paint.ANTI_ALIAS_FLAG);
    f.setColor(alpha(color, 40));
    // Corner radius h/2 gives fully round ends, with the fill at alpha 40 of the chip colour.
    cv.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, f);
    f.setColor(color);
    cv.drawCircle(padL + dot / 2, h / 2, dot / 2, f);
    Paint.FontMetrics fm = t.getFontMetrics();
    cv.drawText(label, padL + dot + gap, h / 2 - (fm.ascent + fm.descent) / 2, t);
    return bmp;
  }

  /** Progress ring with a centered label. */
  static Bitmap ring(Context c, float sizeDp, float pct, int color, String center) {
    int s = dp(c, sizeDp);
    float stroke = s * 0.09f;
    Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(bmp);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(stroke);
    p.setStrokeCap(Paint.Cap.ROUND);
    // Insetting the oval by the stroke width keeps the centred stroke and its round caps inside
    // the bitmap.
    RectF r = new RectF(stroke, stroke, s - stroke, s - stroke);
    p.setColor(0x14FFFFFF);
    // A faint full circle is drawn first as the track; progress then starts at 12 o'clock (-90°)
    // and sweeps clockwise.
    cv.drawArc(r, 0, 360, false, p);
    p.setColor(color);
    // pct is capped at 1, and a positive pct sweeps at least 4°, so 0.25 gives 90° and 0.005 still
    // shows a 4° tick; a pct of zero or less draws only the track.
    if (pct > 0) cv.drawArc(r, -90, Math.max(4f, Math.min(1f, pct) * 360f), false, p);
    Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
    t.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
    t.setTextSize(s * 0.4f);
    t.setColor(INK);
    t.setTextAlign(Paint.Align.CENTER);
    Paint.FontMetrics fm = t.getFontMetrics();
    cv.drawText(center, s / 2f, s / 2f - (fm.ascent + fm.descent) / 2f, t);
    return bmp;
  }

  /** Slim progress bar. */
  static Bitmap bar(Context c, float widthDp, float heightDp, float pct, int color) {
    // Height is at least 2 px so the rounded track never collapses.
    int w = dp(c, widthDp), h = Math.max(2, dp(c, heightDp));
    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(bmp);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(0x14FFFFFF);
    cv.drawRoundRect(new RectF(0, 0, w, h), h / 2f, h / 2f, p);
    // Fill width is pct clamped to 0..1, and a non-zero fill is drawn at least h wide so its
    // rounded ends stay circular: w 200 with pct 0.01 gives fw 2, which is drawn h wide.
    float fw = w * Math.max(0, Math.min(1, pct));
    if (fw > 0) {
      p.setColor(color);
      cv.drawRoundRect(new RectF(0, 0, Math.max(h, fw), h), h / 2f, h / 2f, p);
    }
    return bmp;
  }

  /**
   * Bar sparkline. Values are scaled to their maximum;
   * the last bar is opaque, the others translucent.
   */
  static Bitmap renderSparkline(int widthPx, int heightPx, List<Double> values, int color) {
    Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    if (values.isEmpty()) return bitmap;

    double max = 0;
    for (double v : values) max = Math.max(max, v);
    // When every value is zero or negative, max becomes 1 to avoid dividing by zero.
    if (max <= 0) max = 1;

    int n = values.size();
    float gap = widthPx * 0.025f;
    // Each gap is 2.5% of the width: for width 200 with 7 values, gap is 5 and each bar is (200 −
    // 30) / 7 ≈ 24.3 px.
    float barWidth = (widthPx - gap * (n - 1)) / n;
    float r = Math.min(barWidth / 2f, heightPx * 0.12f);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    for (int i = 0; i < n; i++) {
      float left = i * (barWidth + gap);
      // Bars have a floor of 8% of the height, so zero or negative values still show a stub.
      float h = (float) (Math.max(0.08, values.get(i) / max) * heightPx);
      if (i == n - 1) p.setColor(color);           // last bar: opaque
      else            p.setColor(alpha(color, 115)); // others: translucent
      canvas.drawRoundRect(new RectF(left, heightPx - h, left + barWidth, heightPx), r, r, p);
    }
    return bitmap;
  }

  /** Pill background (light tint of the accent). */
  static Bitmap renderPill(int widthPx, int heightPx, int accentColor) {
    Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    fill.setColor(alpha(accentColor, 40));
    // Uses the same alpha-40 tint as the chip background.
    canvas.drawRoundRect(new RectF(0, 0, widthPx, heightPx), heightPx / 2f, heightPx / 2f, fill);
    return bitmap;
  }

  /** Week strip: label, day number (bold for today), up to three event dots and a work tick per day. */
  static Bitmap renderWeek(Context c, float widthDp, float heightDp, JSONArray week, int accent) {
    int w = Math.max(1, dp(c, widthDp)), h = Math.max(1, dp(c, heightDp));
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(b);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setTextAlign(Paint.Align.CENTER);
    // n is at least 1 so the column width never divides by zero; an empty array simply draws
    // nothing.
    int n = Math.max(1, week.length());
    float col = (float) w / n;
    for (int i = 0; i < week.length(); i++) {
      JSONObject d = week.optJSONObject(i);
      // A non-object entry is skipped but still keeps its column, so later days stay aligned.
      if (d == null) continue;
      float cx = i * col + col / 2f;
      boolean today = d.optBoolean("today");
      if (today) {
        p.setColor(0x10FFFFFF); // highlight under today
        // The highlight is inset 2dp on each side of the column and spans the full height.
        cv.drawRoundRect(new RectF(cx - col / 2 + dp(c, 2), 0, cx + col / 2 - dp(c, 2), h), dp(c, 8), dp(c, 8), p);
      }
      p.setColor(MUTE); p.setTextSize(dp(c, 10)); p.setFakeBoldText(false);
      cv.drawText(d.optString("l"), cx, dp(c, 14), p);
      p.setColor(today ? accent : INK); p.setTextSize(dp(c, 15)); p.setFakeBoldText(today);
      cv.drawText(String.valueOf(d.optInt("n")), cx, dp(c, 33), p);
      // Reads "l" (label), "n" (day number), "c" (event count, capped at 3) and "work" from each
      // day object. The dots are centred: with cnt 3 and a 6dp gap they sit at cx − 6, cx and cx +
      // 6 dp.
      int cnt = Math.min(3, d.optInt("c"));
      float r = dp(c, 2), gap = dp(c, 6), x0 = cx - ((cnt - 1) * gap) / 2f;
      p.setColor(accent);
      for (int k = 0; k < cnt; k++) cv.drawCircle(x0 + k * gap, dp(c, 42), r, p);
      // The fixed y positions of 14, 33, 42 and 50–52 dp assume a strip about 52dp tall; anything
      // below h is clipped.
      if (d.optBoolean("work")) { p.setColor(0x40FFFFFF); cv.drawRoundRect(new RectF(cx - dp(c, 7), dp(c, 50), cx + dp(c, 7), dp(c, 52)), dp(c, 1), dp(c, 1), p); }
    }
    return b;
  }
}
