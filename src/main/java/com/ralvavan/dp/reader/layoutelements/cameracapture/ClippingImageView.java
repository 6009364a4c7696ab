/*
 * Shows a picture under one or two crop rectangles, each held to a width/height ratio, with cancel
 * and validate buttons. Validating crops the displayed picture to each rectangle, writes JPEG
 * files and reports their paths to a listener. Construction builds children, layout params and
 * listeners, then attaches them. Loading an image clears per-orientation move flags and computes
 * centred default selections. Later layout changes of the picture activate the vertical selection
 * in portrait or the horizontal one in landscape and remap both proportionally. The active
 * selection view can drag its partner along unless the partner was already moved in the other
 * orientation.
 */
package com.ralvavan.dp.reader.layoutelements.cameracapture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.framework.utils.widgets.RectSelectionTool;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.CameraView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Passes itself as listener and limit executor to both of its selection views, so their ratio
 * limits come from executeApplyLimits and their selection painting from onSelectionDraw.
 */
public class ClippingImageView extends FrameLayout implements RectSelectionTool.RectSelectionToolListener, View.OnClickListener, RectSelectionTool.IRectLimitSelectionToolExecutor
{
    
    /**
     * Static, so every instance shares it: it starts at 250 and createInternalComponents
     * overwrites it with 65 dp in pixels each time an instance is built. It is the minimum size
     * given to both selection views, the floor in applyRatioLimits and the threshold below which
     * getRelativeSelection returns null.
     */
    public static int MIN_SELECT_RECT_SIZE = 250;
    
    protected BitmapWrapper _clipVArrowBitmap;
    
    protected FrameLayout.LayoutParams _selectionLayoutParams;
    protected FrameLayout.LayoutParams _imageLayoutParams;
    protected FrameLayout.LayoutParams _buttonsPanelLayoutParams;
    protected RelativeLayout.LayoutParams _cancelButtonLayoutParams;
    protected RelativeLayout.LayoutParams _validateButtonLayoutParams;
    
    protected ImageView _pictureView;
    protected boolean _debugView = false;
    /**
     * Width/height ratios for the two selections; 0 leaves a selection unconstrained in
     * applyRatioLimits. When both are equal, as with the constructors that never set them, only
     * the horizontal selection is used and the vertical one stays hidden unless _debugView is set.
     */
    protected float _verticalSelectionRatio = 0;
    protected float _horizontalSelectionRatio = 0;
    protected String _picturePath = "";

    protected Paint _paintVSelectInner = new Paint();
    
    protected Paint _paintRect = new Paint();
    
    protected String _saveHFilePath;
    protected String _saveVFilePath;
    protected Paint _paintHSelectInner = new Paint();
    protected BitmapWrapper _clipHArrowBitmap;
    
    protected RelativeLayout _buttonsPanel;
    protected Button _cancelButton;
    protected Button _validateButton;
    protected RectSelectionView _selectionViewVertical;
    protected RectSelectionView _selectionViewHorizontal;

    protected OnClippingImageViewListener _onClippingImageViewListener;

    /**
     * Set by moveSelectionElement when a selection is touched while the device is in portrait;
     * showHorizontalSelectionView then stops making the horizontal view drag the vertical one.
     * Both flags are cleared whenever a new image is set.
     */
    protected boolean _movedInPortaitOrientation;

    /**
     * Landscape counterpart, checked by showVerticalSelectionView before making the vertical view
     * drag the horizontal one.
     */
    protected boolean _movedInLandscapeOrientation;
    
