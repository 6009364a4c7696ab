/*
 * Shows one comics spread as an image cached in a CacheBitmapDraweeView, with clickable annotation
 * pins laid over it. onPreload marks loading and calls launchRender. That method uses the cached
 * bitmap under getBitmapName, or decodes and joins the page files for the original language, or
 * asks HtmlTranslationRenderImpl to render a translation. onRender stores non-blank results, and
 * bitmapLoaded marks the content loaded and builds pins from the page's reading motions. onLayout
 * places each pin from its fractional coordinate, while clicks, annotationChanged calls and page
 * events toggle or bounce the pins. The instance registers for page-visibility events when built
 * and unregisters in onDestroy.
 */
package com.ralvavan.dp.reader.layoutelements.translation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.OnPageVisibleListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.translation.render.HtmlTranslationRenderImpl;
import com.ralvavan.dp.reader.layoutelements.translation.render.RenderListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEImageComicsDescription;
import com.ralvavan.dp.reader.model.layoutelements.translation.AnnotationCoordinate;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.view.fresco.CacheBitmapDraweeView;
import com.ralvavan.utils.BitmapUtils;
import com.facebook.drawee.drawable.ScalingUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class LEImageComics extends LayoutElement<LEImageComicsDescription> implements RenderListener, CacheBitmapDraweeView.CacheBitmapDraweeViewListener, ComicsAnnotationListener, OnPageVisibleListener.Consolidator {

    //region ATTRIBUTES
    private static final String LOG_TAG = "LEImageComics";
    /**
     * Used as the translation part of the cache key when there is no translation URL, so original
     * and translated renders of one spread are cached apart.
     */
    private final static String ORIGINAL_LANGUAGE_STRING_CONSTANT = "ORIGINAL_LANGUAGE";
    /**
     * The view of the image
     */
    private CacheBitmapDraweeView _draweeView;
    //endregion

    //region BUNDLE INFO CACHE MODEL
    private boolean _isBitmapFromCacheFailed = false;
    /**
     * Set when a new bitmap arrives; updateUI clears it once it has rebuilt the pins at a measured
     * size.
     */
    private boolean _needToUpdate = true;
    /**
     * Handed out by getEventWellListener for this element's gestures.
     */
    private LEImageComicsEventWellListener _gestureDetector;
    //endregion

    //region ANNOTATION

    private List<AnnotationPin> _annotationPins;
    /**
     * Half the pin size in pixels, subtracted when placing a pin so its centre, not its corner,
     * sits on the coordinate.
     */
    private int _annotationSizeMid = 0;

    //endregion

    //region CONSTRUCTOR

    /**
     * Instantiates a new comics image layout element.
     *
     * @param context context
     */
    public LEImageComics(Context context) {
        super(context);
        _gestureDetector = new LEImageComicsEventWellListener(this);
        // This registration is matched by removeListener in onDestroy.
        DispatchListenersManager.getInstance().addListener(OnPageVisibleListener.Consolidator.class, this);
        buildDraweeView();
    }

    //endregion

    //region ANNOTATION

    private void buildAnnotations(){

        // A fresh list on each call; with no container, page model or reading motion the pins stay
        // empty.
        _annotationPins = new ArrayList<>();

        if (getLayoutContainerParent() == null || getLayoutContainerParent().getPageModel() == null )
            return;

        List<ReadingMotion> readingMotions = getLayoutContainerParent().getPageModel().getReadingMotions();

        if (readingMotions == null || readingMotions.isEmpty() )
            return;

        int annotationSize = getContext().getResources().getDimensionPixelSize(R.dimen.annotation_pin_size);
        // For example, a 40 px pin gives a mid of 20.
        _annotationSizeMid = annotationSize / 2;

        List<String> listIdAnnotation = new ArrayList<>();
        List<AnnotationCoordinate> listAnnotationCoord = new ArrayList<>();

        for (ReadingMotion readingMotion : readingMotions){

            List<AnnotationCoordinate> annotationCoordinateList = readingMotion.getAllAnnotationAbsoluteCoordinates();
            // Ids and coordinates accumulate over all motions, so numbering runs across the page.
            // With ids [a, b] in the first motion and [c] in the second, c gets number 3.
            listAnnotationCoord.addAll(annotationCoordinateList);
            List<String> annotationsId = readingMotion.getAllAnnotation();
            listIdAnnotation.addAll(annotationsId);

            // The size check compares the running totals. Once they differ, this and later motions
            // are skipped unless later additions make the totals equal again.
            if (listIdAnnotation.isEmpty() || listAnnotationCoord.isEmpty() || listIdAnnotation.size() != listAnnotationCoord.size())
                continue;

            for (AnnotationCoordinate annotationCoordinate : annotationCoordinateList) {

                LayoutParams params = new LayoutParams(annotationSize, annotationSize);
                // indexOf returns the first match, so a repeated id gets the number of its first
                // appearance.
                FrameLayout annotation = new AnnotationPin(
                        getContext(),
                        annotationCoordinate.getAnnotationId(),
                        listIdAnnotation.indexOf(annotationCoordinate.getAnnotationId()) + 1,
                        annotationCoordinate.getPoint());
                annotation.setLayoutParams(params);
                _annotationPins.add((AnnotationPin) annotation);
            }
        }
    }

    private void displayAnnotations(){

        // The pins of the previous build are taken off before the new ones are added.
        if (_annotationPins != null)
            for (AnnotationPin annotationPin : _annotationPins)
                this.removeView(annotationPin);

        buildAnnotations();

        if (_annotationPins == null || _annotationPins.isEmpty())
            return;

        // Each pin gets a click listener bound to itself. Pins are added after the drawee view at
        // index 0, so they draw above the image.
        for (final AnnotationPin annotationPin : _annotationPins) {

            annotationPin.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateView(annotationPin);
                }
            });

            this.addView(annotationPin);
        }
    }
    //endregion

    //region ON PAGE HANDLER

    @Override
    public void onPagePositionLocationSpreadEvent(LayoutContainer visibleLayoutContainer, int requestPosition) {

        // Pins bounce only once the parent container has started; earlier events are ignored.
        if (getLayoutContainerParent() == null || !getLayoutContainerParent().isOnStartCalled())
            return;

        animatePins();
    }

    @Override
    public void onParentVisibleRectChange(Constants.Rect oldVisibleRect, Constants.Rect newVisibleRect) {
    }
    //endregion

    //region DRAWEE VIEW - CACHE
    @Override
    public void bitmapCacheFailed() {
        android.util.Log.d("bitmapCacheFailed()", "Bitmap with name : '" + getBitmapName() + "' has failed to be cached.");
    }

    @Override
    public void bitmapCached() {
        android.util.Log.d("bitmapCached()", "Bitmap with name : '" + getBitmapName() + "' has been cached.");
    }

    @Override
    public void bitmapFound(Bitmap bitmap) {
        // If Bitmap is empty, we need to relaunch the full call.
        if(BitmapUtils.isBitmapSingleColored(bitmap)) {
            // A single-coloured cached bitmap counts as blank, and the flag forces launchRender
            // past the cache to render again.
            Log.d("bitmapFound()", "Bitmap empty : '" + getBitmapName() + "' has been found in cache. Render again this bitmap.");
            _isBitmapFromCacheFailed = true;
            launchRender();
        } else {
            android.util.Log.d("bitmapFound()", "Bitmap with name : '" + getBitmapName() + "' has been found in cache.");
            _draweeView.displayBitmap(bitmap);
        }
    }

    @Override
    public void bitmapFromCacheFailed() {
        // Nothing here clears this flag, so every later launchRender skips the cache.
        _isBitmapFromCacheFailed = true;
        launchRender();
    }

    @Override
    public void bitmapLoaded() {

        android.util.Log.d("bitmapLoaded()", "Bitmap with name : '" + getBitmapName() + "' has been loaded.");

        // Re-arming the flag lets onMeasure retry updateUI if the view has no size yet.
        _needToUpdate = true;
        updateUI();

        // The state becomes Loaded even when updateUI deferred the pin build.
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void bitmapNotFound() {
        android.util.Log.d("bitmapNotFound()", "Bitmap with name : '" + getBitmapName() + "' has not been found.");
    }
    //endregion


    //region UI DRAWING
    private void updateUI(){
        // Skipped until the view has a measured size; the flag then stays set so onMeasure tries
        // again.
        if(_needToUpdate && getMeasuredWidth()>0 && getMeasuredHeight()>0) {

            _needToUpdate = false;
            //UPDATE VIEW AFTER THE DRAWING ONE OF VIEW IS FINISHED.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    // The listener runs once: it removes itself, then asks for another layout so
                    // onLayout places the pins added below.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    requestLayout();
                }
            });

            displayAnnotations();
        }
    }

    protected void buildDraweeView(){
        _draweeView = new CacheBitmapDraweeView(getContext(), this);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _draweeView.setLayoutParams(layoutParams);
        // FIT_START keeps the aspect ratio and anchors the image at the top-left corner.
        _draweeView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
        // Index 0 keeps the image under every pin added later.
        addView(_draweeView, 0);
    }
    //endregion

    //region RENDER
    /**
     * Call the async renderer that will render this spread.
     */
    private void callRenderer() {
        // The size is truncated to whole pixels, and a spread without a right page passes null for
        // that path.
        HtmlTranslationRenderImpl.getInstance().displaySpread(this, (int) _layoutElementDescription.getSize().width, (int) _layoutElementDescription.getSize().height, _layoutElementDescription.getSpreadIndex(), _layoutElementDescription.getLeftFileSource().getAbsoluteFilePath(),
                _layoutElementDescription.getRightFileSource() != null ? _layoutElementDescription.getRightFileSource().getAbsoluteFilePath() : null);
    }

    /**
     * Call the async renderer that will render again the last spread rendered
     */
    private void launchRenderAgain(){
        // Only translated spreads come from the renderer, so with no translation URL nothing is
        // requested again.
        if ( StringUtils.isNotEmpty(_layoutElementDescription.getTranslationUrl())){
            HtmlTranslationRenderImpl.getInstance().displayLastSpreadAgain();
        }
    }

    /**
     * Draws the two bitmaps side by side into a new bitmap, or returns null when either is missing.
     */
    private Bitmap concatBitmaps(Bitmap bmp1, Bitmap bmp2) {
        if (bmp1 == null || bmp2 == null)
            return null;
        // Width is the sum and height is the first bitmap's, so 600x900 and 600x900 give 1200x900.
        // A taller second bitmap is cut at the bottom.
        Bitmap mergedBmp = Bitmap.createBitmap(bmp1.getWidth() + bmp2.getWidth(), bmp1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bmpCanvas = new Canvas(mergedBmp);
        bmpCanvas.drawBitmap(bmp1, 0, 0, null);
        bmpCanvas.drawBitmap(bmp2, bmp1.getWidth(), 0, null);
        return mergedBmp;
    }

    @Override
    public void onRender(Bitmap bmp) {
        // A blank result is dropped. For a translation the renderer is asked for the last spread
        // again, while a blank untranslated spread is left undisplayed.
        if (BitmapUtils.isBitmapSingleColored(bmp)) {
            launchRenderAgain();
            Log.d(LOG_TAG, "OnRender() -> Bmp Empty : (" + bmp.getWidth() + ", " + bmp.getHeight() + "), of index : " + _layoutElementDescription.getSpreadIndex());
            return;
        }

        // Stored as JPEG under the same name that launchRender later looks up in the cache.
        _draweeView.setBitmap(bmp, getBitmapName(), Bitmap.CompressFormat.JPEG);
        Log.d(LOG_TAG, "OnRender() -> Bmp Ok : (" + bmp.getWidth() + ", " + bmp.getHeight() + "), of index : " + _layoutElementDescription.getSpreadIndex());
    }

    @Override
    public void isReady() {
        // Inherited method not used in this implementation.
    }

    @Override
    public void onPreload() {
        setLoadContentState(Status.LoadState.Loading);
        launchRender();
    }
    //endregion

    //region OTHERS_UTILS
    private String getBitmapName() {
        // Example: issue 42, spread 3 and no URL give
        // 42?spreadIndex=3&translationUrl='ORIGINAL_LANGUAGE'. A URL is encoded first so its own ?
        // and & characters do not mix with the key's separators.
        String translationId = _layoutElementDescription.getTranslationUrl() != null ? Uri.encode(_layoutElementDescription.getTranslationUrl()) : ORIGINAL_LANGUAGE_STRING_CONSTANT;
        return _layoutElementDescription.getReaderSettings().getIssueData().getIssueId() + "?spreadIndex=" + _layoutElementDescription.getSpreadIndex() + "&translationUrl='" + translationId + "'";
    }

    private void launchRender(){
        // The order is a cache hit first (answered through bitmapFound), then local page files for
        // the original language, then the translation renderer.
        if (_draweeView.isBitmapCached(getBitmapName()) && !_isBitmapFromCacheFailed) {
            _draweeView.getBitmap(getBitmapName());
        } else {
            if (StringUtils.isEmpty(_layoutElementDescription.getTranslationUrl())) {
                Bitmap leftBitmap = getBitmapWithPath(_layoutElementDescription.getLeftFileSource().getAbsoluteFilePath());
                // A single-page spread uses the left bitmap alone, and an unreadable page makes
                // concatBitmaps return null.
                Bitmap bmp = _layoutElementDescription.getRightFileSource() != null ? concatBitmaps(leftBitmap, getBitmapWithPath(_layoutElementDescription.getRightFileSource().getAbsoluteFilePath())) : leftBitmap;
                // A page that could not be read leaves the spread undrawn.
                if (bmp != null)
                    onRender(bmp);
            } else {
                callRenderer();
            }
        }
    }

    private Bitmap getBitmapWithPath(String absoluteFilePath){
        Bitmap bmp = null;
        FileInputStream fileInputStream = null;
        try {
            try {
                fileInputStream = new FileInputStream(absoluteFilePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The target width is half the spread, one page each. IOException or
                // OutOfMemoryError is printed and null returned, and the stream is closed either
                // way.
                bmp = BitmapUtils.getOptimizedBitmap(absoluteFilePath, fileInputStream,
                        (int) _layoutElementDescription.getSize().width / 2,
                        options);
            } finally {
                IOUtils.closeQuietly(fileInputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bmp;
    }

    /**
     * Updates the pins when one of them is clicked.
     */
    private void updateView(AnnotationPin pin) {

        // The container can veto the click; nothing changes unless performAnnotationClicked
        // returns true.
        if (getLayoutContainerParent() == null || !getLayoutContainerParent().performAnnotationClicked(pin.getAnnotationId(), LEImageComics.this))
            return;

        // Read before toggling to know whether the pin is being selected or deselected.
        boolean isAlreadySelected = pin.isAnnotationSelected();
        pin.toggle();

        // Selecting a pin deselects every other selected pin with a different id; deselecting
        // touches only the clicked one.
        if (!isAlreadySelected) {
            for (AnnotationPin annotationPin : _annotationPins) {

                if (!annotationPin.getAnnotationId().equals(pin.getAnnotationId()) && annotationPin.isAnnotationSelected())
                    annotationPin.toggle();
            }
        }
    }
    //endregion

    //region LAYOUT ELEMENT LIFE CYCLE
    @Override
    protected long onComputeMemorySize() {
        return 0;
    }

    @Override
    public void onLoad() {
        _draweeView.restartLoadBitmap();
    }

    @Override
    public void onUnload() {

    }

    @Override
    public void onDestroy() {

        // Teardown clears the container's page index listener, detaches from the event dispatcher
        // and stops bitmap caching.
        if (getLayoutContainerParent() != null)
            getLayoutContainerParent().setPageIndexChangeListener(null);

        DispatchListenersManager.getInstance().removeListener(OnPageVisibleListener.Consolidator.class, this);
        _draweeView.stopCacheBitmap();

    }

    @Override
    public void onStart() {

        // Starting bounces every built pin; before the bitmap has loaded there are none.
        animatePins();
    }

    private void animatePins(){

        if(_annotationPins == null || _annotationPins.isEmpty())
            return;

        for (AnnotationPin annotationPin : _annotationPins) {

            if (annotationPin == null)
                continue;

            annotationPin.animatePin();
        }
    }

    @Override
    public void onPause() {
        _draweeView.stopLoadBitmap();
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _gestureDetector;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    //endregion

    //region LAYOUT
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (widthMeasureSpec > 0 && heightMeasureSpec > 0 && _needToUpdate)
            updateUI();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Margins are written before super.onLayout so this pass already uses them, because
        // setting them does not request a new layout.
        if(this.getMeasuredWidth() > 0 && this.getMeasuredHeight() > 0){
            updateAnnotations();
        }
        super.onLayout(changed, l, t, r, b);
    }
    //endregion

    //region SET ANNOTATION COORD
    private void updateAnnotations(){

        if(_annotationPins == null || _annotationPins.isEmpty())
            return;

        for (AnnotationPin annotationPin : _annotationPins)
            setAnnotationCoordinate(annotationPin);

    }

    private void setAnnotationCoordinate(AnnotationPin annotationPin){

        // Coordinates are fractions of the element, scaled by both the element's and the pin's
        // scale. For example, x 0.25, width 800, scale 1 and mid 20 give a left margin of 0.25*800
        // - 20 = 180 px.
        int x = (int)(annotationPin.getCoordinate().x * this.getScaleX() * this.getMeasuredWidth() - (_annotationSizeMid * annotationPin.getScaleX()));
        int y = (int)(annotationPin.getCoordinate().y * this.getScaleY() * this.getMeasuredHeight() - (_annotationSizeMid * annotationPin.getScaleY()));
        LayoutParams params = (LayoutParams) annotationPin.getLayoutParams();
        // Only the top and left margins are set; the right and bottom ones are zeroed.
        params.setMargins(x,y,0,0);

    }
    //endregion

    //region LISTENER ANNOTATION CHANGED

    @Override
    public void annotationChanged(String annotationId) {

        // With an id, the matching pin and every selected pin toggle. The old selection is cleared
        // and the target selected, or the target deselected if it was the selected one.
        if (annotationId != null) {

            for (AnnotationPin annotationPin : _annotationPins) {

                if (annotationPin.getAnnotationId().equals(annotationId) || annotationPin.isAnnotationSelected())
                    annotationPin.toggle();
            }

        } else {
            // A null id deselects all pins.
            for (AnnotationPin annotationPin : _annotationPins) {
                if (annotationPin.isAnnotationSelected())
                    annotationPin.toggle();
            }
        }
    }
    //endregion
}
