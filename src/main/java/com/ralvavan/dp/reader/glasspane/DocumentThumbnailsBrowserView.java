/*
 * Shows a document's page thumbnails in a sliding panel built around a two-dimensional pager. In
 * the normal mode each column is an article and each row is one of its pages. In linear paging
 * mode each column is a single-row entry that is mapped back to an article and page through the
 * implementation. initialize stores the implementation and direction flags and creates the item
 * cache, then buildUI samples thumbnail sizes to size the cells and assembles the pager, adapter
 * and optional cursor strip, name strip, resize drag and seek bar. Pager scroll events fan out to
 * the cursor, the names and the seek bar, while cell events go to ThumbnailsItemCache. That cache
 * builds one observable ThumbnailsItemData per cell and pushes selection changes to the
 * SpreadViews observing it; each SpreadView splits a semicolon-separated thumbnail path into
 * PageViews that pair a tappable AsyncThumbnail with a bookmark badge.
 */
package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.LayoutDirectionCompat;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.framework.utils.widgets.directionalpager.Directional2DPager;
import com.ralvavan.framework.utils.widgets.directionalpager.DirectionalPager;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.crypto.AESSimpleDraweeView;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.observer.AFIObservable;
import com.ralvavan.utils.observer.AFIObserver;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Nothing works until initialize has run, because _implementation, _browser and the item cache are
 * null until then and most methods dereference them without checks.
 */
@SuppressLint("ViewConstructor")
public class DocumentThumbnailsBrowserView extends SlidingView implements DirectionalPager.OnScrollChangeListener, UserInterfaceService.Themeable {
    /**
     * Used as raw pixels for the padding and in getBrowserHeight, but passed through dip
     * conversion when given as the pager's cell spacing.
     */
    static final int SPACING = 8;
    /**
     * The seek bar and position label are added only when the adapter has strictly more columns
     * than this, so 33 or more.
     */
    static final int ARTICLES_BEFORE_SEEKBAR = 32;
    protected Directional2DPager _browser;
    private DocumentThumbnailsAdapter _adapter;
    private int _currentPage;
    private int _currentArticle;
    /**
     * Last scroll offset reported by the pager; ArticleNames and BrowserCursor read it in onDraw
     * to place their content under the moving cells.
     */
    private int _currentBrowserScroll;
    private BrowserCursor _pagerCursor;
    private ArticleNames _articleNames;
    private DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation _implementation;
    private TextView _positionTracker;
    private SeekBar _seekBar;
    private String _positionTrackerString;
    private int _maxPagesInArticle;
    /**
     * Holds a column that was requested before the first layout, with -1 meaning nothing is
     * pending; onLayout scrolls to it and resets it to -1.
     */
    private int _gotoArticleBuffer = -1;
    private boolean _browserIsReady = false;
    private boolean _hasArticleNames = false;
    private boolean _reversed = false;
    /**
     * True while the user drags the seek bar, so the pager's scroll callbacks do not move the
     * thumb under the finger.
     */
    private boolean _ignoreBrowserScrolls = false;
    protected LayoutDirectionCompat.Directions _layoutDirection = LayoutDirectionCompat.Directions.LTR;
    protected float _forecedHeight;
    protected float _meanWidth;
    protected float _meanHeight;
    protected ThumbnailsItemCache _thumbnailsItemCache;
    /**
     * A value of 0 means the children cell ratio has not been computed yet; onLayout then computes
     * it from the measured height instead of rescaling the cached value.
     */
    protected float _cacheChildrenCellRatio = 0f;
    protected boolean _enableSeekBar = true;
    protected boolean _enableCursor = true;
    /**
     * Keyed by the sub index that PageView.reuse receives: -1 for a thumbnail shown whole, and 0
     * or 1 for the left and right parts of a split spread. Any other index gives null, which
     * computeBadgeMargins treats as TopLeft.
     */
    HashMap<Integer, BadgePosition> _badgePosition = new HashMap<Integer, BadgePosition>() {
        {
            put(-1, BadgePosition.TopRight);
            put(0, BadgePosition.TopLeft);
            put(1, BadgePosition.TopRight);
        }};
    /**
     * Every pager cell is a SpreadView, and rebinding only hands it the cached item data so it can
     * rebuild its page views.
     */
    DocumentThumbnailsBrowserItemInflater _itemInflater = new DocumentThumbnailsBrowserItemInflater<SpreadView>() {
        @Override
        public void onBindBrowseItemView(SpreadView view, ThumbnailsItemData pageData) {
            view.reuse(pageData);
        }

        @Override
        public SpreadView onCreateItemView(ViewGroup parent, int col, int row) {
            return new SpreadView(parent.getContext(), _implementation);
        }
    };

    public DocumentThumbnailsBrowserView(Context context) {
        this(context, null);
    }

    public DocumentThumbnailsBrowserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DocumentThumbnailsBrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Derives the mean thumbnail size from bounds-only decodes, so no pixel data is loaded, of the
     * first page of up to ten articles. It also scans every article for the largest page count and
     * for any non-empty name. _hasArticleNames is never reset, so once true it stays true across
     * configuration changes.
     */
    private void analyzeThumbnails() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String imagePath;

        int widthSum = 0;
        int heightSum = 0;
        int n = 0;
        // Only the first articles are decoded to estimate the mean thumbnail size
        int max = Math.min(10, _implementation.getArticleCount());
        // Reset here because this method runs again from onConfigurationChanged.
        _maxPagesInArticle = 0;
        for (int i = 0; i < max; i++) {
            _maxPagesInArticle = Math.max(_implementation.getArticlePageCount(i), _maxPagesInArticle);
            _hasArticleNames = _hasArticleNames || !TextUtils.isEmpty(_implementation.getArticleName(i));
            try {
                imagePath = _implementation.getPageThumbPath(i, 0);

                // A path with a semicolon lists several page images; only the first is decoded and
                // its width doubled. A 300x400 first image therefore counts as 600x400.
                if (imagePath.contains(";")) {
                    imagePath = imagePath.substring(0, imagePath.indexOf(';'));
                    InputStream inputStream = InputStreamFactory.getInstance().createInputStream(new File(imagePath));

                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();

                    // A spread thumbnail is made of two pages
                    options.outWidth *= 2;
                } else {
                    InputStream inputStream = InputStreamFactory.getInstance().createInputStream(new File(imagePath));
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                }

                int w = options.outWidth;
                int h = options.outHeight;
                // A failed decode leaves the out sizes at zero or negative, and such entries are
                // left out of the average.
                if (w > 0 && h > 0) {
                    n++;
                    widthSum += w;
                    heightSum += h;
                }
            } catch (Exception e) {
                Log.d("DocThumbBrowser", "Can't get size of image: " + _implementation.getPageThumbPath(i, 0));
                e.printStackTrace();
            }
        }

