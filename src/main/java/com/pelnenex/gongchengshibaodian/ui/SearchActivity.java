/*
 * Search screen: hot keywords appear as tags, and typed text runs a background SearchThread that
 * asks for matching issue ids, keeps locally known issues whose name or author contains the text
 * or whose keywords match, fetches unknown ones, and shows the results in a RecyclerView. Worker
 * threads and the UI thread meet on the single _lock object: a thread starts work or posts a UI
 * task while holding it, then waits until the callback or task notifies. While _searching is set
 * the list shows a loading row at position 0, and _resetSearch makes the running search restart
 * with the newest text.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.net.CCClient;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.ui.shared.BackClickListener;
import com.pelnenex.gongchengshibaodian.ui.shared.BackClickRegistry;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.pelnenex.gongchengshibaodian.utils.ImageLoader2;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dto.BaseResponse;
import dto.HotKeyword;
import dto.HotKeywordsResponse;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

import app.ui.holder.BindableViewHolder;

@EActivity(R.layout.activity_search)
public class SearchActivity extends BaseActivity implements TagFlowLayout.OnTagClickListener, BackClickRegistry {

    /**
     * Row kinds; adapter view types are these ordinals and are turned back into constants in
     * onCreateViewHolder.
     */
    private enum ViewType {
        LOADING,
        ISSUE
    }

    private class LoadingViewHolder extends BindableViewHolder {
        public LoadingViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holder for one issue row; bind stores the Issue in the row's tag, where the click handler
     * reads it back.
     */
    private class IssueViewHolder extends BindableViewHolder {

        private ImageView coverImage;
        private TextView title;
        private TextView description;
        private TextView author;
        private TextView price;

        public IssueViewHolder(View v) {
            super(v);
            coverImage = (ImageView) v.findViewById(R.id.coverimage);
            title = (TextView) v.findViewById(R.id.title);
            author = (TextView) v.findViewById(R.id.author);
            description = (TextView) v.findViewById(R.id.description);
            price = (TextView) v.findViewById(R.id.price);
            v.setOnClickListener(item -> {
                openIssue(item);
            });
        }

        /**
         * Opens the tapped issue by replacing the content container with an IssueFragment built
         * from the issue's id, recorded on the back stack under the name issue.
         */
        private void openIssue(View v) {
            Issue issue = (Issue) v.getTag();
            String id = issue.getId();
            IssueFragment_.IssueFragmentBuilder builder = new IssueFragment_.IssueFragmentBuilder();
            builder.arg("issue_id", id);
            IssueFragment f = builder.build();
            SearchActivity.this.getSupportFragmentManager().beginTransaction().replace(R.id.content, f).addToBackStack("issue").commit();
        }

        @Override
        public void bind(int position) {
            // With the loading row at position 0, adapter positions are one ahead of _issues:
            // while searching, position 3 reads _issues.get(2).
            Issue issue = _issues.get(position - (_searching ? 1 : 0));
            itemView.setTag(issue);
            ViewGroup.LayoutParams lp = coverImage.getLayoutParams();
            // Requests a cover twice the view's laid-out size, for example 120 by 160 for a 60 by
            // 80 slot.
            Point mReferenceSize = new Point(lp.width * 2, lp.height * 2);
            String coverUrl = _app.getKioskKitController().getImageUrl(issue.getCoverId(), mReferenceSize);
            ImageLoader2.loadImageWithPlaceholder(SearchActivity.this, coverUrl, coverImage, R.drawable.default_cover_medium);
            title.setText(issue.getName());
            description.setText(issue.getDescription());
            price.setText(_helper.normalizedPriceString(issue));
            author.setText(_helper.getAuthor(issue));
        }
    }

    private class IssueAdapter extends RecyclerView.Adapter<BindableViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // Only position 0, and only while a search runs, becomes the loading row.
            return (position == 0 && _searching) ? ViewType.LOADING.ordinal() : ViewType.ISSUE.ordinal();
        }

        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BindableViewHolder holder = null;
            View v;
            LayoutInflater inflater = LayoutInflater.from(SearchActivity.this);
            // viewType is an ordinal from getItemViewType, mapped back to the enum constant.
            switch (ViewType.values()[viewType]) {
                case LOADING: {
                    v = inflater.inflate(R.layout.row_loading, parent, false);
                    holder = new LoadingViewHolder(v);
                    break;
                }
                case ISSUE: {
                    v = inflater.inflate(R.layout.row_issue, parent, false);
                    holder = new IssueViewHolder(v);
                    break;
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // One extra slot for the loading row while searching: 4 issues give 5 items.
            return _issues.size() + (_searching ? 1 : 0);
        }
    }

    // Runs on the UI thread and wakes the thread waiting in dispatchSyncInUiThread.
    private abstract class UiSyncTask implements Runnable {
        protected abstract void runOnUi();

        @Override
        public void run() {
            runOnUi();
            // Notifies only after runOnUi has finished, so the waiting search thread resumes with
            // the UI change already applied.
            synchronized (_lock) {
                _lock.notify();
            }
        }
    }

    /**
     * Runs one search from start to finish on a low-priority thread, blocking on _lock at each
     * asynchronous step so the steps happen strictly in order.
     */
    private class SearchThread extends Thread {

        /**
         * Callback for the batch fetch of unknown ids: matching issues are appended straight to
         * _issues, and the thread blocked in performSearch is woken whether or not the fetch
         * succeeded.
         */
        private void onIssuesRetrieved(final List<IssueKiosk> issues, int reqId, ConnectionError err) {
            if (err != null && ConnectionError.isSuccess(err)) {
                // 通过名字、作者、标签找到的加到这里
                for (IssueKiosk k : issues) {
                    // Same case-sensitive substring test on name and author, plus the helper's
                    // keyword check, as the one used for cached issues.
                    if (k.getName().indexOf(_searchText) >= 0 || _helper.getAuthor(k).indexOf(_searchText) >= 0 ||
                            _helper.isKeywordMatched(k, _searchText)) {
                        _issues.add(k);
                    }
                }
            }
            synchronized (_lock) {
                _lock.notify();
            }
        }

        private void fetchIssues(List<String> issueIds) {
            _app.getIssueManager().retrieveIssueKioskList(issueIds, 2, (issues, reqId, err) -> onIssuesRetrieved(issues, reqId, err));
        }

        private void performSearch() {
            if (!TextUtils.isEmpty(_searchText)) {
                // Reports the keyword to the server without waiting; a failure is only logged and
                // does not stop the search.
                _client.touchKeyword(_searchText, new CallbackObserver<BaseResponse>() {
                    @Override
                    public void onResult(BaseResponse response) {
                        if (response.errCode > 0) {
                            Log.e("EngineerBible", "error when touch keyword: " + response.errMsg);
                        }
                    }
                });
            }

            // Empties the list on the UI thread first, so results from an earlier search are not
            // mixed with new ones.
            dispatchSyncInUiThread(new UiSyncTask() {
                @Override
                protected void runOnUi() {
                    _issues.clear();
                    _listView.getAdapter().notifyDataSetChanged();
                }
            });

            List<String> cidpIssueIds = new ArrayList<>();
            // IssueIdsThread fills cidpIssueIds through IssueIdsCallback, which notifies _lock
            // when the reply arrives.
            IssueIdsThread t0 = new IssueIdsThread(SearchActivity.this, cidpIssueIds);
            t0.setPriority(Thread.MIN_PRIORITY);

            // Starting the thread while holding _lock means the callback cannot acquire the lock
            // to notify until wait has released it, so the wake-up cannot be missed.
            synchronized (_lock) {
                t0.start();
                try {
                    _lock.wait();
                } catch (InterruptedException ignore) { }
            }

            // Text changed while waiting: the search restarts with the newest _searchText on this
            // same thread, and the return keeps the stale results from being shown.
            if (_resetSearch) {
                _resetSearch = false;
                performSearch();
                return;
            }

            List<String> missingIds = new ArrayList<>();
            List<Issue> matches = new ArrayList<>();
            // Ids whose issue the kiosk controller already has are filtered here; the rest are
            // collected for a remote fetch.
            for (String issueId : cidpIssueIds) {
                Issue i = _app.getKioskKitController().getIssue(issueId);
                if (i != null) {
                    if (i.getName().indexOf(_searchText) >= 0 || _helper.getAuthor(i).indexOf(_searchText) >= 0 ||
                            _helper.isKeywordMatched(i, _searchText)) {
                        matches.add(i);
                    }
                } else {
                    missingIds.add(issueId);
                }
            }
            if (_resetSearch) {
                _resetSearch = false;
                performSearch();
                return;
            }
            // Cached matches are shown before the slower fetch, so the user sees them early.
            if (!matches.isEmpty()) {
                dispatchSyncInUiThread(new UiSyncTask() {
                    @Override
                    protected void runOnUi() {
                        _issues.addAll(matches);
                        _listView.getAdapter().notifyDataSetChanged();
                    }
                });
            }
            if (!missingIds.isEmpty()) {
                // The fetch is started under _lock for the same missed-notify reason as above;
                // onIssuesRetrieved wakes this thread.
                Thread t1 = new Thread(() -> fetchIssues(missingIds));
                t1.setPriority(Thread.MIN_PRIORITY);
                synchronized (_lock) {
                    t1.start();
                    try {
                        _lock.wait();
                    } catch (InterruptedException ignore) { }
                }
            }
            // Last restart check; past it the results of this search are final.
            if (_resetSearch) {
                _resetSearch = false;
                performSearch();
                return;
            }

            // Refreshes to show issues added by onIssuesRetrieved and clears _searching on the UI
            // thread, which removes the loading row and lets startSearching launch a new thread.
            dispatchSyncInUiThread(new UiSyncTask() {
                @Override
                protected void runOnUi() {
                    _listView.getAdapter().notifyDataSetChanged();
                    _searching = false;
                }
            });
        }

        @Override
        public void run() {
            performSearch();
        }
    }

    /**
     * Weak references, so registering a listener here does not keep it alive; collected entries
     * are skipped when back is pressed.
     */
    private ArrayList<WeakReference<BackClickListener>> _backClickListeners = new ArrayList<>();
    @ViewById(R.id.list)
    RecyclerView _listView;
    @ViewById(R.id.flowlayout)
    TagFlowLayout _tagFlow;
    @ViewById(R.id.keyword_text)
    EditText _keywordText;
    @ViewById(R.id.keyword_panel)
    LinearLayout _keywordPanel;
    @ViewById(R.id.hot_keywords_label)
    TextView _hotKeywordsLabel;

    @App
    EBApp _app;
    @Bean
    Helper _helper;
    @Bean
    EBClient _client;
    @Bean
    CCClient _ccClient;

    @Pref
    AppPrefs _prefs;

    @DrawableRes(R.drawable.line_divider)
    Drawable _lineDivider;
    @ColorRes(R.color.primary)
    int _primaryColor;

    private List<Issue> _issues;
    private List<HotKeyword> _keywords;

    /**
     * Trimmed text of the current query, read by the worker threads; starts as an empty string.
     */
    String _searchText;

    private SearchThread _searchThread;
    /**
     * True from startSearching until the final UI task of a search; drives the loading row and
     * prevents a second SearchThread.
     */
    private boolean _searching;
    /**
     * Set when the text changes mid-search; the running thread checks and clears it at three
     * points and restarts.
     */
    private boolean _resetSearch;
    /**
     * Monitor shared by every wait and notify on this screen, including IssueIdsCallback's.
     */
    Object _lock;

    @Override
    public void addBackClickListener(BackClickListener listener) {
        _backClickListeners.add(new WeakReference<>(listener));
    }

    @Override
    public void removeBackClickListener(BackClickListener listener) {
        // Removes every entry pointing at listener, duplicates included; passing null removes the
        // entries whose listener has been collected.
        Iterator<WeakReference<BackClickListener>> iterator = _backClickListeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == listener) {
                iterator.remove();
            }
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Drawing system bar backgrounds is required for setStatusBarColor to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(_primaryColor);
        // Both stay hidden until there is something to show: the list until text is typed, the
        // label until keywords arrive.
        _listView.setVisibility(View.INVISIBLE);
        _hotKeywordsLabel.setVisibility(View.INVISIBLE);
        _keywords = new ArrayList<>();
        // The response is added to _keywords, the same list handed to the TagAdapter below, so
        // notifyDataChanged makes the new tags appear; on an error the label stays hidden.
        _client.getHotKeywords(new CallbackObserver<HotKeywordsResponse>() {
            @Override
            public void onResult(HotKeywordsResponse response) {
                if (response.errCode > 0) {
                    Log.e("EngineerBible", "error when get keywords: " + response.errMsg);
                    return;
                }
                _keywords.addAll(response.keywords);
                _hotKeywordsLabel.setVisibility(View.VISIBLE);
                _tagFlow.getAdapter().notifyDataChanged();
            }
        });
        _tagFlow.setAdapter(new TagAdapter<HotKeyword>(_keywords) {
            @Override
            public View getView(FlowLayout parent, int position, HotKeyword keyword) {
                TextView textView = (TextView) LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_keyword, parent, false);
                textView.setText(keyword.keyword);
                return textView;
            }
        });
        _tagFlow.setOnTagClickListener(this);

        // An empty start value lets afterTextChanged ignore blank input until real text is typed.
        _searchText = "";
        _issues = new ArrayList<>();
        // Created before any search can start, since every worker thread synchronizes on it.
        _lock = new Object();
        _listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(_lineDivider);
        _listView.addItemDecoration(divider);
        RecyclerView.Adapter adapter = new IssueAdapter();
        _listView.setAdapter(adapter);
        _listView.getAdapter().notifyDataSetChanged();
        _keywordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                // The comparison ignores surrounding spaces. "abc " typed after "abc"
                // starts no new search.
                if (text.equals(_searchText)) {
                    return;
                }
                _searchText = text;
                // Clearing the text swaps back to the keyword panel but leaves a running search to
                // finish.
                if (TextUtils.isEmpty(_searchText)) {
                    _listView.setVisibility(View.INVISIBLE);
                    _keywordPanel.setVisibility(View.VISIBLE);
                } else {
                    _listView.setVisibility(View.VISIBLE);
                    _keywordPanel.setVisibility(View.INVISIBLE);
                    startSearching();
                }
            }
        });
    }

    @Click(R.id.cancel)
    void onCancelClicked() {
        dismiss();
    }

    @Override
    public void onBackPressed() {
        if (!fragmentsBackKeyIntercept()) {
            dismiss();
        }
    }

    private void dismiss() {
        finish();
        // No enter animation, with the closing screen sliding out toward the top.
        overridePendingTransition(0, R.anim.slide_out_top);
    }

    @Override
    public boolean onTagClick(View view, int position, FlowLayout parent) {
        // Setting the text fires afterTextChanged, which starts the search; the cursor is then
        // moved to the end.
        HotKeyword hk = _keywords.get(position);
        _keywordText.setText(hk.keyword);
        _keywordText.setSelection(_keywordText.getText().length());
        return true;
    }

    /**
     * Gives registered listeners the first chance at the back key: the first one returning true
     * stops the loop and the activity stays open; collected references are skipped.
     */
    private boolean fragmentsBackKeyIntercept() {
        boolean r = false;
        for (WeakReference<BackClickListener> l : _backClickListeners) {
            BackClickListener bcl = l.get();
            if (bcl == null) {
                continue;
            }
            if ((r = bcl.onBackClick())) {
                break;
            }
        }
        return r;
    }

    private void startSearching() {
        if (_searching) {
            // Only the flag is set; the running thread picks up the new _searchText at its next
            // check, so at most one SearchThread runs.
            _resetSearch = true;
        } else {
            _searching = true;
            _searchThread = new SearchThread();
            _searchThread.setPriority(Thread.MIN_PRIORITY);
            _searchThread.start();
        }
    }

    // Posts the task to the UI thread and blocks until it has run.
    private void dispatchSyncInUiThread(UiSyncTask task) {
        // runOnUiThread is called while holding _lock, so the task's notify waits for this wait to
        // release it. Every caller is SearchThread, so the UI thread never blocks here.
        synchronized (_lock) {
            runOnUiThread(task);
            try {
                _lock.wait();
            } catch (InterruptedException ignore) { }
        }
    }

}
