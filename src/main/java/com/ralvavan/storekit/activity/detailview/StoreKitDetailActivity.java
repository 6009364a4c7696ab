package com.ralvavan.storekit.activity.detailview;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.MenuItem;
import android.view.View;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.utils.TransitionUtils;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.transition.OverlaySharedElementCallback;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.activity.StoreKitCollapsableActivity;
import com.ralvavan.storekit.broadcast.SKNetworkBroadcastReceiver;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.fragment.UpdateCallback;
import com.ralvavan.storekit.util.StoreKitParams;
import com.ralvavan.storekit.util.palette.OnPaletteGeneratedListener;
import com.ralvavan.storekit.util.palette.StoreKitPalette;

/**
 * This activity have to be used for the detail view of titles, categories and stores.
 */
public class StoreKitDetailActivity extends StoreKitCollapsableActivity implements StoreKitPalette.StoreKitPaletteInterface, OnPaletteGeneratedListener {

    /**
     * Intent extras key for the item id.
     */
    public static final String EXTRA_ITEM_ID = "EXTRA_ITEM_ID";
    /**
     * Intent extras key for the item class. It allows us to display it in the dedicated fragment.
     */
    public static final String EXTRA_ITEM_CLASS = "EXTRA_ITEM_CLASS";
    /**
     * Intent extras key for the item locale.
     */
    public static final String EXTRA_ITEM_LOCALE = "EXTRA_ITEM_LOCALE";
    /**
     * Intent extras key for the item object (could be null).
     */
    public static final String EXTRA_ITEM = "EXTRA_ITEM";

    /**
     * Intent extras key for the StoreKit palette option.
     */
    public static final String EXTRA_STOREKIT_PALETTE = "EXTRA_STOREKIT_PALETTE";

    protected static final String BACKSTACK_ANCHOR = "BACKSTACK_ANCHOR";

    protected Transition _transition;
    protected Fragment _fragment;

    private StoreKitPalette _storeKitPalette;
    private boolean _isPaletteEnabled;

    /**
     * Build the palette, set if it is enabled or not by checking value of {@code Boolean} in {@code bool.xml} in app module (app_is_palette_enable).
     */
    private void buildPalette() {
        // Read again on each new intent. The palette object is created once and kept for later
        // intents.
        _isPaletteEnabled = getResources().getBoolean(R.bool.app_is_palette_enable);
        if (_isPaletteEnabled && _storeKitPalette == null) {
            _storeKitPalette = new StoreKitPalette(getApplicationContext());
        }
        setActionBarColor();
    }

    /**
     * Look if we can return the current {@link Fragment} or if we have to create a
     * new one.
     *
     * @param backStackId
     *            The current backStackId for the retrieve {@link Fragment}.
     * @param item
     *            The wrapper with all values get from the {@link Intent}.
     * @return Return the previous {@link Fragment} or a new one.
     */
    private Fragment findOrCreateFragment(final String backStackId, ExtraItem item) {
        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();

        // A fragment is reused only when the top back stack entry already has this id. An item
        // that is deeper in the stack gets a fresh fragment.
        if (isLastFragmentInBackStack(backStackId)) {
            fragment = fragmentManager.findFragmentByTag(backStackId);
        }

        if (fragment == null) {
            fragment = createFragment(item);
        }
        return fragment;
    }

    /**
     * Return the backStackId for the item.<br>
     * If the item is an anchor, the item ID is prefixed with the anchor marker.
     *
     * @param itemId
     *            The item ID to get the backStackId.
     * @param itemClass
     *            Item class.
     * @return Return the backStackId.
     */
    @Nullable
    private String getBackStackId(String itemId, Class itemClass) {
        // Anchor items (stores, categories, titles) get a prefixed name, e.g. a Title with id "42"
        // becomes "BACKSTACK_ANCHOR_42". computeUpNavigation finds these entries by that prefix.
        return (isItemAnAnchor(itemClass)) ? BACKSTACK_ANCHOR + "_" + itemId : itemId;
    }

