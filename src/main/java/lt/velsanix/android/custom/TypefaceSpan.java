package lt.velsanix.android.custom;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Custom Java class with extends MetricAffectingSpan for adding custom fonts to  String
 * Android does not yet offer custom font capabilities on String inside a single TextView. Using the MetricAffectingSpan, allows to edit TextPaint directly. With this can replace the typeface.
 *
 */
public class TypefaceSpan extends MetricAffectingSpan {
    /**
     * For add an reference for the Typeface (FontTypes)
     */
    private Typeface typeface;

    // Initialize with FontTypes
    public TypefaceSpan(Context context, Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Drawing and measuring must set the same typeface, or the widths measured for layout will not
     * match the glyphs actually drawn.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
    	// Set Flags for Drawable Text
    	ds.setTypeface(typeface);
        // OR keeps the paint's existing flags and only adds subpixel positioning.
        ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint typefaceSpan) {
    	// Set Flags for Measurement Text
    	typefaceSpan.setTypeface(typeface);
        typefaceSpan.setFlags(typefaceSpan.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
