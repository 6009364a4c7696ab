/*
 * Abstract base for browse bars, built from the browse-bar description in the document's best
 * layout. The factory falls back to a default SpreadBarDescription when the layout has none and
 * builds a SpreadBar for that type. The description supplies the bar's height and its top or
 * bottom placement in createLayoutParams. BrowseBarListener is the callback contract a bar uses to
 * query articles, pages and thumbnails and to request navigation, search highlighting and menu
 * actions.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

import java.util.Collection;
import java.util.List;

abstract public class BrowseBar extends RemoveableLinearLayout
{
    protected BrowseBarListener _browseBarListener;
    protected BrowseBarDescription _browseBarDescription;

    public BrowseBar(Context context)
    {
        super(context);
    }

    public static BrowseBar createBrowseBarFromDescription(Context context, AVEDocument edition, boolean omitVideosFromThumbnails)
    {
        // The description comes from the layout that getBestLayout picks for this context.
        BrowseBarDescription browseBarDesc = edition.getBestLayout(context).getBrowseBar();

        //TODO: case use default description
        if (browseBarDesc == null)
        {
            // A default SpreadBarDescription stands in so a bar can still be built when the layout
            // defines none.
            SpreadBarDescription spreadBarDescription = new SpreadBarDescription();
            browseBarDesc = spreadBarDescription;
        }

        BrowseBar browseBar = null;

        // Only SpreadBarDescription is matched here; that is the one subtype this factory turns
        // into a bar.
        if (browseBarDesc instanceof SpreadBarDescription)
        {
            browseBar = new SpreadBar(context, edition, (SpreadBarDescription) browseBarDesc, omitVideosFromThumbnails);
        }

        // Stored again on the base class so getBrowseBarDescription and createLayoutParams can
        // read it.
        browseBar.setBrowseBarDescription(browseBarDesc);

        return browseBar;
    }

    public FrameLayout.LayoutParams createLayoutParams()
    {

        // Full width; the description's height is in dips and is converted to pixels. Example:
        // height 60 on a screen with density 2 gives 120 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(_browseBarDescription.getHeight()));
        // position 0 is the bottom, 1 the top
        if (_browseBarDescription.getPosition() == 0)
        {
            params.gravity = Gravity.BOTTOM;
        }
        else if (_browseBarDescription.getPosition() == 1)
        {
            params.gravity = Gravity.TOP;
        }

        // Any position other than 0 or 1 leaves gravity at its default.
        return params;
    }

    public BrowseBarDescription getBrowseBarDescription()
    {
        return _browseBarDescription;
    }

    public void setBrowseBarDescription(BrowseBarDescription browseBarDescription)
    {
        _browseBarDescription = browseBarDescription;
    }

    public BrowseBarListener getBrowseBarListener()
    {
        return _browseBarListener;
    }

    public void setBrowseBarListener(BrowseBarListener browseBarListener)
    {
        _browseBarListener = browseBarListener;
    }

    /**
     * Each subclass decides how to reflect that the reader is now at the given article index.
     */
    abstract public void isAtArticle(int index);

    /**
     * No-op by default; subclasses with popups override it.
     */
    public void dismissPopup()
    {
    }

    public interface BrowseBarListener
    {
        int getNumberOfArticles();

        int getNumberOfPages();

        Article getArticle(int index);

        Page getPage(int articleIndex, int pageIndex);

        void goToArticle(int index);

        /**
         * This overload takes a zoom point; the one below omits it.
         */
        void goToLocation(ReaderLocation location, boolean animation, Point zoomPoint);

        void goToLocation(ReaderLocation location, boolean animation);

        String getFormatedPageIndex(int index);

        /**
         * Looks up by a single index and a scale; the overload below looks up by article and page
         * index.
         */
        Bitmap getThumbnailBitmap(int index, float scale);

        Bitmap getThumbnailBitmap(int articleIndex, int pageIndex);

        List<String> getPagesNames();

        /**
         * Asks the listener for a thumbnail size given a width and a height.
         */
        Constants.Size getThumbnailBitmapSize(int width, int height);

        void onBrowserBarStateTypeChanged(DisplayStateType state);

        String getDisplayFormat();

        void onSeekChanged(int page);

        void highlightSearch(SearchResult searchResult);

        void onMenuAction(View itemView, int portraitPosition, Collection<AveActionDescription> actions);
    }
}
