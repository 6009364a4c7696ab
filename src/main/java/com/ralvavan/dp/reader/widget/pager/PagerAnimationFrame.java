/*
 * Animates a transition between two document positions by building a strip of page thumbnails and
 * scrolling across it once, with touch input swallowed. The constructor turns the two positions
 * into Position objects, and ThumbsAdapter walks them with PageIterator to collect Items, skipping
 * the middle of long ranges. onMeasure sizes cells and padding from a reference item chosen by the
 * adapter and may set _margins, which getStartScroll and getEndScroll then use. onLayout jumps to
 * the start offset on the first layout and, after a short delay, scrolls to the end offset,
 * reporting start and end to the AnimationListener.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.framework.utils.view.LayoutDirectionCompat;
import com.ralvavan.framework.utils.widgets.directionalpager.DirectionalPager;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.crypto.AESSimpleDraweeView;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * DirectionalPager that plays one transition; its adapter, orientation and direction are set once
 * in the constructor.
 */
@SuppressLint("ViewConstructor")
public class PagerAnimationFrame extends DirectionalPager {

    public static final boolean DEBUG_SLOWER = false;
    // Speed for each page in ms.
    public static final int ANIM_TIME_PER_PAGE = 100;
    public static final boolean DEBUG_SCROLL_MANUALLY = false;
    public static final boolean DEBUG = false;
    /**
     * Widest range, in pages or articles, that PageIterator shows in full; wider ranges keep the
     * first MAX_ANIMATED_PAGES / 2 steps and the last MAX_ANIMATED_PAGES / 2 + 1.
     */
    public static final int MAX_ANIMATED_PAGES = 6;
    AVEDocument _doc;
    ThumbsAdapter _adapter;
    Animation.AnimationListener _animationListener;
    boolean _animationStarted = false;
    /**
     * Raw starting spread as passed, so -1 is kept here even though the constructor maps its local
     * copy to 0.
     */
    int _startingSpread;
    /**
     * True when the from position sorts after the to position, so the scroll runs from the end of
     * the adapter list back to its start.
     */
    boolean _reversed = false;
    /**
     * Half the space left beside a single page when its spread is too wide for the view; -1 until
     * onMeasure finds that case, and not reset afterwards.
     */
    int _margins = -1;

    /**
     * The first three position arguments build the from position and the last three the to
     * position; -1 page and spread values are replaced by defaults before comparing them.
     */
    @SuppressLint("NewApi")
    public PagerAnimationFrame(Context context, AVEDocument doc, int targetArticle, int targetPage, int startingSpread, int currentAtricle, int currentPage, int currentSpread) {
        super(context);

        this.setRecycleBin(new RecycleBin());

        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Vertical only when both positions lie in the same article, matching PageIterator, which
        // then walks pages instead of articles.
        this.setOrientation(targetArticle == currentAtricle ? Orientation.VERTICAL : Orientation.HORIZONTAL, false, false);
        setCellSpacing(4);
        this.enableSnap(false);
        // The scroller eases in and out over the one programmatic scroll started in onLayout.
        _scroller = new OverScroller(context, new AccelerateDecelerateInterpolator());

        _startingSpread = startingSpread;
        _doc = doc;
        // A missing page index (-1) means page 0.
        if (currentPage == -1) {
            currentPage = 0;
        }
        Page to = doc.getPage(context, currentAtricle, currentPage);

        // Only the local copy is normalised; _startingSpread keeps -1.
        if (startingSpread == -1) {
            startingSpread = 0;
        }


        int defaultTo;
        // When the to page is a Spread of more than one page, the default spread index is its last
        // page, e.g. 1 for a two-page spread; otherwise 0.
        defaultTo = isSpreadAndNotADesignError(to) ? (((Spread) to).getPages().size() - 1) : 0;


        // In right-to-left mode a from article after the to article, or in left-to-right mode one
        // at or before it, resets the default to the spread's first page.
        if (doc.isRightToLeftMode() ? targetArticle > currentAtricle : targetArticle <= currentAtricle) {
            defaultTo = 0;
        }
        currentSpread = currentSpread == -1 ? defaultTo : currentSpread;
        // Find direction.
        Position from = new Position(targetArticle, targetPage, startingSpread);
        Position to1 = new Position(currentAtricle, currentPage, currentSpread);
        // Example: from (2,0,0) and to (1,4,0) compare as 1000000 - 4000 > 0, so the strip is
        // played from its end back to its start.
        _reversed = from.compareTo(to1) > 0;

        setLayoutDirectionCompat(doc.isRightToLeftMode() ? LayoutDirectionCompat.Directions.RTL : LayoutDirectionCompat.Directions.LTR);
        // Right-to-left mode makes the iterator step backward through spreads.
        _adapter = new ThumbsAdapter(from, to1, doc.isRightToLeftMode());
        this.setAdapter(_adapter);
    }

