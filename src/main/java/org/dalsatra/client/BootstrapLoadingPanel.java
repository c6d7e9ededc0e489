/*
 * Draws a localized loading panel on an Android canvas at fixed coordinates, centred on x 960, the
 * midpoint of the 400–1520 frame. readStrings picks one language's strings from a JSON asset, and
 * the constructor keeps them for text lookups, which throw on a missing key. frame paints the
 * rounded backdrop with a caller's paint down to a given bottom. contents draws a title, a hint
 * and a gold segment that slides along a dark track.
 */
package org.dalsatra.client;

import java.util.Locale;

final class BootstrapLoadingPanel {
    static final float BOTTOM = 565.f;

    private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.RectF track = new android.graphics.RectF(453.f, 508.f, 1466.f, 520.f);
    private final android.graphics.RectF segment = new android.graphics.RectF();
    /**
     * The gradient spans y 508–520, matching the track's top and bottom, so each segment shows the
     * full vertical fade.
     */
    private final android.graphics.LinearGradient gold = new android.graphics.LinearGradient(0.f, 508.f, 0.f, 520.f,
            new int[] { 0xffe9bd79, 0xffb17b36 }, null, android.graphics.Shader.TileMode.CLAMP);
    private final org.json.JSONObject strings;

    BootstrapLoadingPanel(org.json.JSONObject strings) {
        this.strings = strings;
    }

    static org.json.JSONObject readStrings(android.content.Context context) {
        try (java.io.InputStream input = context.getAssets().open("bootstrap/strings.json")) {
            org.json.JSONObject all = new org.json.JSONObject(new String(
                    DistributionManifest.readBounded(input, 65536), "UTF-8"));
            // Device languages cs and el are mapped to the asset keys cz and gr; any language
            // absent from the JSON falls back to en.
            String locale = Locale.getDefault().getLanguage();
            if ("cs".equals(locale)) {
                locale = "cz";
            }
            if ("el".equals(locale)) {
                locale = "gr";
            }
            return all.getJSONObject(all.has(locale) ? locale : "en");
        } catch (Exception failed) {
            throw new IllegalStateException("Bootstrap locale payload incomplete", failed);
        }
    }

    static String text(org.json.JSONObject strings, String key) {
        try {
            return strings.getString(key);
        } catch (Exception failed) {
            throw new IllegalStateException("Missing bootstrap locale key: " + key, failed);
        }
    }

    static String formatBytes(org.json.JSONObject strings, long bytes) {
        // Uses decimal units and the default locale's separator, e.g. 999_999_999 gives "1000.00"
        // with the MB label, and 1_500_000_000 gives "1.50" with GB.
        boolean gigabytes = bytes >= 1_000_000_000L;
        return String.format(Locale.getDefault(), "%.2f %s",
                bytes / (gigabytes ? 1_000_000_000.0 : 1_000_000.0),
                text(strings, gigabytes ? "BOOTSTRAP_GB" : "BOOTSTRAP_MB"));
    }

    static void frame(android.graphics.Canvas canvas, android.graphics.Paint paint, float bottom) {
        android.graphics.RectF panel = new android.graphics.RectF(400.f, 380.f, 1520.f, bottom);
        // The shared paint may still carry a gradient, which would tint the fill.
        paint.setShader(null);
        paint.setColor(0xe61b120c);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawRoundRect(panel, 24.f, 24.f, paint);
        paint.setColor(0xff93764d);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        canvas.drawRoundRect(panel, 24.f, 24.f, paint);
        // Leaves the caller's paint in fill mode for later drawing.
        paint.setStyle(android.graphics.Paint.Style.FILL);
    }

    private void label(android.graphics.Canvas canvas, String key, float y, float size, int color, boolean bold) {
        paint.setShader(null);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.setTypeface(android.graphics.Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                android.graphics.Typeface.NORMAL));
        canvas.drawText(text(strings, key), 960.f, y, paint);
    }

    void contents(android.graphics.Canvas canvas) {
        label(canvas, "BOOTSTRAP_LOADING_TITLE", 433.f, 34.f, 0xfff3e3c7, true);
        label(canvas, "BOOTSTRAP_LOADING_HINT", 474.f, 22.f, 0xffc9b79b, false);
        paint.setColor(0xff100c09);
        canvas.drawRoundRect(track, 6.f, 6.f, paint);
        // The position comes from uptime, so the bar only moves if the caller keeps redrawing.
        // Phase loops every 1800 ms. travel eases 0→1→0, so at 0 ms x is 453, and at 900 ms x =
        // 453 + (1013 − 220) = 1246, putting the right edge on the track's end at 1466.
        double phase = (android.os.SystemClock.uptimeMillis() % 1800L) / 1800.0;
        float travel = (float) (0.5 - Math.cos(phase * Math.PI * 2.0) * 0.5);
        float x = track.left + (track.width() - 220.f) * travel;
        segment.set(x, track.top, x + 220.f, track.bottom);
        paint.setShader(gold);
        canvas.drawRoundRect(segment, 6.f, 6.f, paint);
        // Cleared so later fills on this paint are not gold.
        paint.setShader(null);
    }
}
