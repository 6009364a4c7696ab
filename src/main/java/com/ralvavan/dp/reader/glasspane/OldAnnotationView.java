/*
 * Builds a deprecated sliding side panel that shows bookmarks in a grid and annotations in a list
 * under two tabs. User actions are handed to an OldAnnotationBar.AnnotationBarImplementation held
 * in _impl. buildUI inflates one layout and wires everything in it: a ViewPager whose pages are
 * views already present in that layout, a quick-action switch, pull-to-refresh on four
 * SwipeRefreshLayouts, a search box and item clicks. Refreshes, searches, switch changes and
 * clicks all call into _impl, so it must be set before the user touches the panel, either by the
 * two-argument constructor or by setAnnotationImpl. setColors can then theme every widget from a
 * content colour and an accent colour.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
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
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;

import com.android.view.SlidingTabLayout;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;

@Deprecated
public class OldAnnotationView extends SlidingView {

    /**
     * Receives every user action from this panel. It stays null after the one-argument constructor
     * until setAnnotationImpl is called.
     */
    protected OldAnnotationBar.AnnotationBarImplementation _impl;
    protected EditText _searchEditText;

    protected GridView _bookmarksListView;
    protected ListView _listView;

    protected SlidingTabLayout _slidingTabLayout;

    /**
     * The single synchronize task in flight, shared by both refresh listeners. While it is
     * non-null a sync is running, so further pulls start nothing; onPostExecute clears it.
     */
    protected AsyncTask<Object, Object, Object> _taskRefreshing;

    /**
     * The lists and their empty views each sit in their own SwipeRefreshLayout, so pulling works
     * whether or not a list has items. When a sync ends, all four spinners are stopped together.
     */
    protected SwipeRefreshLayout _swipeRefreshLayoutBookmarks;
    protected SwipeRefreshLayout _swipeRefreshLayoutAnnotations;
    protected SwipeRefreshLayout _emptySwipeRefreshLayoutAnnotations;
    protected SwipeRefreshLayout _emptySwipeRefreshLayoutBookmarks;
    protected Switch _activateQuickActionButton;

    /**
     * Leaves _impl null, so setAnnotationImpl must follow before any listener fires.
     */
    public OldAnnotationView(Context context) {
        super(context);

        buildUI(context);
    }

    public OldAnnotationView(Context context, OldAnnotationBar.AnnotationBarImplementation impl) {
        super(context);

        _impl = impl;

        buildUI(context);
    }

    /**
     * The refresh listeners are created before the four layout fields are looked up. This works
     * because the listeners read those fields only when they run, after this method has finished.
     */
    protected void buildUI(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        _contentView = inflater.inflate(R.layout.afdpreader_old_layout_list_annotations_bookmarks, this, false);
        setContentView(_contentView);

        this.setSlidingSide(5);

        // Get the ViewPager and set its PagerAdapter so that it can display items
        ViewPager viewPager = (ViewPager) _contentView.findViewById(R.id.viewpager);
        // No pages are created here. instantiateItem looks up the two tab views already inflated
        // in the layout and returns them as page keys, so isViewFromObject is a plain identity
        // test.
        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                // Fixed at two pages: position 0 is bookmarks and position 1 is annotations.
                // getPageTitle and instantiateItem must keep the same order.
                return 2;
            }

            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getResources().getString(R.string.bookmarks);
                    case 1:
                        return getResources().getString(R.string.annotations);
                }
                return null;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // idview stays 0 only for positions other than 0 and 1, which a count of two never
                // produces.
                int idview = 0;
                switch (position) {
                    case 0:
                        idview = R.id.bookmarksTab;
                        break;
                    case 1:
                        idview = R.id.notesTab;
                        break;
                }
                // Searches this whole view rather than the container. This finds the tab views
                // because they are descendants of the content view set above.
                View v = findViewById(idview);
                return v;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return object instanceof View && view == object;
            }
        };
        viewPager.setAdapter(pagerAdapter);

        // The tab strip reads titles and page count from the adapter, so it is attached only after
        // setAdapter.
        _slidingTabLayout = (SlidingTabLayout) _contentView.findViewById(R.id.sliding_tabs);
        _slidingTabLayout.setViewPager(viewPager);

        _activateQuickActionButton = (Switch) _contentView.findViewById(R.id.button_display_quick_action_button);
        _activateQuickActionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Forwards only changes made by the user or by setChecked; the initial state comes
                // from setAnnotationImpl.
                _impl.displayQuickActionButtons(isChecked);
            }
        });

        _bookmarksListView = (GridView) _contentView.findViewById(R.id.list_bookmarks);
        _listView = (ListView) _contentView.findViewById(R.id.list_notes_annotations);

        SwipeRefreshLayout.OnRefreshListener onRefreshBookmarksListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The null check allows at most one sync at a time. A pull made while a sync runs
                // starts nothing, and its spinner stops when the running task finishes, because
                // onPostExecute stops all four layouts.
                if (_taskRefreshing == null) {
                    _taskRefreshing = new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            try {
                                // Runs on a background thread. Any exception is printed and not
                                // rethrown, so onPostExecute still runs and the spinners stop.
                                _impl.synchronize();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            _swipeRefreshLayoutBookmarks.setRefreshing(false);
                            _emptySwipeRefreshLayoutBookmarks.setRefreshing(false);
                            _swipeRefreshLayoutAnnotations.setRefreshing(false);
                            _emptySwipeRefreshLayoutAnnotations.setRefreshing(false);
                            // Cleared last so the next pull can start a new sync. Both this and
                            // the onRefresh check run on the main thread.
                            _taskRefreshing = null;
                        }
                    };
                    _taskRefreshing.execute();
                }
            }
        };

        // Behaves the same as the bookmarks listener; only the order in which the spinners are
        // stopped differs.
        SwipeRefreshLayout.OnRefreshListener onRefreshAnnotationsListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (_taskRefreshing == null) {
                    _taskRefreshing = new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            try {
                                _impl.synchronize();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            _swipeRefreshLayoutAnnotations.setRefreshing(false);
                            _emptySwipeRefreshLayoutAnnotations.setRefreshing(false);
                            _swipeRefreshLayoutBookmarks.setRefreshing(false);
                            _emptySwipeRefreshLayoutBookmarks.setRefreshing(false);
                            _taskRefreshing = null;
                        }
                    };
                    _taskRefreshing.execute();
                }
            }
        };

        _swipeRefreshLayoutBookmarks = (SwipeRefreshLayout) _contentView.findViewById(R.id.swipe_container_bookmark);
        _swipeRefreshLayoutAnnotations = (SwipeRefreshLayout) _contentView.findViewById(R.id.swipe_container_annotations);
        _emptySwipeRefreshLayoutAnnotations = (SwipeRefreshLayout) _contentView.findViewById(R.id.empty_annotations_layout);
        _emptySwipeRefreshLayoutBookmarks = (SwipeRefreshLayout) _contentView.findViewById(R.id.empty_bookmarks_layout);

        _swipeRefreshLayoutAnnotations.setOnRefreshListener(onRefreshAnnotationsListener);
        _emptySwipeRefreshLayoutAnnotations.setOnRefreshListener(onRefreshAnnotationsListener);
        _swipeRefreshLayoutBookmarks.setOnRefreshListener(onRefreshBookmarksListener);
        _emptySwipeRefreshLayoutBookmarks.setOnRefreshListener(onRefreshBookmarksListener);

        // Each grid item fades in over 50 ms while it slides down from one own-height above its
        // place over 100 ms. With a delay of 0.5 of the set's 100 ms, each item starts 50 ms after
        // the previous one, so the third item starts 100 ms after the first. Only the bookmarks
        // grid uses this animation.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(100);
        set.addAnimation(animation);

        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.5f);
        _bookmarksListView.setLayoutAnimation(controller);

        _searchEditText = (EditText) _contentView.findViewById(R.id.search);

        _searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        _searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called on every edit, so each keystroke starts a search with the whole current
                // text. After the field is cleared, the search text is empty.
                _impl.search(s.toString());
            }
        });



        // Each list shows its own SwipeRefreshLayout when its adapter is empty, which keeps
        // pull-to-refresh available.
        _bookmarksListView.setEmptyView(_emptySwipeRefreshLayoutBookmarks);
        _listView.setEmptyView(_emptySwipeRefreshLayoutAnnotations);

        // One listener serves both lists, so both adapters must return AnnotationItem objects.
        OnItemClickListenerImplementation onItemClickListenerImplementation = new OnItemClickListenerImplementation();

        _listView.setOnItemClickListener(onItemClickListenerImplementation);

        _bookmarksListView.setOnItemClickListener(onItemClickListenerImplementation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * _impl is assigned before setChecked. If the state changes, setChecked fires the switch
     * listener, which calls back into _impl.
     */
    public void setAnnotationImpl(OldAnnotationBar.AnnotationBarImpl annotationBarImpl) {
        _impl = annotationBarImpl;

        _activateQuickActionButton.setChecked(annotationBarImpl.isQuickActionButtonsActivated());
    }

    /**
     * Colours all four spinners, the search field, the tab strip and the switch. The search
     * underline and the switch share one state list: accent when checked or focused, hint colour
     * otherwise.
     */
    public void setColors(@ColorInt final int content, @ColorInt final int accent) {
        _swipeRefreshLayoutBookmarks.setColorSchemeColors(accent);
        _swipeRefreshLayoutBookmarks.setProgressBackgroundColorSchemeColor(content);

        _swipeRefreshLayoutAnnotations.setColorSchemeColors(accent);
        _swipeRefreshLayoutAnnotations.setProgressBackgroundColorSchemeColor(content);

        _emptySwipeRefreshLayoutAnnotations.setColorSchemeColors(accent);
        _emptySwipeRefreshLayoutAnnotations.setProgressBackgroundColorSchemeColor(content);

        _emptySwipeRefreshLayoutBookmarks.setColorSchemeColors(accent);
        _emptySwipeRefreshLayoutBookmarks.setProgressBackgroundColorSchemeColor(content);

        @ColorInt int colorHint = content;
        // Only a fully opaque content colour gets a lower alpha (0x90, 144 of 255) for the hint. A
        // colour that already has transparency is used as the hint unchanged.
        if (Color.alpha(content) == 255) {
            colorHint = AQColorUtils.setColorAlpha(content, (byte) 0x90);
        }

        _searchEditText.setTextColor(content);
        _searchEditText.setHintTextColor(colorHint);
        _searchEditText.setHighlightColor(accent);

        // A state list uses the first row that matches, so the checked and focused rows are
        // looked at before the unchecked and unfocused rows.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{ android.R.attr.state_checked},
                        new int[]{ android.R.attr.state_focused},
                        new int[]{ -android.R.attr.state_checked},
                        new int[]{ -android.R.attr.state_focused},
                },
                new int[]{
                        accent,
                        accent,
                        colorHint,
                        colorHint}
        );


        // The background is wrapped so it can carry a tint list, then set back, because wrap may
        // return a different drawable object.
        Drawable drawable = _searchEditText.getBackground();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, colorStateList);
        AQViewUtils.setBackgroundDrawable(_searchEditText, drawable);

        _activateQuickActionButton.setTextColor(content);
        _slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return accent;
            }

            @Override
            public int getBottomBorderColor() {
                // An alpha of 38 out of 255, about 15 percent, draws a faint bottom border in the
                // content colour; the divider uses 32, about 13 percent.
                return ColorUtils.setAlphaComponent(content, 38);
            }

            @Override
            public int getDividerColor(int position) {
                return ColorUtils.setAlphaComponent(content, 32);
            }

            @Override
            public int getTextColor() {
                return content;
            }
        });

        // The thumb and the track are each wrapped, tinted with the same state list and set back,
        // like the search background.
        drawable = _activateQuickActionButton.getThumbDrawable();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, colorStateList);
        _activateQuickActionButton.setThumbDrawable(drawable);

        drawable = _activateQuickActionButton.getTrackDrawable();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, colorStateList);
        _activateQuickActionButton.setTrackDrawable(drawable);
    }

    private final class OnItemClickListenerImplementation implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Casts every adapter item to AnnotationItem. Items whose annotation is null are
            // ignored.
            IAnnotation annotation = ((AnnotationItem) parent.getAdapter().getItem(position)).getAnnotation();
            if (annotation != null) {
                _impl.process(annotation);
            }
        }

    }

}
