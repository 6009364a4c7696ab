package com.zaltero.gsdk.psi;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zaltero.gsdk.IInvalidate;
import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.Renderer;
import com.zaltero.gsdk.pdf.annots.Annot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps one native PSI object through mPsiHandle. Each method that needs the handle throws
 * PDFException(9999) while it is 0, throws -9 for arguments rejected here, and turns any non-zero
 * native return code into a PDFException carrying that code.
 */
public class PSI 
{
	// the path point type
    public static final int PT_ENDPATH = 8;		// ends the path
    public static final int PT_LINETO = 2;		// draws a line
    public static final int PT_MOVETO = 6;		// starts a sub-path
    
	/**
	 * 0 means no native object. It is set by the constructor and reset to 0 only by a successful
	 * release().
	 */
	private long mPsiHandle = 0L; // object handle
	/**
	 *  Constructs a PSI object from a handle.
	 *  @param handle    [in]    the handle to the PSI.
	 */
	protected PSI(long handle){
		mPsiHandle = handle;
	}
	protected static native int Na_create(boolean isPenWriting, Long handle);
	/**
	 * Create: Create a PSI object.
	 * 
	 * @param isPenWriting	[in] whether this instance is used for pen writing.
	 * @return                if success, return a PSI instance without error; if error occurs, throw a PDFException instance which contains error code.
	 */
	public static PSI create(boolean isPenWriting) throws PDFException{
		// The boxed Long is handed to native code, and its value after the call becomes the handle
		// of the new instance.
		Long handle = new Long(0);
		int errCode = Na_create(isPenWriting, handle);
		if (errCode != 0) {
			throw new PDFException(errCode);
		}
		return new PSI(handle);
	}
    protected native int Na_addPoint(long handle, float x, float y, float pressure, int ptType);
    /**
     * AddPoint: Adds a new point to PSI object.
     *
     * @param pt               [in] The pointf structure containing the position of the pen.
     * @param pressure         [in] Pressure value. Value should be between 0.0f and 1.0f.
     * @param ptType           [in] The type of the point, one of the PT_ constants.
     */
    public void addPoint(PointF pt, float pressure, int ptType) throws PDFException {
    	if(mPsiHandle == 0) {
			throw new PDFException(9999);
		}
    	// Inclusive range: both 0.0f and 1.0f are accepted.
    	if(pressure < 0 || pressure > 1.0f) {
			throw new PDFException(-9);
		}
    	int errCode = Na_addPoint(mPsiHandle, pt.x, pt.y, pressure, ptType);
        if (errCode != 0){
            throw new PDFException(errCode);
        }
    }
    protected native int Na_convertToPDFAnnot(long handle, RectF contentsRect, long pageHandle, RectF bBox, Long annotHandle);
    /**
     * ConvertToPDFAnnot: Converts the PSI object to an annotation.
     * @param contentsRect     [in] The contentsRect property of the annotation.
     * @param pageHandle            [in] Page which contains the new annotation.
     * @param bBox             [in] The bounding box of the new annotation.
     * @return            if success, the Annot object (null if it could not be created); otherwise a PDFException instance containing error code is thrown.
     */
    public Annot convertToPDFAnnot(RectF contentsRect, PDFPage pageHandle, RectF bBox) throws PDFException {
    	if(mPsiHandle == 0) {
			throw new PDFException(9999);
		}
    	// The page must both be present and hold a non-zero native handle.
    	if(contentsRect == null || pageHandle == null || pageHandle.getHandle() == 0 || bBox == null) {
    		throw new PDFException(-9);
    	}
    	
    	Long annotHandle = new Long(0);
    	int errCode = Na_convertToPDFAnnot(mPsiHandle, contentsRect, pageHandle.getHandle(), bBox, annotHandle);
    	if (errCode != 0){
            throw new PDFException(errCode);
        }
    	
        // May be null if the reflective call fails. The native call has already succeeded at this
        // point.
        return createAnnot(annotHandle);
    }
    protected native int Na_getContentsRect(long handle, RectF rect);
    /**
     * getContentsRect: Gets the contentsRect property of the annotation.  
     * @return contentsRect property.
     */
    public RectF getContentsRect() throws PDFException{
    	if(mPsiHandle == 0) {
			throw new PDFException(9999);
		}
    	// Passed to native code; its contents after the call are returned.
    	RectF rect = new RectF();
    	int errCode = Na_getContentsRect(mPsiHandle, rect);
        if (errCode != 0){
            throw new PDFException(errCode);
        }
        return rect;
    }
    protected native int Na_initCanvas(long handle, float width, float height);
    /**
     * Initialize the PSI object.
     *
     * @param width             [in] The Width of the pen canvas.
     * @param height            [in] The Height of the pen canvas.
     */
    public void initCanvas(float width, float height) throws PDFException{
    	if(mPsiHandle == 0) {
			throw new PDFException(9999);
		}
    	// Both dimensions must be strictly positive; a zero-sized canvas is rejected.
    	if(width <= 0 || height <= 0) {
			throw new PDFException(-9);
		}
    	
    	int errCode = Na_initCanvas(mPsiHandle, width, height);
    	if (errCode != 0){
    		throw new PDFException(errCode);
    	}
    }
    protected native int Na_invalidateRect(IInvalidate invalidate);
    /**
     * invalidate the rect to refresh pen canvas.
     *
     * @param invalidate             [in] the interface of invalidating rect to refresh canvas.
     */
    public void invalidateRect(IInvalidate invalidate) throws PDFException {
    	// Does not use mPsiHandle, so it also runs after release(). A null listener gives 9999
    	// here, not -9.
    	if(invalidate == null) {
			throw new PDFException(9999);
		}
    	int errCode = Na_invalidateRect(invalidate);
    	if (errCode != 0){
    		throw new PDFException(errCode);
    	}
    }
    protected native int Na_release(long handle);
    /**
     * Release: Releases a PSI.
     */
    public void release() throws PDFException{
		if (mPsiHandle == 0) {
			throw new PDFException(9999);
		}
		// The handle is cleared only when native release succeeds. After a failure the handle is
		// kept, so release() can be called again. After a success, a second call throws 9999.
		int errCode = Na_release(mPsiHandle);
		if (errCode != 0) {
			throw new PDFException(errCode);
		} else
			mPsiHandle = 0L;
	}
    protected native int Na_render(long handle, long rendererHandle, int startX, int startY, int clipWidth, int clipHeight, float bufferOffsetX, float bufferOffsetY);
    /**
     * render: renders the PSI with the given renderer.
     *
     * @param renderer        [in] The renderer for the PSI object to render in.
     * @param startPoint      [in] The start point of destination.
     * @param clipWidth       [in] The width of render region.
     * @param clipHeight      [in] The height of render region.
     * @param bufferOffset    [in] The start point of renderer, at the canvas coordinate.
     */
    public void render(Renderer renderer, Point startPoint, int clipWidth, int clipHeight, PointF bufferOffset) throws PDFException {
		if (mPsiHandle == 0) {
			throw new PDFException(9999);
		}

		if (renderer == null) {
			throw new PDFException(-9);
		}
		int errCode = Na_render(mPsiHandle, renderer.getHandle(), startPoint.x, startPoint.y, clipWidth, clipHeight, bufferOffset.x, bufferOffset.y);
		if (errCode != 0) {
			throw new PDFException(errCode);
		}
	}
    protected native int Na_setInkColor(long handle, int color);
    /**
     * SetInkColor: Sets ink color.
     *
     * @param color            [in] The ink color.
     */
    public void setInkColor(int color) throws PDFException {
    	if(mPsiHandle == 0) {
			throw new PDFException(9999);
		}

    	int errCode = Na_setInkColor(mPsiHandle, color);
		if (errCode != 0) {
			throw new PDFException(errCode);
		}
    }
    protected native int Na_setInkDiameter(long handle, int diameter);
    /**
     * setInkDiameter: Sets the diameter of the pen.
     *
     * @param diameter           [in] The diameter of the pen, at least 1.
     */
    public void setInkDiameter(int diameter) throws PDFException {
    	if(mPsiHandle == 0) {
			throw new PDFException(9999);
		}
    	// 0 and negative diameters are rejected; 1 is the smallest pen.
    	if(diameter < 1) {
    		throw new PDFException(-9);
    	}
    	
    	int errCode = Na_setInkDiameter(mPsiHandle, diameter);
		if (errCode != 0) {
			throw new PDFException(errCode);
		}
    }
    protected native int Na_setOpcity(long handle, float opacity);
    /**
     * setOpacity: set the opacity of the pen.
     *
     * @param opacity           [in] The opacity of the pen. Range: [0.0f ~ 1.0f]. 
     */
    public void setOpacity(float opacity) throws PDFException {
    	if(mPsiHandle == 0) {
			throw new PDFException(9999);
		}
    	// Inclusive range [0, 1].
    	if(opacity < 0f || opacity > 1.0f) {
    		throw new PDFException(-9);
    	}
    	
    	int errCode = Na_setOpcity(mPsiHandle, opacity);
		if (errCode != 0) {
			throw new PDFException(errCode);
		}
    }
    
    /**
     * Annot's static create(long) is reached through reflection so it need not be public. A
     * missing method, access failure or exception inside create is only printed, and null is
     * returned instead of an Annot.
     */
    private Annot createAnnot(long handle){
		Annot annot = null;
		try {
			Method method = Annot.class.getDeclaredMethod("create", long.class);
			method.setAccessible(true);
			try {
				annot = (Annot) method.invoke(null, handle);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			// Reached whenever getDeclaredMethod succeeded, because the inner block catches all
			// three invoke exceptions.
			method.setAccessible(false);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return annot;
	}
}
