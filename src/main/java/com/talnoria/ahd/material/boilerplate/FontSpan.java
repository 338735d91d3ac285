package com.talnoria.ahd.material.boilerplate;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Looks up a Typeface in the LruCache
 * If it is not found, it makes it and stores it in the cache
 * In either case, it assigns the Typeface to the span
 */
public class FontSpan extends MetricAffectingSpan {

    /**
     * Shared by all spans and keyed by font name. It holds at most 4 typefaces and evicts the
     * least recently used.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<>(4);
    private Typeface typeface;

    public FontSpan(Context context, String fontName) {

        // fontName must not be null. Any name but "default" is loaded from the fonts folder in
        // assets, e.g. "a.ttf" from fonts/a.ttf.
        typeface = typefaceCache.get(fontName);

        if (typeface == null) {
            if (fontName.equals("default")) {
                typeface = Typeface.DEFAULT;
            } else {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format("fonts/%s", fontName));
            }
            typefaceCache.put(fontName, typeface);
        }
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setTypeface(typeface);
        // Both states get the same typeface and flag, so measured and drawn text agree.
        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        textPaint.setTypeface(typeface);
        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
