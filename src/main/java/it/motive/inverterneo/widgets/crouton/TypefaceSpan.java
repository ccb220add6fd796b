/*
 * Applies a typeface loaded from an asset path to spanned text. It sets the typeface on the paint
 * both for measuring and for drawing, so measured widths match the drawn glyphs. Loaded typefaces
 * are shared by all instances through a static LRU cache of five entries keyed by asset path.
 */
package it.motive.inverterneo.widgets.crouton;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {

	private Typeface mTypeface;
	private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(5);


	public TypefaceSpan(Context context, String typefaceName) {
		mTypeface = sTypefaceCache.get(typefaceName);
		if (mTypeface == null) {
			mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), typefaceName);
			sTypefaceCache.put(typefaceName, mTypeface);
		}
	}

	@Override 
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(mTypeface);
	}

	@Override 
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(mTypeface);
	}
}
