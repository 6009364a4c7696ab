package com.ralvavan.playerscreen.pagesview;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.playerscreen.AFPlayerMainFrame;
import com.ralvavan.playerscreen.AFPlayerRessources;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.xml.screen.AveComic;
import com.ralvavan.xml.screen.AvePageReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Class AFViewerPages.
 */
public class AFViewerPages extends LinearLayout implements AdapterView.OnItemClickListener {

    /**
     * The listener interface for receiving OnPageSelection events. The
     * object is registered with
     * <code>setOnPageSelectionListener</code>; when a page is selected,
     * its method is invoked.
     */
    public interface OnPageSelectionListener {
        
        /**
         * On page selection changed.
         *
         * @param pageID the page id
         * @param pageArgument the second value sent with the selection
         */
        public void onPageSelectionChanged(String pageID, String pageArgument);
    }

    /** The _comic. */
    private AveComic _comic;

    /** The _adapter pages. */
    private AFGenAdapter<AFPageItemData> _adapterPages;
    
    /** The view pages. */
    private GridView viewPages;

    /** The _data pages. */
    private List<AFPageItemData> _dataPages;

    /** The on page selection listener. */
    public OnPageSelectionListener onPageSelectionListener = null;
    
    /** The _dir path comic. */
    private String _dirPathComic;

    /**
     * Both fades last 375 ms. setFillAfter keeps the final alpha after the animation ends.
     */
    private AlphaAnimation _animFadeOut;
    private AlphaAnimation _animFadeIn;

    /**
     * True after releaseMemory, reset to false once refreshUI or setComic has repopulated the
     * grid.
     */
    private boolean _isReleasedMemory = false;

    /**
     * Instantiates a new aF viewer pages.
     *
     * @param context the context
     */
    public AFViewerPages(Context context) {
        super(context);
        buildUI();
        buildAnimation();
    }

    /**
     * On page selected.
     *
     * @param pageID the page id
     * @param pageArgument the second value sent with the selection
     */
    private void OnPageSelected(String pageID, String pageArgument) {
        // With no listener registered, a selection is silently ignored.
        if (onPageSelectionListener != null)
            onPageSelectionListener.onPageSelectionChanged(pageID, pageArgument);
    }

    /**
     * Builds the animation.
     */
    public void buildAnimation() {

        _animFadeIn = new AlphaAnimation(0, 1);
        _animFadeIn.setDuration(375);
        _animFadeIn.setFillAfter(true);

        _animFadeOut = new AlphaAnimation(1, 0);
        _animFadeOut.setDuration(375);
        _animFadeOut.setFillAfter(true);
        _animFadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing.
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing.
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal waits for the fade-out to finish. The parent must be an
                // AFPlayerMainFrame, or this cast throws.
                AFPlayerMainFrame parent = (AFPlayerMainFrame) getParent();
                parent.removeView(AFViewerPages.this);
            }
        });
    }

    /**
     * Builds the ui.
     */
    public void buildUI() {

        this.setBackgroundDrawable(AFPlayerRessources.getInstance(getContext()).pages_background);

        viewPages = new GridView(getContext());
        // AUTO_FIT with 120dp columns matches the 120dp thumbnail box in AFPageItem.
        // STRETCH_COLUMN_WIDTH spreads any leftover width across the columns.
        viewPages.setNumColumns(GridView.AUTO_FIT);
        viewPages.setVerticalSpacing(Pixels.convertDipsToPixels(5));
        viewPages.setHorizontalSpacing(Pixels.convertDipsToPixels(5));
        viewPages.setColumnWidth(Pixels.convertDipsToPixels(120));
        viewPages.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        viewPages.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        addView(viewPages, layoutParams);

        _dataPages = new ArrayList<AFPageItemData>();
        // The adapter reads the same list instance. Every change to _dataPages must be followed by
        // notifyDataSetChanged.
        _adapterPages = new AFGenAdapter<AFPageItemData>(getContext(), _dataPages, AFPageItem.class);
        viewPages.setAdapter(_adapterPages);
        viewPages.setOnItemClickListener(this);
    }

    public boolean isReleasedMemory() {
        return _isReleasedMemory;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView
     * , android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes _dataPages directly. The second argument sent is always "0".
        OnPageSelected(_dataPages.get(position).getPageID(), "0");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.View#onWindowVisibilityChanged(int)
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // The fade-in replays each time the window becomes visible again.
        if (visibility == VISIBLE)
            startAnimation(_animFadeIn);
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Refresh ui.
     */
    public void refreshUI() {
        // Clear first so repeated refreshes do not append duplicate pages.
        releaseMemory();
        if (_comic != null) {
            // Items follow the iteration order of the map's values. The url joins the directory
            // path and the thumbnail name with no separator in between. The title is "P" plus the
            // position, e.g. position 3 gives "P3".
            Iterator<AvePageReference> it = _comic.getPagesReference().values().iterator();
            while (it.hasNext()) {
                AvePageReference pageReference = it.next();
                _dataPages.add(new AFPageItemData(pageReference.getPageID(), _dirPathComic + pageReference.getThumbnail(), "P" + pageReference.getPosition()));
            }
            _adapterPages.notifyDataSetChanged();

        }
        _isReleasedMemory = false;
    }

    public void releaseMemory() {
        // Only cells currently attached to the grid are released here. Detached reused cells free
        // their bitmaps in updateModel when rebound. Every child is assumed to be an AFPageItem.
        for (int i = 0; i < viewPages.getChildCount(); i++) {
            ((AFPageItem) viewPages.getChildAt(i)).releaseMemory();
            Log.e("FreeMemory", "" + i);
        }

        _dataPages.clear();
        _adapterPages.notifyDataSetChanged();

        _isReleasedMemory = true;
    }

    public void removeFromParent() {
        startAnimation(_animFadeOut);
    }

    /**
     * Sets the comic.
     *
     * @param comic the comic
     * @param dirPathComic the dir path comic
     */
    public void setComic(AveComic comic, String dirPathComic) {
        _comic = comic;
        _dirPathComic = dirPathComic;
        releaseMemory();
        _isReleasedMemory = false;
        refreshUI();
    }

    /**
     * Sets the on page selection listener.
     *
     * @param pageSelectionListener the new on page selection listener
     */
    public void setOnPageSelectionListener(OnPageSelectionListener pageSelectionListener) {
        this.onPageSelectionListener = pageSelectionListener;
    }

    public void setPosition(String pageID) {
        if (_adapterPages != null && _comic != null) {
            // getPosition is 1-based, so position 4 selects grid index 3. An unknown pageID leaves
            // the index at 0, and if several pages match, the last one wins.
            int position = 0;
            Iterator<AvePageReference> it = _comic.getPagesReference().values().iterator();
            while (it.hasNext()) {
                AvePageReference pageReference = it.next();
                if (pageReference.getPageID().equals(pageID))
                    position = pageReference.getPosition() - 1;
            }
            viewPages.setSelection(position);
        }
    }
}
