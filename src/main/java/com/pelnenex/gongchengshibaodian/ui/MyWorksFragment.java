/*
 * Shows the current user's written issues with each one's download and buy counts, in a list that
 * loads more as it is scrolled. The first view restore runs `afterLoginCC`, fetches the user's
 * written issue ids into `_writtenIssueIds`, and then calls `loadPage` for the first slice. Each
 * later load is started by the end-of-list scroll listener. `loadPage` appends one `IssueStats`
 * per requested id to `_issueStats`, whose size is both the read cursor into `_writtenIssueIds`
 * and the basis of the adapter's row count. Display names come from the kiosk controller's issue,
 * then from names sent with the stats, then from the raw id.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.net.CCClient;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.net.model.IssueStats;
import com.pelnenex.gongchengshibaodian.ui.shared.LinearLayoutManagerWrapper;
import com.pelnenex.gongchengshibaodian.ui.shared.EndlessScrollListener;
import com.pelnenex.gongchengshibaodian.utils.Helper;

import app.ui.holder.BindableViewHolder;
import app.ui.holder.PlaceholderViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dto.IssueStatsResponse;
import dto.GetWrittenIssuesResponse;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;

@EFragment(R.layout.fragment_my_works)
public class MyWorksFragment extends Fragment {

    /**
     * The ordinals are the adapter's view type ints, and `onCreateViewHolder` turns them back into
     * constants with `values()`.
     */
    private enum ViewType {
        VOID,
        HEADER,
        ISSUE
    }

    @Bean
    Helper _helper;
    @Bean
    EBClient _client;
    @Bean
    CCClient _ccClient;
    @ViewById(R.id.list_view)
    RecyclerView _listView;

    @DrawableRes(R.drawable.line_divider)
    Drawable _lineDivider;

    @App
    EBApp _app;

    /**
     * Ids of every issue the user wrote, in server order; null until the first restore and then
     * replaced by the server's list.
     */
    private List<String> _writtenIssueIds;
    /**
     * Stats loaded so far, kept index-aligned with `_writtenIssueIds`, so its size is the index of
     * the next id to request.
     */
    private List<IssueStats> _issueStats;
    /**
     * Issue names sent with stats responses, keyed by issue id and accumulated across pages.
     */
    private Map<String, String> _issueNames;

    /**
     * `ids` is a view backed by `_writtenIssueIds`, not a copy. Example: with 23 ids and 20 stats
     * loaded, it is `subList(20, 23)`, the last three ids.
     */
    private void loadPage() {
        // next page of up to 10 issue ids not yet loaded
        final List<String> ids = _writtenIssueIds.subList(_issueStats.size(), Math.min(_issueStats.size() + 10, _writtenIssueIds.size()));
        // The slice is empty once every id has stats, or when the user wrote nothing; hiding
        // progress here also ends the indicator that `onViewStateRestored` showed.
        if (ids.isEmpty()) {
            _helper.hideProgress();
            return;
        }
        // Only the first page shows the progress indicator.
        if (_issueStats.isEmpty())
            _helper.showProgress(getContext());
        // The stats request is sent only once the login callback runs.
        _client.afterLoginCC(() -> {
            _client.getIssueStats(ids, new CallbackObserver<IssueStatsResponse>() {
                @Override
                public void onResult(IssueStatsResponse response) {
                    // A later page loads under the list, so the user may have left and the view
                    // be gone.
                    if (_listView == null) {
                        _helper.hideProgress();
                        return;
                    }
                    // On error nothing is appended, so `_issueStats` keeps its size and the next
                    // `loadPage` requests the same slice again.
                    if (response.errCode > 0) {
                        Log.e("EngineerBible", "error when get issue stats: " + response.errMsg);
                        _helper.showErrorMessage(_listView, response.errMsg);
                    } else {
                        // Stats are indexed by id so they are appended in the order of `ids`,
                        // whatever order the response uses.
                        Map<String, IssueStats> issueStatsMap = new HashMap<>();
                        for (IssueStats issueStats : response.stats)
                            issueStatsMap.put(issueStats.issueId, issueStats);
                        if (response.names != null)
                            _issueNames.putAll(response.names);
                        // Each requested id gets exactly one entry, which keeps the alignment with
                        // `_writtenIssueIds`. Example: for ids a, b, c and stats for a and c, the
                        // entries are a, a blank `IssueStats(b)`, then c.
                        for (String id : ids) {
                            IssueStats stats = issueStatsMap.get(id);
                            if (stats == null)
                                _issueStats.add(new IssueStats(id));
                            else
                                _issueStats.add(stats);
                        }
                    }
                    // The whole list is refreshed after both success and error, and the indicator
                    // is hidden either way.
                    _listView.getAdapter().notifyDataSetChanged();
                    _helper.hideProgress();
                }
            });
        });
    }

    /**
     * The row count is three fixed rows plus one per loaded stats entry, e.g. 10 loaded stats give
     * 13 rows.
     */
    private class WorksAdapter extends RecyclerView.Adapter<BindableViewHolder> {

        // rows 0 and 2 are spacers, row 1 is the header, issues start at row 3
        @Override
        public int getItemViewType(int position) {
            ViewType type = ViewType.ISSUE;
            if (position == 0)
                type = ViewType.VOID;
            else if (position == 1)
                type = ViewType.HEADER;
            else if (position == 2)
                type = ViewType.VOID;
            return type.ordinal();
        }

        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BindableViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Reverses the ordinal returned by `getItemViewType`.
            switch (ViewType.values()[viewType]) {
                case HEADER:
                    holder = new HeaderViewHolder(inflater.inflate(R.layout.item_works_header, parent, false));
                    break;
                case ISSUE:
                    holder = new IssueViewHolder(inflater.inflate(R.layout.item_works_issue, parent, false));
                    break;
                case VOID:
                    holder = new PlaceholderViewHolder(inflater.inflate(R.layout.item_works_placeholder, parent, false));
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            // Each holder fills itself from the adapter position.
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return 3 + _issueStats.size();
        }
    }

    /**
     * Wraps the header layout and holds no fields of its own.
     */
    private class HeaderViewHolder extends BindableViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class IssueViewHolder extends BindableViewHolder {
        private TextView titleView;
        private TextView downloadView;
        private TextView buyView;

        public IssueViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            downloadView = (TextView) itemView.findViewById(R.id.download);
            buyView = (TextView) itemView.findViewById(R.id.buy);
        }

        @Override
        public void bind(int position) {
            // Issue rows start at position 3, so position 3 reads the first stats entry.
            IssueStats stats = _issueStats.get(position - 3);
            Issue issue = _app.getKioskKitController().getIssue(stats.issueId);
            // Prefers the kiosk issue's name, then a name from the stats responses, and falls back
            // to the issue id.
            String name = issue != null ? issue.getName() : !_issueNames.containsKey(stats.issueId) ? stats.issueId : _issueNames.get(stats.issueId);
            titleView.setText(name);
            downloadView.setText(String.valueOf(stats.download));
            buyView.setText(String.valueOf(stats.buy));
        }
    }

    /**
     * Sets a vertical layout manager and an endless-scroll listener whose `onLoadMore` ignores its
     * page and count arguments, because `loadPage` works from `_issueStats`.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManagerWrapper layoutManager = new LinearLayoutManagerWrapper(getContext(),
                LinearLayoutManager.VERTICAL, false);
        _listView.setLayoutManager(layoutManager);
        _listView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadPage();
            }
        });
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The adapter is attached only once per view.
        if (_listView.getAdapter() == null)
            _listView.setAdapter(new WorksAdapter());

        // The lists are built only when absent, so a fragment that keeps its fields across view
        // recreation keeps its loaded pages and just redraws.
        if (_writtenIssueIds == null || _issueStats == null) {
            _writtenIssueIds = new ArrayList<>();
            _issueStats = new ArrayList<>();
            _issueNames = new HashMap<>();
            _helper.showProgress(getContext());
            _client.afterLoginCC(() -> {
                _ccClient.getWrittenIssues(new CallbackObserver<GetWrittenIssuesResponse>() {
                    @Override
                    public void onResult(GetWrittenIssuesResponse response) {
                        if (response.errCode > 0) {
                            Log.e("EngineerBible", "error when get my issues: " + response.errMsg);
                            _helper.hideProgress();
                            _helper.showErrorMessage(_listView, response.errMsg);
                        } else {
                            // The server list replaces the empty placeholder list, and `loadPage`
                            // then requests its first ten ids.
                            _writtenIssueIds = response.writtenIssues;
                            loadPage();
                        }
                    }
                });
            });
        }
        // This runs at once, before any async result, and redraws rows already held.
        _listView.getAdapter().notifyDataSetChanged();
    }
}