    public ClippingImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initComponent();
    }
    
    /**
     * The only constructor that sets the ratios; they must be stored before initComponent, because
     * createInternalComponents chooses between one and two selections from them.
     */
    public ClippingImageView(Context context, float verticalSelectionRatio, float horizontalSelectionRatio)
    {
        super(context);
        _verticalSelectionRatio = verticalSelectionRatio;
        _horizontalSelectionRatio = horizontalSelectionRatio;
        initComponent();
    }
    
    public ClippingImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initComponent();
    }
    
    public ClippingImageView(Context context)
    {
        super(context);
        initComponent();
    }
    
    /**
     * Adding order sets the z-order: picture at the back, then the vertical and horizontal
     * selections, then the buttons panel on top. The show*SelectionView methods later reorder the
     * children with bringChildToFront.
     */
    public void addInternalViews()
    {
        _buttonsPanel.addView(_cancelButton, _cancelButtonLayoutParams);
        _buttonsPanel.addView(_validateButton, _validateButtonLayoutParams);
        
        addView(_pictureView, _imageLayoutParams);
        addView(_selectionViewVertical, _selectionLayoutParams);
        addView(_selectionViewHorizontal, _selectionLayoutParams);
        addView(_buttonsPanel, _buttonsPanelLayoutParams);
    }
    
    /**
     * Returns a copy of the tool's selection reshaped toward ratio and leaves the tool untouched;
     * a ratio of 0 or less returns the copy unchanged. Corner drags keep one side and shrink the
     * other. Single-edge drags resize the perpendicular dimension evenly on both sides. Any other
     * case goes through a centred second pass. The result is then clamped to the available surface
     * and to MIN_SELECT_RECT_SIZE.
     */
    public RectF applyRatioLimits(float ratio, RectSelectionTool rectSelectionTool)
    {
        RectF outputSelection = new RectF(rectSelectionTool.getSelection());
        if (ratio > 0)
        {
            // Width and height changes that would make the rectangle match ratio, truncated to
            // whole pixels. Example: a 400×300 selection with ratio 0.75 gives missingSideW =
            // 300·0.75 − 400 = −175 and missingSideH = 400/0.75 − 300 = 233.
            int missingSideW = (int)(outputSelection.height() * ratio - outputSelection.width());
            int missingSideH = (int)(outputSelection.width() / ratio - outputSelection.height());
            // Both ratios are compared at two decimals, so 1.3333 and 1.33 count as equal and a
            // selection already on ratio is left alone.
            float currentRatio = (float)Math.round(outputSelection.width() / outputSelection.height() * 100) / 100;
            //Conficker des erreurs d'arrondis
            float verticalSelectionRatioRounded = (float)Math.round(ratio * 100) / 100;
            boolean doSecondApply = true;
            if (currentRatio != verticalSelectionRatioRounded)
            {
                if ((rectSelectionTool.isLeftBorderSelected()) && (rectSelectionTool.isTopBorderSelected()))
                {
                    // Top-left corner dragged: if width/height is at most ratio, the top edge
                    // moves down to shrink the height. Otherwise the left edge moves right to
                    // shrink the width, so the opposite corner stays fixed. In the 400×300, 0.75
                    // example, 0.75 < 1.33, so left moves by 175 and the result is 225×300, which
                    // is 0.75.
                    if (ratio >= outputSelection.width()/outputSelection.height())
                    {
                        outputSelection.top -= missingSideH;
                        doSecondApply = false;
                    }
                    else
                    {
                        outputSelection.left -= missingSideW;
                        doSecondApply = false;
                    }
                }
                else if ((rectSelectionTool.isRightBorderSelected()) && (rectSelectionTool.isBottomBorderSelected()))
                {
                    // The other three corners follow the same rule, each moving one of the two
                    // edges that meet at the dragged corner so that the opposite corner stays put.
                    if (ratio >= outputSelection.width()/outputSelection.height())
                    {
                        outputSelection.bottom += missingSideH;
                        doSecondApply = false;
                    }
                    else
                    {
                        outputSelection.right += missingSideW;
                        doSecondApply = false;
                    }
                }
                else if ((rectSelectionTool.isLeftBorderSelected()) && (rectSelectionTool.isBottomBorderSelected()))
                {
                    if (ratio >= outputSelection.width()/outputSelection.height())
                    {
                        outputSelection.bottom += missingSideH;
                        doSecondApply = false;
                    }
                    else
                    {
                        outputSelection.left -= missingSideW;
                        doSecondApply = false;
                    }
                }
                else if ((rectSelectionTool.isRightBorderSelected()) && (rectSelectionTool.isTopBorderSelected()))
                {
                    if (ratio >= outputSelection.width()/outputSelection.height())
                    {
                        outputSelection.top -= missingSideH;
                        doSecondApply = false;
                    }
                    else
                    {
                        outputSelection.right += missingSideW;
                        doSecondApply = false;
                    }
                }
                else if ((rectSelectionTool.isLeftBorderSelected()) || (rectSelectionTool.isRightBorderSelected()))
                {
                    // A single left or right edge was dragged: the width is kept and half of
                    // missingSideH goes to top and to bottom, keeping the vertical centre. Integer
                    // halving drops an odd pixel, so 233 becomes 116 per side.
                    outputSelection.top -= missingSideH/2;
                    outputSelection.bottom += missingSideH/2;
                    doSecondApply = false;
                }
                else if ((rectSelectionTool.isTopBorderSelected()) || (rectSelectionTool.isBottomBorderSelected()))
                {
                    // Single top or bottom edge: the height is kept and the width changes evenly
                    // about the horizontal centre.
                    outputSelection.left -= missingSideW/2;
                    outputSelection.right += missingSideW/2;
                    doSecondApply = false;
                }
                
                // doSecondApply stays true only when no border is selected, such as when the whole
                // rectangle is moved. In that case, if the shape is still off ratio and its height
                // is non-zero, it is resized symmetrically with the same missing sizes.
                float recalculatedRatio = (float)Math.round(outputSelection.width() / outputSelection.height() * 100) / 100;
                if (recalculatedRatio != verticalSelectionRatioRounded)
                {
                    if (doSecondApply)
                    {
                        if (outputSelection.height() != 0)
                        {
                            if (ratio >= outputSelection.width() / outputSelection.height())
                            {
                                outputSelection.top -= (missingSideH/2);
                                outputSelection.bottom += (missingSideH/2);
                            }
                            else if (ratio < outputSelection.width() / outputSelection.height())
                            {
                                outputSelection.left -= (missingSideW/2);
                                outputSelection.right += (missingSideW/2);
                            }
                        }
                    }
                }
            }
            
            // The centre is taken after the ratio step and before clamping, so the minimum-size
            // branches below rebuild the rectangle around it.
            float centerX = outputSelection.centerX();
            float centerY = outputSelection.centerY();

            // At most one of these clamps applies. Reaching the full surface height pins top and
            // bottom to the surface and spreads missingSideW, computed from the selection as it
            // was on entry, over left and right. The width case mirrors this.
            if (outputSelection.height() >= rectSelectionTool.getAvailableSurface().height())
            {
                outputSelection.top = rectSelectionTool.getAvailableSurface().top;
                outputSelection.bottom = rectSelectionTool.getAvailableSurface().bottom;
                outputSelection.left -= (missingSideW / 2);
                outputSelection.right += (missingSideW / 2);
            }
            else if (outputSelection.width() >= rectSelectionTool.getAvailableSurface().width())
            {
                outputSelection.left = rectSelectionTool.getAvailableSurface().left;
                outputSelection.right = rectSelectionTool.getAvailableSurface().right;
                outputSelection.top -= (missingSideH / 2);
                outputSelection.bottom += (missingSideH / 2);
            }
            else if (outputSelection.height() < MIN_SELECT_RECT_SIZE)
            {
                // Below the minimum height the rectangle is rebuilt around the centre, with height
                // MIN_SELECT_RECT_SIZE and width height·ratio. Example: a minimum of 250 and ratio
                // 1.5 put top and bottom at centreY ± 125 and left and right at centreX ± 187.
                outputSelection.top = centerY - MIN_SELECT_RECT_SIZE / 2;
                outputSelection.bottom = centerY + MIN_SELECT_RECT_SIZE / 2;

                outputSelection.left = centerX - (int) (outputSelection.height() * ratio / 2);
                outputSelection.right = centerX + (int) (outputSelection.height() * ratio / 2);
            }
            else if (outputSelection.width() < MIN_SELECT_RECT_SIZE)
            {
                // Same for a too-narrow rectangle: the width becomes the minimum and the height
                // becomes width/ratio.
                outputSelection.left = centerX - MIN_SELECT_RECT_SIZE / 2;
                outputSelection.right = centerX + MIN_SELECT_RECT_SIZE / 2;

                outputSelection.top = centerY - (int) (outputSelection.width() / ratio / 2);
                outputSelection.bottom = centerY + (int) (outputSelection.width() / ratio / 2);
            }
        }
        return outputSelection;
    }
    
    /**
     * Builds every child view and paint. _validateButton must get its id here, because
     * createInternalLayoutParams, which runs next, anchors the cancel button above it by that id.
     */
    protected void createInternalComponents()
    {
        MIN_SELECT_RECT_SIZE = Pixels.convertDipsToPixels(65);
        
        _paintRect.setColor(Color.WHITE);
        
        _pictureView = new ImageView(getContext());
        
        // _pictureView has no drawable yet, so createRectWithViewBounds falls back to the display
        // size. The 1×1 selections are placeholders until updateSelectionRectBounds runs for a
        // loaded image.
        _selectionViewHorizontal = new RectSelectionView(getContext(), createRectWithViewBounds(), new Rect(0, 0, 1, 1), this);
        _selectionViewVertical = new RectSelectionView(getContext(), createRectWithViewBounds(), new Rect(0, 0, 1, 1), this);
        
        _buttonsPanel = new RelativeLayout(getContext());
        _validateButton = new Button(getContext());
        
        _cancelButton = new Button(getContext());
        
        _validateButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(new PorterDuffColorFilter(0xff999999, PorterDuff.Mode.SRC_ATOP)));
        _cancelButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(new PorterDuffColorFilter(0xff999999, PorterDuff.Mode.SRC_ATOP)));

        
        _pictureView.setAdjustViewBounds(true);

        _selectionViewHorizontal.setLimitExecutor(this);
        _selectionViewHorizontal.setMinimumRectSize(MIN_SELECT_RECT_SIZE);
        // At first the horizontal selection forwards its touches to the vertical one, so both move
        // together until a show*SelectionView call relinks them.
        _selectionViewHorizontal.setRectViewWhichCacthGesture(_selectionViewVertical);

        _selectionViewVertical.setLimitExecutor(this);
        _selectionViewVertical.setMinimumRectSize(MIN_SELECT_RECT_SIZE);

        _clipVArrowBitmap = new BitmapWrapper(getContext(), R.drawable.afau_cameracapture_vertical_arrow, null);
        _clipHArrowBitmap = new BitmapWrapper(getContext(), R.drawable.afau_cameracapture_horizontal_arrow, null);

        // Equal ratios mean a single crop: the vertical view is hidden and the horizontal one gets
        // the white 5 dp stroke that marks the active selection. Arrow bitmaps are loaded only
        // when there are two selections, and onSelectionDraw skips them when they are not loaded.
        if (_verticalSelectionRatio == _horizontalSelectionRatio)
        {
            _selectionViewVertical.setVisibility(View.INVISIBLE);
            _paintHSelectInner.setColor(Color.WHITE);
            _paintHSelectInner.setStrokeWidth(Pixels.convertDipsToPixels(5));
        }
        else
        {
            _clipVArrowBitmap.load();
            _clipHArrowBitmap.load();
        }


        // Debug mode makes the horizontal ratio the inverse of the vertical one and shows both
        // views and arrows. It runs after the check above, so any single-selection paint set there
        // is kept.
        if (_debugView)
        {
            _horizontalSelectionRatio = 1 / _verticalSelectionRatio;
            _selectionViewVertical.setVisibility(View.VISIBLE);

            _clipVArrowBitmap.load();
            _clipHArrowBitmap.load();
        }
        _validateButton.setId(R.id.afdpreaderengine_cameracapture_validate_button);
        AQViewUtils.setBackgroundDrawable(_cancelButton, getResources().getDrawable(R.drawable.afau_cameracapture_cancel_button));
        AQViewUtils.setBackgroundDrawable(_validateButton, getResources().getDrawable(R.drawable.afau_cameracapture_validate_button));
    }

    /**
     * Picture and selection views both fill this frame and are centred, so they share one
     * coordinate space. The buttons panel is full height at the top-right, with validate centred
     * in it and cancel stacked above validate with 7 dp margins.
     */
    public void createInternalLayoutParams()
    {
        int diminsionPX = Pixels.convertDipsToPixels(7);
        _imageLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _imageLayoutParams.gravity = Gravity.CENTER;
        _selectionLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _selectionLayoutParams.gravity = Gravity.CENTER;
        _buttonsPanelLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        _buttonsPanelLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        
        _cancelButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        _validateButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        _cancelButtonLayoutParams.setMargins(0, diminsionPX, 0, diminsionPX);
        _cancelButtonLayoutParams.addRule(RelativeLayout.ABOVE, _validateButton.getId());
        _cancelButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        _validateButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    }
    
    @SuppressLint("NewApi")
    public void createInternalListeners()
    {
        _cancelButton.setOnClickListener(this);
        _validateButton.setOnClickListener(this);
        
        // Reacts only when the picture view's bounds actually change, such as after a rotation. It
        // activates the selection matching the current orientation, then remaps both selections to
        // the new image bounds while keeping their relative positions (false). Any other
        // orientation value only remaps.
        _pictureView.addOnLayoutChangeListener(new OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
                    {
                        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            showVerticalSelectionView();
                        }
                        else if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            showHorizontalSelectionView();
                        }
                        updateSelectionRectBounds(false);
                    }
                }
            });
    }
    
    /**
     * Returns the displayed image's rectangle in this frame's coordinates: the intrinsic size
     * times the image-matrix scale, centred inside _pictureView. Example: a 1000×800 drawable at
     * scale 0.5 in a 600×500 view at (0,0) gives 500×400, with left = (600−500)/2 = 50 and top =
     * 50, so (50, 50, 550, 450). Without a drawable it returns the whole display size.
     */
    protected Rect createRectWithViewBounds()
    {
        Drawable drawable = _pictureView.getDrawable();
        Rect imageBounds = null;
        
        Matrix imageMatrix = _pictureView.getImageMatrix();
        if (imageMatrix != null && drawable != null)
        {
            float[] values = new float[9];
            imageMatrix.getValues(values);
            
            // calculate the scaled dimensions
            imageBounds = new Rect();
            drawable.copyBounds(imageBounds);
            int width = (int)(drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
            int height = (int)(drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
            
            // truncate values by getting the image bounds relative to this view
            int screenWidth = _pictureView.getWidth();
            int screenHeight = _pictureView.getHeight();
            int viewleft = _pictureView.getLeft();
            int viewtop = _pictureView.getTop();
            
            int updatedleft = viewleft + (screenWidth - width) / 2;
            int updatedtop = viewtop + (screenHeight - height) / 2;
            
            int updatedRight = updatedleft + width;
            int updatedBottom = updatedtop + height;
            
            imageBounds = new Rect(updatedleft, updatedtop, updatedRight, updatedBottom);
        }
        else
        {
            imageBounds = new Rect(0, 0, DeviceUtils.getDisplaySize(getContext()).x, DeviceUtils.getDisplaySize(getContext()).y);
        }
        
        return imageBounds;
    }
    
    /**
     * Outlines a square of side pWidth centred on (pX, pY), moving each line half a stroke inward
     * so the stroke stays inside the square. pWidth / 2 is integer division, so an odd width loses
     * half a pixel. With width 10 and stroke 2 the left line sits at pX − 4.
     */
    public void drawRectAtCenterXY(Canvas pCanvas, float pX, float pY, int pWidth, Paint pPaint)
    {
        float halfWidth = pWidth / 2;
        float leftLinefromX = pX - halfWidth + pPaint.getStrokeWidth() / 2;
        float leftLinefromY = pY - halfWidth;
        float leftLineToX = pX - halfWidth + pPaint.getStrokeWidth() / 2;
        float leftLineToY = pY + halfWidth;
        
        //Draw left line
        pCanvas.drawLine(leftLinefromX, leftLinefromY, leftLineToX, leftLineToY, pPaint);
        
        float rightLinefromX = pX + halfWidth - pPaint.getStrokeWidth() / 2;
        float rightLinefromY = pY - halfWidth;
        float rightLineToX = pX + halfWidth - pPaint.getStrokeWidth() / 2;
        float rightLineToY = pY + halfWidth;
        
        //Draw right line
        pCanvas.drawLine(rightLinefromX, rightLinefromY, rightLineToX, rightLineToY, pPaint);
        
        float topLinefromX = pX - halfWidth;
        float topLinefromY = pY - halfWidth + pPaint.getStrokeWidth() / 2;
        float topLineToX = pX + halfWidth;
        float topLineToY = pY - halfWidth + pPaint.getStrokeWidth() / 2;
        
        //Draw top line
        pCanvas.drawLine(topLinefromX, topLinefromY, topLineToX, topLineToY, pPaint);
        
        float bottomLinefromX = pX - halfWidth;
        float bottomLinefromY = pY + halfWidth - pPaint.getStrokeWidth() / 2;
        float bottomLineToX = pX + halfWidth;
        float bottomLineToY = pY + halfWidth - pPaint.getStrokeWidth() / 2;
        
        //Draw bottom line
        pCanvas.drawLine(bottomLinefromX, bottomLinefromY, bottomLineToX, bottomLineToY, pPaint);
    }
    
    @Override
    public RectF executeApplyLimits(RectSelectionTool rectSelectionTool)
    {
        // Chooses the ratio by identity of the view asking; any other tool gets an empty RectF.
        if (rectSelectionTool == _selectionViewHorizontal) {
            return applyRatioLimits(_horizontalSelectionRatio, rectSelectionTool);
        } else if(rectSelectionTool == _selectionViewVertical) {
            return applyRatioLimits(_verticalSelectionRatio, rectSelectionTool);
        }
        return new RectF();
    }

    public String getHFilePath()
    {
        return _saveHFilePath;
    }
    
    public OnClippingImageViewListener getOnClippingImageViewListener()
    {
        return _onClippingImageViewListener;
    }

    public String getPicturePath()
    {
        return _picturePath;
    }
    
    /**
     * Calculate the relative selection
     * 
     * @param selectionFocusRect
     * @param imageRect
     * @return
     */
    public RectF getRelativeSelection(RectF selectionFocusRect, RectF imageRect)
    {
        RectF relativeSelectionFocus = null;
        
        // Expresses the selection as fractions of imageRect. It returns null when either rectangle
        // is null, either is no wider than MIN_SELECT_RECT_SIZE, or either starts left of 0, and
        // updateSelectionRectBounds treats null as having no previous selection. Example: a
        // selection from 150 to 450 over an image at left 50 and width 500 gives 0.2 and 0.8.
        if (selectionFocusRect != null && imageRect != null && selectionFocusRect.width() > MIN_SELECT_RECT_SIZE
                && imageRect.width() > MIN_SELECT_RECT_SIZE && imageRect.left >= 0f && selectionFocusRect.left >= 0f)
        {
            relativeSelectionFocus = new RectF();
            relativeSelectionFocus.left = (selectionFocusRect.left - imageRect.left) / imageRect.width();
            relativeSelectionFocus.right = (selectionFocusRect.right - imageRect.left) / imageRect.width();
            
            relativeSelectionFocus.top = (selectionFocusRect.top - imageRect.top) / imageRect.height();
            relativeSelectionFocus.bottom = (selectionFocusRect.bottom - imageRect.top) / imageRect.height();
        }
        
        return relativeSelectionFocus;
    }

    public String getVFilePath()
    {
        return _saveVFilePath;
    }

    /**
     * Order matters: components first, then layout params that use the validate button's id, then
     * listeners on those components, then attaching the children.
     */
    public void initComponent()
    {
        createInternalComponents();
        createInternalLayoutParams();
        createInternalListeners();
        
        addInternalViews();
    }
    
    /**
     * With two ratios two files are written, horizontal first, and onClippingSaved fires once per
     * successful write. Otherwise only the horizontal selection is saved to _saveHFilePath. Cancel
     * does nothing when no listener is set.
     */
    @Override
    public void onClick(View view)
    {
        if (view == _validateButton)
        {
            if (_horizontalSelectionRatio != _verticalSelectionRatio)
            {
                takeSnapshot(_saveHFilePath, _selectionViewHorizontal.getSelection());
                takeSnapshot(_saveVFilePath, _selectionViewVertical.getSelection());
            }
            else
            {
                takeSnapshot(_saveHFilePath, _selectionViewHorizontal.getSelection());
            }
        }
        else if (view == _cancelButton && _onClippingImageViewListener != null)
        {   
            _onClippingImageViewListener.onClippingCanceled();
        }
    }
    
    @Override
    public void onRectUserInteractionEnd()
    {
        
        
    }
    
    @Override
    public void onRectUserInteractionStart()
    {
        
    }
    
    /**
     * Paints one selection. The horizontal view is recognised by equal selection values, not by
     * identity, and any other selection gets the vertical paint and arrow. The arrow sits in the
     * bottom-right corner, inset by its own size plus one stroke width, and the four edges are
     * inset by half a stroke.
     */
    @Override
    public void onSelectionDraw(Canvas pCanvas, RectF selection)
    {
        Paint curre = null;
        if (selection.equals(_selectionViewHorizontal.getSelection()))
        {
            curre = _paintHSelectInner;
            if (_clipHArrowBitmap.loaded())
            {
                float _rightLineX = selection.right ;
                float rightLineVerticalCenterY = selection.bottom - _clipHArrowBitmap.get().getHeight() - curre.getStrokeWidth();

                _rightLineX -= _clipHArrowBitmap.get().getWidth();
                _rightLineX -= curre.getStrokeWidth();

                pCanvas.drawBitmap(_clipHArrowBitmap.get(), _rightLineX, rightLineVerticalCenterY, new Paint());
            }
        }
        else
        {
            curre = _paintVSelectInner;
            if (_clipVArrowBitmap.loaded())
            {
                float _rightLineX = selection.right ;
                float rightLineVerticalCenterY = selection.bottom - _clipVArrowBitmap.get().getHeight() - curre.getStrokeWidth();

                _rightLineX -= _clipVArrowBitmap.get().getWidth();
                _rightLineX -= curre.getStrokeWidth();

                pCanvas.drawBitmap(_clipVArrowBitmap.get(), _rightLineX, rightLineVerticalCenterY, new Paint());
            }
        }

        pCanvas.drawLine(selection.left + curre.getStrokeWidth() / 2, selection.top, selection.left + curre.getStrokeWidth() / 2, selection.bottom, curre);
        pCanvas.drawLine(selection.right - curre.getStrokeWidth() / 2, selection.top, selection.right - curre.getStrokeWidth() / 2, selection.bottom, curre);
        
        pCanvas.drawLine(selection.left, selection.top + curre.getStrokeWidth() / 2, selection.right, selection.top + curre.getStrokeWidth() / 2, curre);
        pCanvas.drawLine(selection.left, selection.bottom - curre.getStrokeWidth() / 2, selection.right, selection.bottom - curre.getStrokeWidth() / 2, curre);
        
        // Only the white paint adds the nine-patch shadow, grown by its padding, and 10 dp squares
        // on the four corners. show*SelectionView gives white to the active selection, and
        // single-selection mode gives it to the horizontal one.
        if (curre.getColor() == Color.WHITE)
        {
            NinePatchDrawable rounded = (NinePatchDrawable)getResources().getDrawable(R.drawable.afdpreaderengine_cameracapture_shadow);
            Rect padding = new Rect();
            rounded.getPadding(padding);
            rounded.setBounds((int)selection.left - padding.left, (int)(selection.top - padding.top), (int)selection.right + padding.right,
                    (int)(selection.bottom + padding.bottom));
            rounded.draw(pCanvas);
            
            int rectWidth = Pixels.convertDipsToPixels(10);
            drawRectAtCenterXY(pCanvas, selection.left, selection.top, rectWidth, _paintRect);
            drawRectAtCenterXY(pCanvas, selection.left, selection.bottom, rectWidth, _paintRect);
            drawRectAtCenterXY(pCanvas, selection.right, selection.top, rectWidth, _paintRect);
            drawRectAtCenterXY(pCanvas, selection.right, selection.bottom, rectWidth, _paintRect);
        }
    }
    
    public void setHFilePath(String path)
    {
        _saveHFilePath = path;
    }
    
    /**
     * Each image setter records a path, clears both move flags so the selections link again, and
     * passes true so that both selections get fresh centred defaults instead of remapped ones.
     */
    public void setImageBitmap(String pPicturePath, Bitmap pBitmap)
    {
        _picturePath = pPicturePath;
        _pictureView.setImageBitmap(pBitmap);
        
        _movedInPortaitOrientation = false;
        _movedInLandscapeOrientation = false;
        
        updateSelectionRectBounds(true);
    }
    
    public void setImageRessource(int pPictureRessource)
    {
        // The resource id is stored as its decimal string in place of a path.
        _picturePath = "" + pPictureRessource;
        _pictureView.setImageResource(pPictureRessource);
        
        _movedInPortaitOrientation = false;
        _movedInLandscapeOrientation = false;
        
        updateSelectionRectBounds(true);
    }
    
    public void setImageUri(Uri pPictureUri)
    {
        _picturePath = pPictureUri.getPath();
        
        _pictureView.setImageURI(pPictureUri);
        
        _movedInPortaitOrientation = false;
        _movedInLandscapeOrientation = false;
        
        updateSelectionRectBounds(true);
    }

    public void setOnClippingImageViewListener(OnClippingImageViewListener onClippingImageViewListener)
    {
        this._onClippingImageViewListener = onClippingImageViewListener;
    }

    public void setVFilePath(String path)
    {
        _saveVFilePath = path;
    }
    
    /**
     * Acts only when the two ratios differ. It brings the horizontal selection and then the
     * buttons panel to the front and unlinks the vertical view from it. It darkens only the area
     * outside the horizontal selection and gives that selection the thick white stroke while the
     * vertical one is dimmed. The horizontal view drags the vertical one along unless a selection
     * was already moved in portrait.
     */
    public void showHorizontalSelectionView()
    {
        if (_horizontalSelectionRatio != _verticalSelectionRatio)
        {
            bringChildToFront(_selectionViewHorizontal);
            bringChildToFront(_buttonsPanel);
    
            _selectionViewVertical.setRectViewWhichCacthGesture(null);
            _selectionViewVertical.setOutPaintingZoneColor(Color.TRANSPARENT);
            _selectionViewHorizontal.setOutPaintingZoneColor(0x99000000);
    
            _paintHSelectInner.setColor(Color.WHITE);
            _paintHSelectInner.setStrokeWidth(Pixels.convertDipsToPixels(5));
            _paintVSelectInner.setColor(0x99ffffff);
            _paintVSelectInner.setStrokeWidth(Pixels.convertDipsToPixels(2));

            if (!_movedInPortaitOrientation)
            {
                _selectionViewHorizontal.setRectViewWhichCacthGesture(_selectionViewVertical);
            }
    
            requestLayout();
            invalidate();
        }
    }
    
    /**
     * Portrait mirror of showHorizontalSelectionView, using 3 dp and 1 dp strokes. It makes the
     * vertical view drag the horizontal one unless a selection was already moved in landscape.
     */
    public void showVerticalSelectionView()
    {
        if (_horizontalSelectionRatio != _verticalSelectionRatio)
        {
            bringChildToFront(_selectionViewVertical);
            bringChildToFront(_buttonsPanel);

            _selectionViewHorizontal.setRectViewWhichCacthGesture(null);
            _selectionViewHorizontal.setOutPaintingZoneColor(Color.TRANSPARENT);
            _selectionViewVertical.setOutPaintingZoneColor(0x99000000);

            _paintVSelectInner.setColor(Color.WHITE);
            _paintVSelectInner.setStrokeWidth(Pixels.convertDipsToPixels(3));
            _paintHSelectInner.setColor(0x99ffffff);
            _paintHSelectInner.setStrokeWidth(Pixels.convertDipsToPixels(1));

            if (!_movedInLandscapeOrientation)
            {
                _selectionViewVertical.setRectViewWhichCacthGesture(_selectionViewHorizontal);
            }

            requestLayout();
            invalidate();
        }
    }

    /**
     * Renders the rounded selection of _pictureView to a bitmap through AQViewUtils.drawViewRect,
     * then writes it as JPEG at quality 85. An empty path is replaced by a file from
     * CameraView.getOutputMediaFile. The parent directory and the file are created when missing,
     * and the stream is closed in finally. The listener gets the path only after a write without
     * exception; I/O errors are printed and not reported.
     */
    public void takeSnapshot(String imageFilePath, RectF selection)
    {
        Rect convertedSelection = new Rect();
        selection.round(convertedSelection);
        Bitmap croppedBitmap = AQViewUtils.drawViewRect(_pictureView, convertedSelection, null);
        if (TextUtils.isEmpty(imageFilePath))
        {
            imageFilePath = CameraView.getOutputMediaFile(1).getAbsolutePath();
        }
        
        if (!TextUtils.isEmpty(imageFilePath))
        {
            try
            {
                File file = new File(imageFilePath);
                if (!file.exists())
                {
                    File parentDirectory = new File(file.getParent());
                    if (!parentDirectory.exists())
                    {
                        parentDirectory.mkdirs();
                    }
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file);
                try
                {
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    fos.flush();
                }
                finally
                {
                    fos.close();
                }
                
                if (_onClippingImageViewListener != null)
                {
                    _onClippingImageViewListener.onClippingSaved(imageFilePath);
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds both selections for the current image bounds. With false, each selection's position
     * is saved as fractions of its old surface and then restored onto the new one. With true, or
     * when getRelativeSelection returns null, a centred default of the right ratio spanning the
     * image's full width or height is built and passed to applyScaleFactor(.7f).
     */
    public void updateSelectionRectBounds(boolean takeaDefaultSetting)
    {
        int verticalLeft;
        int verticalRight;
        int verticalTop;
        int verticalBottom;
        RectF previousRelativeVRectF = null;
        RectF previousRelativeHRectF = null;
        
        // Relative positions must be read before setAvailableSurface below replaces the old
        // surfaces.
        if (!takeaDefaultSetting)
        {
            previousRelativeVRectF = getRelativeSelection(_selectionViewVertical.getSelection(), _selectionViewVertical.getAvailableSurface());
            previousRelativeHRectF = getRelativeSelection(_selectionViewHorizontal.getSelection(), _selectionViewHorizontal.getAvailableSurface());
        }

        Rect unzoomedImageRect = createRectWithViewBounds();
        
        _selectionViewHorizontal.setAvailableSurface(unzoomedImageRect);
        _selectionViewVertical.setAvailableSurface(unzoomedImageRect);

        // Uses the ratio itself when it is at least the image aspect, and its inverse otherwise,
        // so dividing a side by it in the else branch multiplies by the ratio. Example: a 500×400
        // image at (50, 50) with ratio 0.75 takes the else branch, with width 400 ÷ (1/0.75) ≈ 300
        // and left 50 + 100 = 150, giving (150, 50, 450, 450).
        float verticalRatio = _verticalSelectionRatio >= ((float)unzoomedImageRect.width() / unzoomedImageRect.height()) ? _verticalSelectionRatio : 1
                / _verticalSelectionRatio;

        if(previousRelativeVRectF == null)
        {
            if (_verticalSelectionRatio >= ((float)unzoomedImageRect.width() / unzoomedImageRect.height()))
            {
                verticalLeft = unzoomedImageRect.left;
                verticalTop = unzoomedImageRect.top + (int)((unzoomedImageRect.height() - (unzoomedImageRect.width() / verticalRatio)) / 2);
                verticalRight = verticalLeft + unzoomedImageRect.width();
                verticalBottom = (int)(verticalTop + unzoomedImageRect.width() / verticalRatio);
            }
            else
            {
                verticalLeft = unzoomedImageRect.left + (int)((unzoomedImageRect.width() - (unzoomedImageRect.height() / verticalRatio)) / 2);
                verticalTop = unzoomedImageRect.top;
                verticalRight = (int)(verticalLeft + unzoomedImageRect.height() / verticalRatio);
                verticalBottom = verticalTop + unzoomedImageRect.height();
            }
        } 
        else
        {
            // allowedSurface is read after setAvailableSurface, so the fractions are scaled by the
            // new surface and anchored at the new image origin.
            RectF allowedSurface = _selectionViewVertical.getAvailableSurface();
            // restore the previous selection relative to the new image bounds
            verticalLeft = unzoomedImageRect.left + (int)((allowedSurface.width() * previousRelativeVRectF.left));
            verticalTop = unzoomedImageRect.top + (int)(allowedSurface.height() * previousRelativeVRectF.top);
            verticalRight = unzoomedImageRect.left + (int)(allowedSurface.width() * previousRelativeVRectF.right);
            verticalBottom = unzoomedImageRect.top + (int)(allowedSurface.height() * previousRelativeVRectF.bottom);

        }

        Rect verticalRect = new Rect(verticalLeft, verticalTop, verticalRight, verticalBottom);
        _selectionViewVertical.setSelection(verticalRect);
        
        if(previousRelativeVRectF == null)
        {
            // Only fresh defaults are scaled; restored selections keep the size they had relative
            // to the image.
            _selectionViewVertical.applyScaleFactor(.7f);
        }
        int horizontalLeft;
        int horizontalRight;
        int horizontalTop;
        int horizontalBottom;
        if(previousRelativeHRectF == null)
        {
            // Same choice as for the vertical ratio, except that a horizontal ratio of 0 falls
            // back to height/width, which makes the default span the whole image. For a 500×400
            // image the else branch then gives width 400 ÷ 0.8 = 500.
            float zoomRatio = _horizontalSelectionRatio >= ((float)unzoomedImageRect.width() / unzoomedImageRect.height()) ? _horizontalSelectionRatio
                    : _horizontalSelectionRatio > 0 ? 1 / _horizontalSelectionRatio : (float)unzoomedImageRect.height() / unzoomedImageRect.width();
            if (_horizontalSelectionRatio >= ((float)unzoomedImageRect.width() / unzoomedImageRect.height()))
            {
                // Selection ratio at least the image's: span the full width
                horizontalLeft = unzoomedImageRect.left;
                horizontalTop = unzoomedImageRect.top + (int)((unzoomedImageRect.height() - (unzoomedImageRect.width() / zoomRatio)) / 2);
                horizontalRight = horizontalLeft + unzoomedImageRect.width();
                horizontalBottom = (int)(horizontalTop + unzoomedImageRect.width() / zoomRatio);
            }
            else
            {
                // Otherwise span the full height
                horizontalLeft = unzoomedImageRect.left + (int)((unzoomedImageRect.width() - (unzoomedImageRect.height() / zoomRatio)) / 2);
                horizontalTop = unzoomedImageRect.top;
                horizontalRight = (int)(horizontalLeft + unzoomedImageRect.height() / zoomRatio);
                horizontalBottom = horizontalTop + unzoomedImageRect.height();
            }
            
        } 
        else
        {
            RectF allowedSurface = _selectionViewHorizontal.getAvailableSurface();
            // restore the previous selection relative to the new image bounds
            horizontalLeft = unzoomedImageRect.left + (int)((allowedSurface.width() * previousRelativeHRectF.left));
            horizontalTop = unzoomedImageRect.top + (int)(allowedSurface.height() * previousRelativeHRectF.top);
            horizontalRight = unzoomedImageRect.left + (int)(allowedSurface.width() * previousRelativeHRectF.right);
            horizontalBottom = unzoomedImageRect.top + (int)(allowedSurface.height() * previousRelativeHRectF.bottom);

        }

        Rect horizontalRect = new Rect(horizontalLeft, horizontalTop, horizontalRight, horizontalBottom);

        _selectionViewHorizontal.setSelection(horizontalRect);
        
        if(previousRelativeHRectF == null)
        {
            _selectionViewHorizontal.applyScaleFactor(.7f);
        }


        // Both views are redrawn because their selections changed without any touch on them.
        _selectionViewVertical.invalidate();
        _selectionViewHorizontal.invalidate();
    }

    /**
     * Selection view that can drag a partner. After each bounds clamp the partner is recentred on
     * this selection, width changes from scrolling are applied to it as a scale factor, and touch
     * events are passed on to it. It also sets the outer view's move flags.
     */
    public class RectSelectionView extends RectSelectionTool
    {

        protected boolean _dontDispatchScroll;
        protected RectSelectionView _rectViewWhichCatchGesture;

        public RectSelectionView(Context context)
        {
            super(context);
        }
        
        public RectSelectionView(Context context, Rect availableSurface, Rect pSelection, RectSelectionToolListener listener, RectSelectionView  pRectViewWhichCacthGesture)
        {
            this(context, availableSurface, pSelection,  listener);    
            _rectViewWhichCatchGesture  = pRectViewWhichCacthGesture;
        }
        
        public RectSelectionView(Context context, Rect availableSurface, Rect pSelection, RectSelectionToolListener listener)
        {
            super(context, availableSurface, pSelection, listener);
        }
        
        /**
         * After super keeps the selection inside its surface, the partner's centre is moved to
         * match, so the partner follows every drag or resize.
         */
        @Override
        protected void boundToAvailableSurface(boolean intersects)
        {
            super.boundToAvailableSurface(intersects);
            if (_rectViewWhichCatchGesture != null)
            {
                _rectViewWhichCatchGesture.setRectCenter(getSelection().centerX(), getSelection().centerY());
            }
        }
        
        public RectSelectionView getRectViewWhichCacthGesture()
        {
            return _rectViewWhichCatchGesture;
        }
        
        /**
         * Calls the base touch handling directly and skips this class's onTouchEvent, so a
         * forwarded event is neither forwarded again nor counted as a move.
         */
        public boolean onDispatchedTouchEvent(MotionEvent event)
        {
            return super.onTouchEvent(event);
        }
        
        /**
         * Records the width before the base scroll so the partner can be scaled by the change; for
         * example, 300 to 360 pixels gives 1.2. A scroll that starts with no active selection sets
         * _dontDispatchScroll, which makes the next onTouchEvent skip forwarding and clear the
         * flag.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            float ancientWidth;

            if (!hasActiveSelection())
            {
                _dontDispatchScroll = true;
                ancientWidth = 0;
            }
            else
            {
                ancientWidth = getSelection().width();
            }

            boolean isConsumed = super.onScroll(e1, e2, distanceX, distanceY);
            
            if (hasActiveSelection() && _rectViewWhichCatchGesture != null)
            {
                float actualWidth = getSelection().width();
                float zoomRatio = actualWidth / ancientWidth;
                _rectViewWhichCatchGesture.applyScaleFactor(zoomRatio);
                _rectViewWhichCatchGesture.boundToAvailableSurface(false);
            }
            return isConsumed;
        }
        

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Runs the base handling first. Then a linked view marks a move and forwards the event
            // to its partner, a suppressed event only clears the flag, and an unlinked view only
            // marks a move.
            boolean isConsumed = super.onTouchEvent(event);
            
            if (_rectViewWhichCatchGesture != null && !_dontDispatchScroll)
            {
                moveSelectionElement();
                isConsumed |= _rectViewWhichCatchGesture.onDispatchedTouchEvent(event);
            }
            else if (_dontDispatchScroll)
            {
                _dontDispatchScroll = false;
            }
            else if (!_dontDispatchScroll)
            {
                moveSelectionElement();
            }
            
            return isConsumed;
        }

        /**
         * Records the orientation in which a selection was touched, and only when the two ratios
         * differ; show*SelectionView reads these flags to stop linking afterwards.
         */
        private void moveSelectionElement()
        {
            if (_horizontalSelectionRatio != _verticalSelectionRatio)
            {
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    _movedInPortaitOrientation = true;
                }
                else if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    _movedInLandscapeOrientation = true;
                }
            }
        }

        public void setRectViewWhichCacthGesture(RectSelectionView pRectViewWhichCacthGesture)
        {
            _rectViewWhichCatchGesture = pRectViewWhichCacthGesture;
        }
    }

    /**
     * Callbacks from onClick and takeSnapshot: the saved file path after each write, or
     * cancellation.
     */
    interface OnClippingImageViewListener
    {
        public void onClippingSaved(String croppedImagePath);
        public void onClippingCanceled();
    }

}
