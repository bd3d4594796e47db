/*
 * Span that applies one typeface to text for both drawing and measuring. The typeface is loaded
 * from the app assets once and shared through a static cache keyed by the font name.
 */
package com.zenlevia.cnj.text;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class FontSpan extends MetricAffectingSpan {

    /**
     * Shared by every span and bounded at 12 entries, with the least recently used typeface
     * evicted first.
     */
    private static LruCache<String, Typeface> cache = new LruCache<String, Typeface>(12);

    private Typeface typeface;

    public FontSpan(Context context, String fontName) {
        typeface = cache.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/pacificoregular.ttf");
            cache.put(fontName, typeface);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(typeface);
        // The subpixel flag is OR-ed in, so paint flags already set are kept.
        ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
