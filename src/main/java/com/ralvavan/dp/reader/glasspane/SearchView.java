/*
 * A sliding search panel that inflates its layout and sends typed or submitted queries to the
 * implementation held in _impl. A tapped result goes back to that same implementation. The engine
 * reports indexing through alertIndexationInProgress, which toggles _indexationInProgress and
 * posts progress-bar changes to the main looper. While that flag is set, queries are refused and
 * one shared toast is shown instead. setState shows or hides the soft keyboard as the panel opens
 * or closes, and it tells an optional visibility listener.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.utils.widgets.ClearableEditText;

public class SearchView extends SlidingView
{
    private EditText _searchEditText;
    protected ListView _listView;
    /**
     * Set while the engine reports indexing. Both input listeners check it before searching, and
     * the engine callbacks use it to skip repeated start or end reports.
     */
    private boolean _indexationInProgress = false;
    /**
     * Set to true when indexing completes and never cleared in this class. Callers read it through
     * getStopSearchTimer.
     */
    private boolean _stopSearchTimer = false;

    /**
     * Root Layout of the search createView.
     */
    protected LinearLayout _rootLayout;

    /**
     * Children of _rootLayout, used to change visibility
     * depending on if the indexation is in progress.
     */
    private LinearLayout _progressBarLayout;
    private TextView _indexationInfo;
    private ProgressBar _progressBar;

    /**
     * Built once in buildUI and reused, so the listeners can check whether it is already on screen
     * before showing it again.
     */
    private Toast _toastPreventSearch;
    /**
     * Minimum query length, read from an integer resource, at which typing starts a search.
     */
    private int _textLengthForAutomaticSearch;

    /**
     * Receives every query and every picked result. It is set by the constructors or by
     * setSearchImpl.
     */
    protected SearchBar.SearchBarImplementation _impl;

    /**
     * Told of each state change in setState. It stays null unless the three-argument constructor
     * is used.
     */
    private SearchViewListener _viewListener;


    /**
     * Contructors
     */
    public SearchView(Context context)
    {
        // _impl stays unset here, so setSearchImpl must supply it before the user searches.
        super(context);
        buildUI();
    }

    public SearchView(Context context, SearchBar.SearchBarImplementation impl)
    {
        super(context);
        this._impl = impl;
        // The implementation is linked back to this view before buildUI creates any widgets.
        this._impl.setSearchView(this);
        buildUI();
    }

    public SearchView(Context context, SearchBar.SearchBarImplementation impl, SearchViewListener viewListener)
    {
        this(context, impl);
        this._viewListener = viewListener;
    }

    /**
     * Called by the SearchEngine to inform that an engine process
     * is in pending.
     *
     * @param processWaiting ID Of the engine Action. Possible values are
     *                          1 (indexing complete)
     *                          2 and 3 (indexing started or process waiting)
     *                          4 (indexing progress, value read from extra)
     */
    public void alertIndexationInProgress(final int processWaiting, final Bundle extra)
    {
        // The engine may call this from another thread, so every UI change is posted to the
        // main looper.
        Handler h;
        // Codes 2 and 3 start indexing. A repeated start while the flag is already set returns
        // early, so the fade-in plays only once.
        if(processWaiting == 2
                || processWaiting == 3)
        {
            if (_indexationInProgress)
            {
                return;
            }
            _indexationInProgress = true;
            h = new Handler(getContext().getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    _progressBarLayout.setVisibility(LinearLayout.VISIBLE);
                    _progressBar.setIndeterminate(true);
                    _progressBarLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.af_fade_in));
                }
            });
        }
        else if(processWaiting == 1)
        {
            // A completion report with no recorded start is ignored.
            if(!_indexationInProgress)
            {
                return;
            }
            _indexationInProgress = false;
            // Set before the UI work is posted, so getStopSearchTimer reports true as soon as this
            // call returns.
            _stopSearchTimer = true;
            h = new Handler(this.getContext().getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    // If the bar never became visible, there is nothing to fade out.
                    if(_progressBarLayout.getVisibility() != LinearLayout.VISIBLE) return;
                    _indexationInfo.setText(getResources().getString(R.string.afdpreader_search_view_indexation_complete));
                    // The completion text is set first, and the layout is hidden only when the
                    // fade ends, so the message stays readable during the animation.
                    Animation fadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.af_fade_out);
                    fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            _progressBarLayout.setVisibility(LinearLayout.GONE);
                            _progressBarLayout.requestLayout();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    _progressBarLayout.startAnimation(fadeOutAnim);
                }
            });

        }
        else if(processWaiting == 4)
        {
            // A progress report can arrive with no prior start code, so it shows the bar itself in
            // that case.
            if (!_indexationInProgress) {
                _indexationInProgress = true;
                h = new Handler(getContext().getMainLooper());
                h.post(new Runnable() {
                    public void run() {
                        _progressBarLayout.setVisibility(LinearLayout.VISIBLE);
                        _progressBar.setIndeterminate(true);
                        _progressBarLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.af_fade_in));
                    }
                });
            }
            // Stays -1 when no bundle is passed. Bundle.getInt returns 0 when the key is missing.
            int progress = -1;
            if(extra != null)
                progress = extra.getInt("AndroidRalvavan.IndexationInProgress");

            final int progressValue = progress;
            // Runnables posted to one looper run in order. So this one runs after any fade-in
            // posted just above and switches the bar from indeterminate to the given value.
            h = new Handler(getContext().getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    if(_progressBar != null)
                    {
                        _progressBar.setIndeterminate(false);
                        _progressBar.setProgress(progressValue);
                    }
                }
            });
        }
    }

    protected void buildUI()
    {

        this._toastPreventSearch = Toast.makeText(getContext(), getResources().getString(R.string.afdpreader_search_view_cannot_search_during_indexation), Toast.LENGTH_SHORT);
        // For example, with a resource value of 3, typing "ab" sends an empty query and typing
        // "abc" searches "abc".
        this._textLengthForAutomaticSearch = getContext().getResources().getInteger(R.integer.min_text_length_auto_search);

        // Inflated with no parent; the root is attached later through setContentView at the end of
        // this method.
        this._rootLayout = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.afdpreader_search_view, null);
        // The layout must hold a ClearableEditText under this id, or this cast fails.
        this._searchEditText = (ClearableEditText)this._rootLayout.findViewById(R.id.search_clearable_edittext);

        this._progressBarLayout = (LinearLayout)this._rootLayout.findViewById(R.id.search_progress_layout);
        this._indexationInfo = (TextView) this._rootLayout.findViewById(R.id.search_indexation_text);
        this._progressBar = (ProgressBar)this._rootLayout.findViewById(R.id.search_progress_bar);
        this._listView = (ListView)this._rootLayout.findViewById(R.id.search_listview);

        this._searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // A text of at least the configured length is searched as a whole after each
                // edit. A shorter text sends an empty query.
                if (s.length() >= _textLengthForAutomaticSearch) {
                    if (!_indexationInProgress)
                    {
                        SearchView.this._impl.search(s.toString());
                        return;
                    }
                    else if( _toastPreventSearch.getView().isShown() ) {
                        return;
                    }
                }
                else {
                    if (!_indexationInProgress)
                    {
                        SearchView.this._impl.search("");
                        return;
                    }else if( _toastPreventSearch.getView().isShown() ) {
                        return;
                    }
                }
                _toastPreventSearch.show();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }

        });

        this._searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!_indexationInProgress) {
                    // A keyboard submit searches the full text at any length. Returning false lets
                    // the default editor action run as well.
                    SearchView.this._impl.search(v.getText().toString());
                    return false;
                }
                else if (!_toastPreventSearch.getView().isShown()) {
                    _toastPreventSearch.show();
                }
                return false;
            }
        });

        // The listener keeps the edit text so it can hide the keyboard when a result is picked.
        this._listView.setOnItemClickListener(new OnItemClickListenerImplementation(this._searchEditText));

        this._searchEditText.requestFocus();
        this.setContentView(this._rootLayout);
    }

    public boolean getStopSearchTimer()
    {
        return _stopSearchTimer;
    }

    /**
     * Set View Color from a primary color.
     */
    public void setColors(@ColorInt final int background, @ColorInt final int accent)
    {
        // The text color is derived from the background, and the accent is passed through
        // unchanged.
        setColors(background, accent, AQColorUtils.getVibrantColorFromBackground(background));
    }

    /**
     * Set View Color with specific accent color and text color (often being the same, but not always).
     */
    public void setColors(@ColorInt final int background, @ColorInt final int accent, @ColorInt final int text)
    {
        int textColor = text;
        // A fully opaque text color is made translucent for the hint and the unfocused underline,
        // for example alpha 255 becomes 0x90 (144). A color that is already translucent is used as
        // is.
        if(Color.alpha(textColor) == 255)
            textColor = AQColorUtils.setColorAlpha(textColor, (byte) 0x90);

        // Text and highlight keep the caller's color; only the hint uses the derived one.
        _searchEditText.setTextColor(text);
        _searchEditText.setHintTextColor(textColor);
        _searchEditText.setHighlightColor(text);
        // Set EditText background color tint
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_focused},
                new int[]{android.R.attr.state_focused},
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };
        // Each color pairs with the state set at the same index. ColorStateList uses the first
        // entry that matches, so focus chooses between textColor and accent.
        int[] colors = new int[]{
                textColor,
                accent,
                textColor,
                accent};
        ColorStateList myColorStateList = new ColorStateList(states, colors);
        // The background is wrapped so the support library can apply a tint list on every platform
        // level it supports.
        Drawable wrappedDrawable = DrawableCompat.wrap(_searchEditText.getBackground());
        DrawableCompat.setTintList(wrappedDrawable, myColorStateList);
        AQViewUtils.setBackgroundDrawable(_searchEditText, wrappedDrawable);

    }

    /**
     * Unlike the constructor, this does not call setSearchView on the new implementation.
     */
    public void setSearchImpl(SearchBar.SearchBarImpl searchImpl)
    {
        this._impl = searchImpl;
    }

    @Override
    public void setState(boolean state, boolean animated, boolean force)
    {
        // The sliding state changes first, then the keyboard is handled.
        super.setState(state, animated, force);

        // Closing always hides the keyboard. Opening shows it only when the field is empty, and
        // when the field already holds text the keyboard is left as it is.
        if(!state){
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_searchEditText.getApplicationWindowToken(), 0);
        }
        else{
            if (TextUtils.isEmpty(_searchEditText.getText())) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(_searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        // The listener is told of every call, whether the panel opens or closes.
        if(_viewListener != null)
            _viewListener.isViewVisible(state);
    }

    public interface SearchViewListener
    {
        public void isViewVisible(boolean visible);
    }

    private final class OnItemClickListenerImplementation implements AdapterView.OnItemClickListener
    {
        private final EditText _text;

        private OnItemClickListenerImplementation(EditText t) { this._text = t; }

        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            // The adapter must supply SearchResult items, or this cast fails. A null item is
            // ignored.
            SearchResult s = (SearchResult) adapterView.getAdapter().getItem(position);
            if(s != null) {
                InputMethodManager imm = (InputMethodManager)SearchView.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the result is handed on.
                imm.hideSoftInputFromWindow(this._text.getApplicationWindowToken(), 0);
                SearchView.this._impl.processSearch(s);
            }
        }
    }
}
