/*
 * Draws an annotation as straight line segments over the wrapped text annotation. A subclass's
 * createRatio turns the enclosing rectangles into size-independent ratios, which createCache
 * scales to the current display context into the flat coordinate array that Canvas.drawLines
 * draws. setContext drops only the scaled cache, so a resize is handled by rescaling, while update
 * also drops the ratios because the text itself changed.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.AnnotationDrawOptions;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.DisplayContext;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextHelper;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.TextExcerpt;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;

import java.util.concurrent.atomic.AtomicReference;

public abstract class ZalteroLineAnnotation extends ZalteroAnnotationDecorator {

	private static final int DEFAULT_UNDERLINE_MARGIN = 2;
	
	protected RectF[] _enclosingRects;
	
	/**
	 * Pixel coordinates x0, y0, x1, y1 and so on, ready for drawLines; null means not yet
	 * computed.
	 */
	protected AtomicReference<float[]> _cache;
	/**
	 * Same layout as the cache but as fractions of the context width and height, filled by
	 * createRatio.
	 */
	protected AtomicReference<float[]> _ratios;
	
	public ZalteroLineAnnotation(PDFTextAnnotation annotation, PDFTextHelper helper, AnnotationDrawOptions option, AnnotationTypeEnum type) {
		super(annotation, helper, option, type);
		_cache = new AtomicReference<float[]>(null);
		_ratios = new AtomicReference<float[]>(null);
	}
	
	private boolean assertValidRatio() {
		if (_ratios.get() == null) 
			return false;
		
		final float[] ratios = _ratios.get();
	
		for (final float ratio : ratios) {
			if (ratio < 0)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Subclasses must fill _ratios with alternating x and y fractions; every four values make one
	 * drawn segment.
	 */
	protected abstract void createRatio(RectF[] rects);
	
	@Override
	public boolean compute(boolean force) {
		super.compute(force);
	
		// Existing ratios are reused, so a forced recompute after a resize only rescales them.
		if (_cache.get() == null || force) {
			if (_ratios.get() == null) {
				final RectF[] rects = getEnclosingRects();

				if (rects != null) 
					createRatio(rects);
			}
		
			createCache();
		}
		
		// True only when a cache now exists; the wrapped annotation's own result is ignored.
		return _cache.get() != null;
	}
	
	protected void createCache() {
		// Ratios have to be computed before
		if (_ratios.get() == null) {
			return;
		}
		
		final float[] cache = new float[_ratios.get().length];
		
		if (cache.length <= 0)
			return;
		
		// Even positions are x values and odd ones are y. Example: ratios {0.1, 0.5, 0.9, 0.5} on
		// a 1000 by 800 context give {100, 400, 900, 400}, one horizontal segment at height 400.
		boolean is_x = true;
		int i = 0;
		for (final float value : _ratios.get()) {
			final DisplayContext ctx = getContext();
			
			if (is_x)
				cache[i] = value * ctx.getWidth();
			else 
				cache[i] = value * ctx.getHeight();

			is_x = !is_x;
			i++;
		}
		
		_cache.set(cache);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// The lazy compute lets draw be the first call after a context change; with no cache, only
		// the wrapped annotation is drawn.
		compute(false);
		
		if (_cache.get() == null)
			return;

		canvas.drawLines(_cache.get(), _option.getPaint());
	}
	
	@Override
	public RectF[] getEnclosingRects() {
		if (_enclosingRects != null)
			return _enclosingRects;
		
		// Kept until setContext or update clears it, so the helper fallback runs at most once per
		// context.
		_enclosingRects = super.getEnclosingRects();
		
		return _enclosingRects;
	}
	
	@Override
	public void setContext(DisplayContext displayCtx) {
		super.setContext(displayCtx);
		_cache.set(null);
		_enclosingRects = null;
	}
	
	@Override
	public boolean isValid() {
		return getExcerpt() != null && getExcerpt().isValid() && super.isValid();
	}
	
	@Override
	public void update(TextExcerpt excerpt, DisplayContext context) {
		super.update(excerpt, context);
		_cache.set(null);
		_ratios.set(null);
		_enclosingRects = null;
	}
}
