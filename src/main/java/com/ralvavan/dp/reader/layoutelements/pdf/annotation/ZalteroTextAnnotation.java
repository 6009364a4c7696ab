/*
 * Holds one text annotation on a PDF page, with its ids, metadata, text excerpt and the geometry
 * needed to draw it, and acts as the innermost annotation of a decorator chain. Rectangles are
 * kept in two forms: pixel rectangles in _cache and rectangles relative to the context bounds in
 * _ratios. A new display context therefore only needs rescaling rather than another PDFTextHelper
 * query. Selection end points are kept as width and height fractions in two frames whose y axes
 * are flipped against each other, and are scaled to pixels on request. Helper queries run off the
 * main thread unless allowUIThreadComputing enabled them, and each is bracketed by pushContext and
 * popContext.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.text.TextUtils;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.DisplayContext;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextHelper;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.TextExcerpt;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class ZalteroTextAnnotation implements PDFTextAnnotation {

	private AnnotationTypeEnum _type;
	private String _note;
	private String _title;
	private String _text;
	private int _color;
	/**
	 * Set when the object is built; deepCopy overwrites it through setCreationDate.
	 */
	private long _creationDate = System.currentTimeMillis();
	private long _modificationDate;
	
	private String _path;
	private String _locationType;
	private String _locationId;
	private String _issueId;
	private String _userId;
	private String _id;
	private String _readerId;
	private String _metadata;
	
	/**
	 * Pixel rectangles for the current context; cleared by setContext, update and compute(true).
	 */
	private AtomicReference<RectF[]> _cache;
	/**
	 * Rectangles relative to the context bounds, kept across context changes and cleared only by
	 * update.
	 */
	private AtomicReference<RectF[]> _ratios;
	private TextExcerpt _excerpt;
	private DisplayContext _context;
	protected ReaderLocation _readerLocation;
	
	private PDFTextHelper _helper;
    
    /**
     * Selection points in one frame, with deviceRelativePositions holding the same points with y
     * flipped by getFromNewPerspective; each is derived from the other.
     */
    private RelativePosition pdfRelativePosition;
    private RelativePosition deviceRelativePositions;
	
	private boolean _isDeleted;
	
	private boolean _allowUIThreadComputing;
	/**
	 * Fixed-length array of fractional points that scales to pixels on demand.
	 * setRelativePositions ignores an array of the wrong length, so a stored array always has
	 * exactly size entries.
	 */
	private class RelativePosition {
        private PointF[] _relativePositions;
        private int size;
        
        public RelativePosition(int size) {
            if (size <= 0)
                throw new IllegalArgumentException("Size can't be null or negative");
            this.size = size;
        }
        
        private PointF[] scale(float sx, float sy) {
            if (_relativePositions == null) {
                return null;
            }
            
            // A new array is built on each call, so callers may change the result without touching
            // the stored fractions. Example: (0.5, 0.25) on an 800 by 1200 context becomes (400,
            // 300).
            PointF[] scaledPositions = new PointF[size];
            for (int i = 0; i < _relativePositions.length; ++i) {
                scaledPositions[i] = new PointF();
                scaledPositions[i].set(_relativePositions[i].x * sx, _relativePositions[i].y * sy);
            }
            return scaledPositions;
        }
        
        private PointF[] scale(DisplayContext ctx) {
            return scale(ctx.getWidth(), ctx.getHeight());
        }
        
        public PointF[] getRelativePositions() {
            return _relativePositions;
        }
        
        public PointF[] getScaled(DisplayContext ctx) {
            if (ctx == null)
                return null;
            
            return scale(ctx);
        }
        
        public int getSize() {
            return size;
        }
        
        public void reset() {
            _relativePositions = null;
        }
        
        public void setRelativePositions(PointF[] relativePositions) {
            if (relativePositions == null || relativePositions.length != size) 
                return;
            
            _relativePositions = relativePositions;
        }
    }
	
	/**
	 * False on the main thread unless UI-thread computing was allowed, and false while the helper
	 * is missing or not ready for the current context.
	 */
	private boolean canUseHelper() {
		if (!isUIThreadComputingAllowed() && Looper.getMainLooper().equals(Looper.myLooper())) {
			return false;
		}
		
		return _helper != null &&_helper.isReady(_context);
	}
	
	/**
	 * Turns the two selection points back into a text excerpt; null when the positions are
	 * unavailable or the helper cannot be used.
	 */
	private TextExcerpt extractExcerpt() {
		final PointF[] positions = getPositions();
		
		if (positions == null || positions.length != 2) 
			return null;
		
		if (!canUseHelper())
			return null;
		
		_helper.pushContext(_context);
		final TextExcerpt excerpt = _helper.getExcerpt(positions[0], positions[1]);
		_helper.popContext();
		
		return excerpt;
	}
	
	/**
	 * Fills pdfRelativePosition from the excerpt. It looks up the boxes of the first and last
	 * characters, converts them from page to device coordinates, takes their centres relative to
	 * the context size and flips y. On any failure it returns false and leaves the positions
	 * untouched.
	 */
	private boolean extractPdfPositionRatio() {
		if (!isValid())
			return false;
		
		if (!canUseHelper())
			return false;
		
		_helper.pushContext(_context);
		RectF rect1 = _helper.getCharBox(_excerpt.getStartIndex());
		RectF rect2 = _helper.getCharBox(_excerpt.getEndIndex());
		_helper.popContext();
		
		if (rect1 == null || rect2 == null)
			return false;

		_helper.pushContext(_context);
			rect1 = _helper.convertRectFFromPageToDevice(rect1);
			rect2 = _helper.convertRectFFromPageToDevice(rect2);
		_helper.popContext();
			
		if (rect1 == null || rect2 == null)
			return false;
      
		// Centre of each box; for example, left 100 and right 120 give x 110.
		PointF pos1 = AnnotationDrawingHelper.getPointFRatio(_context.getWidth(), rect1.left + (rect1.right - rect1.left) / 2, _context.getHeight(), rect1.top + (rect1.bottom - rect1.top) / 2);
		PointF pos2 = AnnotationDrawingHelper.getPointFRatio(_context.getWidth(), rect2.left + (rect2.right - rect2.left) / 2, _context.getHeight(), rect2.top + (rect2.bottom - rect2.top) / 2);

		// With the (0, 1) translation this maps y to 1 - y, so 0.25 becomes 0.75; applying it
		// twice gives the original point back.
		pos1 = getFromNewPerspective(pos1, getOriginTranslation(true));
		pos2 = getFromNewPerspective(pos2, getOriginTranslation(true));
		
		if (pos1 == null || pos2 == null) {
			return false;
		}
		
		pdfRelativePosition.setRelativePositions(new PointF[] {pos1, pos2});
		return true;
	}

	private PointF getFromNewPerspective(PointF position, Point translation) {
		return new PointF(position.x, (position.y - translation.y) * -1);
	}
	
	/**
	 * true yields a translation of 1, which suits fractional coordinates; false yields the context
	 * height in pixels.
	 */
	private Point getOriginTranslation(boolean topLeft) {
		Point trans = null;
		
		if (topLeft) 
			trans = new Point(0, 1);
		else
			trans = new Point(0, _context.getHeight());
		return trans;
	}
	
	private PointF getScaledPosition(PointF pos, DisplayContext ctx) {
		return new PointF(pos.x * ctx.getWidth(), pos.y * ctx.getHeight());
	}
	
	public ZalteroTextAnnotation(PointF device1, PointF device2) {
		// The argument is evaluated before init runs, while _context is still null, so
		// getPositions returns null and the excerpt starts out null.
		init(extractExcerpt(), null, null);
		// The given points are stored as they are in pdfRelativePosition, and a y-flipped copy
		// goes into deviceRelativePositions.
		pdfRelativePosition.setRelativePositions(new PointF[] {device1, device2});
		deviceRelativePositions.setRelativePositions(new PointF[] {
			getFromNewPerspective(pdfRelativePosition.getRelativePositions()[0], getOriginTranslation(true)),
			getFromNewPerspective(pdfRelativePosition.getRelativePositions()[1], getOriginTranslation(true))});
	}
	
	public ZalteroTextAnnotation(TextExcerpt excerpt, DisplayContext displayCtx, PDFTextHelper helper) {
		init(excerpt, displayCtx, helper);
	}
	
	/**
	 * Shared by both constructors; each annotation gets a fresh random UUID as its id, which
	 * deepCopy then overwrites.
	 */
	private void init(TextExcerpt excerpt, DisplayContext displayCtx, PDFTextHelper helper) {
		_context = displayCtx;
		_excerpt = excerpt;
		_helper = helper;
		_id = UUID.randomUUID().toString();
		_allowUIThreadComputing = false;
		
		_cache = new AtomicReference<RectF[]>(null);
		_ratios = new AtomicReference<RectF[]>(null);
		
		pdfRelativePosition = new RelativePosition(2);
		deviceRelativePositions = new RelativePosition(2);
	}
	
	/**
	 * Rebuilds the excerpt from the selection points when it is invalid. It then asks the helper
	 * for the pixel rectangles and also stores them as ratios of the context bounds, so later
	 * contexts can reuse them without the helper.
	 */
	private void prepareFromHelper() {
		if (!isValid()) {
			_excerpt = extractExcerpt();
		}
		
		if (isValid() && canUseHelper()) {
			_helper.pushContext(_context);
			_cache.set(_helper.getExcerptSurroundingRectF(_excerpt));
			_helper.popContext();
			
			RectF[] rects = _cache.get();
			
			// A null result leaves the ratios empty, so the next getEnclosingRects tries the
			// helper again.
			if (rects == null) 
				return;
			
			final RectF containingRect = getContext().getBounds();			
			_ratios.set(AnnotationDrawingHelper.getRatiosFrom(containingRect, rects));
		}
	}

	@Override
	public void allowUIThreadComputing(boolean state) {
		_allowUIThreadComputing = state;
	}

	@Override
	public boolean compute(boolean force) {
		// Only the pixel cache is dropped; when ratios exist, a forced compute rescales them
		// rather than querying the helper again.
		if (force)
			_cache.set(null);

		// True only when both the rectangles and the scaled selection points can be produced for
		// the current context.
		return getEnclosingRects() != null && getPositions() != null; 
	}

	@Override
	public ZalteroTextAnnotation deepCopy() {
		TextExcerpt ex = null;
		
		if (getExcerpt() != null)
			ex = getExcerpt().copy();
		
		ZalteroTextAnnotation that  = new ZalteroTextAnnotation(ex, getContext(), _helper);
		
		// Arrays.copyOf is shallow: the copy shares the RectF objects. Ids, dates, properties and
		// selection points are carried over below.
		if (_cache.get() != null)
			that._cache.set(Arrays.copyOf(_cache.get(), _cache.get().length));
		
		if (_ratios.get() != null)
			that._ratios.set(Arrays.copyOf(_ratios.get(), _ratios.get().length));
		
		that.setId(getId());
		that.setIssueId(getIssueId());
		that.setUserId(getUserId());
		that.setCreationDate(getCreationDate());
		that.setModificationDate(getModificationDate());
		that.setType(getType());
		that.setNote(getNote());
		that.setTitle(getTitle());
		that.setText(_text);
		that.setColor(getColor());
		that.setPath(getPath());
		that.setMetadata(getMetadata());
		
		// Selection points are copied into new PointF objects, so the copy does not share them
		// with the original.
		final PointF[] points = getSelectionPoints();
		if (points != null)
			that.setSelectionPoints(new PointF[] {new PointF(points[0].x, points[0].y), new PointF(points[1].x, points[1].y)});
		
		return that;
	}

	@Override
	public void draw(Canvas canvas) {
	}
	
	@Override
	public boolean has(Class decorator) {
		// Matches only this exact class, not subclasses or interfaces.
		return decorator == ZalteroTextAnnotation.class;
	}
	
	@SuppressWarnings("unchecked") // Safe, the class has been checked
	@Override
	public <T extends Annotation> T get(Class<T> decorator) {
		if (decorator == ZalteroTextAnnotation.class) {
			return (T) this;
		}
		return null;
	}

	@Override
	public TextExcerpt getExcerpt() {
		return _excerpt;
	}

	@Override
	public AnnotationTypeEnum getType() {
		return _type;
	}

	@Override
	public void setType(AnnotationTypeEnum type) {
		_type = type;
	}

	@Override
	public String getNote() {
		return _note;
	}

	@Override
	public void setNote(String note) {
		_note = note;

	}

	@Override
	public String getTitle() {
		return _title;
	}

	@Override
	public void setTitle(String title) {
		_title = title;
	}

	/**
	 * The excerpt's text takes priority; the stored _text is returned only when there is no
	 * excerpt.
	 */
	@Override
	public String getText() {
		if (getExcerpt() != null)
			return getExcerpt().getExcerpt();
		
		return _text;
	}

	@Override
	public void setText(String text) {
		_text = text;
	}

	@Override
	public int getColor() {
		return _color;
	}
	
	@Override
	public void setColor(int color) {
		_color = color;
	}

	@Override
	public Long getCreationDate() {
		return _creationDate;
	}

	@Override
	public void setCreationDate(Long time) {
		_creationDate = time;
	}

	@Override
	public Long getModificationDate() {
		return _modificationDate;
	}

	@Override
	public void setModificationDate(Long time) {
		_modificationDate = time;
	}

	@Override
	public String getPath() {
		return _path;
	}
	
	@Override
	public void setPath(String path) {
		// The cached ReaderLocation is dropped only when the path actually changes, so setting the
		// same path keeps it.
		if (_path == null || !_path.equals(path)) {
			_path = path;
			_readerLocation = null;
		}
	}

	@Override
	public ReaderLocation getLocation() {
		// Built lazily from the path; with a null or empty path and nothing cached, null is
		// returned.
		if (_readerLocation == null && !TextUtils.isEmpty(_path)) {
			_readerLocation = ReaderLocation.createReaderLocationFromInteger(0);
			_readerLocation.setLocation(_path);
		}
		return _readerLocation;
	}

	@Override
	public String getLocationType() {
		return _locationType;
	}
	
	@Override
	public void setLocationType(String type) {
		_locationType = type;
	}

	@Override
	public String getLocationId() {
		return _locationId;
	}
	
	@Override
	public void setLocationId(String id) {
		_locationId = id;
	}

	@Override
	public String getIssueId() {
		return _issueId;
	}
	
	@Override
	public void setIssueId(String id) {
		_issueId = id;
	}

	@Override
	public String getUserId() {
		return _userId;
	}
	
	@Override
	public void setUserId(String id) {
		_userId = id;
	}

	@Override
	public String getId() {
		return _id;
	}
	
	@Override
	public void setId(String id) {
		_id = id;
	}

	@Override
	public String getReaderId() {
		return _readerId;
	}
	
	@Override
	public void setReaderId(String id) {
		_readerId = id;
	}
	
	@Override
	public String getMetadata() {
		return _metadata;
	}
	
	@Override
	public void setMetadata(String metadata) {
		_metadata = metadata;
	}

	@Override
	public boolean isUIThreadComputingAllowed() {
		return _allowUIThreadComputing;
	}
	
	@Override
	public RectF[] getEnclosingRects() {
		// Rescaling stored ratios against the current bounds comes first; the helper is consulted
		// only when no ratios exist.
		if (_cache.get() == null) {
			if (_ratios.get() != null) {
				_cache.set(AnnotationDrawingHelper.getRectFromRatios(getContext().getBounds(), _ratios.get()));
			}
			else {
				prepareFromHelper();
			}
		}
			
		return _cache.get();
	}
	
	@Override
	public PointF[] getSelectionPoints() {
	    return pdfRelativePosition.getRelativePositions();
	}
	
	@Override
	public void setSelectionPoints(PointF[] positions) {
	    if (positions == null || positions.length != 2)
	        return;
	    // Arrays whose length is not two are ignored. The points are stored in pdfRelativePosition
	    // and a y-flipped copy in deviceRelativePositions, keeping the two frames in step.
	    pdfRelativePosition.setRelativePositions(positions);
	    deviceRelativePositions.setRelativePositions(new PointF[] {
                getFromNewPerspective(pdfRelativePosition.getRelativePositions()[0], getOriginTranslation(true)),
                getFromNewPerspective(pdfRelativePosition.getRelativePositions()[1], getOriginTranslation(true))});
	}
	
	/**
	 * Returns the selection end points in PDF coordinates, or null when the excerpt is invalid or
	 * the helper is not usable; it first extracts the fractional positions from the excerpt again.
	 */
	public PointF[] getPdfPosition() {
	    if (!extractPdfPositionRatio()) {
	        return null;
	    }
	    
	    if (!canUseHelper())
            return null;
        
        // getPositions returns a freshly scaled array, so converting its entries in place leaves
        // the stored fractions unchanged.
        final PointF[] pdfPos = getPositions();
        _helper.pushContext(_context);
        pdfPos[0] = _helper.convertFromDeviceToPDFPosition(pdfPos[0]);
        pdfPos[1] = _helper.convertFromDeviceToPDFPosition(pdfPos[1]);
        _helper.popContext();
        return pdfPos;
	}
	
	@Override
	public PointF[] getPositions() {
	    if (_context == null)
	        return null;
	    
	    boolean ret = true;
	    // Device positions are derived lazily from the other frame, which is itself extracted from
	    // the excerpt when missing; a failed extraction makes the method return null.
	    if (deviceRelativePositions.getRelativePositions() == null) {
	        if (pdfRelativePosition.getRelativePositions() == null) {
	            ret = extractPdfPositionRatio();
	        }
	        if (ret) {
	            deviceRelativePositions.setRelativePositions(new PointF[] {
	                        getFromNewPerspective(pdfRelativePosition.getRelativePositions()[0], getOriginTranslation(true)),
	                        getFromNewPerspective(pdfRelativePosition.getRelativePositions()[1], getOriginTranslation(true))});
	        }
	    }
	    else
	        ret = true;
	    
	    if (!ret)
	        return null;
	    
	    return deviceRelativePositions.getScaled(_context);
	}
	
	@Override
	public boolean equals(Object another) {
		// Identity is checked first; otherwise two annotations are equal when their ids match, so
		// a deepCopy result equals its source.
		boolean result = super.equals(another);
		
		if (!result) {
			String anotherId = null;
			
			if (another instanceof IAnnotation)
				anotherId = ((IAnnotation) another).getId();
			else if (another instanceof Annotation) 
				anotherId = ((Annotation) another).getId();
			else 
				return result;
			result = getId().equals(anotherId);
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		// Hashes only the id, which keeps it consistent with the id-based equality above.
		return _id == null ? 0 : _id.hashCode();
	}
	
	@Override
	public boolean isValid() {
		return getExcerpt() != null && getExcerpt().isValid();
	}
	
	@Override
	public DisplayContext getContext() {
		return _context;
	}
	
	@Override
	public void setContext(DisplayContext displayCtx) {
		// Ratios and selection fractions are kept, so the next getEnclosingRects only rescales
		// them to the new context.
		_context = displayCtx;
		_cache.set(null);
	}
	
	@Override
	public void setHelper(PDFTextHelper helper) {
		_helper = helper;
		
		if (!isValid()) // if the text excerpt is not valid, don't try to update it
			return;
		
		helper.pushContext(_context);		
		// Refreshes the excerpt's text from the helper using its start index and length, under
		// this annotation's context.
		getExcerpt().setExcerpt(helper.getText(getExcerpt().getStartIndex(), getExcerpt().getLength()));
		helper.popContext();
	}
	
	@Override
	public void update(TextExcerpt excerpt, DisplayContext context) {
		// A new excerpt invalidates every derived form of the geometry, including both selection
		// frames, so each is rebuilt lazily.
		_excerpt = excerpt;
		_context = context;
		_cache.set(null);
		_ratios.set(null);
		pdfRelativePosition.reset();
		deviceRelativePositions.reset();
	}

	@Override
	public void isDeleted(boolean state) {
		_isDeleted = state;
	}
	
	@Override
	public boolean isDeleted() {
		return _isDeleted;
	}

	/**
	 * As the innermost annotation it wraps nothing. It returns itself as the original and from
	 * remove, and reports no decorators.
	 */
	@Override
	public PDFTextAnnotation getDecorated() {
		return null;
	}

	@Override
	public PDFTextAnnotation getOriginal() {
		return this;
	}

	@Override
	public <T extends AnnotationDecorator> T getDecorator(Class<T> decorator) {
		return null;
	}

	@Override
	public PDFTextAnnotation remove(Class<? extends AnnotationDecorator> decorator) {
		return this;
	}


	@Override
	public List<AnnotationDecorator> getDecorationList() {
		return new ArrayList<AnnotationDecorator>();
	}

    @Override
    public long getOrderingPosition() {
        return 0;
    }
}