    /**
     * Return the current {@link android.support.v4.app.FragmentManager.BackStackEntry} if it exist.
     *
     * @return The current {@link android.support.v4.app.FragmentManager.BackStackEntry}, otherwise null.
     */
    @Nullable
    private android.support.v4.app.FragmentManager.BackStackEntry getCurrentStackEntry() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0 ?
                getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1) : null;
    }

    /**
     * Check if last {@link Fragment} is the current one by checking the BackStack name with the given name.
     *
     * @param name
     *            Name of the BackStack.
     * @return True if the last {@link android.support.v4.app.FragmentManager.BackStackEntry} has the seame name
     * , otherwise return false if there is no {@link android.support.v4.app.FragmentManager.BackStackEntry} or if the name of the current is not the same as the given one.
     */
    private boolean isLastFragmentInBackStack(String name) {
        boolean isLastFragmentInBackStack = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();

        if (backStackCount > 0) {
            FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(backStackCount - 1);
            isLastFragmentInBackStack = backEntry.getName().equals(name);
        } else {
            isLastFragmentInBackStack = false;
        }
        return isLastFragmentInBackStack;
    }

    /**
     * Replace the current {@link Fragment} from the fragment holder with the given one.
     *
     * @param fragment
     *            The new {@link Fragment}.
     * @param tag
     *            The tag associate to the {@link Fragment}.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.af_fade_in, R.anim.af_fade_out);

            // Create a back entry
            if (!isLastFragmentInBackStack(tag)) {
                transaction.addToBackStack(tag);
            }

            // The same string serves as the back stack name and the fragment tag.
            // findOrCreateFragment relies on this to find the fragment with findFragmentByTag.
            transaction.replace(R.id.storekit_activity_content_view, fragment, tag).commit();
        }
    }

    /**
     * Set the fragment transition.
     *
     * @param fragment
     *            The {@link Fragment} who will display the transition.
     * @param transaction
     *            The {@link FragmentTransaction} to be edited with the transition.
     * @param tag
     *            The tag to find the shared view.
     */
    private void setFragmentTransition(Fragment fragment, FragmentTransaction transaction, String tag) {
        fragment.setSharedElementEnterTransition(_transition);

        View content = findViewById(R.id.storekit_activity_content_view);
        if (content != null && tag != null) {
            View view = content.findViewWithTag(tag);

            if (view != null) {
                view.setTag(null);
                transaction.addSharedElement(view, tag);
            }
        }
    }

    /**
     * Setup the transition.
     *
     * @param extraItem The {@link ExtraItem} which contains the item.
     */
    private void setupTransitions(ExtraItem extraItem) {
        _transition = TransitionInflater.from(this).inflateTransition(R.transition.arc_cover_transition);

        // Categories use their own shared-element transition and an overlay callback. Every other
        // item uses the cover arc transition.
        if (extraItem.isCategory()) {
            Transition transition = TransitionInflater.from(this).inflateTransition(
                    R.transition.category_item_transition);
            getWindow().setSharedElementEnterTransition(transition);
            setEnterSharedElementCallback(new OverlaySharedElementCallback());
        } else {
            getWindow().setSharedElementEnterTransition(_transition);
        }

        // The enter transition waits until the view for this item id is ready, so the shared
        // element does not jump.
        TransitionUtils.safePostponeEnterTransition(StoreKitDetailActivity.this, extraItem.getId());
        TransitionUtils.setDecorTransitionNames(this);
    }

    /**
     * This method finds or creates the fragment for the item and displays it.<br>
     * Nothing is done if itemId or itemClass is missing.
     *
     * @param extraItem
     *            The {@link ExtraItem} linked to the fragment to display.
     *
     */
    protected void buildFragment(ExtraItem extraItem) {
        // Without both an id and a class, the factory cannot build a fragment, so nothing is shown
        // or pushed.
        if (extraItem.isEmpty()) {
            return;
        }

        final String backStackId = getBackStackId(extraItem.getId(), extraItem.getExtraClass());
        _fragment = findOrCreateFragment(backStackId, extraItem);
        replaceFragment(_fragment, backStackId);
    }

    /**
     * Find the first anchor item in the backstack and navigate to it, otherwise navigate up to the parent activity.
     *
     * @return True if the navigation was handled, false otherwise.
     */
    protected boolean computeUpNavigation() {
        String entryTargetName = null;

        if (getCurrentStackEntry() != null) {
            // Starts one below the top entry so the fragment currently shown is never chosen as
            // its own up target; the nearest anchor beneath it wins.
            for (int i = getSupportFragmentManager().getBackStackEntryCount() - 2; i >= 0; i--) {
                FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(i);
                if (backEntry.getName() != null && backEntry.getName().startsWith(BACKSTACK_ANCHOR)) {
                    entryTargetName = backEntry.getName();
                    break;
                }
            }
        }

        if (!TextUtils.isEmpty(entryTargetName)) {
            // With flag 0, every entry above the named anchor is popped and the anchor stays
            // displayed. If nothing was popped, a single ordinary pop still moves the user back
            // one step.
            if (!getSupportFragmentManager().popBackStackImmediate(entryTargetName, 0)) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            return true;
        } else {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // When this activity is the task root, or up would leave the app's task, the parent
            // stack is rebuilt before navigating up. Otherwise false lets the default menu
            // handling run.
            if (isTaskRoot() || NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected SKNetworkBroadcastReceiver createBroadcastReceiver() {
        return new SKNetworkBroadcastReceiver(StoreKitDetailActivity.this) {
            @Override
            public View getContainer() {
                return _coordinatorLayout;
            }

            @Override
            public void onUpdate(Context context, Intent intent) {
                // Only fragments that implement UpdateCallback refresh when the receiver fires.
                // Other fragments ignore it.
                if (_fragment instanceof UpdateCallback) {
                    ((UpdateCallback) _fragment).update();
                }
            }
        };
    }

    /**
     * Create a fragment from the fragment factory or throw a RuntimeExceptoin if not possible.
     * @param extraItem The {@link ExtraItem} describing the fragment content.
     * @return The created {@link Fragment}.
     */
    protected Fragment createFragment(ExtraItem extraItem) {
        Fragment fragment = StoreKitApplication.getInstance().getFragmentFactory().create().setId(extraItem.getId()).setClass(extraItem.getExtraClass()).setLocale(extraItem.getLocale()).build();
        // A null from the factory is turned into an exception here, so callers never receive a
        // null fragment.
        if (fragment == null) {
            throw new RuntimeException("Cannot start a new StoreKitDetailActivity: item is null and (itemId + itemClass) are null. ");
        }
        return fragment;
    }

    protected void finishCompat() {
        // Finishing after the transition lets the shared-element return animation play before the
        // activity closes.
        finishAfterTransition();
    }

    /**
     * Check the {@link android.support.v4.app.FragmentManager.BackStackEntry} of the first item to detect if the first and current items are the same
     *
     * @return true if there is at least one {@link android.support.v4.app.FragmentManager.BackStackEntry} and if the first one has the same name as the last one, otherwise return false
     */
    protected boolean firstFragmentsAreDuplicates() {
        boolean areDuplicates = false;
        FragmentManager.BackStackEntry backStackEntry = getCurrentStackEntry();

        if (backStackEntry != null) {
            // True only when every entry has the top entry's name. For example [A, A] gives true
            // and [A, B, A] gives false. An entry with a null name counts as a mismatch and ends
            // the scan.
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                FragmentManager.BackStackEntry backStackEntry1 = getSupportFragmentManager().getBackStackEntryAt(i);
                if (backStackEntry1.getName() != null && backStackEntry1.getName().equals(backStackEntry.getName())) {
                    areDuplicates = true;
                } else {
                    areDuplicates = false;
                    break;
                }
            }
        }
        return areDuplicates;
    }

    @Nullable
    @Override
    public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    /**
     * Returns the appropriate parent activity Intent for this Activity.
     */
    protected Intent getParentActivityIntentImpl() {
        Intent i = new Intent(this, StoreKitDetailActivity.class);
        // CLEAR_TOP with SINGLE_TOP routes up navigation to an existing instance through
        // onNewIntent instead of stacking a new activity.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    @Override
    public StoreKitPalette getStoreKitPalette() {
        return _storeKitPalette;
    }

    @Nullable
    @Override
    public Intent getSupportParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    @Override
    protected boolean hasSearchMenu() {
        return StoreKitParams.isSearchEnable(this) ? true : false;
    }

    /**
     * Test if the given class is a category, a title or a store. Used to check if we have to act like an anchor.
     *
     * @param itemClass The class to test.
     *
     * @return true if is a category, title or store, otherwise false
     */
    public boolean isItemAnAnchor(Class itemClass) {
        return (itemClass != null && (itemClass.equals(StoreModel.class) || itemClass.equals(Category.class) || itemClass.equals(Title.class)));
    }

    @Override
    public void onBackPressed() {
        // With one entry left, popping would leave the content view empty, so the activity
        // finishes instead. The same happens when the stack holds only repeats of one item.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 || firstFragmentsAreDuplicates()) {
            finishCompat();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, where the fragment manager restores the fragments and back stack
        // itself.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                ExtraItem extraItem = new ExtraItem(extras);
                // The fragment is committed before the palette and transitions are set up. The
                // postponed enter transition is keyed by the same item id.
                buildFragment(extraItem);
                buildPalette();
                setupTransitions(extraItem);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            ExtraItem extraItem = new ExtraItem(extras);
            buildFragment(extraItem);
            buildPalette();
            // An item arriving in an existing instance shows no shared-element transition. The
            // toolbar is expanded so the new item's header is visible.
            expandToolbar();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                return computeUpNavigation();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPaletteGenerated(Palette palette) {
        // The app primary colour is passed as the fallback for when the palette has no dark
        // colour.
        setActionAndStatusBarColors(_storeKitPalette.getDarkColor(getResources().getColor(R.color.app_solid_primary_color)));
    }

    @Override
    protected void onPause() {
        // Removed on pause and added again on resume, so palette callbacks only reach a resumed
        // activity.
        if (_storeKitPalette != null) {
            _storeKitPalette.removePaletteListener(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_storeKitPalette != null) {
            _storeKitPalette.addPaletteListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setActionAndStatusBarColors(int color) {
        // -1 means no color was produced, and the bars are left unchanged.
        if (color != -1) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.invalidateOptionsMenu();
                actionBar.setBackgroundDrawable(new ColorDrawable(color));
            }
            // The status bar colour is derived differently depending on whether the palette is on.
            // This method alone does not decide that.
            if (_isPaletteEnabled) {
                setStatusBarFromPaletteColor(color);
            } else {
                setStatusBarColorFromPrimaryColor(color);
            }
        }
    }

    public void setActionBarColor() {
        if (_isPaletteEnabled) {
            // Relies on buildPalette having created _storeKitPalette whenever the palette flag is
            // true.
            setActionAndStatusBarColors(_storeKitPalette.getDarkColor(getResources().getColor(R.color.app_solid_primary_color)));
        }
    }

    @Override
    protected void setToolbarTheme(Toolbar toolbar) {
        // if the palette is enable at startup, do not set the theme.
        if (!getResources().getBoolean(R.bool.app_is_palette_enable)) {
            super.setToolbarTheme(toolbar);
        }
    }

    private class ExtraItem {
        private Object _extraItem;
        private String _extraItemId;
        private Class _extraClass;
        private String _extraLocale;

        public ExtraItem(Bundle extras) {
            _extraItem = extras.get(EXTRA_ITEM);
            // These casts fail if an extra holds a value of a different type. Missing keys give
            // null.
            _extraItemId = (String) extras.getSerializable(EXTRA_ITEM_ID);
            _extraClass = (Class) extras.getSerializable(EXTRA_ITEM_CLASS);
            _extraLocale = (String) extras.getSerializable(EXTRA_ITEM_LOCALE);
        }

        /**
         * An item object passed in the extras takes precedence. The class is checked only when no
         * object was passed, and subclasses of Category also count.
         */
        private boolean isCategory() {
            if (getItem() != null) {
                return getItem() instanceof Category;
            } else if (getExtraClass() != null) {
                return Category.class.isAssignableFrom(getExtraClass());
            }
            return false;
        }

        private boolean isEmpty() {
            return (TextUtils.isEmpty(getId()) || getExtraClass() == null);
        }

        public Class getExtraClass() {
            return _extraClass;
        }

        public String getId() {
            return _extraItemId;
        }

        public Object getItem() {
            return _extraItem;
        }

        public String getLocale() {
            return _extraLocale;
        }
    }
}
