/*
 * Wraps a PDFTextAnnotation and forwards most calls to it, adding a fallback for enclosing
 * rectangles: when the wrapped annotation has none, they are asked of the PDFTextHelper under the
 * annotation's display context. Decorators can be stacked, so has searches the whole chain and
 * deepCopy rebuilds the chain from the inside out.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.AnnotationDrawOptions;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.DisplayContext;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextHelper;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.TextExcerpt;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;

public class ZalteroAnnotationDecorator extends AnnotationDecorator<PDFTextAnnotation> implements PDFTextAnnotation {
	
	/**
	 * Helper used by the rectangle fallback; setHelper also hands it to the wrapped annotation so
	 * both layers use the same one.
	 */
	protected PDFTextHelper _helper;
	
	public ZalteroAnnotationDecorator(PDFTextAnnotation annotation, PDFTextHelper helper, AnnotationDrawOptions option, AnnotationTypeEnum type) {
		super(annotation, option, type);
		_helper = helper;
		_option = option;
		
	}
	
	@Override
	public void allowUIThreadComputing(boolean state) {
		super.allowUIThreadComputing(state);
	}
	
	@Override
	public boolean compute(boolean force) {
		return _annotation != null ? _annotation.compute(force) : true;
	}
	
	@Override
	public PDFTextAnnotation deepCopy() {
		// The wrapped annotation is copied first so the copy wraps its own instance; the helper is
		// shared, while draw options are deep-copied so paint changes on one do not reach the
		// other.
		final PDFTextAnnotation ann = _annotation != null ? _annotation.deepCopy() : null;
		final AnnotationDrawOptions option = getDrawOption().deepCopy();
		
		final ZalteroAnnotationDecorator copy = new ZalteroAnnotationDecorator(ann, _helper, option, getType());
		
		return copy;
	}

	@Override
	public TextExcerpt getExcerpt() {
		return _annotation.getExcerpt();
	}

	@Override
	public PDFTextAnnotation getDecorated() {
		return _annotation;
	}

	@Override
	public RectF[] getEnclosingRects() {
		// The wrapped annotation's own result wins; the helper fallback runs only when that is
		// null.
		RectF[] rects = _annotation != null ? _annotation.getEnclosingRects() : null;
		
		if (rects != null) {
			return rects;
		}
		
		// Helper text queries stay off the main thread unless allowUIThreadComputing enabled them;
		// null here means the rectangles are not available yet.
		if (!_allowUIThreadComputing && Looper.getMainLooper().equals(Looper.myLooper())) {
			return null;
		}
			
		if (getExcerpt() != null && getExcerpt().isValid() && _helper != null && _helper.isReady(getContext())) {
			// pushContext and popContext bracket the query so it runs against this annotation's
			// context; each push is matched by a pop.
			_helper.pushContext(getContext());
			rects = _helper.getExcerptSurroundingRectF(_annotation.getExcerpt());
			_helper.popContext();
			return rects;
		}
	
		return null;
	}

	@Override
	public void setContext(DisplayContext displayCtx) {
		if (_annotation != null)
			_annotation.setContext(displayCtx);
	}

	@Override
	public DisplayContext getContext() {
		return _annotation.getContext();
	}

	@Override
	public PDFTextAnnotation getOriginal() {
		return _annotation.getOriginal();
	}

	public Annotation getAnnotation() {
		return _annotation;
	}
	
	@Override
	public void setAnnotation(PDFTextAnnotation annotation) {
		super.setAnnotation(annotation);
		_annotation = annotation;
	}

	@Override
	public void setHelper(PDFTextHelper helper) {
		if (_annotation != null)
			_annotation.setHelper(helper);
		
		_helper = helper;
	}
	
	public PDFTextHelper getHelper() {
		return _helper;
	}
	
	@Override
	public void update(TextExcerpt excerpt, DisplayContext context) {
		if (_annotation != null) 
			_annotation.update(excerpt, context);
	}
	
	@Override
	public PointF[] getSelectionPoints() {
		return _annotation != null ? _annotation.getSelectionPoints() : null;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (_annotation != null)
			_annotation.draw(canvas);
	}
	
	@Override
	public String getAnnotationId() {
		return super.getAnnotationId();
	}
	
	@Override
	public boolean has(Class subclass) {
		// True when this decorator is an instance of the class or any annotation further down the
		// chain reports it.
		if (subclass.isInstance(this))
			return true;
		return _annotation != null && _annotation.has(subclass);
	}
	
	@Override
	public PDFTextAnnotation remove(Class<? extends AnnotationDecorator> decorator) {
		return (PDFTextAnnotation) super.remove(decorator);
	}

    /**
     * Returns a fixed -1, whereas the undecorated text annotation returns 0.
     */
    @Override
    public long getOrderingPosition() {
        return -1;
    }
}
