/*
 * Shows one level of a category tree in a RecyclerView and lets the user go down into
 * subcategories or back up to the parent. Each move (update, item click, header click) sends two
 * controller requests for the same id, one for the subcategories and one for the category itself.
 * onSubcategoriesGot handles the list, the empty view, the progress bar and scroll restore, and
 * onCategoryGot handles the header title, the back arrow and _currentCategory. Before going down,
 * the first visible position of the level being left is stored in _categoryScrollMap, and it is
 * consumed when the user comes back. The last loaded id is saved to state and arguments, so a
 * recreated view reloads the same level.
 */
package com.ralvavan.storekit.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryNavigationControllerInterface;
import com.ralvavan.storekit.controller.listener.StoreKitCategoriesNavigationControllerListener;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.NoContentDTO;
import com.ralvavan.storekit.view.navigation.category.CategoryNavigationAdapter;
import com.ralvavan.storekit.view.navigation.category.CategoryNavigationItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class StoreKitCategoryNavigationFragment extends Fragment implements StoreKitCategoriesNavigationControllerListener, UpdateCallback {

    /**
     * Key used both in the fragment arguments and in the saved instance state, so
     * onViewStateRestored can read either with the same name.
     */
    public static final String BUNDLE_CATEGORY_ID = "currentCatId";
    /**
     * Scroll-map key for the top level, whose categories have no parent id to use as a key.
     */
    private static final String ROOT_CATEGORY_KEY = "root";

    protected CategoryNavigationAdapter _adapter;
    /**
     * Null at the top level and before the first successful onCategoryGot; displayParentCategory
     * does nothing while it is null.
     */
    @Nullable
    protected Category _currentCategory;
    protected StoreKitCategoryNavigationControllerInterface _controller;
    /**
     * Id that update() requests. It is seeded from arguments or saved state and replaced on each
     * successful onCategoryGot, where null means the top level.
     */
    protected String _currentCategoryId;
    protected CategoryNavigationAdapter.CategoryNavigationViewHolder.OnSeeSubCategoriesClickListener _onItemClickListener;
    protected RecyclerView _recycler;
    protected LinearLayoutManager _layoutManager;
    protected ImageView _backToParentControl;
    /**
     * Maps a parent id (or ROOT_CATEGORY_KEY) to the adapter position that was first visible when
     * the user left that level.
     */
    protected Map<String, Integer> _categoryScrollMap;
    protected TextView _parentCategoryTitle;
    /**
     * Set by a header click and cleared by the next successful subcategory response, so scroll is
     * restored only when moving up.
     */
    protected boolean _isFromBack;
    protected LinearLayout _headerContainer;

    protected BaseListNoContentItemView _noContentView;
    protected ViewGroup _container;

    /**
     * Must run before any callback or listener touches these views, because they are all looked up
     * here from the inflated layout.
     */
    private void buildUI(View view) {
        _recycler = (RecyclerView) view.findViewById(R.id.category_navigation_recyclerview);
        _backToParentControl = (ImageView) view.findViewById(R.id.back_to_parent_category_control);
        _headerContainer = (LinearLayout) view.findViewById(R.id.category_navigation_header_container);
        _parentCategoryTitle = (TextView) view.findViewById(R.id.parent_category_text);
        _noContentView = (BaseListNoContentItemView) view.findViewById(R.id.no_content_view);
        _container = (ViewGroup) view.findViewById(R.id.category_navigation_list_container);
    }

    /**
     * Unlike navigateDownToSubCategories, this keeps the current list and shows no progress bar.
     * Old items stay until the parent's subcategories replace them.
     */
    private void displayParentCategory() {
        if (_currentCategory != null) {
            String parentCategoryId;
            _isFromBack = true;

            // A category with no parent sends a null id, which loads the top level and makes
            // onCategoryGot reach setRootTitleBar.
            if (_currentCategory.getCategoryParent() != null) {
                parentCategoryId = _currentCategory.getCategoryParent().getId();
            } else {
                parentCategoryId = null;
            }

            // Both requests use the same id, and nothing here orders their answers, so the list
            // and the header can update in either order.
            _controller.getSubcategoriesForCategoryId(parentCategoryId, this);
            _controller.getCategoryById(parentCategoryId, this);
        }
    }

    /**
     * A null id is allowed and makes the first update() load the top level.
     */
    public static StoreKitCategoryNavigationFragment newInstance(@Nullable String currentCategoryId) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_CATEGORY_ID, currentCategoryId);
        StoreKitCategoryNavigationFragment fragment = new StoreKitCategoryNavigationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Example: stored 12, first visible 0, so currentScroll is 12; row 12 is scrolled to the top
     * and the entry is removed. If row 12 is already first, no scroll happens and the entry stays
     * in the map.
     */
    private void setPreviousScroll(String categoryKey) {
        Integer scrollPosition = _categoryScrollMap.get(categoryKey);
        if (scrollPosition != null) {
            final int currentScroll = scrollPosition - _layoutManager.findFirstVisibleItemPosition();
            if (currentScroll != 0) {
                _layoutManager.scrollToPositionWithOffset(scrollPosition, 0);
                _categoryScrollMap.remove(categoryKey);
            }
        }
    }

    /**
     * Uses the plural form for quantity 2 and upper-cases its first letter, so the string must
     * have at least one character. INVISIBLE rather than GONE keeps the arrow's space in the
     * header.
     */
    private void setRootTitleBar() {
        String categoryText = getContext().getResources().getQuantityString(R.plurals.category, 2);
        categoryText = categoryText.substring(0, 1).toUpperCase() + categoryText.substring(1);

        _parentCategoryTitle.setText(categoryText);
        _backToParentControl.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on every onResume. setOnClickListener replaces the previous listener, so clicks never
     * stack.
     */
    private void setUIListener() {
        _headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayParentCategory();
            }
        });
    }

    /**
     * Keeps only the first position stored for a key. Later clicks at the same level do not
     * overwrite it until setPreviousScroll removes it.
     */
    public void addCurrentScroll(String key) {
        if (!_categoryScrollMap.containsKey(key)) {
            _categoryScrollMap.put(key, _layoutManager.findFirstVisibleItemPosition());
        }
    }

    /**
     * Reads the last successfully loaded category, not _currentCategoryId, so it returns null at
     * the top level or before any load succeeds.
     */
    @Nullable
    public String getCurrentCategoryId() {
        return (_currentCategory != null) ? _currentCategory.getId() : null;
    }

    /**
     * Clearing the adapter first lets the old rows fade out before the new ones slide in. It also
     * means a failed load will show the no-content view instead of keeping stale rows.
     */
    protected void navigateDownToSubCategories(Category category) {
        _adapter.setdata(new ArrayList<Category>());
        StoreKitViewUtil.setProgressBar(_container, true);
        _controller.getSubcategoriesForCategoryId(category.getId(), StoreKitCategoryNavigationFragment.this);
        _controller.getCategoryById(category.getId(), StoreKitCategoryNavigationFragment.this);
    }

    @Override
    public void onCategoryGot(Category category, ConnectionError error) {
        if (ConnectionError.isSuccess(error)) {
            _currentCategory = category;
            // A null category means the top level, so the header switches to the generic plural
            // title and hides the arrow.
            _currentCategoryId = (category != null) ? category.getId() : null;

            if (category != null) {
                _parentCategoryTitle.setText(category.getName());
                _backToParentControl.setVisibility(View.VISIBLE);
            } else {
                setRootTitleBar();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is fetched once per fragment instance and serves every request this
        // fragment makes.
        _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreKitCategoriesNavigationController();

        _onItemClickListener = new CategoryNavigationAdapter.CategoryNavigationViewHolder.OnSeeSubCategoriesClickListener() {
            @Override
            public void onCategoryClick(View view) {
                // The clicked view must be a CategoryNavigationItemView, or this cast throws.
                Category category = ((CategoryNavigationItemView) view).getCategory();
                // The key is the parent of the clicked item, which is the level being left. When
                // the user comes back, onSubcategoriesGot receives that same id as
                // parentCategoryId.
                if (category.getCategoryParent() != null) {
                    addCurrentScroll(category.getCategoryParent().getId());
                } else {
                    addCurrentScroll(ROOT_CATEGORY_KEY);
                }

                // A category with zero subcategories opens the detail screen and any other drills
                // down. The scroll position is recorded in both cases.
                if (category.getSubcategoriesCount() == 0) {
                    startDetailCategoryActivity(category, view);
                } else {
                    navigateDownToSubCategories(category);
                }
            }
        };

        _isFromBack = false;
        // The adapter, layout manager and scroll map are created once per fragment instance, so
        // they outlive view recreations between onDestroyView and onCreateView.
        _adapter = new CategoryNavigationAdapter(getActivity(), _onItemClickListener);
        _layoutManager = new LinearLayoutManager(getActivity());
        _categoryScrollMap = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_navigation, container, false);
        view.setBackgroundColor(getContext().getResources().getColor(R.color.app_solid_background));
        buildUI(view);

        // The layout manager from onCreate is reused, and it is attached only if the freshly
        // inflated RecyclerView has none.
        if (_recycler.getLayoutManager() == null) {
            _recycler.setLayoutManager(_layoutManager);
        }
        _recycler.setHasFixedSize(true);
        _recycler.setAdapter(_adapter);
        // Removed rows fade out with acceleration. Added rows start half the root width to the
        // left, fully transparent, then slide in over 300 ms with a start delay of 40 ms per
        // adapter position.
        _recycler.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean animateRemove(final RecyclerView.ViewHolder holder) {
                final ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
                animation.alpha(0)
                        .setDuration(getRemoveDuration())
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new ViewPropertyAnimatorListener() {
                            @Override
                            public void onAnimationStart(View view) {
                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                // The listener is cleared before reporting completion, so a later
                                // animation on the same recycled view does not call
                                // dispatchRemoveFinished for this holder again.
                                animation.setListener(null);
                                dispatchRemoveFinished(holder);
                            }

                            @Override
                            public void onAnimationCancel(View view) {
                            }
                        })
                        .start();
                // Returning true tells RecyclerView that an animation is under way; completion is
                // reported through dispatchRemoveFinished.
                return true;
            }

            // Both change overloads defer to DefaultItemAnimator's own change animation.
            @Override
            public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                    int fromLeft, int fromTop, int toLeft, int toTop) {
                return super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop);
            }

            @Override
            public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preInfo, @NonNull ItemHolderInfo postInfo) {
              return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
            }

            @Override
            public boolean animateAdd(final RecyclerView.ViewHolder holder) {
                final View itemViewContainer = holder.itemView;
                // Integer division: with a 1080 px wide root view the row starts at -540 px.
                itemViewContainer.setTranslationX(-itemViewContainer.getRootView().getWidth() / 2);
                itemViewContainer.setAlpha(0);

                final ViewPropertyAnimatorCompat animation = ViewCompat.animate(itemViewContainer);
                // Example: position 5 waits 200 ms. When getAdapterPosition returns -1, Math.abs
                // turns -40 into a 40 ms delay.
                animation.translationX(0).alpha(1).setStartDelay(Math.abs(holder.getAdapterPosition() * 40))
                        .setDuration(300).setInterpolator(new DecelerateInterpolator())
                        .setListener(new ViewPropertyAnimatorListener() {
                            @Override
                            public void onAnimationStart(View view) {
                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                animation.setListener(null);
                                // Reports the add as finished only after the slide ends, and after
                                // clearing the listener, for the same reason as in animateRemove.
                                dispatchAddFinished(holder);
                            }

                            @Override
                            public void onAnimationCancel(View view) {
                            }
                        }).start();
                return true;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUIListener();
    }

    /**
     * The id is written to both outState and the arguments, so either branch in
     * onViewStateRestored gets the level last loaded, or null at the top level.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_CATEGORY_ID, getCurrentCategoryId());

        if(getArguments() != null) {
            getArguments().putString(BUNDLE_CATEGORY_ID, getCurrentCategoryId());
        }
    }

    @Override
    public void onSubcategoriesGot(List<Category> subCategories, String parentCategoryId, ConnectionError error) {
        if (ConnectionError.isSuccess(error)) {
            if (!CollectionUtils.isEmpty(subCategories)) {
                setNoContent(false, error);
                _adapter.setdata(orderCategories(subCategories));
                if (_isFromBack) {
                    // Uses the same key scheme as the click listener: the id of the level now
                    // shown, or ROOT_CATEGORY_KEY for the top level.
                    setPreviousScroll(parentCategoryId != null ? parentCategoryId : ROOT_CATEGORY_KEY);
                }
            } else {
                setNoContent(true, error);
            }
            // Cleared on any successful answer, including an empty one, so a later downward move
            // never restores scroll.
            _isFromBack = false;
        } else {
            // A failed load keeps the rows already shown; the early return still hides the
            // progress bar.
            if (!_adapter.getDataset().isEmpty()) {
                StoreKitViewUtil.setProgressBar(_container, false);
                return;
            }
            setNoContent(true, error);
        }

        StoreKitViewUtil.setProgressBar(_container, false);
    }

    /**
     * Arguments are used only when there is no saved state, and a saved id overrides them.
     * update() then runs on every view creation, reloading the chosen level.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(null == savedInstanceState && getArguments() != null) {
            _currentCategoryId = getArguments().getString(BUNDLE_CATEGORY_ID, null);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_CATEGORY_ID)) {
            _currentCategoryId = savedInstanceState.getString(BUNDLE_CATEGORY_ID);
        }

        update();
    }

    /**
     * Hook for subclasses to reorder the list; here the list is returned as given.
     */
    protected List<Category> orderCategories(List<Category> categories) {
        return categories;
    }

    /**
     * Acts only when visibility actually changes, so repeated calls do not replay the fades. It
     * does nothing once the fragment has no context. The error model is refreshed only when the
     * no-content view is shown.
     */
    protected void setNoContent(boolean show, ConnectionError error) {
        if (getContext() != null) {
            if (show && _recycler.getVisibility() == View.VISIBLE) {
                _recycler.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.af_fade_out));
                _noContentView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.af_fade_in));
                _recycler.setVisibility(View.GONE);
                _noContentView.setVisibility(View.VISIBLE);

                NoContentDTO dto = new NoContentDTO(error);
                _noContentView.updateModel(dto);
            } else if (!show && _recycler.getVisibility() == View.GONE) {
                _recycler.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.af_fade_in));
                _noContentView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.af_fade_out));
                _recycler.setVisibility(View.VISIBLE);
                _noContentView.setVisibility(View.GONE);
            }
        }
    }

    protected void startDetailCategoryActivity(Category category, View view) {
        Intent intent = StoreKitApplication.getInstance().getIntentFactory().getDetailActivityIntent(
                getContext());
        // The category is passed under the key "EXTRA_ITEM" to whatever activity the intent
        // factory returns.
        intent.putExtra("EXTRA_ITEM", category);
        getContext().startActivity(intent);
    }

    /**
     * Hides any no-content view and shows the progress bar before requesting. _isFromBack is left
     * as it is, so a plain reload does not restore scroll.
     */
    @Override
    public void update() {
        setNoContent(false, null);
        StoreKitViewUtil.setProgressBar(_container, true);
        _controller.getSubcategoriesForCategoryId(_currentCategoryId, this);
        _controller.getCategoryById(_currentCategoryId, this);
    }
}
