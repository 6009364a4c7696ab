/*
 * Builds the reader's action-bar menu and sends each selection on to the hosting ReaderActivity by
 * item id. initView fetches the navigator, reader-manager and table-of-contents services, picks
 * the first reader of type 0 as bookReader and the first of type 2 as reflowReader, and keeps weak
 * references to the context, document and reader view. Every prepare-options call clears the menu
 * and adds tinted items again, with the bookmark, table-of-contents and reflow items depending on
 * the current page and the readers found. As a navigation listener, the toolbar recounts the
 * distinct reflow table-of-contents entries for the new locations and shows that count on the
 * reflow item. initView must run before the menu, navigation or cleanUp callbacks, because those
 * read the services and references it sets.
 */
package com.pelnenex.gongchengshibaodian.reader.glasspane;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.ToolbarBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.NavigatorService;
import com.ralvavan.dp.reader.sdk.ReaderManagerService;
import com.ralvavan.dp.reader.sdk.TableOfContentsService;
import com.ralvavan.kiosk.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomToolbar extends ToolbarBar implements NavigatorService.NavigationListener {

    /**
     * Weak, so the toolbar alone does not keep the activity, document or view reachable; all three
     * are assigned in initView, and the helpers that find view or context gone simply return.
     */
    WeakReference<Context> contextRef;
    WeakReference<AVEDocument> documentRef;
    WeakReference<ReaderView> viewRef;

    private NavigatorService navigatorService;

    private ReaderManagerService readerManagerService;
    private TableOfContentsService tocService;
    /**
     * Each is the first entry of the reader-manager map for its type, or null when no reader of
     * that type exists.
     */
    private ReaderManagerService.Reader bookReader, reflowReader;

    /**
     * Set only when both readers exist; until then updateTocCount returns without doing anything.
     */
    private MenuItem reflowMenuItem;

    public CustomToolbar(@NonNull Glasspane bar) {
        super(bar);
    }

    /**
     * Shows the current page's index as the action-bar subtitle, and does nothing if the view or
     * context has been collected or there is no current page.
     */
    private void updateSubtitle() {
        ReaderView view = viewRef.get();
        Context context = contextRef.get();
        if (view == null || context == null)
            return;

        Log.e("DEBUG", "Current page " + view.getCurrentGlobalPageIndex());
        Page currentPage = view.getCurrentPage();
        if (currentPage == null)
            return;
        // Assumes the reader context is an AppCompatActivity with a support action bar.
        AppCompatActivity compatActivity = (AppCompatActivity) context;
        compatActivity.getSupportActionBar().setSubtitle(currentPage.getPageIndex());
    }

    /**
     * Gives the reflow item a custom action view that holds a count label; because an action view
     * takes its own clicks, the listener passes them to the activity's onOptionsItemSelected so
     * the item acts like a plain menu item.
     */
    private void setupReflowItem(final MenuItem item) {
        item.setActionView(R.layout.afdpreader_reflow_nextgen_menu_item_layout);
        FrameLayout parent = (FrameLayout) item.getActionView();
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity) contextRef.get()).onOptionsItemSelected(item);
            }
        });
        // Passing null makes updateTocCount fall back to the navigator's current locations, so the
        // count is filled in right away.
        updateTocCount(null);
    }

    /**
     * False when the view is gone or has no current page; the short-circuit means the document's
     * annotations manager is asked only once a page exists.
     */
    private boolean isCurrentPageBookmarked() {
        ReaderView view = viewRef.get();
        AVEDocument document = documentRef.get();
        Page currentPage;
        return view != null && (currentPage = view.getCurrentPage()) != null && document.getAnnotationsManager().isBookmarkedLocations(currentPage.getLocations());
    }

    /**
     * Maps the given locations to table-of-contents items of the reflow reader, merges all the
     * lists, removes duplicates and writes the count onto the reflow item. For example, two
     * locations that map to [A, B] and [B, C] give A, B, C, so the label shows 3.
     */
    private void updateTocCount(List<Location> locations) {
        ReaderView readerView = viewRef.get();
        // Also guards calls from onNewLocations that come before the reflow item exists.
        if (readerView == null || reflowMenuItem == null) {
            return;
        }

        View actionView = reflowMenuItem.getActionView();
        TextView textView = (TextView) actionView.findViewById(R.id.reflownextgen_menu_item_tv);
        // Null or empty input means the navigator's current locations are used.
        List<Location> locations1 = ((locations == null || locations.isEmpty()) ? navigatorService.getCurrentLocations() : locations);
        Map<Location, List<TableOfContentsService.TableOfContentItem>> targetTocItemsFromSourceLocations = tocService.getTargetTocItems(locations1, reflowReader.getID());
        // The label keeps its previous text when nothing maps, so it is not reset to 0.
        if (targetTocItemsFromSourceLocations == null || targetTocItemsFromSourceLocations.isEmpty()){
            return;
        }
        List<TableOfContentsService.TableOfContentItem> totalItems = new ArrayList<>();

        for (List<TableOfContentsService.TableOfContentItem> tocItemList :
                targetTocItemsFromSourceLocations.values()) {
            for (TableOfContentsService.TableOfContentItem tocItem : tocItemList) {
                // Skip duplicates
                boolean duplicate = false;
                for (TableOfContentsService.TableOfContentItem itemDup : totalItems) {
                    // An item counts as a duplicate only when both items are non-null, the kept
                    // item has a non-null id and title, and both the id and the title are equal;
                    // null items, and items matched against entries with a null id or title, are
                    // always added.
                    if (itemDup != null && tocItem != null && itemDup.getId() != null && itemDup.getTitle() != null &&
                            itemDup.getId().equals(tocItem.getId()) &&
                            itemDup.getTitle().equals(tocItem.getTitle())) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    totalItems.add(tocItem);
                }
            }
        }

        textView.setText(String.valueOf(totalItems.size()));
    }

    /**
     * Adds an item that shows as an action when there is room; the drawable is tinted with
     * MULTIPLY, so a white icon takes on the given color. getDrawable(int, Theme) needs API 21,
     * which is why the method carries the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    MenuItem addMenuItem(final @NonNull Context context, final @NonNull Menu menu, int itemId, @DrawableRes int drawableId, @ColorInt int color, @Nullable String title) {
        final MenuItem item = menu.add(Menu.NONE, itemId, Menu.NONE, title);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        Drawable drawable = context.getResources().getDrawable(drawableId, context.getTheme());
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        item.setIcon(drawable);
        return item;
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // Removes the listener registered in initView; navigatorService is null if initView never
        // ran.
        navigatorService.removeNavigationListener(this);
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String url, @NonNull AVEDocument document, List<Reader> list, @NonNull ReaderView readerView) {
        // The context must be the reader activity implementing AVEReaderContext, because every
        // service is fetched through it.
        AVEReaderContext readerContext = (AVEReaderContext) context;

        navigatorService = (NavigatorService) readerContext.getReaderService(AVEReaderContext.SERVICE_NAVIGATOR);
        navigatorService.addNavigationListener(this);

        readerManagerService = ((ReaderManagerService)readerContext.getReaderService(AVEReaderContext.SERVICE_READER_MANAGER));
        tocService = (TableOfContentsService) readerContext.getReaderService(AVEReaderContext.SERVICE_TOC);


        // When several readers share a type, the map's iteration order decides which one becomes
        // bookReader.
        Map<String, ReaderManagerService.Reader> readersByTypeMap = readerManagerService.getReadersByTypes(new int[]{0});
        if (!readersByTypeMap.isEmpty()) {
            bookReader = readersByTypeMap.values().iterator().next();
        }

        Map<String, ReaderManagerService.Reader> readersByTypeMap1 = readerManagerService.getReadersByTypes(new int[]{2});
        if (!readersByTypeMap1.isEmpty()) {
            reflowReader = readersByTypeMap1.values().iterator().next();
        }

        documentRef = new WeakReference<>(document);
        contextRef = new WeakReference<>(context);
        viewRef = new WeakReference<>(readerView);

        // The references are stored before the superclass builds the view, so callbacks that come
        // during that build already find them.
        return super.initView(context, url, document, list, readerView);
    }

    @Override
    public boolean onActivityOptionsItemSelected(@NonNull MenuItem item) {
        ((ReaderActivity) contextRef.get()).onMenuAction(getView(), item.getItemId(), null);
        return true;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onActivityPrepareOptionsMenu(@NonNull Menu menu) {
        // The menu is cleared first because this runs on every prepare pass; without it, items
        // would pile up as duplicates.
        menu.clear();

        final AppCompatActivity activity = (AppCompatActivity) contextRef.get();
        @ColorInt int color = getGlasspane().getReaderTheme().getAccentColor();

        setUpHomeButtonColor(activity, color);
        // Tints the home and overflow buttons with the same accent color as the added icons.
        setOverflowButtonColor(activity, new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

        // The icon is filled or outlined from the bookmark state at the moment the menu is
        // prepared, so it changes only when the menu is prepared again.
        addMenuItem(activity, menu, 11,
                isCurrentPageBookmarked() ? R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_border_white_24dp,
                color,
                activity.getString(R.string.bookmark)
        );

        addMenuItem(activity, menu, 13, R.drawable.ic_book_white_24dp, color, activity.getString(R.string.graviclist));

        addMenuItem(activity,menu,4, R.drawable.ic_view_module_white_24dp, color, activity.getString(R.string.thumbnails));

        // The table-of-contents item needs a book reader.
        if (bookReader != null) {
            addMenuItem(activity,menu,20,R.drawable.ic_list_white_24dp,color,activity.getString(R.string.toc));
        }

        // The reflow item needs both readers, the same condition onNewLocations checks before it
        // updates the count.
        if (bookReader != null && reflowReader != null) {
            reflowMenuItem = addMenuItem(activity, menu, 30, R.drawable.ic_chrome_reader_mode_white_24dp, color, "Reflow");
            setupReflowItem(reflowMenuItem);
        }
        addMenuItem(activity,menu,16,com.ralvavan.stats.R.drawable.ic_search_white_24dp,color,activity.getString(R.string.action_search));

        // The subtitle is refreshed on each menu preparation.
        updateSubtitle();

        return true;
    }

    @Override
    public void onNewLocations(@NonNull List<Location> locations, boolean is) {
        if (bookReader != null && reflowReader != null) {
            updateTocCount(locations);
        }
    }
}
