/*
 * Builds and drives the reader's top or bottom app bar: a support Toolbar installed as the
 * activity's action bar, a thin download-progress strip and an optional gradient shadow, stacked
 * in one vertical layout. initView must run first: it stores weak references to the document,
 * readers, context and reader view, builds the view once, and hooks the multipart download
 * listener whose progress fills the strip. The options menu is rebuilt from the glasspane's menu
 * bar description on each prepare call, using each item's list index as its menu id so that
 * selection can look the description back up. Theme changes recolor the toolbar, strip, home
 * arrow, overflow button and a system bar, and position changes put the current article's title in
 * the subtitle.
 */
package com.ralvavan.dp.reader.glasspane;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderConstants;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.OnPageVisibleListener;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.DocumentService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.graphics.drawable.RotateDrawableCompat;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 
 * This class is a {@link Glasspane.ToolbarController} implementation.
 * <p>
 * It sets up a support toolbar as the activity's action bar, with a download progress line
 * below it and, when the toolbar is at the top without a browse bar, a shadow.
 *
 */
public class ToolbarBar extends Glasspane.ToolbarController
{
    /**
     * A horizontal bar that paints a fill from its left edge across a fraction of its width; the
     * fraction comes from setProgress and the fill color from setProgressColor.
     */
    class CustomProgress extends View
    {
        Paint _paint = new Paint();
        /**
         * Fraction filled, expected in 0 to 1; it starts at 0 so nothing is drawn until progress
         * arrives.
         */
        float _progress = 0f;
        
        public CustomProgress(Context context)
        {
            super(context);
        }

        
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // Fill width is the view width times the fraction, e.g. a 1080 px wide view at 0.25
            // draws a 270 px rectangle over the full height.
            canvas.drawRect(0, 0, getWidth() * _progress, getHeight(), _paint);
        };
        
        public void setProgress(@FloatRange(from=0.0, to=1.0) float progress)
        {
            _progress = progress;
            // Requests a redraw so the new width shows; setProgressColor does not request one, so
            // a color change appears on the next draw.
            invalidate();
        }
        
