/*
 * Draws a page-navigation seek bar whose background is one pre-rendered bitmap, and whose content
 * depends on the paint mode of the SpreadBarDescription. In mode 1 it shows page-number labels
 * between grey dots under a fixed round cursor. In mode 0 it shows a strip of page thumbnails from
 * a ThumbnailDataSource, and the cursor is itself a larger thumbnail. Drawing waits until both a
 * description is set and a size is known, so initWithDescription and onSizeChanged each trigger
 * buildUI once the other has happened. Padding, content width and thumb-derived padding shifts are
 * shared fields that getCursorOffset later reads to place a popup over the cursor.
 */
package com.ralvavan.dp.reader.gui.browsebar.spreadbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.framework.utils.graphics.CanvasUtils;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;

import java.util.List;

public class SpreadSeekBar extends SeekBar {

    private BitmapDrawable _thumbDrawable;

    /**
     * Both stay -1 until the first onSizeChanged, which is how initWithDescription knows it cannot
     * draw yet.
     */
    private int _width = -1;
    private int _height = -1;

    // Entree du parametrage
    private ThumbnailDataSource _dataSource;
    private List<String> _displayNames;
    private int _maxDisplay;

    /**
     * Cleared on every size change so the next buildUI redraws the background bitmap for the new
     * size.
     */
    private boolean _backgroundBuilt = false;
    private boolean _cursorBuilt = false;
    private float _leftInnerPadding;
    private float _interval;
    private SpreadBarDescription _spreadBarDesc;

    private TextPaint _textPaint;
    private Paint _dotPaint;

    /**
     * Width of one thumbnail slot image, reset to height / 1.5 on each buildUI, so 60 px of height
     * gives 40.
     */
    private float _imageWitdhForThumbMode = 44;
    private int _imageHeigthForThumbMode = 44;

    /**
     * Horizontal padding last requested through setPadding, kept so drawThumbnailBitmap can add
     * its centring offset to the base values rather than to its own earlier result.
     */
    private int _savedPaddingRight = -1;
    private int _savedPaddingLeft = -1;
    // Decalage du padding pour que la largeur et la position du curseur s'adaptent a la vignette du curseur
    private int _decalagePaddingSDK11Left = 0;
    private int _decalagePaddingSDK11Right = 0;

    /**
     * Track width in pixels after padding, recomputed by each background drawer and used by
     * getCursorOffset to map progress to x.
     */
    private int _contentWidth;
    private boolean _RTL = false;

    /**
     * In mode 0 the returned bitmap must be non-null because its width and height are read at
     * once, and the bar recycles it after drawing or when the cursor thumb is replaced, so the
     * source must hand out a bitmap it will not reuse.
     */
    public interface ThumbnailDataSource {
        /**
         * Doit retourner une image quelconque. C'est à celui qui choisis s'il veut boucler des pages ou pas
         * 
         * @param index index interne commencant à 0
         * @param size taille de la vignette recherchée.
         */
        public Bitmap getThumb(int index, float size);
    }

    public SpreadSeekBar(final Context context, final AttributeSet set, final int style) {
        super(context, set, style);
    }

    public SpreadSeekBar(final Context context, final AttributeSet set) {
        super(context, set);
    }

    /**
     * Only this constructor creates the text and dot paints that onSizeChanged and the page-number
     * drawing use.
     */
    public SpreadSeekBar(final Context context, boolean isRTL) {
        super(context);
        _RTL = isRTL;
        setMinimumHeight(Pixels.convertDipsToPixels(18));

        _textPaint = new TextPaint();
        _textPaint.setColor(Color.BLACK);
        _textPaint.setStyle(Paint.Style.FILL);
        _textPaint.setDither(true);
        _textPaint.setAntiAlias(true);
        _textPaint.setTextAlign(Paint.Align.CENTER);
        _dotPaint = new Paint();
        _dotPaint.setColor(Color.LTGRAY);
        _dotPaint.setStyle(Paint.Style.FILL);
        _dotPaint.setDither(true);
        _dotPaint.setAntiAlias(true);
        this.setSaveEnabled(true);
    }

