/*
 * A black bar whose height animates between collapsed (0), expanded (one row of article entries
 * plus the indicator) and full screen. It holds a horizontal PagedViewEventWell of article
 * entries, an EventWellLayout overlay that routes events to the pager, and a PagedArticleIndicator
 * at the bottom. setStackBarDescription builds the entry models from articles and pages and hands
 * them to the adapter's list. expand, collapse and expandToFullScreen each start their own
 * AnimationMultiple, whose values set the layout height and whose end sets the matching state
 * flag. The indicator is rebuilt from the pager's children after every page change and every
 * finished animation.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.gui.browsebar.stackbar.indicator.IndicatorModel;
import com.ralvavan.dp.reader.gui.browsebar.stackbar.indicator.PagedArticleIndicator;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.utils.AnimationMultiple;

import java.util.ArrayList;
import java.util.List;

public class StackBar extends FrameLayout implements AnimationMultiple.AnimationMultipleListener, PagedView.OnPagedViewChangeListener, View.OnClickListener {

    /**
     * The duration argument shared by all three height animations.
     */
    private static final int ANIMATION_TIME = 350;

    private PagedViewEventWell _pager;
    public EventWellLayout _eventWell;
    private PagedArticleIndicator _pagerIndicator;

    private boolean _isCollapsed;
    private boolean _isExpanded;
    private boolean _isFullScreenExpanded;
    /**
     * Set when collapsing from full screen, so that the next expand() returns to full screen
     * instead of the normal height.
     */
    private boolean _isFullScreenExpandedBackup;

    private PagedGenAdapter<StackBarArticleModel> _adapterArticles;

    private List<StackBarArticleModel> _dataArticles;

    private AnimationMultiple _animIn;
    private AnimationMultiple _animOut;
    private AnimationMultiple _animFullScreenIn;

    private StackBarDescription _stackBarDescription;

    private OnClickStackBarListener _onClickStackBarListener;

    public StackBar(Context context) {
        super(context);
        buildAnimations();
        buildUI();
    }

    /**
     * Re-registers the pager as the overlay's only event receiver, then refills _dataArticles in
     * place, the same list given to the adapter in buildUI, before notifying the adapter.
     */
    private void setData(List<StackBarArticleModel> data) {

        _eventWell.clearViewsToReceiveEvents();
        _eventWell.addViewToReceiveEvents(_pager);

        _dataArticles.clear();
        _dataArticles.addAll(data);
        _adapterArticles.notifyDataSetChanged();
    }

    private void updateHeight(int height) {
        // Runs from animation updates; the animations are only started after getLayoutParams() has
        // been checked for null.
        getLayoutParams().height = height;
        requestLayout();
    }

    protected void buildAnimations() {
        _animIn = new AnimationMultiple();
        _animIn.addAnimationMultipleListener(this);
        _animOut = new AnimationMultiple();
        _animOut.addAnimationMultipleListener(this);
        _animFullScreenIn = new AnimationMultiple();
        _animFullScreenIn.addAnimationMultipleListener(this);
    }

    protected void buildUI() {
        // The bar starts in the collapsed state.
        _isExpanded = false;
        _isFullScreenExpanded = false;
        _isFullScreenExpandedBackup = false;
        _isCollapsed = true;

        setBackgroundColor(Color.BLACK);

        /**
         * Adapter
         */
        _dataArticles = new ArrayList<>();
        _adapterArticles = new PagedGenAdapter<>(getContext(), _dataArticles, PagedArticleItem.class, this);

        _pagerIndicator = new PagedArticleIndicator(getContext(), this);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        _pagerIndicator.setLayoutParams(params);

        /**
         * Gallery
         */
        _pager = new PagedViewEventWell(getContext());
        LayoutParams pagerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _pager.setLayoutParams(pagerParams);
        _pager.setOnPageChangeListener(this);
        _pager.setAdapter(_adapterArticles);
        _pager.setGravity(Gravity.CENTER);
        _pager.setOrientation(0);

        _eventWell = new EventWellLayout(getContext());
        _eventWell.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _eventWell.addViewToReceiveEvents(_pager);

        // The add order sets the drawing order in the FrameLayout: the pager at the bottom, the
        // event overlay above it, and the indicator on top along the bottom edge.
        addView(_pager);
        addView(_eventWell);
        addView(_pagerIndicator);
    }

    public void collapse() {

        // Only an expanded or full-screen bar can collapse, and a collapse already running is not
        // restarted.
        if (getLayoutParams() == null || (!_isExpanded && !_isFullScreenExpanded)) {
            return;
        }

        if (_animOut != null && _animOut.isAnimationRunning()) {
            return;
        }

        if (_isFullScreenExpanded) {
            _isFullScreenExpandedBackup = true;
        }

        // _isCollapsed stays false until _animOut ends, so during the collapse no state flag is
        // true.
        _isExpanded = false;
        _isFullScreenExpanded = false;
        runAnimationOut(getLayoutParams().height);
    }

    public void expand() {
        // This path skips the checks below; expandToFullScreen still requires the bar to be
        // collapsed or expanded.
        if (_isFullScreenExpandedBackup) {
            _isFullScreenExpandedBackup = false;
            expandToFullScreen();
            return;
        }

        // Proceeds only from collapsed or full screen; an already expanded bar or one in
        // mid-animation is left alone.
        if (getLayoutParams() == null || (!_isCollapsed && !_isFullScreenExpanded)) {
            return;
        }

        if (_animIn != null && _animIn.isAnimationRunning()) {
            return;
        }

        _isCollapsed = false;
        _isFullScreenExpanded = false;
        _pagerIndicator.displayButtonSize(true);
        // Reads _stackBarDescription, so setStackBarDescription must have run first. For example,
        // top padding 20 + article height 200 + indicator 40 + page gap 10 = 270.
        int finalHeight = getPaddingTop() + _stackBarDescription.getArticleHeight() + _pagerIndicator.getHeightFixed() + _stackBarDescription.getPageGap();

        runAnimationIn(finalHeight);
    }

    public void expandToFullScreen() {

        // Proceeds only from collapsed or expanded.
        if (getLayoutParams() == null || (!_isCollapsed && !_isExpanded)) {
            return;
        }

        if (_animFullScreenIn != null && _animFullScreenIn.isAnimationRunning()) {
            return;
        }

        _isExpanded = false;
        _isCollapsed = false;
        _pagerIndicator.displayButtonSize(false);

        Rect rectgle = new Rect();
        // The context must be an Activity. The target height is the bottom of the window's visible
        // display frame plus 1.
        Window window = ((Activity) getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

        runAnimationFullScreenIn(rectgle.bottom+1);
    }

    public final OnClickStackBarListener getOnClickStackBarListener() {
        return _onClickStackBarListener;
    }

    public StackBarDescription getStackBarDescription() {
        return _stackBarDescription;
    }

    public void invalidateChildModel() {
        for (int i = 0; i < _pager.getChildCount(); i++) {
            PagedArticleItem child = (PagedArticleItem) _pager.getChildAt(i);
            child.invalidateModel();
        }
    }

    public boolean isCollapsed() {
        return _isCollapsed;
    }

    public boolean isExpanded() {
        return _isExpanded || _isFullScreenExpanded;
    }

    public boolean isFullScreenExpanded() {
        return _isFullScreenExpanded;
    }

    @Override
    public void onAnimationMultipleChanged(Object animationMultiple, float[] animatedValues) {
        // The first animated value becomes the layout height on each frame.
        updateHeight((int) animatedValues[0]);
    }

    @Override
    public void onAnimationMultipleEnded(Object animationMultiple) {
        // animation In
        if (animationMultiple == _animIn) {
            _isExpanded = true;
        }
        // animation Out
        else if (animationMultiple == _animOut) {
            _isCollapsed = true;
        }
        // animation FullScreenIn
        else if (animationMultiple == _animFullScreenIn) {
            _isFullScreenExpanded = true;
        }

        // After any of the three animations ends, its target flag is set and the indicator is
        // rebuilt from the new entry positions.
        updateIndicator();
    }

    @Override
    public void onAnimationMultipleStarted(Object animationMultiple) {
    }

    @Override
    public void onAnimationMultipleStopped(Object animationMultiple) {
    }

    @Override
    public void onClick(View view) {
        // An article tag scrolls to the pager entry holding that model. Any other view routed
        // here needs a non-null tag.
        if (view.getTag() instanceof StackBarArticleModel) {
            _pager.smoothScrollToPage(_dataArticles.indexOf(view.getTag()));

        } else if (view.getTag().equals("ActionFullScreenExpand")) {
            toggleFullScreenDisplay();
        }
    }

    @Override
    public void onPageChanged(PagedView pagedView, int newPage, int oldPage) {
        // Keeps the indicator in step with the pager on each page change.
        updateIndicator();
    }

    @Override
    public void onStartTracking(PagedView pagedView) {
    }

    @Override
    public void onStopTracking(PagedView pagedView) {
    }

    /**
     * Posts the listener call to run later on this view's message queue, not inside the current
     * event handling; nothing is posted without a listener.
     */
    protected void performOnClick(final View view, final int articleIndex, final int pageIndex) {
        if (_onClickStackBarListener != null) {
            post(new Runnable() {

                @Override
                public void run() {
                    _onClickStackBarListener.onPagedItemClick(view, articleIndex, pageIndex);
                }
            });
        }
    }

    protected void runAnimationFullScreenIn(int maxHeight) {
        // Each run stops its own running instance first, then animates both value pairs from the
        // current height to the target.
        if (_animFullScreenIn.isAnimationRunning()) {
            _animFullScreenIn.stopAnimation();
        }

        _animFullScreenIn.startAnimation(getHeight(), maxHeight, getHeight(), maxHeight, ANIMATION_TIME);
    }

    protected void runAnimationIn(int maxHeight) {
        if (_animIn.isAnimationRunning()) {
            _animIn.stopAnimation();
        }

        _animIn.startAnimation(getHeight(), maxHeight, getHeight(), maxHeight, ANIMATION_TIME);

    }

    protected void runAnimationOut(int height) {
        if (_animOut.isAnimationRunning()) {
            _animOut.stopAnimation();
        }

        _animOut.startAnimation(height, 0, height, 0, ANIMATION_TIME);
    }

    public void setOnClickStackBarListener(OnClickStackBarListener onClickStackBarListener) {
        _onClickStackBarListener = onClickStackBarListener;
    }

    public void setPosition(int articleIndex, int pageIndex) {
        // Jumps without animation to the article entry, then passes the page index to that entry
        // if a PagedArticleItem exists for it; when getViewByIndex gives null, the page index is
        // dropped.
        _pager.scrollToPage(articleIndex);
        View viewByIndex = _pager.getViewByIndex(articleIndex);

        if (viewByIndex != null && viewByIndex instanceof PagedArticleItem) {
            PagedArticleItem pagedArticleItem = (PagedArticleItem) viewByIndex;
            pagedArticleItem.setPosition(pageIndex);
        }
    }

    /**
     * Rebuilds the bar content when the layout's browse bar description changes.
     *
     * @param layoutDescription layout whose browse bar is a {@link StackBarDescription}
     * @param articles list of {@link Article}
     * @param viewMode with 1, a single article shows one entry per page, otherwise only the first page of each article
     */
    public void setStackBarDescription(LayoutDescription layoutDescription, List<Article> articles, int viewMode) {
        StackBarDescription newStackDesc = (StackBarDescription) layoutDescription.getBrowseBar();
        // This is a reference comparison: only the same description object skips the rebuild, and
        // an equal but distinct one rebuilds.
        if (_stackBarDescription != null && _stackBarDescription == newStackDesc) {
            return;
        }
        _stackBarDescription = newStackDesc;

        // The pager step is article width + article gap + 40, for example 300 + 20 + 40 = 360.
        _pager.offsetForPage(_stackBarDescription.getArticleWidth() + _stackBarDescription.getArticleGap() + 40);

        List<StackBarArticleModel> dataArticle = new ArrayList<>();

        // A single article in view mode 1 becomes one entry per page, titled with the page name
        // and holding just that page.
        if (articles.size() == 1 && viewMode == 1) {
            List<Page> pages = articles.get(0).getLayout(layoutDescription).getPages();
            for (Page p : pages) {
                StackBarArticleModel model = new StackBarArticleModel();
                List<StackBarPageModel> pagesModel = new ArrayList<>();
                StackBarPageModel spm = new StackBarPageModel(p);
                spm.setThumbnailPath(p.getPreviewFilePath());
                spm.setArticleIndex(p.getArticleIndex());
                spm.setPageIndex(p.getIndexInArticle());
                spm.setGap(_stackBarDescription.getPageGap());
                pagesModel.add(spm);
                model.setPagesModel(pagesModel);
                model.setArticleTitle(p.getName());
                model.setGap(_stackBarDescription.getArticleGap());
                dataArticle.add(model);
            }

        } else {
            for (Article article : articles) {
                StackBarArticleModel model = new StackBarArticleModel();
                List<StackBarPageModel> pagesModel = new ArrayList<>();
                List<Page> pages = article.getLayout(layoutDescription).getPages();
                for (Page p : pages) {
                    // This filter applies when the article count isn't 1. Only pages with index 0
                    // are kept, so an article without such a page yields an entry with an empty
                    // page list.
                    if (viewMode == 1 && p.getIndexInArticle() != 0) {
                        continue;
                    }

                    StackBarPageModel spm = new StackBarPageModel(p);
                    spm.setThumbnailPath(p.getPreviewFilePath());
                    spm.setArticleIndex(p.getArticleIndex());
                    spm.setPageIndex(p.getIndexInArticle());
                    spm.setGap(_stackBarDescription.getPageGap());
                    pagesModel.add(spm);
                }

                model.setPagesModel(pagesModel);
                model.setArticleTitle(article.getTitle());
                model.setGap(_stackBarDescription.getArticleGap());
                dataArticle.add(model);
            }
        }

        setData(dataArticle);
    }

    public void setTopMargin(int topMargin) {
        // The top margin is stored as top padding, which also enters the expanded height computed
        // in expand().
        setPadding(getPaddingLeft(), topMargin, getPaddingRight(), getPaddingBottom());
    }

    /**
     * Toggle Expand/Collapse
     */
    public void toggleDisplay() {
        // In mid-animation neither branch matches, for example after collapse() but before
        // _animOut ends, so the call does nothing.
        if (_isExpanded || _isFullScreenExpanded) {
            collapse();
        } else if (_isCollapsed) {
            expand();
        }
    }

    /**
     * Toggle Expand to fullscreen / Expand
     */
    public void toggleFullScreenDisplay() {
        // Only switches between expanded and full screen; a collapsed bar or one in mid-animation
        // is unchanged.
        if (_isExpanded) {
            expandToFullScreen();
        } else if (_isFullScreenExpanded) {
            expand();
        }
    }

    protected void updateIndicator() {

        List<IndicatorModel> data = new ArrayList<>();

        for (int i = 0; i < _pager.getChildCount(); i++) {
            PagedArticleItem item = (PagedArticleItem) _pager.getChildAt(i);
            // Each entry's indicator x is the entry's left in the pager, plus the inner pager's
            // left within the entry, plus the entry's left padding; the width is the inner pager's
            // width. Every child is cast to PagedArticleItem.
            int left = item.getLeft() + item.getPager().getLeft() + item.getPaddingLeft();
            int width = item.getPager().getWidth();

            IndicatorModel model = new IndicatorModel();
            model.setArticleTitle(item.getModel().getArticleTitle());
            model.setX(left);
            model.setWidth(width);
            model.setArticleModel(item.getModel());

            data.add(model);
        }

        _pagerIndicator.update(data);
    }

    public interface OnClickStackBarListener {
        public void onPagedItemClick(View view, int articleIndex, int pageIndex);
    }
}
