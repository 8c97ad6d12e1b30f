/*
 * Text span that applies a fixed typeface with subpixel text rendering to the paint, both when
 * text is measured and when it is drawn; the context argument is not stored.
 */
package com.peldelio.framework;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {

	private Typeface typeface;

	public TypefaceSpan(Context context, Typeface typeface) {
		this.typeface = typeface;
	}

	@Override
	public void updateMeasureState(TextPaint textPaint) {
		textPaint.setTypeface(typeface);
		// OR-ing keeps the paint's existing flags and only adds the subpixel flag; doing the same
		// in both methods makes measuring and drawing use the same paint setup.
		textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint textPaint) {
		textPaint.setTypeface(typeface);
		textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
