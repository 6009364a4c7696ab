/*
 * Provides full-text search inside a sliding glasspane panel: a single-line input that suggests
 * matching words, above a list of hits that each show a thumbnail, page number and snippet. As
 * text is typed, the suggestion adapter's Filter asks the reader's search engine for words.
 * Picking a word clears the hits and starts an asynchronous search whose results are appended to
 * the hit list, and tapping a hit toggles the glasspane and navigates to its location. initView
 * wires up the services and the engine and builds the views once. The adapters and views live in
 * fields shared by the inner classes, so initView must run before getBarState, getView,
 * onApplyTheme or setFeatureState.
 */
package com.pelnenex.gongchengshibaodian.reader.glasspane;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.GlasspaneLayout;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.NavigatorService;
import com.ralvavan.dp.reader.sdk.SearchService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.framework.utils.widgets.sliding.DecoratedSlidingView;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.crypto.AESSimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A Glasspane bar to handle search features.
 * </p>
 */
public class CustomSearchBar extends Glasspane.GlasspaneBar {


    /**
     * Autocomplete input with a clear icon drawn at its right end; touching the icon empties the
     * text, the hits and the suggestions.
     */
    private class ClearableSearchInput extends AppCompatAutoCompleteTextView {

        Drawable clearIcon;

        /**
         * Resources.getDrawable with a theme argument is available from API 21, which this
         * annotation declares.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public ClearableSearchInput(Context context) {
            super(context);
            setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon = getResources().getDrawable(R.drawable.ic_clear_white_24dp, context.getTheme()), null);
            }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the initial press is checked. With a width of 400 px, right padding of 16 and a
            // 48 px icon, a press with x above 336 lands on the icon. The event is still passed to
            // the base class afterwards, so normal text handling continues.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Touch on the clear icon resets the input and both lists
                    if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        setText("");
                        resultAdapter.clearResults();
                        suggestionAdapter.clear();
                    }
                    break;
            }

            return super.onTouchEvent(event);
        }
    }

    /**
     * Vertical stack: the input takes its natural height with weight 0, and the hit list, weighted
     * 1, fills the rest.
     */
    public class CustomSearchView extends DecoratedSlidingView {
        public CustomSearchView(final Context context) {
            super(context);
            setContentView(new LinearLayout(context) {
                {
                    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    setOrientation(VERTICAL);
                    addView(new ClearableSearchInput(context) {
                        {
                            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
                            // Creates the suggestion adapter and stores it in the bar's field,
                            // where the clear icon can also reach it.
                            setAdapter(suggestionAdapter = new WordSuggestionAdapter());
                            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    final String word = (String)suggestionAdapter.getItem(position);
                                    // Hits from the previous word are cleared before the new
                                    // search starts, because addResults appends.
                                    resultAdapter.clearResults();
                                    searchEngine.asyncSearch(word, new SearchService.SearchListener() {
                                        @Override
                                        public void onSearchDone(@NonNull SearchService.SearchEngine searchEngine, @NonNull String s, @Nullable List<SearchService.SearchResult> list) {
                                            // A null list adds nothing, which leaves the hit list
                                            // empty for this word.
                                            if (list != null) {
                                                resultAdapter.addResults(list);
                                            }
                                        }
                                    });

                                }
                            });
                            setSingleLine();
                        }
                    });

                    addView(resultsView = new RecyclerView(context) {
                        {
                            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                            // Also fills the resultAdapter field used by the input and by the
                            // suggestion click.
                            setAdapter(resultAdapter = new SearchResultAdapter());
                        }
                    });
                }
            });

        }



    }

    /**
     * Row for one hit, built in code: a 60 by 75 dp thumbnail beside a column with the page label
     * and the snippet. The row itself is the click target.
     */
    private class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        AESSimpleDraweeView thumbnail;
        TextView pageView;
        TextView snippetView;
        Location location;

        public SearchResultViewHolder() {
            // Views are made with the reader context saved in initView, not the parent's context.
            super(new LinearLayout(readerContext));
            LinearLayout mainView = (LinearLayout)itemView;
            mainView.addView(thumbnail = new AESSimpleDraweeView(readerContext) {
                {
                    int width = Pixels.convertDipsToPixels(60);
                    int height = Pixels.convertDipsToPixels(75);
                    setLayoutParams(new LinearLayout.LayoutParams(width, height));
                }
            });

            mainView.addView(new LinearLayout(readerContext) {
                {
                    setOrientation(VERTICAL);
                    addView(pageView = new TextView(readerContext));
                    addView(snippetView = new TextView(readerContext));
                }
            });


            mainView.setOnClickListener(this);
        }

        void bind(SearchService.SearchResult searchResult) {

            // Assumes every hit's location is a page-position location; any other kind fails the
            // cast.
            pageView.setText(getGlasspane().getContext().getString(R.string.aer_page) + ": " + ((Location.PagePositionLocation)searchResult.getLocation()).getPage());
            // The snippet is parsed as HTML, so markup in it is rendered rather than shown as
            // text.
            snippetView.setText(Html.fromHtml(searchResult.getSnippet()));
            thumbnail.setImageURI(Uri.fromFile(searchResult.getThumbnail()));
            // Kept for onClick, which ignores a row whose location is still null.
            location = searchResult.getLocation();
        }

        @Override
        public void onClick(View view) {
            if (location != null) {
                // Toggling hides the open glasspane before navigating to the hit.
                getGlasspane().toggleVisibilityWithAnimation();

                navigatorService.goTo(location, true);
                }
        }
    }

    /**
     * Holds the hits of the current search. addResults appends, so hits stay until clearResults.
     */
    private class SearchResultAdapter extends RecyclerView.Adapter<SearchResultViewHolder> {

        List<SearchService.SearchResult> results = new ArrayList<>();

        public void addResults(List<SearchService.SearchResult> searchResults) {
            results.addAll(searchResults);
            // Full refresh; the appended range is not reported separately.
            notifyDataSetChanged();
        }

        public void clearResults() {
            results.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(SearchResultViewHolder holder, int position) {
            holder.bind(results.get(position));
        }

        @Override
        public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SearchResultViewHolder();
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }

    private class WordSuggestionAdapter extends BaseAdapter implements Filterable {
        List<String> words = new ArrayList<>();
        /**
         * AutoCompleteTextView calls this filter as the text changes. performFiltering runs on a
         * worker thread and publishResults on the UI thread, so words is changed on the UI thread
         * only, in publishResults or clear.
         */
        Filter filter = new Filter() {


            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                if (charSequence != null)
                {
                    // The query is lowercased first, so typing 'Pump' and typing 'pump' ask the
                    // engine for the same words.
                    List<String> valuesList = searchEngine.wordsQuery(charSequence.toString().toLowerCase());
                    if (valuesList!=null)
                    {
                        FilterResults filterResults= new FilterResults();
                        filterResults.values=valuesList;
                        filterResults.count=valuesList.size();
                        return filterResults;
                    }
                }
                // No query or no word list gives empty results, with count 0 and null values.
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Requires wordsQuery to hand back an ArrayList, because values is cast to that
                // type.
                ArrayList<String> resultValues = (ArrayList) filterResults.values;

                // Only a nonempty answer replaces the suggestions; a query with no matches leaves
                // the previous words in place.
                if (filterResults.count > 0) {
                    words.clear();
                    words.addAll(resultValues);
                    notifyDataSetChanged();
                }
            }
        };

        void clear() {
            words.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public Object getItem(int i) {
            return words.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Suggestions have no ids of their own, so the position serves as one.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycles the given row and inflates the platform's one-line dropdown layout only
            // when none is passed in; inflater is set by initView.
            if (view == null) {
                    view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, viewGroup, false);
                }
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText((String) getItem(i));
            return view;
        }
    }

    /**
     * Views, services and adapters shared by the inner classes; all are set in initView or while
     * it builds searchView.
     */
    CustomSearchView searchView;
    RecyclerView resultsView;
    AVEReaderContext readerContext;
    NavigatorService navigatorService;
    SearchService searchService;
    SearchService.SearchEngine searchEngine;
    LayoutInflater inflater;
    WordSuggestionAdapter suggestionAdapter;
    SearchResultAdapter resultAdapter;

    public CustomSearchBar(@NonNull Glasspane associatedGlasspane) {
        super(associatedGlasspane, 4, 0);
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
    }

    @Override
    public boolean getBarState() {
        // True only when the panel and all its ancestors are visible.
        return searchView.isShown();
    }

    @NonNull
    @Override
    public View getView() {
        return searchView;
    }


    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String readerId, @NonNull AVEDocument aveDocument, @Nullable List<Reader> list, @NonNull ReaderView readerView) {
        // Runs once; later calls return the existing panel without fetching the services again.
        if (searchView == null) {
            inflater = LayoutInflater.from(context);
            readerContext = (AVEReaderContext) context;
            navigatorService = (NavigatorService) readerContext.getReaderService(AVEReaderContext.SERVICE_NAVIGATOR);
            searchService = (SearchService) readerContext.getReaderService(AVEReaderContext.SERVICE_SEARCH);
            // The engine is bound to the reader shown by readerView, so suggestions and hits come
            // from that reader only.
            searchEngine = searchService.getSearchEngineForReader(readerView.getReaderId());
            searchView = new CustomSearchView(context);
            searchView.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, GlasspaneLayout.LayoutParams.Position.CONTENT));
            searchView.setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
            searchView.addStateChangedListener(new SlidingView.Listener() {
                @Override
                public void onSlidingViewStateChanged(boolean showing) {
                    // Each slide in or out passes the new state on to the glasspane's extra space
                    // request.
                    getGlasspane().dispatchExtraSpaceRequest(showing);
                }
            });


        }


        return searchView;
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {

        searchView.setBackgroundColor(theme.getUIBackgroundColor());


        theme.apply(searchView);

    }

    @Override
    public void setFeatureState(boolean showing, boolean animate, Object data) {
        // Slides the search panel in or out, animated when animate is true; data is not used.
        searchView.setState(showing, animate);
    }


}
