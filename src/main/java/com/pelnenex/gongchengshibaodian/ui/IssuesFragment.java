/*
 * Shows a vertical list of issues for either a category or a title, optionally limited to a list
 * of issue ids passed in the arguments. onActivityCreated resolves the issues once through the
 * app's kiosk controller and hands them to an inner adapter. From onViewCreated until
 * onDestroyView the fragment listens on the default EventBus, and it redraws all rows when an
 * issue is bought or the online state changes. Row holders join and leave the bus as they attach
 * to and detach from the window.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.ui.holder.IssueViewHolder;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.ui.model.MemoryCache;
import com.pelnenex.gongchengshibaodian.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.IssuePurchasedEvent;
import events.OnlineStateChangedEvent;

@EFragment(R.layout.fragment_issues)
public class IssuesFragment extends Fragment {

    /**
     * Argument keys. The bundle holds a category id or a title id, and may hold a serializable
     * list of issue id strings under ARG_ISSUE_IDS.
     */
    public static final String ARG_CATEGORY_ID = "category_id";
    public static final String ARG_TITLE_ID = "title_id";
    public static final String ARG_ISSUE_IDS = "issues";

    @App
    EBApp _app;

    @Bean
    EBClient _client;
    @Bean
    Helper _helper;
    @Bean
    MemoryCache _mc;

    @ViewById(R.id.issue_listview)
    RecyclerView _issueListView;

    private Category _category;
    private Title _title;
    /**
     * The adapter reads this on every bind and count, so it must be assigned before the adapter is
     * set in onActivityCreated.
     */
    private List<Issue> _issues;
    private IssueAdapter _issueAdapter;

    @StringRes(R.string.free)
    String _str_free;
    @StringRes(R.string.purchased)
    String _str_purchased;

    @DrawableRes(R.drawable.line_divider)
    Drawable _lineDivider;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so events arrive only while the view
        // and the list exist.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onViewCreated, so the list view field is already bound when it is configured
        // here.
        super.onActivityCreated(savedInstanceState);

        _issueListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(_lineDivider);
        _issueListView.addItemDecoration(itemDecoration);

        KioskKitController kitController = _app.getKioskKitController();

        // getArguments() is used without a null check, so the fragment must be created with an
        // argument bundle.
        Bundle arguments = getArguments();
        String categoryId = arguments.getString(ARG_CATEGORY_ID);
        String titleId = arguments.getString(ARG_TITLE_ID);
        List issueIds = null;
        if (arguments.containsKey(ARG_ISSUE_IDS))
            issueIds = (List) arguments.getSerializable(ARG_ISSUE_IDS);

        // The category id takes precedence; the title id is used only when no category id is
        // given.
        if (categoryId != null) {
            _category = kitController.getCategoryWithIdFromDatabase(categoryId);
            // Example: ids ["a","b","c"] where getIssue("b") returns null yield a two-item list.
            // Its rows appear at positions 0 and 1, in the given order.
            if (issueIds != null) {
                _issues = new ArrayList<>();
                for (String id : (List<String>) issueIds) {
                    // fetch each issue per id
                    Issue issue = kitController.getIssue(id);
                    if (issue != null)
                        _issues.add(issue);
                }
            } else {
                // Without an id list, every issue the database returns for the category is shown,
                // with -1 passed for both extra parameters.
                List<Issue> issues = kitController.getIssuesForCategoryFromDatabase(categoryId, -1, -1);
                _issues = issues;
            }
        } else {
            _title = kitController.getTitleWithId(titleId);

            if (issueIds != null) {
                _issues = new ArrayList<>();
                for (String id : (List<String>) issueIds) {
                    // fetch each issue per id
                    Issue issue = kitController.getIssue(id);
                    if (issue != null)
                        _issues.add(issue);
                }
            } else {
                // The title path mirrors the category path, falling back to all issues of the
                // title.
                List<Issue> issues = kitController.getIssueForTitleWithId(titleId);
                _issues = issues;
            }
        }

        _issueAdapter = new IssueAdapter();
        _issueListView.setAdapter(_issueAdapter);
        _issueAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Main-thread delivery lets the handler touch the RecyclerView directly. notifyDataSetChanged
     * rebinds every row, so each row can show the new purchase state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssuePurchasedEvent(IssuePurchasedEvent event){
        _issueListView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The same full rebind happens when connectivity changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOnlineStateChangedEvent(OnlineStateChangedEvent event){
        _issueListView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Reads the fragment's _issues field directly, so its count and rows follow whatever list that
     * field holds.
     */
    private class IssueAdapter extends RecyclerView.Adapter<IssueViewHolder> {

        @Override
        public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return IssueViewHolder.create(getContext(), parent);
        }

        @Override
        public void onBindViewHolder(IssueViewHolder holder, int position) {
            // Passes the position along with the issue, so the holder knows its row index.
            holder.bind(_issues.get(position), position);
        }

        @Override
        public int getItemCount() {
            return _issues.size();
        }

        @Override
        public void onViewAttachedToWindow(@NonNull IssueViewHolder holder) {
            // Holders are on the bus only while attached, so detached or recycled rows stop
            // receiving events.
            super.onViewAttachedToWindow(holder);
            holder.registerBus();
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull IssueViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            holder.unregisterBus();
        }
    }
}
