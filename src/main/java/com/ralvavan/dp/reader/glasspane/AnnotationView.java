/*
 * A sliding panel that shows bookmarks and annotations on two tabs of a view pager and passes user
 * actions to the AnnotationBar.AnnotationBarImplementation held in _impl. buildUI inflates one
 * layout and installs it as the content view. It then wires the tabs, the quick-action switch, the
 * annotations list and the bookmarks grid by looking up views inside that layout, so every widget
 * field is set only after that call. Pull-to-refresh on any of the four refresh containers runs
 * _impl.synchronize off the main thread through one shared AsyncTask slot. setColors later themes
 * all these widgets from three colors.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;

import com.android.view.SlidingTabLayout;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.glasspane.annotationview.annotation.AnnotationListView;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;

/**
 * Gui used to display annotations/bookmarks
 */
public class AnnotationView extends SlidingView {

    /**
     * Annotations tab list. It hands itself over to _emptySwipeRefreshLayoutAnnotations as its
     * empty view, so that container shows instead when the list has no items.
     */
    protected AnnotationListView _annotationListView;
    protected GridView _bookmarksListView;

    /**
     * Receives every user action from this panel: synchronize on refresh, process on a bookmark
     * tap, search on each text change and displayQuickActionButtons on the switch. Only the
     * two-argument constructor and setAnnotationImpl assign it, so with the one-argument
     * constructor setAnnotationImpl has to run before the user touches any of these widgets.
     */
    protected AnnotationBar.AnnotationBarImplementation _impl;

    /**
     * Each tab has two refresh containers, one around its list and one used as the list's empty
     * view, so a pull gesture works whether or not the list has items. All four share the same
     * refresh task and are stopped together.
     */
    protected SwipeRefreshLayout _swipeRefreshLayoutBookmarks;
    protected SwipeRefreshLayout _emptySwipeRefreshLayoutBookmarks;
    protected SwipeRefreshLayout _swipeRefreshLayoutAnnotations;
    protected SwipeRefreshLayout _emptySwipeRefreshLayoutAnnotations;

    protected SlidingTabLayout _slidingTabLayout;
    protected EditText _searchEditText;
    protected Switch _activateQuickActionButton;

    /**
     * Single slot shared by both tabs' refresh listeners. It is non-null while a synchronize call
     * is running, so a pull on any container during that time starts no second task. It is written
     * in onRefresh and cleared in onPostExecute, both on the main thread.
     */
    protected AsyncTask<Object, Object, Object> _taskRefreshing;

    /**
     * Constructor
     *
     * @param pContext Current context
     */
    public AnnotationView(Context pContext) {
        super(pContext);
        buildUI(pContext);
    }

    /**
     * Constructor
     *
     * @param pContext        Current context
     * @param impl The annotation implementation
     */
    public AnnotationView(Context pContext, AnnotationBar.AnnotationBarImplementation impl) {
        super(pContext);
        _impl = impl;
        buildUI(pContext);
    }