    /**
     * The mode 1 cursor is a fixed drawable, so it is built only once, while mode 0 rebuilds the
     * thumbnail cursor on every call because it depends on size and progress.
     */
    private void buildCursor() {
        if (_spreadBarDesc.getPaintMode() == 1) {
            if (_cursorBuilt) {
                return;
            }
            Drawable dCursor = getContext().getResources().getDrawable(R.drawable.afdpreader_spread_bar_rond);
            dCursor.setBounds(0, 0, dCursor.getIntrinsicWidth(), dCursor.getIntrinsicHeight());
            setThumb(dCursor);
            setThumbOffset(-6);
        } else if (_spreadBarDesc.getPaintMode() == 0) {
            updateThumb();
        }

        _cursorBuilt = true;
    }

    /**
     * The background is drawn before the cursor, so in mode 0 the strip padding uses the padding
     * shifts left by the previous updateThumb call, or 0 on the first build.
     */
    private void buildUI() {
        _imageWitdhForThumbMode = _height / 1.5f;
        buildUIBackground();
        buildCursor();
        // Drops the thumb when the background has no usable width, swallowing any failure from
        // setThumb.
        if (getBackground().getIntrinsicWidth() <= 0) {
            try {
                setThumb(null);
            } catch (Exception e) {
            }
        }
    }

    private void buildUIBackground() {
        if (_spreadBarDesc.getPaintMode() == 1) {
            buildUIBackgroundPageNumbers();
        } else if (_spreadBarDesc.getPaintMode() == 0) {
            buildUIBackgroundThumbnails();
        }

        _backgroundBuilt = true;
    }

    private void buildUIBackgroundPageNumbers() {
        BitmapDrawable theBitmap = new BitmapDrawable(getContext().getResources(), drawTextAndDotsBitmap());
        theBitmap.setBounds(new Rect(0, 0, _width, _height));

        setProgressDrawable(null);
        AQViewUtils.setBackgroundDrawable(SpreadSeekBar.this, theBitmap);
    }

    private void buildUIBackgroundThumbnails() {
        BitmapDrawable theBitmap = new BitmapDrawable(getContext().getResources(), drawThumbnailBitmap());

        setProgressDrawable(null);
        AQViewUtils.setBackgroundDrawable(SpreadSeekBar.this, theBitmap);
    }

    /**
     * Paints the white track, then dotCount - 1 dots, with dotCount page labels placed in the gaps
     * between dots.
     */
    private Bitmap drawTextAndDotsBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        final int contentWidth = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
        final int contentHeight = getMeasuredHeight() - (getPaddingTop() + getPaddingBottom());
        Drawable d = getContext().getResources().getDrawable(R.drawable.afdpreader_spread_bar_white);
        d.setBounds(new Rect(getPaddingLeft(), getPaddingTop() - 1, getPaddingLeft() + contentWidth, getPaddingTop() + contentHeight));
        d.draw(canvas);

        // Calcule du nombre de points à afficher
        float pointSize = contentHeight / 5;
        float workingZoneWidth = contentWidth - 15 - 15; // 15 de marge en entrée et sortie
        // Each label is budgeted the width of four digits plus 10 px. A 370 px working zone and 40
        // px for the digits give floor(370 / 50) = 7, capped by getMax().
        int dotCount = Math.min((int) Math.floor(workingZoneWidth / (_textPaint.measureText("9999") + 10)), getMax());

        // Calcul des paramètres de dessin proprement dit
        dotCount = Math.max(2, dotCount);
        float interval = workingZoneWidth / dotCount;
        // The middle term is 0 because interval * dotCount equals the working zone, so the first
        // dot sits one interval past the left margin.
        float centerOfFirstDotX = getPaddingLeft() + 15 + (((interval * dotCount) - workingZoneWidth) / 2) - (pointSize / 2) + interval;
        int centerOfDotY = getPaddingTop() + (contentHeight / 2);

        // Dessin des ronds
        float dotCenterX = centerOfFirstDotX;
        // Starting at 1 draws one fewer dot than labels, so every dot separates two labels.
        for (int i = 1; i < dotCount; i++) {
            canvas.drawCircle(dotCenterX, centerOfDotY, pointSize, _dotPaint);
            dotCenterX += interval;
        }