        // Articles past the sampled ten still count toward the page maximum and the names flag,
        // but their images are never opened.
        for (int i = max; i < _implementation.getArticleCount(); i++) {
            _maxPagesInArticle = Math.max(_implementation.getArticlePageCount(i), _maxPagesInArticle);
            _hasArticleNames = _hasArticleNames || !TextUtils.isEmpty(_implementation.getArticleName(i));
        }

        // The sums are divided as integers before the float assignment, so widths 300 and 301 give
        // a mean of 300. The 256x256 fallback applies when no sample could be read.
        if (n != 0) {
            _meanWidth = widthSum / n;
            _meanHeight = heightSum / n;
        } else {
            _meanHeight = 256;
            _meanWidth = 256;
        }
        computeHeight();
    }

    /**
     * Reduces to mean height divided by height, minus 0.1. buildUI passes the mean height itself,
     * which gives 0.9. A height of 500 with a mean of 400 gives 0.8 - 0.1 = 0.7. Single-page
     * articles always get 1.
     */
    private float computePrefChildrenCellRatio(int height) { // Cell ratio of the pages of an article, based on the mean thumbnail height
        float v = 1f;
        if (_maxPagesInArticle != 1) {
            v = ((1f / (height / _meanHeight)) - 0.1f);
        }
        return v;
    }

    /**
     * Gives the mean thumbnail width as a fraction of the display width, so a mean of 400 on a
     * 1080-pixel-wide display gives about 0.37.
     */
    private float computePrefSelfCellRatio() {
        float v = 1f / (DeviceUtils.getDisplaySize(getContext()).x / _meanWidth);
        return v;
    }

    /**
     * Either strip may be absent depending on buildUI. SRC_ATOP tints the cursor bitmap while
     * keeping its own alpha shape.
     */
    public void adaptForColors(@ColorInt int foregroundColor, @ColorInt int accentColor) {
        if (_articleNames != null) {
            _articleNames._articlesPaint.setColor(foregroundColor);
        }
        if (_pagerCursor != null) {
            _pagerCursor._cursorPaint.setColorFilter(new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP));
        }
    }

    /**
     * The vertical content layout is built inside an instance initializer, and the order there
     * matters. analyzeThumbnails has to run before the pager is sized, because getBrowserHeight
     * and both cell ratios read the mean size. The pager has to exist before BrowserCursor, whose
     * constructor already queries it.
     */
    @SuppressLint("NewApi")
    protected void buildUI() {
        setContentView(new LinearLayout(getContext()) {
            {
                this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                this.setOrientation(LinearLayout.VERTICAL);

                // When reversed the panel slides in from the top instead of the bottom.
                setSlidingSide(_reversed ? Gravity.TOP : Gravity.BOTTOM);
                setContentSizeRatio(1f, 1f);

                analyzeThumbnails();

                // Inflated without attaching, so it can be inserted further down at a position
                // chosen by _reversed.
                _browser = (Directional2DPager) LayoutInflater.from(getContext())
                        .inflate(R.layout.direction2dpager_with_scrollbars, this, false);
                _browser.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getBrowserHeight(), 1f));

                _browser.setLayoutDirectionCompat(_layoutDirection);

                _browser.setPadding(0, SPACING, 0, 0);
                _browser.setCellRatio(computePrefSelfCellRatio());
                _browser.setCellSpacing(Pixels.convertDipsToPixels(SPACING));
                _browser.enableSnap(true);
                _browser.enableCentering(true);
                _browser.enableOverscroll(true, false);
                _browser.setOrientation(DirectionalPager.Orientation.HORIZONTAL, true, false);
                float prefChildrenCellRatio;
                // The starting ratio is cached so later height changes can rescale it by mean
                // height over the new height rather than recomputing it.
                _browser.setChildrenCellRatio(prefChildrenCellRatio = computePrefChildrenCellRatio((int) _meanHeight));
                _cacheChildrenCellRatio = prefChildrenCellRatio;
                _browser.setChildrenCellSpacing(Pixels.convertDipsToPixels(SPACING));
                _browser.enableChildrenSnap(false);
                _browser.enableChildrenCentering(false);
                _browser.enableChildrenOverscroll(false, false);
                _browser.enableChildrenFeatures(true, false);

                _browser.setOnScrollChangeListener(DocumentThumbnailsBrowserView.this);
                // The item cache receives cell selection callbacks and turns them into selected
                // flags on the cached item data.
                _browser.setOnCellChange2DListener(_thumbnailsItemCache);
                _adapter = new DocumentThumbnailsAdapter();
                _browser.setAdapter(_adapter);

                if (_enableCursor) {
                    _pagerCursor = new BrowserCursor(getContext());
                    addView(_pagerCursor);
                }


                if (_hasArticleNames) {
                    _articleNames = new ArticleNames(getContext());
                    addView(_articleNames);
                }

                // Cursor and names were added first. Index 0 puts the pager above them when
                // reversed, and -1 appends it below them otherwise.
                addView(_browser, _reversed ? 0 : -1);

                // The browser can be dragged taller only when some article has more than one page
                // and the document is not in linear paging mode.
                if (_maxPagesInArticle != 1 && !_implementation.isDocumentInLinearPagingMode()) {
                    setOnTouchListener(new OnTouchListener() {
                        float _lastDragY = 0f;

                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {

                            switch (motionEvent.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN:
                                    break;
                                case MotionEvent.ACTION_MOVE: {
                                    // Delta of the raw Y since the previous event, negated when
                                    // reversed so that dragging away from the sliding edge always
                                    // enlarges. Example: height 500 and a drag of -30 gives 530. A
                                    // drag of +200 would give 300, which the max clamps back up to
                                    // the base height.
                                    int dy = (int) (motionEvent.getRawY() - _lastDragY) * (_reversed ? -1 : 1);
                                    int pixels = (int) Math.max(_browser.getHeight() - dy, getBrowserHeight());

                                    _browser.getLayoutParams().height = MeasureSpec.makeMeasureSpec(pixels, MeasureSpec.EXACTLY);
                                    requestLayout();
                                    break;
                                }
                                default:
                                    // Events other than down and move are not consumed, and
                                    // _lastDragY is left unchanged for them.
                                    return false; // don't consume
                            }

                            // Reached for down and move only, so the first move measures its delta
                            // from the touch-down point.
                            _lastDragY = motionEvent.getRawY();
                            return true;
                        }
                    });
                }

                if (_enableSeekBar && _adapter.getColumnCount() > ARTICLES_BEFORE_SEEKBAR) {
                    _positionTrackerString = getContext().getResources().getString(R.string.afdpreader_glasspane_page_position);
                    _seekBar = new SeekBar(getContext()) {
                        {
                            // The 180-degree rotation makes progress run right to left to follow
                            // the pager's direction.
                            if (_layoutDirection == LayoutDirectionCompat.Directions.RTL) {
                                setRotation(180);
                            }
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                            setLayoutParams(params);
                            // The maximum is the column count minus one, so a progress value maps
                            // directly to a column index.
                            setMax(_adapter.getColumnCount() - 1);
                            setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                    // Only changes made by the user scroll the pager, so the
                                    // setProgress call in onScrollChanged does not feed back into
                                    // scrolling.
                                    if (b) {
                                        _browser.scrollToPosition(i);
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    _ignoreBrowserScrolls = true;
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    _ignoreBrowserScrolls = false;
                                }
                            });
                        }
                    };

                    // The label and the seek bar share one row, with the seek bar placed first in
                    // right-to-left layouts. The row goes above the pager when reversed and below
                    // it otherwise.
                    addView(new LinearLayout(getContext()) {
                        {
                            addView(_positionTracker = new TextView(getContext()) {
                                {

                                    setMinEms(4);
                                    setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0) {
                                        {
                                            setMargins(Pixels.convertDipsToPixels(2), 0, 0, 0);
                                        }
                                    });
                                    setGravity(Gravity.CENTER);
                                }
                            });
                            addView(_seekBar, _layoutDirection == LayoutDirectionCompat.Directions.RTL ? 0 : -1);
                        }
                    }, _reversed ? 0 : -1);

                    _browser.setOrientation(DirectionalPager.Orientation.HORIZONTAL, false, false);
                }

            }
        });
    }

    /**
     * Caps the mean height at 512 and scales the width by the same factor, so a mean of 800x1024
     * becomes 400x512. Smaller means pass through unchanged.
     */
    protected void computeHeight() {
        float min = Math.min(_meanHeight, 512);
        if (min != _meanHeight) {
            _meanWidth *= min / _meanHeight;
            _meanHeight = min;
        }
    }

    /**
     * Does nothing before buildUI has created the pager.
     */
    public void configure(final int spacing, final int childrenSpacing, final int velocity) {
        if (_browser != null) {
            _browser.setCellSpacing(spacing);
            _browser.setChildrenCellSpacing(childrenSpacing);
            _browser.setVelocity(velocity);
        }
    }

    /**
     * The extra SPACING matches the top padding set on the pager in buildUI.
     */
    protected float getBrowserHeight() {
        return _meanHeight + SPACING;
    }

    public DocumentThumbnailsBrowserItemInflater getDocumentThumbnailsBrowserItemInflater() {
        return _itemInflater;
    }

    public DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation getImplementation() {
        return _implementation;
    }

    /**
     * Returns a new array each time. After a linear-mode scrollToPageInArticle it holds the linear
     * column and a page of 0.
     */
    public int[] getSelectedItem() {
        return new int[]{_currentArticle, _currentPage};
    }

    /**
     * Must be called once before anything else. The cache is created before buildUI because
     * buildUI registers it as the pager's cell listener.
     */
    void initialize(DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation implementation, boolean reversed, LayoutDirectionCompat.Directions layoutDirection) {
        _implementation = implementation;
        _reversed = reversed;
        _layoutDirection = layoutDirection;
        _thumbnailsItemCache = new ThumbnailsItemCache();
        buildUI();
    }

    /**
     * Rebuilds the cells and schedules a redraw of the pager on the next animation frame.
     */
    public void invalidateAdapter() {
        _adapter.notifyDataSetChanged();
        ViewCompat.postInvalidateOnAnimation(_browser);
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
        setBackgroundColor(theme.getUIBackgroundColor());
        adaptForColors(theme.getTextPrimaryColor(), theme.getAccentColor());
        theme.apply(this);
    }

    /**
     * Runs only when the bar is shown. It restores the base height and rescales the children ratio
     * to match. Example: cached 0.9, mean 400, height 408 gives about 0.882. Outside linear mode
     * it then scrolls each column's inner pager back to its first row, re-centres on the stored
     * selection and refreshes the selected flags.
     */
    public void onBarFadeIn(final boolean show) {
        if (_browser != null && show) {
            int pixels = (int) getBrowserHeight();
            _browser.getLayoutParams().height = MeasureSpec.makeMeasureSpec(pixels, MeasureSpec.EXACTLY);
            _browser.setChildrenCellRatio(_cacheChildrenCellRatio * (_meanHeight / pixels));
            requestLayout();

            if (!_implementation.isDocumentInLinearPagingMode()) {
                for (int i = 0; i < _browser.getChildCount(); i++) {
                    ((DirectionalPager) _browser.getChildAt(i)).scrollToPosition(0);
                }
            }

            _browser.scrollTo2DPosition(_currentArticle, _currentPage);
            _thumbnailsItemCache.updateVisibleItem(_currentArticle, _currentPage);
        }
    }

    /**
     * The display size and thumbnail sample can change here, so the mean size and both ratios are
     * recomputed. The children ratio is set once raw and then rescaled for the base height, which
     * includes SPACING.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        analyzeThumbnails();
        if (_browser != null) {
            float prefChildrenCellRatio;
            _browser.setChildrenCellRatio(_cacheChildrenCellRatio = (prefChildrenCellRatio = computePrefChildrenCellRatio((int) _meanHeight)));
            _browser.setCellRatio(computePrefSelfCellRatio());
            int pixels = (int) getBrowserHeight();
            _browser.getLayoutParams().height = MeasureSpec.makeMeasureSpec(pixels, MeasureSpec.EXACTLY);
            _browser.setChildrenCellRatio(_cacheChildrenCellRatio * (_meanHeight / pixels));
            requestLayout();
        }
        _adapter.notifyDataSetChanged();

        _browser.requestLayout();
    }

    /**
     * The first layout marks the pager ready, then applies any column buffered by
     * scrollToPageInArticle, including the cursor offset.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        _browserIsReady = true;

        if (_gotoArticleBuffer != -1) {
            _browser.scrollToPosition(_gotoArticleBuffer);

            if (_pagerCursor != null) {
                _pagerCursor.updateDocumentArticleOffset(_gotoArticleBuffer);
            }
            _gotoArticleBuffer = -1;
        }

        if (changed) {
            // On the first changed layout the ratio comes from the pager's measured height. Later
            // layouts rescale the cached ratio by mean height over measured height.
            if (_cacheChildrenCellRatio == 0f) {
                float prefChildrenCellRatio;
                _browser.setChildrenCellRatio(_cacheChildrenCellRatio = (prefChildrenCellRatio = computePrefChildrenCellRatio(_browser.getMeasuredHeight())));
                _browser.setCellRatio(computePrefSelfCellRatio());
            } else {
                _browser.setChildrenCellRatio(_cacheChildrenCellRatio * (_meanHeight / _browser.getMeasuredHeight()));
            }


            // Re-applies the stored selection through the cache so selected flags survive a layout
            // change.
            int[] selection = getSelectedItem();
            _thumbnailsItemCache.onCellSelected(selection[0], selection[1], _browser.getSelectedView());

            _adapter.notifyDataSetChanged();
            if (_pagerCursor != null) {
                _pagerCursor.updateDocumentArticleOffset(_currentArticle);
            }
        }
    }

    /**
     * The position is a column index. The label shows it 1-based with the total, so column 0 of 40
     * reads as position 1 of 40.
     */
    @Override
    public void onScrollChanged(int position, int scroll, DirectionalPager pager) {
        _currentBrowserScroll = scroll;
        if (_pagerCursor != null) {
            _pagerCursor.onScrollChanged(position, scroll, pager);
        }
        if (_articleNames != null) {
            _articleNames.onScrollChanged(position, scroll, pager);
        }
        if (_seekBar != null) {
            _positionTracker.setText(String.format(_positionTrackerString, position + 1, _adapter.getColumnCount()));
            if (!_ignoreBrowserScrolls) {
                _seekBar.setProgress(position);
            }
        }
        getSelectedItem();
    }

    /**
     * In linear paging mode the page becomes a single column index equal to the sum of page counts
     * of all earlier articles plus the page. Example: counts 3, 2, 4 with article 2, page 1 give
     * column 3 + 2 + 1 = 6 and page 0.
     */
    public void scrollToPageInArticle(int articleIndex, int pageIndex, boolean animated) {
        if (_implementation.isDocumentInLinearPagingMode()) {
            int thumbsCount = 0;
            int localArticleIndex = articleIndex;
            if (localArticleIndex > 0) {
                localArticleIndex--;

                while (localArticleIndex >= 0) {
                    thumbsCount += _implementation.getArticlePageCount(localArticleIndex);
                    localArticleIndex--;
                }
            }

            articleIndex = pageIndex + thumbsCount;
            pageIndex = 0;
        }

        // The pager scrolls only when the target differs from the stored selection, but the
        // selected flags are refreshed either way below.
        if (_currentArticle != articleIndex || _currentPage != pageIndex) {
            if (_browserIsReady) {
                if (animated) {
                    _browser.smoothScrollTo2DPostion(articleIndex, pageIndex);
                } else {
                    _browser.scrollTo2DPosition(articleIndex, pageIndex);
                }
            } else {
                // Before the first layout only the column is buffered; onLayout scrolls to it
                // without a row.
                _gotoArticleBuffer = articleIndex;
            }

            if (_pagerCursor != null) {
                _pagerCursor.updateDocumentArticleOffset(articleIndex);
            }

            _currentPage = pageIndex;
            _currentArticle = articleIndex;
        }


        // Creates the target item in the cache if needed and marks it as the only selected item.
        _thumbnailsItemCache.updateVisibleItem(articleIndex, pageIndex);
    }

    public void setBadgePositionForThumbnailIndex(int thumbnailIndex, BadgePosition openingMode) {
        _badgePosition.put(thumbnailIndex, openingMode);
    }

    /**
     * A disabled implementation forces GONE whatever visibility is requested.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(_implementation.isEnable() ? visibility : View.GONE);
    }

    public enum BadgePosition {TopLeft, TopRight, BottomLeft, BottomRight}

    /**
     * Item views observe their ThumbnailsItemData, so selection changes reach them through
     * updateModel.
     */
    public interface DocumentThumbnailsBrowserItemInterface extends AFIObserver<ThumbnailsItemData> {
        void reuse(ThumbnailsItemData data);
    }

    /**
     * Creates cells and rebinds recycled ones; the view type must be both a View and an observer
     * of item data.
     */
    public interface DocumentThumbnailsBrowserItemInflater<T extends View & DocumentThumbnailsBrowserItemInterface> {
        void onBindBrowseItemView(T convert, ThumbnailsItemData item);

        T onCreateItemView(ViewGroup parent, int col, int row);
    }

    /**
     * Draws each visible column's name as text centred over its cell, following the pager's
     * scroll.
     */
    class ArticleNames extends android.view.View implements DirectionalPager.OnScrollChangeListener {
        TextPaint _articlesPaint;

        public ArticleNames(Context context) {
            super(context);
            _articlesPaint = new TextPaint() {
                {
                    setColor(Color.WHITE);
                    setAntiAlias(true);
                }
            };
            _articlesPaint.setTextSize(Pixels.convertDipsToPixels(12));

            if (!_reversed) {
                setPadding(0, SPACING, 0, 0);
            } else {
                setPadding(0, 0, 0, SPACING);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);


            int scroll = _currentBrowserScroll;

            // Iterates from the first visible position up to, but not including, the last visible
            // position.
            for (int range = _browser.getFirstVisiblePosition(); range < _browser.getLastVisiblePosition(); range++) {
                String articleName = _adapter.getColumnName(range);
                if (!TextUtils.isEmpty(articleName)) {
                    // Names longer than the cell width minus 16 pixels are cut with an ellipsis at
                    // the end.
                    CharSequence name = TextUtils.ellipsize(articleName, _articlesPaint, _browser.getMeasuredCellSize() - 16, TextUtils.TruncateAt.END);
                    // In right-to-left layouts the pager's width is added to the column's scroll
                    // offset.
                    int w = _browser.getScrollOffsetFromPosition(range) + (_browser.getLayoutDirectionCompat() == LayoutDirectionCompat.Directions.RTL ? _browser.getWidth() : 0);
                    // Centres the text over the cell. Example: offset 800, scroll 600, minimum
                    // scroll 0, cell 300 and text width 100 give x = 800 - 600 + 150 - 50 = 300.
                    int left = -scroll + w - _browser.getMeasuredMinimumScroll()
                            + _browser.getMeasuredCellSize() / 2 - (int) _articlesPaint.measureText(name.toString()) / 2;
                    // Ascent is negative, so subtracting it puts the top of the glyphs at the top
                    // padding.
                    canvas.drawText(name.toString(), left, getPaddingTop() - _articlesPaint.ascent(), _articlesPaint);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is fixed to one line of text plus padding, whatever the parent offers.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) _articlesPaint.getFontSpacing() + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
        }

        @Override
        public void onScrollChanged(int col, int row, DirectionalPager pager) {
            invalidate();
        }
    }

    /**
     * Draws the current-page marker bitmap under the selected column and moves it with the pager's
     * scroll.
     */
    class BrowserCursor extends android.view.View implements DirectionalPager.OnScrollChangeListener {
        Paint _cursorPaint;
        Drawable _cursorDrawable;
        /**
         * Stays -1 only until the constructor calls updateDocumentArticleOffset(0), which already
         * reads _browser.
         */
        int _currentDocumentArticleOffset = -1;

        public BrowserCursor(Context context) {
            super(context);
            _cursorPaint = new Paint();
            _cursorDrawable = AQViewUtils.getDrawable(context, R.drawable.afdpreader_current_page);

            if (!_reversed) {
                setPadding(0, SPACING, 0, 0);
            } else {
                setPadding(0, 0, 0, SPACING);
            }

            updateDocumentArticleOffset(0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int scroll = _currentBrowserScroll;

            // Centres the marker drawable horizontally within a cell, before the column offset and
            // scroll are applied.
            int left = -_browser.getMeasuredMinimumScroll() + _browser.getMeasuredCellSize() / 2 - _cursorDrawable.getIntrinsicWidth() / 2;
            int w = _currentDocumentArticleOffset;
            if (!_reversed) {
                // The marker resource must be a BitmapDrawable, or this cast throws.
                canvas.drawBitmap(((BitmapDrawable) _cursorDrawable).getBitmap(), -scroll + left + w, getPaddingTop(), _cursorPaint);
            } else {
                // When reversed, the marker is rotated 180 degrees around its own centre so it
                // points toward the pager on the other side.
                canvas.save();
                canvas.rotate(180, w + -scroll + left + _cursorDrawable.getIntrinsicWidth() / 2f, getPaddingTop() + _cursorDrawable.getIntrinsicHeight() / 2f);
                canvas.drawBitmap(((BitmapDrawable) _cursorDrawable).getBitmap(), w + -scroll + left, getPaddingTop(), _cursorPaint);
                canvas.restore();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is fixed to the marker's intrinsic height plus padding.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(_cursorDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
        }

        @Override
        public void onScrollChanged(int col, int row, DirectionalPager pager) {
            invalidate();
        }

        /**
         * Stores the marker's horizontal position as a scroll offset. In right-to-left layouts it
         * uses the previous position and adds the pager's width.
         */
        public void updateDocumentArticleOffset(int currentAbsoluteArticlePosition) {
            _currentDocumentArticleOffset = _browser.getScrollOffsetFromPosition(currentAbsoluteArticlePosition + (_layoutDirection == LayoutDirectionCompat.Directions.RTL ? -1 : 0)) + (_layoutDirection == LayoutDirectionCompat.Directions.RTL ? _browser.getWidth() : 0);
            invalidate();
        }
    }

    /**
     * Adapter d'articles
     */
    class DocumentThumbnailsAdapter extends Directional2DPager.BaseAdapter2D {

        /**
         * Linear mode shows one single-row column per entry, counting the articles plus the
         * implementation's vertical pages.
         */
        @Override
        public int getColumnCount() {
            return _implementation.isDocumentInLinearPagingMode() ? _implementation.getArticleCount() + _implementation.countVerticalPages() : _implementation.getArticleCount();
        }

        public String getColumnName(int col) {
            // In linear mode the column maps back to its article, so every page column of a named
            // article carries that article's name.
            int[] indexes = !_implementation.isDocumentInLinearPagingMode() ? new int[]{col} : _implementation.getPagerIndexOfLinearPageIndex(col);
            String string = _implementation.getArticleName(indexes[0]);
            return string;
        }

        @Override
        public int getRowCount(int col) {
            return !_implementation.isDocumentInLinearPagingMode() ? _implementation.getArticlePageCount(col) : 1;
        }

        @Override
        public android.view.View getView(final int col, final int row, android.view.View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getDocumentThumbnailsBrowserItemInflater().onCreateItemView(parent, col, row);
            }

            getDocumentThumbnailsBrowserItemInflater().onBindBrowseItemView(convertView, (_thumbnailsItemCache.getItem(col, row)));

            return convertView;
        }
    }

    /**
     * A thumbnail image loaded from a file, fading in over 100 ms and fitted and centred. A press
     * that lasts past the tap timeout darkens the touched page, and lifting the finger navigates
     * to it.
     */
    public static class AsyncThumbnail extends AESSimpleDraweeView {
        Matrix _transformMatrix = new Matrix();
        RectF _reusableRectA = new RectF();
        RectF _reusableRectB = new RectF();
        float[] _tmpCoords = new float[4];
        Paint _asyncSharedPaint = new Paint() {
            {
                // Semi-transparent black overlay used for the press highlight.
                this.setColor(0x80000000);
            }
        };

        DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation _implementation;

        boolean _hasDown = false;

        int _col;
        int _row;
        int _spreadPages;
        int _uniquePageInSpread;
        /**
         * The page of a multi-page spread that is under the finger, or -1 when the touch fell
         * outside the image.
         */
        int _highlightedSpread;

        public AsyncThumbnail(Context context, DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation implementation) {
            super(context);
            _implementation = implementation;

            setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources()).
                    setFadeDuration(100).
                    setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER).build());
        }

        /**
         * Maps the actual image bounds onto the view rectangle; it is recomputed whenever layout
         * changes the view size.
         */
        private void updateMatrix() {
            getHierarchy().getActualImageBounds(_reusableRectA);
            _reusableRectB.set(0, 0, getWidth(), getHeight());
            _transformMatrix.setRectToRect(_reusableRectA, _reusableRectB, Matrix.ScaleToFit.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Draws only after the delayed runnable has set _hasDown. A single-page image is
            // darkened whole; a spread gets only its touched slice. Example: image 600 wide, two
            // pages, highlight 1 darkens from left + 300 to left + 600.
            if (_hasDown && _highlightedSpread != -1) {
                getHierarchy().getActualImageBounds(_reusableRectA);
                _transformMatrix.mapRect(_reusableRectB, _reusableRectA);

                if (_spreadPages == 1) {
                    canvas.drawRect(_reusableRectB, _asyncSharedPaint);
                } else {
                    float singlePageWidth = _reusableRectB.width() / _spreadPages;
                    canvas.drawRect((int) (singlePageWidth * _highlightedSpread) + _reusableRectB.left, _reusableRectB.top, (int) (singlePageWidth * (_highlightedSpread + 1)) + _reusableRectB.left, _reusableRectB.bottom, _asyncSharedPaint);
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            if (changed) {
                updateMatrix();
            }
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            boolean intercepted = false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                intercepted = true;

                // For spreads, the touch is mapped through the matrix and shifted by the image's
                // left edge. If it lands inside the image, the page index is x divided by the page
                // width: 450 / (600 / 2) gives page 1. Outside the image it stays -1.
                if (_spreadPages > 1) {
                    _highlightedSpread = -1;
                    _tmpCoords[0] = event.getX();
                    _tmpCoords[1] = event.getY();
                    _transformMatrix.mapPoints(_tmpCoords, 0, _tmpCoords, 0, 1);
                    getHierarchy().getActualImageBounds(_reusableRectA);
                    _tmpCoords[0] -= _reusableRectA.left;

                    int width = (int) _reusableRectA.width();
                    if (_tmpCoords[0] > 0 && _tmpCoords[0] < width) {
                        if (_tmpCoords[1] > 0 && _tmpCoords[1] < _reusableRectA.height()) {
                            _highlightedSpread = (int) (_tmpCoords[0] / ((float) width / _spreadPages));
                        }
                    }
                }

                // The highlight waits for the tap timeout so quick taps and scroll starts do not
                // flash the overlay.
                postDelayed(_goDownRunnable, ViewConfiguration.getTapTimeout());

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                _hasDown = false;
                removeCallbacks(_goDownRunnable);

                // A whole spread goes to the page under the finger. A page split out of a spread
                // goes to its own index. Anything else opens the cell's page directly.
                if (_uniquePageInSpread == -1 && _spreadPages > 1) {
                    _implementation.goToPageInSpreadInArticle(_col, _row, _highlightedSpread);
                } else if (_uniquePageInSpread != -1) {
                    _implementation.goToPageInSpreadInArticle(_col, _row, _uniquePageInSpread);
                } else {
                    _implementation.goToPageInArticle(_col, _row);
                }

                invalidate();
                intercepted = true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                _hasDown = false;
                removeCallbacks(_goDownRunnable);
                invalidate();
                intercepted = true;
            }

            // Down, up and cancel are always consumed, so only other actions reach the superclass.
            return intercepted || super.onTouchEvent(event);
        }

        Runnable _goDownRunnable = new Runnable() {
            @Override
            public void run() {
                _hasDown = true;
                invalidate();
            }
        };

        /**
         * A sub of -1 means this image shows the whole item; otherwise it is this image's index
         * within a split spread.
         */
        void reuse(DocumentThumbnailsBrowserView.ThumbnailsItemData item, File file, int spreads, int sub) {
            _col = item.col;
            _row = item.row;
            _spreadPages = spreads;
            _uniquePageInSpread = sub;

            setImageURI(Uri.fromFile(file));
        }
    }

    /**
     * Stacks a 24dp outline copy of the icon behind an 18dp centred copy, both tinted from the
     * theme's accent colour.
     */
    public class BadgeView extends FrameLayout {
        SimpleDraweeView _badge;
        SimpleDraweeView _badgeOutline;

        public BadgeView(Context context, final UserInterfaceService.Theme theme) {
            super(context);

            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final int dpNormal = Pixels.convertDipsToPixels(18), dpOutline = Pixels.convertDipsToPixels(24);
            addView(_badgeOutline = new SimpleDraweeView(context) {
                {
                    setColorFilter(AQColorUtils.outlineColor(theme.getAccentColor()));

                    setLayoutParams(new FrameLayout.LayoutParams(dpOutline, dpOutline));
                }
            });
            addView(_badge = new SimpleDraweeView(context) {
                {
                    setColorFilter(theme.getAccentColor());

                    setLayoutParams(new FrameLayout.LayoutParams(dpNormal, dpNormal, Gravity.CENTER));
                }
            });
        }

        /**
         * Both layers get the same icon so the outline traces the badge's shape.
         */
        void setImageResource(int resId) {
            _badge.setImageResource(resId);
            _badgeOutline.setImageResource(resId);
            _badge.requestLayout();
        }

        public void setImageUri(Uri uri) {
            _badge.setImageURI(uri);
            _badgeOutline.setImageURI(uri);
        }
    }

    /**
     * Pairs a thumbnail with a bookmark badge. The badge margins follow the image's actual bounds,
     * so they are recomputed once the final image arrives.
     */
    public class PageView extends FrameLayout {
        AsyncThumbnail _thumb;
        BadgeView _badge;
        ThumbnailsItemData _data;
        BadgePosition _position;

        File icon;

        public PageView(Context context, DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation implementation) {
            super(context);

            addView(_thumb = new AsyncThumbnail(context, implementation));
            addView(_badge = new BadgeView(context, implementation.getTheme()));

            _thumb.setListener(new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                    // The bounds are written into the shared item data, which every PageView bound
                    // to the same item also writes to.
                    _thumb.getHierarchy().getActualImageBounds(_data._imageBounds);
                    computeBadgeMargins(_position);

                    // Re-lays out this view directly, so the new badge margins take effect without
                    // waiting for a parent layout pass.
                    reLayoutChildren(PageView.this);
                }
            });

            // Uses the implementation's bookmark icon file when there is one, otherwise the
            // built-in drawable.
            icon = implementation.getBookmarkIcon();
            if (icon != null) {
                _badge.setImageUri(Uri.fromFile(icon));
            } else {
                _badge.setImageResource(R.drawable.ic_bookmark_white_24dp);
            }
        }

        /**
         * Places the badge at the chosen corner of the displayed image, with null treated as
         * TopLeft. For right and bottom corners, right minus width equals the left gap and bottom
         * minus height equals the top gap. Fit-centre leaves equal gaps, so a 300-wide view
         * showing an image from 50 to 250 gets a right margin of 50.
         */
        private void computeBadgeMargins(BadgePosition position) {
            if (position == null) {
                position = BadgePosition.TopLeft;
            }

            switch (position) {
                case TopRight: {
                    setMargins(_badge, 0, (int) _data._imageBounds.top, (int) (_data._imageBounds.right - _data._imageBounds.width()), 0, Gravity.TOP | Gravity.RIGHT);
                    break;
                }
                case TopLeft: {
                    setMargins(_badge, (int) _data._imageBounds.left, (int) _data._imageBounds.top, 0, 0, Gravity.TOP | Gravity.LEFT);
                    break;
                }
                case BottomLeft: {
                    setMargins(_badge, (int) _data._imageBounds.left, 0, 0, (int) (_data._imageBounds.bottom - _data._imageBounds.height()), Gravity.BOTTOM | Gravity.LEFT);
                    break;
                }
                case BottomRight: {
                    setMargins(_badge, 0, 0, (int) (_data._imageBounds.right - _data._imageBounds.width()), (int) (_data._imageBounds.bottom - _data._imageBounds.height()), Gravity.BOTTOM | Gravity.RIGHT);
                    break;
                }
            }
        }

        /**
         * Measures again at the current measured size and lays out at the current position.
         */
        private void reLayoutChildren(View layout) {
            layout.measure(MeasureSpec.makeMeasureSpec(layout.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(layout.getMeasuredHeight(), MeasureSpec.EXACTLY));
            layout.layout(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
        }

        /**
         * The badge position comes from _badgePosition for this sub index. Until the new image
         * loads, the margins use whatever bounds the shared item data already holds.
         */
        void reuse(DocumentThumbnailsBrowserView.ThumbnailsItemData item, File file, int spreads, int sub) {
            _data = item;
            RectF imgBounds = new RectF();


            computeBadgeMargins(_position = _badgePosition.get(sub));

            _thumb.getHierarchy().getActualImageBounds(imgBounds);


            // The bookmark check includes the sub index, so each half of a split spread can show
            // its own badge.
            _badge.setVisibility(_thumb._implementation.isBookmarked(item.col, item.row, sub) ? VISIBLE : GONE);

            _thumb.reuse(item, file, spreads, sub);
        }

        /**
         * Changes only views whose layout params are FrameLayout params and leaves any other view
         * untouched.
         */
        public void setMargins(View v, int l, int t, int r, int b, int gravity) {
            if (v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
                p.gravity = gravity;
                p.setMargins(l, t, r, b);
                v.requestLayout();
            }
        }
    }

    /**
     * A horizontal row of equally weighted PageViews, one per image named in the item's thumbnail
     * path.
     */
    public class SpreadView extends LinearLayout implements DocumentThumbnailsBrowserItemInterface {
        ThumbnailsItemData _data;
        DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation _implementation;

        public SpreadView(Context context, DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation implementation) {
            super(context);
            _implementation = implementation;
        }

        public void addThumbView() {
            PageView thumb = new PageView(getContext(), _implementation);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            addView(thumb);
        }

        /**
         * Joins the image bounds of every page, shifting each by the widths of the images before
         * it. Example: two pages with bounds 10..140 give 10..140 and 140..270, so the union is
         * 10..270.
         */
        public RectF getImageBounds() {
            RectF bounds = new RectF();
            if (_data.thumbnail.contains(";")) {
                String[] bad = _data.thumbnail.split(";");
                float ofs = 0;
                for (int i = 0; i < bad.length; i++) {
                    RectF rectF = new RectF();
                    PageView view;

                    view = getThumbAt(i);
                    view._thumb.getHierarchy().getActualImageBounds(rectF);
                    float o = rectF.right;
                    float w = rectF.left;
                    rectF.left += ofs;
                    rectF.right += ofs;

                    bounds.union(rectF);
                    ofs += o - w;
                }
            } else {
                getThumbAt(0)._thumb.getHierarchy().getActualImageBounds(bounds);
            }
            return bounds;
        }

        /**
         * Uses the same shifting as getImageBounds but returns the bounds for page i alone. An i
         * past the last page returns the last computed bounds.
         */
        public RectF getImageBounds(int i) {
            RectF bounds = new RectF();
            if (_data.thumbnail.contains(";")) {
                String[] bad = _data.thumbnail.split(";");
                float ofs = 0;
                for (int j = 0; j < bad.length; j++) {
                    PageView view;

                    view = getThumbAt(j);
                    view._thumb.getHierarchy().getActualImageBounds(bounds);
                    float o = bounds.right;
                    float w = bounds.left;
                    bounds.left += ofs;
                    bounds.right += ofs;
                    ofs += o - w;
                    if (i == j) {
                        return bounds;
                    }
                }
            } else {
                getThumbAt(0)._thumb.getHierarchy().getActualImageBounds(bounds);
                return bounds;
            }
            return bounds;
        }

        public PageView getThumbAt(int i) {

            // Every child is added by addThumbView, so the cast holds.
            return (PageView) getChildAt(i);
        }

        public int getThumbCount() {
            return getChildCount();
        }

        /**
         * Unregisters from the item so it stops holding a reference to a detached view.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (_data != null) {
                _data.removeObserver(this);
            }
        }

        /**
         * Moves the observer registration from the old item to the new one, then rebuilds the
         * children. Example: "a.jpg;b.jpg" gives two visible PageViews bound with spreads 1 and
         * subs 0 and 1. Extra PageViews are hidden and temporarily detached instead of removed, so
         * they can be reused later.
         */
        @Override
        public void reuse(ThumbnailsItemData item) {
            if (_data != null && _data != item) {
                _data.removeObserver(this);

            }

            if (item != null && _data != item) {
                item.addObserver(this);
            }
            _data = item;

            if (item.thumbnail.contains(";")) {
                String[] bad = item.thumbnail.split(";");

                int expectedCount = bad.length;
                for (int i = getThumbCount(); i < expectedCount; i++) {
                    addThumbView();
                }

                for (int i = expectedCount; i < getThumbCount(); i++) {
                    getThumbAt(i).setVisibility(GONE);
                    getThumbAt(i).onStartTemporaryDetach();
                }

                PageView thumb;
                for (int i = 0; i < expectedCount; i++) {
                    getThumbAt(i).setVisibility(VISIBLE);
                    getThumbAt(i).onFinishTemporaryDetach();

                    thumb = getThumbAt(i);
                    thumb.reuse(item, new File(bad[i]), 1, i);
                }
            } else {
                if (getThumbCount() == 0) {
                    addThumbView();
                } else if (getThumbCount() > 1) {
                    for (int i = 1; i < getThumbCount(); i++) {
                        getThumbAt(i).setVisibility(GONE);
                        getThumbAt(i).onStartTemporaryDetach();
                    }
                }

                getThumbAt(0).onFinishTemporaryDetach();
                getThumbAt(0).setVisibility(VISIBLE);
                getThumbAt(0).reuse(item, new File(item.thumbnail), item.spreadPages, -1);
            }
        }

        /**
         * Called from notifyObservers. Because _data is already the same item when reuse runs,
         * reuse neither adds nor removes observers, so the set being iterated is not modified.
         */
        @Override
        public void updateModel(ThumbnailsItemData model) {
            _data = model;
            reuse(model);
        }
    }

    /**
     * Cache of item data keyed by "col/row" of the pager cell. Nothing in the shown code removes
     * entries, so it grows as cells are visited.
     */
    public class ThumbnailsItemCache implements Directional2DPager.OnCellChange2DListener {
        Map<String, ThumbnailsItemData> _items = new HashMap<>();

        @Override
        public void onCellSelected(int col, int row, android.view.View v) {
            // Ignores the selected cell and re-applies the stored selection instead.
            int[] indexes = getSelectedItem();
            updateVisibleItem(indexes[0], indexes[1]);
        }

        @Override
        public void onCellCentered(int col, int row, android.view.View v) {
            getSelectedItem();
        }

        public ThumbnailsItemData getItem(int col, int row) {
            String key = col + "/" + row;
            ThumbnailsItemData data = _items.get(key);

            if (data == null) {
                // In linear mode the key keeps the linear column, such as "6/0", while the stored
                // col and row are the mapped article and page.
                int[] pageIndex = !_implementation.isDocumentInLinearPagingMode() ? new int[]{col, row} : _implementation.getPagerIndexOfLinearPageIndex(col);
                Page page = _implementation.getPage(pageIndex[0], pageIndex[1]);
                String path = _implementation.getPageThumbPath(pageIndex[0], pageIndex[1]);

                int spreadPages = 1;
                // A spread's page count is asked for only when the page is a spread; otherwise it
                // stays 1.
                if (_implementation.isSpread(pageIndex[0], pageIndex[1])) {
                    spreadPages = _implementation.getSpreadPageCount(pageIndex[0], pageIndex[1]);
                }

                data = new ThumbnailsItemData();
                data.id = key;
                data.page = page;
                data.thumbnail = path;
                data.col = pageIndex[0];
                data.row = pageIndex[1];
                data.spreadPages = spreadPages;
                data._parent = DocumentThumbnailsBrowserView.this;

                _items.put(key, data);
            }

            return data;
        }

        /**
         * Makes every cached item rebind the views observing it.
         */
        public void updateItems() {
            for (ThumbnailsItemData data : _items.values()) {
                data.notifyObservers();
            }
        }

        /**
         * Marks one item as selected and clears every other cached item. Every item is notified,
         * so the cost grows with the cache size.
         */
        public void updateVisibleItem(int col, int row) {
            ThumbnailsItemData item = getItem(col, row);
            item._isSelectedItem = true;
            item.notifyObservers();

            for (ThumbnailsItemData data : _items.values()) {
                if (data != item) {
                    data._isSelectedItem = false;
                    data.notifyObservers();
                }
            }
        }

    }

    /**
     * Observable data for one cell. The observer set is synchronized and holds at most one entry
     * per observer.
     */
    public class ThumbnailsItemData implements AFIObservable {
        public boolean _isSelectedItem;
        public int row;
        public int col;

        public String id;
        public String thumbnail;
        public int spreadPages;
        public Page page;
        public RectF _imageBounds = new RectF();

        public DocumentThumbnailsBrowserView _parent;

        private final Set<AFIObserver> _observers = new HashSet<>();

        @Override
        public void addObserver(AFIObserver observer) {
            synchronized (_observers) {
                _observers.add(observer);
            }
        }

        @Override
        public void notifyObservers() {
            // Observers run while the lock is held and the set is being iterated, so an observer
            // must not add or remove observers on the same item.
            synchronized (_observers) {
                for (AFIObserver observer : _observers) {
                    observer.updateModel(this);
                }
            }
        }

        @Override
        public void removeObserver(AFIObserver observer) {
            synchronized (_observers) {
                _observers.remove(observer);
            }
        }
    }
}