    /**
     * True only for a Spread with more than one page; a one-page Spread is handled as a plain
     * page.
     */
    private static boolean isSpreadAndNotADesignError(Page page) {
        return page instanceof Spread && ((Spread) page).getPages().size() > 1;
    }

    /**
     * Returns the thumbnail path, falling back to the preview path when it is null or empty, and
     * null for a null page.
     */
    private static String getPageThumbPath(Page page) {
        String path = page != null
                ? page.getThumbnailFilePath() : null;
        path = TextUtils.isEmpty(path) && page != null ? page.getPreviewFilePath()
                : path;
        return path;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);


        // Only the first layout sets up the animation; the flag is set right after posting, so
        // later layouts don't restart it.
        if (!_animationStarted) {
            // Go to the start;
            this.scrollTo(_adapter.getStartScroll());

            // The scroll is started 50 ms after the first layout, and only if a listener is set by
            // then.
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The reader's background color shows behind the thumbnails while
                        // scrolling and is cleared to transparent when the scroll ends.
                        setBackgroundColor(_doc.getReaderSettings().getBackgroundColor());

                        // Start transition animation.
                        if (_animationListener != null) {

                            // The listener receives null in place of an Animation, for both start
                            // and end.
                            _animationListener.onAnimationStart(null);

                            smoothScrollToOffsetWithCallback(_adapter.getEndScroll(), ((getAdapter().getCount()) * ANIM_TIME_PER_PAGE), new Runnable() {

                                @Override
                                public void run() {

                                    setBackgroundColor(Color.TRANSPARENT);

                                    if (_animationListener != null) {
                                        _animationListener.onAnimationEnd(null);
                                    }
                                }
                            });

                        }

                    } catch (NullPointerException e) {
                        // In debug mode a null reference here is rethrown; otherwise its stack
                        // trace is printed and the rest of this runnable is skipped.
                        if (ReaderEngineConstants.DEBUG_MODE) {
                            throw e;
                        } else {
                            e.printStackTrace();
                        }
                    }
                }
            }, 50);

            _animationStarted = true;
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes are passed on as EXACTLY, so the frame takes all the space its parent offers.
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);

        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        boolean noMargin;
        Item bestItem = _adapter.getBestSpreadRefItem();
        Constants.Size bestSize = bestItem._parent
                != null ? bestItem._parent.getSize() : bestItem._page.getSize();

        float ratioW = w / (float) bestSize.width;
        float ratioH = h / (float) bestSize.height;
        // Fit-inside scale of the reference spread or lone page: for a 1000x800 view and a
        // 2000x1000 spread, ratioW 0.5 and ratioH 0.8 give 0.5 and a 1000x500 target.
        float resizeRatio = Math.min(ratioH, ratioW);
        int targetW = (int) (bestSize.width * (double) resizeRatio);
        int targetH = (int) (bestSize.height * (double) resizeRatio);
        noMargin = true;

        // A page shown from inside a spread is scaled to the view height; if the whole spread is
        // then too wide but the page fits, each cell holds one page. Example: a 1000x1000 page of
        // a 2000x1000 spread in a 1000x800 view gives pageW 800, spreadW 1600, _margins 100 and
        // cell ratio 0.8.
        if (bestItem._parent != null && bestItem._page != null) {
            int pageW = (int) (bestItem._page.getSize().width * (double) ratioH);
            int spreadW = (int) (bestItem._parent.getSize().width * (double) ratioH);
            if (w > 0 && spreadW > w && pageW < w) {
                _margins = (w - pageW) / 2;
                noMargin = false;
                setCellRatio((float) pageW / (float) w);
            }
        }

        // Otherwise the fitted target is centred with padding: left and right when height limits
        // the scale, top and bottom when width does; in the 2000x1000 example that is (800 - 500)
        // / 2 = 150.
        if (noMargin) {

            if (ratioH < ratioW) {
                int mw = (w - targetW) / 2;
                setPadding(mw, 0, mw, 0);
            } else {
                int mh = (h - targetH) / 2;
                setPadding(0, mh, 0, mh);
            }
        }
    }


    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // Every touch is consumed, so the user can't drag the strip during the animation.
        return true;
    }

    /**
     * Must be set before the delayed start in onLayout runs, or no scroll is started.
     */
    public void setAnimationListener(Animation.AnimationListener animListener) {
        _animationListener = animListener;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
    }

    /**
     * Fresco drawee bound to one Item; it shows either the page's own thumbnail or its part of the
     * parent spread's thumbnail.
     */
    protected static class AsyncThumbnail extends AESSimpleDraweeView implements Reusable {

        Item _boundItem;

        public AsyncThumbnail(Context context) {
            this(context, null);
        }

        public AsyncThumbnail(Context context, Matrix.ScaleToFit st) {

            super(context);

            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
            ScalingUtils.ScaleType centerCrop = st != null ? castScaleType(st) : ScalingUtils.ScaleType.FIT_CENTER;
            // Fade is off, so a rebound view shows its new image at once.
            this.setHierarchy(builder.setFadeDuration(0).setActualImageScaleType(centerCrop).build());
        }

        /**
         * Maps Matrix.ScaleToFit to Fresco scale types; FILL and any other value fall back to
         * FIT_CENTER.
         */
        ScalingUtils.ScaleType castScaleType(Matrix.ScaleToFit st) {
            switch (st) {
                case START: {
                    return ScalingUtils.ScaleType.FIT_START;
                }
                case END: {
                    return ScalingUtils.ScaleType.FIT_END;
                }
                case CENTER: {
                    return ScalingUtils.ScaleType.FIT_CENTER;
                }
            }
            return ScalingUtils.ScaleType.FIT_CENTER;
        }

        @Override
        public void reuse(Item i) {
            String path;
            // The scale type is reset first because a recycled view may still carry FOCUS_CROP
            // from a previous item.
            getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            _boundItem = i;
            // A parent spread whose thumbnail path has no ';' is cropped around this page; the
            // path is assigned inside the condition and reused below.
            if (_boundItem._parent != null && !(path = getPageThumbPath(_boundItem._parent)).contains(";")) {
                // Crop the spread thumbnail around the page's part of it.
                getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP);
                int indexForPage = _boundItem._parent.getIndexForPage(_boundItem._page);
                float baseSize = 1.0f / (float) _boundItem._parent.getPages().size();
                // Focus x is the centre of the page's slice of the spread width: for page 1 of a
                // two-page spread, 1 * 0.5 + 0.25 = 0.75; y stays centred.
                getHierarchy().setActualImageFocusPoint(new PointF(indexForPage * baseSize + baseSize / 2.0f, 0.5f));
            } else {
                path = getPageThumbPath(_boundItem._page);
            }


            // An empty or null path clears the image.
            this.setImageURI(!TextUtils.isEmpty(path) ? Uri.fromFile(new File(path)) : null);
        }
    }

    /**
     * Shows a spread as side-by-side page thumbnails of equal weight; reuse casts the item's page
     * to Spread, so it needs an item whose page is a Spread.
     */
    protected static class AsyncConcatSpreadThumbnail extends LinearLayout implements Reusable {

        public AsyncConcatSpreadThumbnail(Context context) {
            super(context);
            this.setGravity(Gravity.CENTER);
        }

        @Override
        public void reuse(Item item) {

            List<Page> pages = ((Spread) item._page).getPages();
            // Thumbnails are added only for missing slots; existing children keep the scale type
            // they were created with.
            for (int i = getChildCount(); i < pages.size(); i++) {
                Matrix.ScaleToFit st = Matrix.ScaleToFit.CENTER;
                if (pages.size() > 1) {
                    // With two or more pages the first thumbnail aligns to its end and the rest to
                    // their start, so the pages meet in the middle; a single page stays centred.
                    st = i == 0 ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.START;
                }
                AsyncThumbnail thumb = new AsyncThumbnail(getContext(), st);
                thumb.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
                addView(thumb);
            }

            // Extra children left from a larger earlier spread are hidden, not removed.
            for (int i = pages.size(); i < getChildCount(); i++) {
                getChildAt(i).setVisibility(GONE);
            }

            // Each page is shown again, as a smaller spread may have hidden it, and is bound without a
            // parent, so it shows its own thumbnail.
            for (int i = 0; i < pages.size(); i++) {
                getChildAt(i).setVisibility(VISIBLE);
                ((AsyncThumbnail) getChildAt(i)).reuse(new Item(pages.get(i), null));
            }
        }
    }

    /**
     * Lets getView rebind either thumbnail type to a new Item without knowing its class.
     */
    interface Reusable {

        void reuse(Item item);
    }

    /**
     * Document location as article, page and index of the page within a spread.
     */
    protected class Position implements Comparable<Position> {

        int _article;
        int _page;
        int _spread;

        public Position(int a, int p, int s) {
            _article = a;
            _page = p;
            _spread = s;
        }

        @Override
        public int compareTo(@NonNull Position another) {
            int a = _article - another._article;
            int p = _page - another._page;
            int s = _spread - another._spread;

            // The weighted difference orders by article, then page, then spread, while page and
            // spread differences stay under 1000; e.g. (0,2,1) against (0,1,1) gives 1000.
            return a * 1000000 + p * 1000 + s;
        }

        public boolean isSpread() {
            Page page = _doc.getPage(getContext(), _article, _page);
            return isSpreadAndNotADesignError(page);
        }

        /**
         * With isSpreadAllowed and a Spread of more than one page, returns the page at _spread
         * with the spread as parent, so _spread must be within the spread's page count; otherwise
         * returns the whole page with no parent.
         */
        public Item getItem(boolean isSpreadAllowed) {
            Page page = _doc.getPage(getContext(), _article, _page);
            Item i;
            if (isSpreadAllowed && isSpreadAndNotADesignError(page)) {
                Spread s = ((Spread) page);
                i = !s.getPages().isEmpty()
                        ?
                        new Item(s.getPages().get(_spread), s)
                        :
                        new Item(s, null);
            } else {
                i = new Item(page, null);
            }
            return i;
        }

        @Override
        public String toString() {
            return "Position[" + _article + ", " + _page + ", " + _spread + "]";
        }

        /**
         * The copy lets the iterator move its cursor without changing the start position it was
         * given.
         */
        @Override
        public Position clone() {
            return new Position(_article, _page, _spread);
        }
    }

    /**
     * Yields the Items between two positions in ascending order whatever the argument order,
     * walking pages within one article or articles otherwise, and optionally stepping through each
     * page of a spread.
     */
    protected class PageIterator implements Iterator<Item> {

        Position _start, _end, _curPos;
        boolean _reversedIterator, _backwardSpreads, _iterateSpreads;

        public PageIterator(Position start, Position end, boolean iterateSpread, boolean backwardSpreads) {

            if (start.compareTo(end) < 0) {
                _start = start;
                _end = end;
            } else {
                _end = start;
                _start = end;
                _reversedIterator = true;
            }

            _backwardSpreads = backwardSpreads;
            _iterateSpreads = iterateSpread;

            _curPos = _start.clone();
            // When stepping backward through spreads, the first position keeps spread 0 if it had
            // it and otherwise moves to the last page of its spread; both flags test the spread of
            // whichever argument became _start.
            if (_iterateSpreads && _backwardSpreads) {
                boolean forward = start.compareTo(end) < 0;
                boolean flipToEndSpread = forward && start._spread == 0;
                boolean flipToStartSpread = !forward && end._spread == 0;
                if (!flipToStartSpread && !flipToEndSpread) {
                    Item item = _curPos.getItem(false);
                    if (isSpreadAndNotADesignError(item._page)) {
                        _curPos._spread = ((Spread) item._page).getPages().size() - 1;
                    }
                }
            }
        }

        private boolean isVertical() {
            return _start._article == _end._article;
        }

        @Override
        public boolean hasNext() {
            // Bounds are inclusive, so the end position is yielded too.
            if (isVertical()) {
                return _curPos._page <= _end._page;
            } else if (_iterateSpreads && _backwardSpreads) {
                return _curPos._article == _end._article
                        ?
                        _curPos._spread >= _end._spread
                        :
                        _curPos._article <= _end._article;
            } else if (_iterateSpreads) {
                return _curPos._article == _end._article
                        ?
                        _curPos._spread <= _end._spread
                        :
                        _curPos._article <= _end._article;
            }
            return _curPos._article <= _end._article;
        }

        @Override
        public Item next() {
            // The item is read before the cursor moves, so the first call returns the start
            // position's item.
            Item item = _curPos.getItem(_iterateSpreads);
            if (isVertical()) {
                _curPos._page++;

                // Example with pages 0 to 20: it yields 0, 1, 2, then the cursor reaches 3 and
                // jumps to 17, yielding 17 to 20.
                if (Math.abs(_end._page - _start._page) > MAX_ANIMATED_PAGES) {
                    if (Math.abs(_curPos._page - _start._page) == MAX_ANIMATED_PAGES / 2) {
                        _curPos._page = _end._page - MAX_ANIMATED_PAGES / 2;
                    }
                }
            } else {
                if (_iterateSpreads && item._parent != null) {
                    // Forward stepping moves to the next page of the spread and, past its last
                    // page, to spread 0 of the next article.
                    if (!_backwardSpreads) { // FORWARD.
                        _curPos._spread++;
                        if (_curPos._spread >= item._parent.getPages().size()) {
                            _curPos._article++;
                            _curPos._spread = 0;
                        }
                    } else {
                        // Backward stepping moves to the previous page of the spread; below 0 it
                        // goes to the next article, starting at the last page of a multi-page
                        // spread.
                        _curPos._spread--;
                        if (_curPos._spread < 0) {
                            _curPos._article++;
                            _curPos._spread = 0;
                            Item leftItem = _curPos.getItem(false);
                            if (isSpreadAndNotADesignError(leftItem._page)) {
                                _curPos._spread = ((Spread) leftItem._page).getPages().size() - 1;
                            }
                        }
                    }
                } else {
                    // Without spread stepping each article gives one item; the spread index is
                    // still set to the last page of a multi-page spread.
                    _curPos._article++;
                    _curPos._spread = 0;
                    Item leftItem = _curPos.getItem(false);
                    if (isSpreadAndNotADesignError(leftItem._page)) {
                        _curPos._spread = ((Spread) leftItem._page).getPages().size() - 1;
                    }
                }

                // Same skip as the vertical case, applied to article numbers.
                if (Math.abs(_end._article - _start._article) > MAX_ANIMATED_PAGES) {
                    if (Math.abs(_curPos._article - _start._article) == MAX_ANIMATED_PAGES / 2) {
                        _curPos._article = _end._article - MAX_ANIMATED_PAGES / 2;
                    }
                }

                // Intermediate articles are read at page 0; only the end article uses the end
                // position's page.
                if (_curPos._article == _end._article) {
                    _curPos._page = _end._page;
                } else {
                    _curPos._page = 0;
                }
            }
            return item;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("You can't delete page from the model with this iterator..");
        }
    }

    /**
     * A page to draw, plus the spread it came from when just that page of a spread is shown;
     * _parent is null otherwise.
     */
    static class Item {

        Page _page;
        Spread _parent;

        public Item(Page p, Spread s) {
            _page = p;
            _parent = s;
        }
    }

    /**
     * Builds the full list of Items in its constructor; getView binds them to recycled thumbnail
     * views.
     */
    private class ThumbsAdapter extends BaseAdapter {

        List<Item> _pages = new ArrayList<>();
        boolean _useSpreadThumbs;

        public ThumbsAdapter(Position start, Position end, boolean backwardSpreads) {
            // In portrait each page of a spread becomes its own item; in landscape a whole spread
            // is one item.
            boolean inPortrait = DeviceUtils.isInPortrait(getContext());
            String startPath = getPageThumbPath(start.getItem(false)._page);
            String endPath = getPageThumbPath(end.getItem(false)._page);
            // A ';' in either end's path selects the concatenated spread view in landscape; the
            // loop then also selects it if any item's path has one, in either orientation.
            _useSpreadThumbs = !inPortrait
                    && ((startPath != null && startPath.contains(";")) || (endPath != null && endPath.contains(";")));

            PageIterator it = new PageIterator(start, end, inPortrait, backwardSpreads);
            while (it.hasNext()) {
                Item item = it.next();
                _pages.add(item);
                String thumbPath = getPageThumbPath(item._page);
                this._useSpreadThumbs = _useSpreadThumbs || (thumbPath != null && thumbPath.contains(";"));
            }
        }

        /**
         * Picks the item whose size drives onMeasure: first or last item if it belongs to a
         * multi-page spread, then first or last if it is one, then the first interior item meeting
         * either test, else the first item.
         */
        public Item getBestSpreadRefItem() {
            Item inter1 = (Item) getItem(0);
            Item inter2 = (Item) getItem(getCount() - 1);

            if (inter1._parent != null && isSpreadAndNotADesignError(inter1._parent)) {
                return inter1;
            }

            if (inter2._parent != null && isSpreadAndNotADesignError(inter2._parent)) {
                return inter2;
            }

            if (isSpreadAndNotADesignError(inter1._page)) {
                return inter1;
            }

            if (isSpreadAndNotADesignError(inter2._page)) {
                return inter2;
            }

            for (int i = 1; i < getCount() - 1; i++) {
                Item inter = (Item) getItem(i);
                if (inter._parent != null && isSpreadAndNotADesignError(inter._parent)) {
                    return inter;
                }
                if (isSpreadAndNotADesignError(inter._page)) {
                    return inter;
                }
            }
            return inter1;
        }

        @Override
        public int getCount() {
            return _pages.size();
        }

        @Override
        public Object getItem(int position) {
            return _pages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item doesn't override hashCode, so ids differ per instance.
            return _pages.get(position).hashCode();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Item item = _pages.get(position);
            if (view == null) {
                // The view type is fixed per adapter, so a recycled view always matches
                // _useSpreadThumbs.
                if (_useSpreadThumbs) {
                    view = new AsyncConcatSpreadThumbnail(getContext());
                } else {
                    view = new AsyncThumbnail(getContext());
                }
            }
            ((Reusable) view).reuse(item);
            return view;
        }

        public int getStartScroll() {
            // Got to side page to start with.
            int index;
            // Starts at the end of the list when reversed, so the scroll still runs from the from
            // position to the to position.
            index = _reversed ? getCount() - 1 : 0;
            int scrollOffsetFromPosition = getScrollOffsetFromPosition(index);
            // Once onMeasure set _margins, a spread page's offset is shifted: forward for the page
            // at index 0 in its spread, back for the others.
            if (_margins != -1) {
                Item item = (Item) getItem(index);
                if (getBestSpreadRefItem()._parent != null && isSpreadAndNotADesignError(item._parent)) {
                    boolean two = item._page.getIndexInSpread() == 0;
                    scrollOffsetFromPosition = two ? scrollOffsetFromPosition + _margins : scrollOffsetFromPosition - _margins;
                }
            }
            return scrollOffsetFromPosition;
        }

        public int getEndScroll() {
            int index;
            index = _reversed ? 0 : getCount() - 1;
            int scrollOffsetFromPosition = getScrollOffsetFromPosition(index);
            // Mirror of getStartScroll: the page at index 1 in its spread is shifted back by
            // _margins, other spread pages forward; with _margins 100, index 1 gives the offset
            // minus 100.
            if (_margins != -1) {
                Item item = (Item) getItem(index);
                if (getBestSpreadRefItem() != null && isSpreadAndNotADesignError(item._parent)) {
                    boolean two = item._page.getIndexInSpread() == 1;
                    scrollOffsetFromPosition = two ? scrollOffsetFromPosition - _margins : scrollOffsetFromPosition + _margins;
                }
            }
            return scrollOffsetFromPosition;
        }
    }
}