        // Dessin des textes
        int textValue = _RTL ? _maxDisplay : 1;
        // Integer step between labels. dotCount is at least 2, so the divisor is never 0. With 100
        // pages and 7 labels the step is 16, giving 1, 17, 33, 49, 65, 81 and then a forced 100.
        int indexOfPageFromMax = _maxDisplay / (dotCount - 1);
        // The first label cell is the interval just left of the first dot, and each pass shifts it
        // one interval right.
        RectF textRect = new RectF(centerOfFirstDotX - interval, getPaddingTop() + 1, centerOfFirstDotX, contentHeight + getPaddingTop());
        for (int i = 0; i < dotCount; i++) {
            if (i == dotCount - 1) {
                textValue = _RTL ? 1 : _maxDisplay;
            }
            CanvasUtils.drawUnwrapableTextInRect(canvas, String.valueOf(textValue), textRect, _textPaint);
            textRect.offset(interval, 0);
            textValue += (_RTL ? -indexOfPageFromMax : indexOfPageFromMax);

        }

        _contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        return bitmap;
    }

    /**
     * Returns null when the bar has one position or none, and buildUI then falls into the no-width
     * branch.
     */
    private Bitmap drawThumbnailBitmap() {
        // On teste la conformité de la largeur
        final int pageNumToDraw = getMax() + 1;
        if (pageNumToDraw <= 1) {
            // 1 page à un spread de 1 page...
            return null;
        }

        // Creation du bitmap et de la vue
        final Bitmap bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);

        // On calcul le nombre de vignette que l'on peut afficher
        final int vignetteCountCanBeDrawed = Math.min((int) Math.floor(_width * 1.0f / (_imageWitdhForThumbMode + 3.0f)), pageNumToDraw);
        final float realWidth = (vignetteCountCanBeDrawed * (_imageWitdhForThumbMode + 3.0f)) - 1.0f; // 1 pixel en moins
        final int offset = (int) Math.floor((_width - realWidth) / 2);

        // shift de la vue principale
        canvas.translate(offset, 0);

        // Le padding remplace les marges
        super.setPadding(_savedPaddingLeft + offset - (_decalagePaddingSDK11Left / 2), super.getPaddingTop(), _savedPaddingRight + offset
                + _decalagePaddingSDK11Right, super.getPaddingBottom());
        // The padding set just above shifts the track by the same centring offset as the strip and
        // widens it by the cursor thumb shifts, so the seek positions line up with the drawn
        // slots.
        _contentWidth = _width - getPaddingLeft() - getPaddingRight();

        int accumulator = 0;
        for (int i = 0; i < vignetteCountCanBeDrawed; i++) {
            // On recupere l'index de la bonne vignette par interpolation. On considere qu'on utilise la moitié de la vignette
            float spreadPosition = ((_imageWitdhForThumbMode + 3) * i) + (_imageWitdhForThumbMode / 2);
            // Samples the page under the middle of the slot. With 20 pages, slot 2 is centred at
            // 106 px, giving floor(20 * 106 / 257) = 8. The first and last slots are then pinned
            // to pages 0 and 19.
            int vignetteIndex = (int) Math.floor(pageNumToDraw * (spreadPosition / realWidth));
            // la derniere vignette affiche toujours la derniere page
            if (vignetteIndex >= pageNumToDraw || i == vignetteCountCanBeDrawed - 1)
            {
                vignetteIndex = pageNumToDraw - 1;
            }
            if (i == 0) {
                vignetteIndex = 0;
            }
            Bitmap schmole = _dataSource.getThumb(vignetteIndex, _imageWitdhForThumbMode);

            Constants.Size vignetteSize = new Constants.Size(schmole.getWidth(), schmole.getHeight());
            // The rect is the thumbnail size plus 2 px, centred vertically and moved down 1 px.
            // Filling it black leaves a 1 px border once the image is drawn inset by 1.
            Rect drawVignetteRect = new Rect(accumulator, (int) (((_height - (vignetteSize.height + 2)) / 2) + 0.5) + 1, (int) (accumulator
                    + vignetteSize.width + 2 + 0.5), (int) (((_height - (vignetteSize.height + 2)) / 2) + vignetteSize.height + 2 + 0.5) + 1);
            // bordure noire autour de la vignette
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(drawVignetteRect, p);
            BitmapDrawable d = new BitmapDrawable(getContext().getResources(), schmole);
            d.setBounds(drawVignetteRect.left + 1, drawVignetteRect.top + 1, drawVignetteRect.right - 1, drawVignetteRect.bottom - 1);
            d.draw(canvas);
            // The data source bitmap is released here, once its pixels are copied into the strip.
            schmole.recycle();
            // Each slot starts at its exact multiple of the fractional slot width, truncated to a
            // pixel.
            accumulator = (int) ((_imageWitdhForThumbMode + 3) * (i + 1));
        }
        canvas.translate(-offset, 0);
        return bitmap;
    }

    /**
     * Maps progress linearly onto the track. With 20 px left padding, 200 px content width and
     * progress 5 of 10, the result is 20 + 100 = 120.
     */
    public int getCursorOffset() {
        int currentOffset = (int) (_leftInnerPadding + getPaddingLeft() + (_contentWidth * (((getProgress() * 1.0f) / getMax()))) + 0.5f);

        // A nonzero shift means a mode 0 thumbnail cursor is in use, so half its width is added to
        // reach its centre.
        if (_decalagePaddingSDK11Left != 0) {
            currentOffset = currentOffset + (int) ((_thumbDrawable.getIntrinsicWidth() / 2.0f) + 0.5f);
        }
        return currentOffset;
    }

    public int get_maxDisplay() {
        return _maxDisplay;
    }

    /**
     * Builds at once only if a size has already arrived and nothing has been drawn for it.
     * Otherwise onSizeChanged will build later.
     */
    public void initWithDescription(SpreadBarDescription spreadBarDesc) {
        _spreadBarDesc = spreadBarDesc;
        if (_width != -1 && !_backgroundBuilt) {
            buildUI();
        }
    }

    /**
     * Text size is height / 2.8, so a 56 px bar uses 20 px labels. The old thumbnail cursor is
     * forgotten before the rebuild so updateThumb creates a new one.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        _backgroundBuilt = false;

        _width = w;
        _height = h;
        _imageHeigthForThumbMode = _height - getPaddingBottom() - getPaddingTop();

        _textPaint.setTextSize(_height / 2.8f);

        if (_spreadBarDesc != null && !_backgroundBuilt) {
            _thumbDrawable = null;
            buildUI();
        }
    }

    public void setDataSource(ThumbnailDataSource dataSource) {
        _dataSource = dataSource;
    }

    public void setDisplayNames(List<String> displayNames) {
        _displayNames = displayNames;
        _maxDisplay = displayNames.size();
    }

    public void setMaxDisplay(int view) {
        _maxDisplay = view;
    }

    /**
     * In thumbnail mode vertical padding is forced to 0 so the strip uses the full height. The
     * horizontal values are saved as the base for later strip centring.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (_spreadBarDesc != null && _spreadBarDesc.getPaintMode() == 0) {
            top = 0;
            bottom = 0;
        }
        _savedPaddingRight = right;
        _savedPaddingLeft = left;
        super.setPadding(left, top, right, bottom);

        _imageHeigthForThumbMode = _height - getPaddingBottom() - getPaddingTop();
    }

    /**
     * Changes only the top padding, leaving the saved horizontal padding untouched.
     */
    public void setPaddingTopSpecialSDK11(int topPadding) {
        super.setPadding(getPaddingLeft(), topPadding, getPaddingRight(), getPaddingBottom());
        _imageHeigthForThumbMode = _height - getPaddingBottom() - getPaddingTop();
    }

    /**
     * Replaces the cursor with a thumbnail of the current progress page, 1.7 times the slot image
     * width, after recycling the previous thumbnail bitmap.
     */
    public void updateThumb() {
        if (_thumbDrawable != null) {
            _thumbDrawable.copyBounds();
            if (_thumbDrawable.getBitmap() != null) {
                _thumbDrawable.getBitmap().recycle();
            }
        }

        _thumbDrawable = new BitmapDrawable(getContext().getResources(), _dataSource.getThumb(getProgress(), 1.7f * _imageWitdhForThumbMode));

        // Top padding that centres the thumb vertically in the bar.
        int offset = (int) ((_height - _thumbDrawable.getIntrinsicHeight()) / 2.0f + 0.5f);
        setPaddingTopSpecialSDK11(offset);

        // Half the thumb width minus or plus half a slot image. A 68 px thumb over 40 px slots
        // gives 14 and 54. drawThumbnailBitmap adds these to the padding.
        _decalagePaddingSDK11Left = (int) (((_thumbDrawable.getIntrinsicWidth() / 2.0f) - (_imageWitdhForThumbMode / 2.0f) + 0.5f));
        _decalagePaddingSDK11Right = (int) (((_thumbDrawable.getIntrinsicWidth() / 2.0f) + (_imageWitdhForThumbMode / 2.0f) + 0.5f));

        setThumb(_thumbDrawable);
        setThumbOffset(-6);
    }
}