        public void setProgressColor(@ColorInt int color)
        {
            _paint.setColor(color);
        }
    }
    
    /**
     * Vertical stack of toolbar, progress strip and, when the condition below holds, a shadow
     * image; the order of the addView calls sets their top-to-bottom order.
     */
    class ToolbarView extends LinearLayout
    {
        Toolbar _toolbar;
        CustomProgress _progress;
        
        public ToolbarView(final Context context, final String title, final MenuBarDescription desc, boolean absentBrowsebar)
        {
            super(context);
            setOrientation(VERTICAL);
            
            _toolbar = new Toolbar(context)
            {
                {
                    // Building the toolbar installs it as the support action bar, so the context
                    // must be an AppCompatActivity; any other context throws here, during
                    // construction.
                    if (context instanceof AppCompatActivity) {
                        ((AppCompatActivity)context).setSupportActionBar(this);
                        ((AppCompatActivity)context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    } else {throw new RuntimeException("Glasspane weren't initialized for a AppCompatActivity, you need some new mechanics to setSupportActionBar somewhere else.");}
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
                    setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    setTitle(title);
                }
            };
            addView(_toolbar);
            
            _progress = new CustomProgress(context)
            {
                {
                    // Fixed 6 dp strip height, converted to pixels for the current screen density.
                    int convertDipsToPixels = Pixels.convertDipsToPixels(6);
                    setLayoutParams(new ViewGroup.LayoutParams(-1, convertDipsToPixels));
                }
            };
            addView(_progress);
            
            // If the menu bar is at the top AND there is no browsebar, draw a shadow
            if (desc.getPosition() == 1 && absentBrowsebar)
            {
                // The shadow fades downward from a dark start color to fully transparent (0) over
                // 5 dp; a translucent bar gets a lighter start (alpha 0x44, about 27%) than an
                // opaque one (alpha 0xAA, about 67%).
                addView(new ImageView(context)
                {
                    {
                        int startColor = desc.isTranslucent() ? 0x44000000 : 0xAA000000;
                        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, 0});
                        setImageDrawable(gradientDrawable);
                        setLayoutParams(new LinearLayout.LayoutParams(-1, Pixels.convertDipsToPixels(5)));
                    }
                });
            }
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig)
        {
            super.onConfigurationChanged(newConfig);
        }
        
        @Override
        public void setVisibility(int visibility)
        {
            // Reads the outer _doc, so the view is only built after initView has set it; when the
            // document's menu bar is disabled any requested visibility becomes GONE, keeping the
            // bar hidden even when other code shows it.
            AVEDocument avEDocument = _doc.get();
            if (avEDocument != null && !avEDocument.getMenuBar().isEnable())
            {
                visibility = GONE;
            }
            super.setVisibility(visibility);
        }
    }
    
    /**
     * Built once by initView and returned by getView; null until then.
     */
    private ToolbarView _view = null;
    
    private List<PagePositionLocation> _currentLocations;
    
    // Doc & context related variable / services
    /** Here we have a doc, a reader & a reader context. */
    protected WeakReference<AVEDocument> _doc;
    /**
     * Held weakly like the other references, so get() may return null after collection; _readers
     * stays null when initView receives no readers.
     */
    protected WeakReference<List<Reader>> _readers;
    private WeakReference<Context> _ctx;
    protected WeakReference<ReaderView> _readerView;
    protected DocumentService _docService;

    /** Listener used to get download progress */
    protected DocumentService.MultipartDownloadListener _listener = new DocumentService.MultipartDownloadListener()
    {
        @Override
        public void onMultipartProgressChanged(float percentage, @NonNull DocumentService.DocPart finishedPart)
        {
            // The percentage feeds the strip directly, so it is taken as 0 to 1; only an exact 1f
            // hides the strip, e.g. 0.999f leaves it visible at nearly full width.
            _view._progress.setProgress(percentage);
            if (percentage == 1f)
            {
                _view._progress.setVisibility(View.GONE);
            }
        }
    };
    
    public ToolbarBar(@NonNull Glasspane glasspane)
    {
        super(glasspane);
    }
    
    @Override
    public void cleanUp()
    {
        super.cleanUp();
        // Undoes the registrations; relies on initView having run, since _docService is only
        // assigned there.
        DispatchListenersManager.getInstance().removeListener(OnPageVisibleListener.class, this);
        _docService.removeMultipartDownloadListener(_listener);
    }

    /**
     * Hook for subclasses: null here means every eligible item from the glasspane's description is
     * shown; a non-null result limits the menu to the types it contains and supplies their title,
     * icon, order and show-as-action policy.
     */
    protected MenuBarDescription getMenuBarWanted()
    {
        return null;
    }

    @NonNull
    @Override
    public View getView()
    {
        return _view;
    }

    @NonNull
    @Override
    public View initView(@NonNull final Context context, @Nullable String artID, @NonNull final AVEDocument doc, List<Reader> readers, @NonNull ReaderView readerView)
    {
        // Repeat calls return the first view unchanged, ignoring the new arguments.
        if (_view != null)
        {
            return _view;
        }
        
        MenuBarDescription menuBarDescription = getGlasspane().getMenuBarDescription();
        // A missing description counts as a top bar; position 1 is treated as top throughout this
        // class.
        boolean readerAtTop = (menuBarDescription == null || getGlasspane().getMenuBarDescription().getPosition() == 1);

        // The browse bar counts as absent when it has no description or its position is 0.
        final boolean absentBrowseBar = (getGlasspane().getBrowseBarDescription() == null || getGlasspane().getBrowseBarDescription().getPosition() == 0);
        
        // Assigned before ToolbarView is built because its setVisibility reads _doc.
        _doc = new WeakReference<AVEDocument>(doc);
        if (readers != null)
            _readers = new WeakReference<List<Reader>>(readers);
        _ctx = new WeakReference<Context>(context);
        _readerView = new WeakReference<ReaderView>(readerView);
        
        _view = new ToolbarView(context, doc.getDocTitle(), doc.getMenuBar(), absentBrowseBar);

        // The context is cast to AVEReaderContext, so it must implement that interface as well as
        // being an AppCompatActivity.
        _docService = (DocumentService) ((AVEReaderContext)context).getReaderService(8);
        
        // Check if download is needed
        if (_docService.getParts() == null)
        {
            // No parts means nothing to download, so the strip is hidden and no listener is
            // registered; otherwise progress callbacks drive it until completion.
            _view._progress.setVisibility(View.GONE);
        }
        else
        {
            _docService.addMultipartDownloadListener(_listener);
        }

        // The bar is placed at the glasspane's top or bottom with full width and wrap-content
        // height.
        GlasspaneLayout.LayoutParams.Position position = (readerAtTop) ? GlasspaneLayout.LayoutParams.Position.TOP : GlasspaneLayout.LayoutParams.Position.BOTTOM;
        GlasspaneLayout.LayoutParams managerLayoutParams = new GlasspaneLayout.LayoutParams(-1, -2, position);
        // Compute shadow size
        int browseBarHeight = Pixels.convertDipsToPixels(5);

        // Apply shadow size for a top toolbar without browsebar
        if (readerAtTop && absentBrowseBar)
            managerLayoutParams._shadowSize = browseBarHeight;

        // The 5 dp shadow size handed to GlasspaneLayout equals the height of the shadow image
        // added inside ToolbarView.
        _view.setLayoutParams(managerLayoutParams);

        return _view;
    }

    /**
     * Recolors the up arrow by loading the AppCompat back-arrow drawable and applying SRC_IN,
     * which keeps the arrow's shape and replaces its color; any failure is printed and ignored,
     * leaving the previous indicator.
     */
    public static void setUpHomeButtonColor(
            AppCompatActivity activity, int color)
    {

        // Setup Home Button
        try
        {

            final Drawable backArrow = AQViewUtils.getDrawable(activity, R.drawable.abc_ic_ab_back_material);
            if (backArrow != null)
            {
                backArrow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null)
                {
                    // Skipped when the activity has no support action bar.
                    actionBar.setHomeAsUpIndicator(backArrow);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean onActivityOptionsItemSelected(@NonNull MenuItem item)
    {
        // The context stored by initView is cast to ReaderActivity, so the reader must run inside
        // one.
        ReaderActivity ra = (ReaderActivity) _ctx.get();

        if (item.getItemId() == android.R.id.home)
        {
            // The up button closes the reader activity.
            ra.finish();
        }
        else if (item.getItemId() != -1)
        {
            // Menu ids are the item's index in the description list, assigned in
            // onActivityPrepareOptionsMenu, so this lookup returns the same description; a null
            // entry is logged and the event reported as unhandled.
            MenuBarItemDescription itemDescription = getGlasspane()._menuBarDescription.getItems().get(item.getItemId());
            if (itemDescription == null)
            {
                Log.e("ToolbarBar", "Can't get MenuBarItemDescription for id " + item.getItemId());
                return false;
            }
            ra.onMenuAction(_view._toolbar, itemDescription.getType(), itemDescription.getAveActions());
        }
        else
        {
            // Debug bar item
            ra.onMenuAction(_view._toolbar, -1337, null);
        }

        // Every path except a missing description reports the event as handled.
        return true;
    }

    @Override
    public boolean onActivityPrepareOptionsMenu(@NonNull Menu menu)
    {
        // The menu is rebuilt from scratch on each prepare, so state-dependent icons such as the
        // bookmark reflect the current page; without clear, items would be added again on each
        // call.
        menu.clear();
        
        MenuBarDescription menuBarDescription = getGlasspane()._menuBarDescription;
        ReaderActivity ra = (ReaderActivity) _ctx.get();
        
        // Setup menu
        Resources res = ra.getResources();
        // One primary text color tints every generated icon.
        @ColorInt int color = getGlasspane().getReaderTheme().getTextPrimaryColor();
        MenuItem mi;
        // Scan the items that are already set
        MenuBarDescription menuBarWanted = getMenuBarWanted();
        
        for (int i = 0; i < menuBarDescription.getItems().size(); i++)
        {
            MenuBarItemDescription mbidAdded = menuBarDescription.getItems().get(i);

            // Items of types 0, 1, 8 and 9 never appear in this menu.
            if (mbidAdded.getType() == 0 ||
                    mbidAdded.getType() == 1 ||
                    mbidAdded.getType() == 8 ||
                    mbidAdded.getType() == 9)
            {
                continue;
            }
            // Skip the table of contents item when the document has none
            if (mbidAdded.getType() == 20 && (_doc.get().getTocContent() == null || _doc.get().getTocContent().getChildren().isEmpty()))
            {
                continue;
            }
            MenuBarItemDescription wantedMenu = null;
            if (menuBarWanted != null)
            {
                // The wanted bar is searched by type, not index, so a subclass can restyle an item
                // without knowing its position in the list.
                wantedMenu = menuBarWanted.getItem(mbidAdded.getType());
            }
            // Only if menu bar wanted isn't null, and the item can be found
            if (menuBarWanted == null || wantedMenu != null)
            {
                // Add default menu bar if no wanted
                if (wantedMenu == null)
                    wantedMenu = mbidAdded;

                // The title falls back to a default from the description; an empty result is only
                // logged in debug mode and the item is still added.
                String assetPath = wantedMenu.getTitleOrDefault(ra);
                if (ReaderEngineConstants.DEBUG_MODE && TextUtils.isEmpty(assetPath))
                {
                    Log.e("ReaderActivity", "Menu item description for item of type " + wantedMenu.getType() + " don't have a text defined");
                }
                // The item id is the loop index i even when earlier entries were skipped, e.g. the
                // entry at index 4 gets id 4; group, order and title come from the wanted
                // description.
                mi = menu.add(wantedMenu.getGroupID(), i, wantedMenu.getOrder(), assetPath);
                createMenuItemWithDrawable(ra, res, color, wantedMenu, mi);
                mi.setShowAsAction(wantedMenu.getShowAsActionPolicy());
            }
        }
        
        // Debug builds append an always-visible bug-icon item with id -1, which selection maps to
        // action -1337.
        if (ReaderConstants.DEBUG_BAR)
        {
            MenuBarItemDescription debugDescr = new MenuBarItemDescription();
            debugDescr.setType(-1337);
            mi = menu.add(debugDescr.getGroupID(), -1, debugDescr.getOrder(), debugDescr.getTitleOrDefault(ra));
            Drawable ic = AQViewUtils.getDrawable(ra, R.drawable.ic_bug_report_white_24dp);
            DrawableCompat.setTint(ic, color);
            mi.setIcon(ic);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private void createMenuItemWithDrawable(ReaderActivity ra, Resources res, int color, MenuBarItemDescription wantedMenu,
            MenuItem mi)
    {
        // Icon source priority: an existing image file, else a material resource when its id is
        // not -1, else no icon at all.
        int materialID = wantedMenu.getMaterialResID();
        File imgFile = null;
        if (!TextUtils.isEmpty(wantedMenu.getImageFilePath()))
        {
            imgFile = new File(wantedMenu.getImageFilePath());
        }
        if (imgFile != null && imgFile.exists())
        {
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // 160 dpi is Android's baseline density, so file images are scaled to the screen:
                // on a 480 dpi screen a 24 px image becomes 72 px.
                options.inDensity = 160;
                options.inTargetDensity = ra.getResources().getDisplayMetrics().densityDpi;
                options.inScaled = true;

                String imagePath = wantedMenu.getImageFilePath();
                // For type 11 the select image replaces the normal one only when a select path is
                // set and the current page is bookmarked.
                if (wantedMenu.getType() == 11)
                {
                    // Check if BrowseBar item is select
                    if (!TextUtils.isEmpty(wantedMenu.getSelectImageFilePath()))
                    {
                        boolean selectItem = isCurrentPageBookmarked(ra);
                        // Current selected item -> set drawable
                        if (selectItem)
                        {
                            imagePath = wantedMenu.getSelectImageFilePath();
                        }
                    }
                }
                // Decoding failures are caught below and leave the item without an icon.
                BitmapDrawable img = new BitmapDrawable(res, BitmapFactory.decodeFile(imagePath, options));
                mi.setIcon(img);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (materialID != -1)
        {
            Drawable drawable;
            if (wantedMenu.getType() == 11)
            {
                // Type 11 shows a filled bookmark when the current page is bookmarked and an
                // outline otherwise.
                boolean bookmarked = isCurrentPageBookmarked(ra);
                drawable = AQViewUtils.getDrawable(ra, bookmarked ? R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_border_white_24dp);
            }
            else if (wantedMenu.getType() == 7 && _doc.get().isRightToLeftMode())
            {
                // Type 7's icon is rotated 180 degrees when the document is in right-to-left mode.
                drawable = new RotateDrawableCompat(AQViewUtils.getDrawable(ra, materialID), 180);
            }
            else
            {
                drawable = AQViewUtils.getDrawable(ra, materialID);
            }
            // Material icons are tinted with the theme text color; icons loaded from files keep
            // their own colors.
            drawable.setTint(color);
            mi.setIcon(drawable);
        }
    }

    /**
     * False when the reader view has no current page; otherwise asks the document's annotations
     * manager whether the page's locations are bookmarked.
     */
    private boolean isCurrentPageBookmarked(ReaderActivity ra)
    {
        boolean isPageBookmarked = false;
        ReaderView readerView = ra.getReaderView();
        AnnotationsManager annotationManager = readerView.getAveDocument().getAnnotationsManager();
        if (readerView.getCurrentPage() != null)
        {
            isPageBookmarked = annotationManager.isBookmarkedLocations(readerView.getCurrentPage().getLocations());
        }
        return isPageBookmarked;
    }
    
    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme)
    {
        // The toolbar takes the UI background, with primary and secondary text colors for title
        // and subtitle; the strip fill also uses the primary text color.
        int primaryColor = theme.getTextPrimaryColor();
        _view._toolbar.setBackgroundColor(theme.getUIBackgroundColor());
        _view._toolbar.setTitleTextColor(primaryColor);
        _view._toolbar.setSubtitleTextColor(theme.getTextSecondaryColor());
        
        theme.apply(_view._progress);
        _view._progress.setProgressColor(theme.getTextPrimaryColor());
        // The strip's unfilled background is the UI background color passed through
        // AQColorUtils.scaleAlpha with factor 0.5.
        _view._progress.setBackgroundColor(AQColorUtils.scaleAlpha(theme.getUIBackgroundColor(), 0.5f));

        // Home arrow and overflow button take the glasspane's current reader theme text color
        // rather than the theme argument.
        setUpHomeButtonColor((AppCompatActivity) _view.getContext(), getGlasspane().getReaderTheme().getTextPrimaryColor());
        setOverflowButtonColor((AppCompatActivity) _view.getContext(), new PorterDuffColorFilter(getGlasspane().getReaderTheme().getTextPrimaryColor(), PorterDuff.Mode.SRC_IN));
        
        Context context = getGlasspane().getContext();
        if(context instanceof Activity)
        {
            Activity activity = (Activity) context;
            
            MenuBarDescription menuBarDescription = getGlasspane().getMenuBarDescription();
            if (menuBarDescription != null)
            {
                int position = menuBarDescription.getPosition();

                Window window = activity.getWindow();
                int themeColor = theme.getDarkPrimaryColor();

                // A top bar (position 1) colors the status bar with the dark primary color; any
                // other position colors the navigation bar instead; both need an Activity context
                // and a menu bar description.
                if (position == 1)
                {
                    window.setStatusBarColor(themeColor);
                }
                else
                {
                    window.setNavigationBarColor(themeColor);
                }
            }
        }
    }

    @Override
    public void onFadeIn(boolean fadinIn)
    {
        super.onFadeIn(fadinIn);
    }

    @Override
    public void onNewDocumentPosition(int articleId, int pageId, int locationId)
    {
        super.onNewDocumentPosition(articleId, pageId, locationId);

        if (_doc != null)
        {
            final AVEDocument avec = _doc.get();
            if (avec == null)
            {
                // avec can be null when the _doc weakReference has been cleared
                return;
            }
            if (avec.getArticles() != null)
            {
                // The article title becomes the subtitle only for a valid index, e.g. id 3 with 3
                // articles is ignored and the old subtitle stays.
                if (articleId >= 0 && articleId < avec.getArticles().size())
                {
                    Article article = avec.getArticles().get(articleId);
                    if (article != null)
                    {
                        String subTitle = article.getTitle();
                        // Empty titles become null so the subtitle is cleared rather than set to
                        // an empty string.
                        if (TextUtils.isEmpty(subTitle))
                        {
                            subTitle = null;
                        }
                        _view._toolbar.setSubtitle(subTitle);
                    }
                }
            }
        }
    }

    /**
     * The overflow button may not exist until the next layout, so coloring waits for one global
     * layout pass, after which the listener removes itself so it runs only once.
     */
    protected void setOverflowButtonColor(final Activity activity,
            final PorterDuffColorFilter colorFilter)
    {
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                ToolbarBar.findAndColorOverFlowButton((ViewGroup) activity.getWindow().getDecorView(), colorFilter);
                removeOnGlobalLayoutListener(decorView, this);
            }
        });
    }

    /**
     * Depth-first search that walks children from last to first, matching the support library's
     * overflow button by class name; the match is cast to AppCompatImageView and tinted, and true
     * stops the search at the first match.
     */
    private static boolean findAndColorOverFlowButton(ViewGroup decorView, PorterDuffColorFilter colorFilter)
    {
        final int childCount = decorView.getChildCount();
        for (int i = childCount - 1; i >= 0; i--)
        {
            final View child = decorView.getChildAt(i);
            final String name = child.getClass().getName();

            if (name.equals("android.support.v7.widget.ActionMenuPresenter$OverflowMenuButton"))
            {
                ((AppCompatImageView) child).setColorFilter(colorFilter);
                return true;
            }
            else if (child instanceof ViewGroup)
            {
                if (findAndColorOverFlowButton((ViewGroup) child, colorFilter))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener)
    {
        // Removes through the view's current tree observer, since the observer captured earlier
        // can stop being alive after layout.
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

}
