/*
 * A glasspane bar that slides in a list of the articles at the reader's current position. initView
 * runs its setup once: it takes the navigator, TOC and reader-manager services from the context,
 * keeps the first reader of type 0 and of type 2, and builds a SlidingView whose content holds a
 * RecyclerView. Each navigation update maps the new locations to TOC entries of the article reader
 * and loads them into the adapter. A click navigates to the entry's location adapted for the
 * article reader and toggles the glasspane. cleanUp removes the navigation listener that initView
 * registered.
 */
package com.pelnenex.gongchengshibaodian.reader.glasspane.reflow;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.GlasspaneLayout;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.NavigatorService;
import com.ralvavan.dp.reader.sdk.ReaderManagerService;
import com.ralvavan.dp.reader.sdk.TableOfContentsService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.kiosk.R;

import adapters.ReflowArticleAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReflowBar extends Glasspane.GlasspaneBar implements NavigatorService.NavigationListener, ReflowArticleItem.ItemClickListener {

    private NavigatorService navigatorService;

    private SlidingView slidingView;

    private TableOfContentsService tocService;

    /**
     * First reader found for type 0; the article list is filled only when this and articleReader
     * are both set.
     */
    private ReaderManagerService.Reader chapterReader;

    /**
     * First reader found for type 2; TOC lookups and click targets are resolved against its ID.
     */
    private ReaderManagerService.Reader articleReader;

    private ReaderManagerService readerManager;

    private ReflowArticleAdapter adapter;

    /**
     * Saved in initView before the sliding view is built, because createBarView's layout manager
     * uses it.
     */
    private Context context;

    public ReflowBar(@NonNull Glasspane glasspane) {
        super(glasspane, 7, 0);
    }

    /**
     * Inflating with attachToRoot false returns the inflated root itself, which becomes the
     * sliding view's content. The adapter is created here, so it exists only after initView has
     * built the view.
     */
    private View createBarView(Context context, ViewGroup container) {
        View root = LayoutInflater.from(context).inflate(R.layout.afdpreader_reflow_nextgen_bar, container, false);

        root.setBackgroundColor(getGlasspane().getReaderTheme().getUIBackgroundColor());

        RecyclerView articleList = (RecyclerView) root.findViewById(R.id.article_list);
        articleList.setLayoutManager(new LinearLayoutManager(this.context));
        adapter = new ReflowArticleAdapter(context);
        articleList.setAdapter(adapter);

        return root;
    }

    @Override
    public void onItemClick(ReflowArticleItem item) {
        // The entry's default location is adapted to the article reader, and only the first result
        // is used; with none (no link to the article reader) the reader stays where it is. Items
        // carrying this listener are made only when articleReader is non-null.
        List<Location> targetLocations = readerManager.adaptLocationForReader(articleReader.getID(), item.getItem().getDefaultLocation());
        if (!targetLocations.isEmpty())
            navigatorService.goTo(targetLocations.get(0), true);
        getGlasspane().toggleVisibilityWithAnimation();
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // Pairs with the addNavigationListener call in initView.
        navigatorService.removeNavigationListener(this);
    }

    @Override
    public boolean getBarState() {
        // View.isShown is true only when the sliding view and all its ancestors are visible and it
        // is attached to a window.
        return slidingView.isShown();
    }

    @Override
    @NonNull
    public View getView() {
        return slidingView;
    }

    @Override
    @NonNull
    public View initView(@NonNull Context context, @Nullable String nibName, @NonNull AVEDocument document, List<Reader> availableReaderList, @NonNull ReaderView readerView) {
        // Makes initView idempotent: later calls return the same view and do not register the
        // navigation listener a second time.
        if (slidingView == null) {
            this.context = context;

            // Precondition: the context must be an AVEReaderContext, or this cast throws
            // ClassCastException.
            AVEReaderContext readerContext = (AVEReaderContext) context;

            navigatorService = (NavigatorService) readerContext.getReaderService(AVEReaderContext.SERVICE_NAVIGATOR);
            navigatorService.addNavigationListener(this);

            tocService = (TableOfContentsService) readerContext.getReaderService(AVEReaderContext.SERVICE_TOC);

            readerManager = (ReaderManagerService) readerContext.getReaderService(AVEReaderContext.SERVICE_READER_MANAGER);

            Map<String, ReaderManagerService.Reader> readers = readerManager.getReadersByTypes(new int[]{0});

            // "First" means first in the returned map's iteration order.
            if (!readers.isEmpty())
                chapterReader = readers.values().iterator().next();

            readers = readerManager.getReadersByTypes(new int[]{2});

            if (!readers.isEmpty())
                articleReader = readers.values().iterator().next();

            // The instance initializer runs after the SlidingView constructor, so getContext()
            // works and this can serve as the container that supplies layout params during
            // inflation.
            slidingView = new SlidingView(context) {
                {
                    GlasspaneLayout.LayoutParams layoutParams = new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                            GlasspaneLayout.LayoutParams.Position.CONTENT);
                    setLayoutParams(layoutParams);
                    setSlidingSide(5);
                    setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
                    setContentView(createBarView(getContext(), this));
                }
            };
            // Each show or hide is forwarded to the glasspane as an extra-space request carrying
            // the showing flag.
            slidingView.addStateChangedListener(showing -> getGlasspane().dispatchExtraSpaceRequest(showing));
        }

        return slidingView;
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme readerTheme) {
        readerTheme.apply(slidingView);
    }

    @Override
    public void onNewLocations(@NonNull List<Location> locations, boolean targetVisibleLocationsChanged) {
        // Without both readers, updates leave the list unchanged.
        if (chapterReader != null && articleReader != null) {
            Map<Location, List<TableOfContentsService.TableOfContentItem>> allItems = tocService.getTargetTocItems(locations, articleReader.getID());
            // A null or empty result keeps the previous list rather than clearing it.
            if (allItems != null && !allItems.isEmpty()) {
                // The HashSet drops an entry that appears under several locations, using
                // ReflowArticleItem's id-and-title equality. The list order then follows the set's
                // iteration order, not TOC order.
                Set<ReflowArticleItem> tocItems = new HashSet<>();
                for (List<TableOfContentsService.TableOfContentItem> items : allItems.values()) {
                    for (TableOfContentsService.TableOfContentItem item : items) {
                        ReflowArticleItem reflowArticleItem = new ReflowArticleItem();
                        reflowArticleItem.setItem(item);
                        reflowArticleItem.setTheme(getGlasspane().getReaderTheme());
                        reflowArticleItem.setListener(this);
                        tocItems.add(reflowArticleItem);
                    }
                }

                adapter.loadDatas(new ArrayList<ReflowArticleItem>(tocItems));
            }
        }
    }

    @Override
    public void setFeatureState(boolean visible, boolean animated, Object extraData) {
        super.setFeatureState(visible, animated, extraData);
        // Keeps the sliding panel in step with the feature state the base class records.
        slidingView.setState(visible, animated);
    }
}