    /**
     * Looks up the annotations list and its two refresh containers inside _contentView, so it must
     * run after buildUI has set that field. It then attaches one refresh listener to both
     * containers.
     */
    private void initAnnotationView() {
        _annotationListView = (AnnotationListView) _contentView.findViewById(R.id.list_notes_annotations);
        _swipeRefreshLayoutAnnotations = (SwipeRefreshLayout) _contentView.findViewById(R.id.swipe_container_annotations);
        _emptySwipeRefreshLayoutAnnotations = (SwipeRefreshLayout) _contentView.findViewById(R.id.empty_annotations_layout);
        _annotationListView.setEmptyView(_emptySwipeRefreshLayoutAnnotations);

        SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a task is already running is ignored here. The spinner it started
                // keeps turning until the running task's onPostExecute stops all four.
                if (_taskRefreshing == null) {
                    _taskRefreshing = new AsyncTask<Object, Object, Object>() {

                        @Override
                        protected Object doInBackground(Object... pParams) {
                            try {
                                // Runs on a background thread. Any exception is printed and
                                // swallowed, so onPostExecute still runs and the spinners stop
                                // even when synchronizing fails.
                                _impl.synchronize();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object pResult) {
                            super.onPostExecute(pResult);
                            // All spinners are stopped because any container on either tab may
                            // have been pulled during this refresh.
                            _swipeRefreshLayoutAnnotations.setRefreshing(false);
                            _emptySwipeRefreshLayoutAnnotations.setRefreshing(false);
                            _swipeRefreshLayoutBookmarks.setRefreshing(false);
                            _emptySwipeRefreshLayoutBookmarks.setRefreshing(false);
                            // Reloads the annotations list on the main thread once the
                            // synchronization has finished.
                            _annotationListView.forceUpdate();
                            // Freed last, so the next pull on either tab can start a fresh task.
                            _taskRefreshing = null;
                        }
                    };
                    _taskRefreshing.execute();
                }
            }
        };
        _swipeRefreshLayoutAnnotations.setOnRefreshListener(onRefreshListener);
        _emptySwipeRefreshLayoutAnnotations.setOnRefreshListener(onRefreshListener);
    }

    /**
     * Wires the bookmarks grid (its refresh containers, entry animation, item taps and empty view)
     * and also the search field. Like the other init methods, it finds its views in _contentView.
     */
    private void initBookmarkView() {
        _bookmarksListView = (GridView) _contentView.findViewById(R.id.list_bookmarks);
        _swipeRefreshLayoutBookmarks = (SwipeRefreshLayout) _contentView.findViewById(R.id.swipe_container_bookmark);
        _emptySwipeRefreshLayoutBookmarks = (SwipeRefreshLayout) _contentView.findViewById(R.id.empty_bookmarks_layout);

        SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (_taskRefreshing == null) {
                    _taskRefreshing = new AsyncTask<Object, Object, Object>() {

                        @Override
                        protected Object doInBackground(Object... pParams) {
                            try {
                                _impl.synchronize();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object pResult) {
                            super.onPostExecute(pResult);
                            // Same flow as the annotations tab: stop all spinners, then free the
                            // shared task slot.
                            _swipeRefreshLayoutBookmarks.setRefreshing(false);
                            _emptySwipeRefreshLayoutBookmarks.setRefreshing(false);
                            _swipeRefreshLayoutAnnotations.setRefreshing(false);
                            _emptySwipeRefreshLayoutAnnotations.setRefreshing(false);
                            _taskRefreshing = null;
                        }
                    };
                    _taskRefreshing.execute();
                }
            }
        };
        _swipeRefreshLayoutBookmarks.setOnRefreshListener(onRefreshListener);
        _emptySwipeRefreshLayoutBookmarks.setOnRefreshListener(onRefreshListener);
        // Entry animation for each grid child: a 50 ms fade-in together with a 100 ms slide down
        // from one own height above its place. The true argument makes both parts share the set's
        // interpolator.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(100);
        set.addAnimation(animation);

        // The 0.5 delay is a fraction of the animation's duration, which for the set is its
        // longest part, 100 ms. Children therefore start 50 ms apart: child 0 at 0 ms, child 1 at
        // 50 ms, child 2 at 100 ms.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        _bookmarksListView.setLayoutAnimation(controller);
        _bookmarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pId) {
                // The adapter's items are AnnotationItem instances; a tap on one with no
                // annotation does nothing.
                AnnotationItem annotationItem = (AnnotationItem) pAdapterView.getAdapter().getItem(pPosition);
                IAnnotation annotation = annotationItem.getAnnotation();
                if (annotation != null) {
                    _impl.process(annotation);
                }
            }
        });
        _searchEditText = (EditText) _contentView.findViewById(R.id.search);
        _searchEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        _searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends the full current text on every change, deletions included, so clearing the
                // field sends an empty string.
                _impl.search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        _bookmarksListView.setEmptyView(_emptySwipeRefreshLayoutBookmarks);
    }

    /**
     * Finds the switch and passes each change of its checked state to _impl.
     */
    private void initQuickActionButton() {
        _activateQuickActionButton = (Switch) _contentView.findViewById(R.id.button_display_quick_action_button);
        _activateQuickActionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton pCompoundButton, boolean pIsChecked) {
                // pIsChecked is the new checked state. This also fires when setAnnotationImpl changes the
                // state through setChecked.
                _impl.displayQuickActionButtons(pIsChecked);
            }
        });
    }

    /**
     * Builds a two-page pager whose pages are not created here. instantiateItem returns views that
     * already sit in the inflated layout, found by id: page 0 is the bookmarks tab and page 1 the
     * notes tab. The titles follow the same order.
     */
    private void initSlidingTabLayout() {
        _slidingTabLayout = (SlidingTabLayout) _contentView.findViewById(R.id.sliding_tabs);

        ViewPager viewPager = (ViewPager) _contentView.findViewById(R.id.viewpager);
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View pView, Object pObject) {
                // Pages are matched by identity, since instantiateItem hands back the page view
                // itself as its key object.
                return (pObject instanceof View && pView == pObject);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getResources().getString(R.string.bookmarks);
                    case 1:
                        return getResources().getString(R.string.annotations);
                    default:
                        return null;
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                int id = 0;
                switch (position) {
                    case 0:
                        id = R.id.bookmarksTab;
                        break;
                    case 1:
                        id = R.id.notesTab;
                        break;
                }
                // Searched from this view, so the result is the existing tab view; nothing is
                // added to the container here.
                return findViewById(id);
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // The pager gets its adapter before it is handed to the tab layout, so the tab layout
        // finds both pages and their titles from getPageTitle.
        _slidingTabLayout.setViewPager(viewPager);
    }

    /**
     * Build UI
     *
     * @param pContext Current context
     * @see SlidingView#setContentView(View)
     */
    protected void buildUI(Context pContext) {
        // Inflate design
        LayoutInflater inflater = LayoutInflater.from(pContext);
        // Inflated against this view only for layout parameters and not attached; setContentView
        // then installs it.
        View view = inflater.inflate(R.layout.afdpreader_layout_list_annotations_bookmarks, this, false);
        _contentView = view;

        setContentView(_contentView);
        setSlidingSide(5);

        // Init
        initSlidingTabLayout();
        // Like initSlidingTabLayout above, these look up their views in _contentView and so must
        // come after it is set.
        initQuickActionButton();
        initAnnotationView();
        initBookmarkView();
    }

    /**
     * Get the annotation bar implementation
     *
     * @return annotation bar implementation
     */
    public AnnotationBar.AnnotationBarImplementation getAnnotationBarImplementation() {
        return _impl;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * _impl is replaced before setChecked because a change of the switch state calls
     * _impl.displayQuickActionButtons. If the new impl's state equals the current one, setChecked
     * fires no callback.
     */
    public void setAnnotationImpl(AnnotationBar.AnnotationBarImpl pImpl) {
        _impl = pImpl;
        _activateQuickActionButton.setChecked(pImpl.isQuickActionButtonsActivated());
    }

    /**
     * Themes the panel from three colors. colorScheme colors the refresh spinner arrows. accent
     * colors the spinner background, the tab indicator, the search highlight and the checked or
     * focused parts. tintColor colors text, the tab border and dividers. The search field is
     * colored first because its hint color is reused for the switch's off state.
     */
    public void setColors(@ColorInt int colorScheme, final @ColorInt int accent, final @ColorInt int tintColor) {
        _swipeRefreshLayoutBookmarks.setColorSchemeColors(colorScheme);
        _swipeRefreshLayoutBookmarks.setProgressBackgroundColorSchemeColor(accent);
        _swipeRefreshLayoutAnnotations.setColorSchemeColors(colorScheme);
        _swipeRefreshLayoutAnnotations.setProgressBackgroundColorSchemeColor(accent);
        _emptySwipeRefreshLayoutAnnotations.setColorSchemeColors(colorScheme);
        _emptySwipeRefreshLayoutAnnotations.setProgressBackgroundColorSchemeColor(accent);
        _emptySwipeRefreshLayoutBookmarks.setColorSchemeColors(colorScheme);
        _emptySwipeRefreshLayoutBookmarks.setProgressBackgroundColorSchemeColor(accent);
        int hintColor = this.colorizeSearchEditText(accent, tintColor);

        _activateQuickActionButton.setTextColor(tintColor);

        _slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
               return accent;
            }

            @Override
            public int getBottomBorderColor() {
                // Alpha 38 out of 255 for the border and 32 for the dividers, applied to the tint
                // color.
                return ColorUtils.setAlphaComponent(tintColor, 38);
            }

            @Override
            public int getDividerColor(int position) {
                return ColorUtils.setAlphaComponent(tintColor, 32);
            }

            @Override
            public int getTextColor() {
                return tintColor;
            }
        });

        // A ColorStateList takes the first entry whose states match, so the switch's checked state
        // decides: unchecked gives hintColor and checked gives accent.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_focused},
                new int[]{android.R.attr.state_focused}
        };
        int[] colors = new int[]{
                hintColor,
                accent,
                hintColor,
                accent
        };

        {
            // The thumb is wrapped by DrawableCompat so it accepts a tint list, then set back on
            // the switch. The track below gets the same list, so both change color together.
            Drawable thumbDrawable = _activateQuickActionButton.getThumbDrawable();
            thumbDrawable = DrawableCompat.wrap(thumbDrawable);
            DrawableCompat.setTintList(thumbDrawable, new ColorStateList(states, colors));
            _activateQuickActionButton.setThumbDrawable(thumbDrawable);
        }

        {
            Drawable switchDrawable = _activateQuickActionButton.getTrackDrawable();
            switchDrawable = DrawableCompat.wrap(switchDrawable);
            DrawableCompat.setTintList(switchDrawable, new ColorStateList(states, colors));
            _activateQuickActionButton.setTrackDrawable(switchDrawable);
        }
    }

    /**
     * Colorizes the search field and returns the hint color, made translucent when the tint is opaque.
     */
    private int colorizeSearchEditText(int accent, int tintColor) {

        int editTextColor = tintColor;
        int editTextHintColor = tintColor;

        // Only an opaque tint, alpha 255, goes through setColorAlpha with 0x90 to make the hint
        // color; a translucent tint is used for the hint as it is.
        if (Color.alpha(tintColor) == 255)
            editTextHintColor = AQColorUtils.setColorAlpha(tintColor, (byte) 0x90);

        _searchEditText.setTextColor(editTextColor);
        _searchEditText.setHintTextColor(editTextHintColor);
        _searchEditText.setHighlightColor(accent);

        // First match wins: while focused the background takes accent, otherwise the hint color.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{-android.R.attr.state_focused},
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}
        };
        int[] colors = new int[]{
                accent,
                editTextHintColor,
                accent,
                editTextHintColor
        };
        Drawable editTextBackgroundDrawable = _searchEditText.getBackground();
        editTextBackgroundDrawable = DrawableCompat.wrap(editTextBackgroundDrawable);
        DrawableCompat.setTintList(editTextBackgroundDrawable, new ColorStateList(states, colors));
        AQViewUtils.setBackgroundDrawable(_searchEditText, editTextBackgroundDrawable);
        return editTextHintColor;
    }
}
