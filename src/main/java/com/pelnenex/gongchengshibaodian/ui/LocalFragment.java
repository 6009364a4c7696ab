/*
 * Shows a scrolling list with two shelves of issue covers, recently read and the user's library,
 * and lets the user select covers and remove them. rebuildModels flattens both shelves into the
 * parallel _viewTypes and _models lists. Each position's model is either a label string or the
 * start index of a row of up to three covers, and ContentAdapter and the holders read those lists
 * by position. The title bar's right button toggles delete mode, which shows checkboxes and
 * appends a delete row; cover taps then fill the two selection lists that onDelete consumes before
 * rebuilding. Issue data comes from the kiosk controller, the saved recent-issue ids and the
 * stored owned-issue records.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.titlebar.BGATitleBar;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.model.OwnedIssue;
import com.pelnenex.gongchengshibaodian.ui.shared.BaseHolder;
import com.pelnenex.gongchengshibaodian.ui.shared.LinearLayoutManagerWrapper;
import com.pelnenex.gongchengshibaodian.ui.shared.VoidHolder;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_local)
public class LocalFragment extends Fragment implements BGATitleBar.Delegate {
    @App
    EBApp _app;

    @ViewById(R.id.list)
    RecyclerView _listView;

    @Bean
    Helper _helper;

    @Pref
    AppPrefs _prefs;

    @StringRes(R.string.recent_read)
    String _str_recent_read;

    @StringRes(R.string.my_library)
    String _str_my_library;

    @StringRes(R.string.empty_recent_read)
    String _str_empty_recent_read;

    @StringRes(R.string.empty_my_library)
    String _str_empty_my_library;

    /**
     * Parallel to _models: entry n gives the row kind at adapter position n, so both lists must
     * always grow and shrink together.
     */
    private List<ViewType> _viewTypes;
    private List<Object> _models;
    private List<Issue> _recentIssues;
    private List<Issue> _myIssues;

    /**
     * When true, covers show checkboxes, cover taps select instead of opening the issue, and the
     * last row is the DELETE row.
     */
    private boolean _deleteMode;
    /**
     * Created in onViewStateRestored; they hold the issues picked in delete mode and are cleared
     * each time delete mode is entered.
     */
    private List<Issue> _selectedRecentIssues, _selectedMyIssues;

    private static final int TAG_KEY_CHECKBOX = 1000;

    /**
     * getItemViewType returns these ordinals and createHolder maps them back with values(), so the
     * int RecyclerView sees is the declaration index.
     */
    private enum ViewType {
        VOID, TITLE, TRIPLE, EMPTY_HINT, DELETE
    }

    private class TitleHolder extends BaseHolder {
        private TextView label;

        public TitleHolder(View containerView) {
            super(containerView);
            label = (TextView) containerView.findViewById(R.id.label);
        }

        @Override
        public void bind(int i) {
            // At a TITLE position the model is the shelf label string added by rebuildModels.
            label.setText((String) _models.get(i));
        }
    }

    private class EmptyHintHolder extends BaseHolder {
        private TextView label;

        public EmptyHintHolder(View containerView) {
            super(containerView);
            label = (TextView) containerView.findViewById(R.id.label);
        }

        @Override
        public void bind(int i) {
            // At an EMPTY_HINT position the model is the empty-shelf message string.
            label.setText((String) _models.get(i));
        }
    }

    private class DeleteHolder extends BaseHolder {
        public DeleteHolder(View containerView) {
            super(containerView);
            // The whole row acts as the button; onDelete checks the selection itself.
            containerView.setOnClickListener((View v) -> {
                onDelete();
            });
        }
    }

    /**
     * Stored as a cover's view tag so the shared click listener knows which shelf, issue and
     * checkbox the cover is bound to at tap time.
     */
    private class IssueTag {
        public boolean isRecent;
        public Issue issue;
        public CheckBox checkBox;

        public IssueTag(boolean isRecent, Issue issue, CheckBox checkBox) {
            this.isRecent = isRecent;
            this.issue = issue;
            this.checkBox = checkBox;
        }
    }

    /**
     * Row of three cover slots; index j in containers, covers and checkBoxes always refers to the
     * same slot, matching the ids suffixed 1 to 3.
     */
    private class TripleHolder extends BaseHolder {
        private List<FrameLayout> containers = new ArrayList<>();
        private List<ImageView> covers = new ArrayList<>();
        private List<CheckBox> checkBoxes = new ArrayList<>();

        public TripleHolder(View containerView) {
            super(containerView);

            containers.add((FrameLayout) containerView.findViewById(R.id.container1));
            containers.add((FrameLayout) containerView.findViewById(R.id.container2));
            containers.add((FrameLayout) containerView.findViewById(R.id.container3));

            covers.add((ImageView) containerView.findViewById(R.id.cover1));
            covers.add((ImageView) containerView.findViewById(R.id.cover2));
            covers.add((ImageView) containerView.findViewById(R.id.cover3));

            checkBoxes.add((CheckBox) containerView.findViewById(R.id.checkbox1));
            checkBoxes.add((CheckBox) containerView.findViewById(R.id.checkbox2));
            checkBoxes.add((CheckBox) containerView.findViewById(R.id.checkbox3));

            // Listeners are set once per holder and read the tag that bind last set, so a recycled
            // holder acts on the issue it currently shows.
            for (ImageView c: covers) {
                c.setOnClickListener((View v) -> {
                    IssueTag tag = (IssueTag)v.getTag();
                    // The tap flips the checkbox and mirrors it into that shelf's selection list;
                    // adding only when checked and removing when unchecked keeps each issue listed
                    // at most once.
                    if (_deleteMode) {
                        tag.checkBox.toggle();
                        List<Issue> selectedIssues = tag.isRecent? _selectedRecentIssues : _selectedMyIssues;
                        if (tag.checkBox.isChecked()) {
                            selectedIssues.add(tag.issue);
                        } else {
                            selectedIssues.remove(tag.issue);
                        }
                    } else {
                        // Opens the issue by id in issue_container and pushes it on the back stack
                        // so Back returns to this list.
                        IssueFragment_.IssueFragmentBuilder builder = new IssueFragment_.IssueFragmentBuilder();
                        builder.arg("issue_id", tag.issue.getId());

                        IssueFragment fragment = builder.build();

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.issue_container, fragment)
                                .addToBackStack("issue")
                                .commit();
                    }
                });
            }
        }

        @Override
        public void bind(int i) {
            KioskKitController kioskKit = _app.getKioskKitController();
            // the model of a triple row is the index of its first issue
            int startIndex = (Integer)_models.get(i);
            // position 2 is always the recent-read row
            List<Issue> sourceIssues = (i==2) ? _recentIssues : _myIssues;
            // Example: with 7 library issues the rows start at 0, 3 and 6; for the row at 6, cnt =
            // min(3, 7 - 6) = 1, so slots 2 and 3 are hidden below. The recent row always starts
            // at 0, so at most its first three issues show.
            int cnt = Math.min(3, sourceIssues.size() - startIndex);
            for (int j=0; j<cnt; ++j) {
                containers.get(j).setVisibility(View.VISIBLE);
                // Reused holders show the selection state of the issue they now display.
                checkBoxes.get(j).setChecked(_deleteMode && ((i == 2) ? _selectedRecentIssues : _selectedMyIssues).contains(sourceIssues.get(startIndex + j)));

                Issue issue = sourceIssues.get(startIndex + j);

                ImageView coverImage = covers.get(j);
                ViewGroup.LayoutParams params = coverImage.getLayoutParams();
                // The image is requested at twice the cover's layout size, for example a 90 by 120
                // layout asks for 180 by 240.
                Point pt = new Point(params.width * 2, params.height * 2);

                String coverUrl = kioskKit.getImageUrl(issue.getCoverId(), pt);
                Picasso.get().load(coverUrl).placeholder(R.drawable.eb_default_issue_cover).into(coverImage);

                coverImage.setTag(new IssueTag(i == 2, issue, checkBoxes.get(j)));
                checkBoxes.get(j).setVisibility(_deleteMode? View.VISIBLE : View.INVISIBLE);
            }

            // INVISIBLE keeps the empty slots' space, so filled slots stay at their column
            // positions.
            for (int j=cnt; j<3; ++j) {
                containers.get(j).setVisibility(View.INVISIBLE);
            }
        }
    }

    private class ContentAdapter extends RecyclerView.Adapter {
        public BaseHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View rowView;

            switch (ViewType.values()[viewType]) {
                case VOID:
                    rowView = inflater.inflate(R.layout.void_cell, parent, false);
                    return new VoidHolder(rowView);

                case TITLE:
                    rowView = inflater.inflate(R.layout.local_title_cell, parent, false);
                    return new TitleHolder(rowView);

                case TRIPLE:
                    rowView = inflater.inflate(R.layout.local_triple_cell, parent, false);
                    return new TripleHolder(rowView);

                case EMPTY_HINT:
                    rowView = inflater.inflate(R.layout.local_empty_hint_cell, parent, false);
                    return new EmptyHintHolder(rowView);

                case DELETE:
                    rowView = inflater.inflate(R.layout.local_delete_cell, parent, false);
                    return new DeleteHolder(rowView);
            }

            // Reached by no ViewType ordinal, since each of the five constants has a case.
            return null;
        }

        public void bindHolder(BaseHolder holder, int i) {
            holder.bind(i);
        }

        @Override
        public int getItemCount() {
            return _models.size();
        }

        @Override
        public int getItemViewType(int position) {
            return _viewTypes.get(position).ordinal();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindHolder((BaseHolder) holder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
            return createHolder(parentView, viewType);
        }
    }

    /**
     * Removes the selected recent issues from the saved recent list, deletes and hides the
     * selected library issues, then leaves delete mode and rebuilds the rows.
     */
    private void onDelete() {
        // With nothing selected, an error is shown on the list and delete mode stays on.
        if (_selectedRecentIssues.isEmpty() && _selectedMyIssues.isEmpty()) {
            _helper.showErrorMessage(_listView, R.string.msg_no_issue_selected);
            return;
        }

        _helper.showProgress(getContext());
        List<String> issueIds = new ArrayList<String>();
        for (Issue it: _selectedRecentIssues) {
            issueIds.add(it.getId());
        }
        _helper.removeRecentIssues(issueIds);

        // The hidden mark set next makes reloadMyIssues drop these issues even while the kiosk
        // still reports them as purchased.
        _app.getKioskKitController().deleteIssues(_selectedMyIssues);

        for (Issue it: _selectedMyIssues) {
            OwnedIssue.hideOwnedIssue(it.getId());
        }

        // Leaving delete mode first restores the title bar icon and makes rebuildModels omit the
        // DELETE row.
        toggleDeleteMode();
        rebuildModels();

        _listView.getAdapter().notifyDataSetChanged();
        _helper.hideProgress();
    }

    /**
     * Layout after a rebuild: position 0 an empty VOID row, 1 the recent title, 2 the recent shelf
     * (one hint or one triple row), 3 the library title, then the library hint or triple rows, and
     * DELETE last in delete mode. TripleHolder relies on position 2 being the recent row.
     */
    private void rebuildModels() {
        reloadRecentIssues();
        reloadMyIssues();

        _viewTypes = new ArrayList<>();
        _models = new ArrayList<>();

        _viewTypes.add(ViewType.VOID);
        _models.add("");

        _viewTypes.add(ViewType.TITLE);
        _models.add(_str_recent_read);

        if (_recentIssues.isEmpty()) {
            _viewTypes.add(ViewType.EMPTY_HINT);
            _models.add(_str_empty_recent_read);
        } else {
            _viewTypes.add(ViewType.TRIPLE);
            _models.add(0);
        }

        _viewTypes.add(ViewType.TITLE);
        _models.add(_str_my_library);

        if (_myIssues.isEmpty()) {
            _viewTypes.add(ViewType.EMPTY_HINT);
            _models.add(_str_empty_my_library);
        } else {
            // one triple row per three issues, keyed by its first index
            for (int i=0; i<_myIssues.size(); i+=3) {
                _viewTypes.add(ViewType.TRIPLE);
                _models.add(i);
            }
        }

        if (_deleteMode) {
            _viewTypes.add(ViewType.DELETE);
            _models.add("");
        }
    }

    /**
     * Library set is the purchased ids plus visible owned ids, minus hidden owned ids. Example:
     * purchased A and B, owned A hidden and C visible gives B and C. HashMap iteration order
     * decides the row order.
     */
    private void reloadMyIssues() {
        KioskKitController kioskKit = _app.getKioskKitController();
        List<OwnedIssue> owned = OwnedIssue.getAll();
        List<Issue> purchasedIssues = kioskKit.getPurchasedIssues();

        Map<String, Boolean> issueIds = new HashMap<>();
        for (Issue it: purchasedIssues) {
            issueIds.put(it.getId(), true);
        }
        for (OwnedIssue it: owned) {
            if (it.isHidden()) {
                issueIds.remove(it.getIssueId());
            } else {
                issueIds.put(it.getIssueId(), true);
            }
        }

        List<String> missingIds = new ArrayList<>();
        _myIssues = new ArrayList<>();
        for (Map.Entry<String, Boolean> e: issueIds.entrySet()) {
            // Ids the kiosk controller cannot resolve yet are collected for a network fetch.
            Issue issue = kioskKit.getIssue(e.getKey());
            if (issue != null) _myIssues.add(issue);
            else missingIds.add(e.getKey());
        }

        // fetch issues not yet known to the kiosk and add them once loaded
        if (!missingIds.isEmpty()) {
            // The identifier 2 is passed through; the callback reads neither the result nor the
            // error, and instead looks each missing id up again in the controller.
            _app.getIssueManager().retrieveIssueKioskList(missingIds, 2, new Callback<List<IssueKiosk>>() {
                @Override
                public void callback(@Nullable List<IssueKiosk> result, int identifier, @NonNull ConnectionError error) {
                    // The callback may arrive off the main thread, so the list and the adapter
                    // are updated on the UI thread.
                    FragmentActivity activity = getActivity();
                    // Nothing is updated once the fragment is detached from its activity.
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean added = false;
                            for (String it: missingIds) {
                                Issue issue = kioskKit.getIssue(it);
                                if (issue != null) {
                                    _myIssues.add(issue);
                                    added = true;
                                }
                            }
                            // rebuildModels reloads both shelves from their sources, so the rows
                            // reflect every issue the controller now knows.
                            if (added) rebuildModels();
                            _listView.getAdapter().notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    /**
     * Saved ids whose issue the controller does not have are skipped; the rest keep their saved
     * order.
     */
    private void reloadRecentIssues() {
        _recentIssues = new ArrayList<>();
        List<String> ids = _helper.j2list(_prefs.getRecentIssues().get());

        KioskKitController kioskKit = _app.getKioskKitController();
        for (String it: ids) {
            Issue issue = kioskKit.getIssue(it);
            if (issue != null) _recentIssues.add(issue);
        }
    }

    @Override
    public void onClickLeftCtv() {
    }

    @Override
    public void onClickTitleCtv() {
    }

    /**
     * Edits the lists in place instead of rebuilding: entering appends DELETE, leaving removes the
     * last entry, so DELETE must be the last row whenever delete mode is on. The host activity
     * must be a MainActivity for the title bar cast.
     */
    private void toggleDeleteMode() {
        _deleteMode = !_deleteMode;

        if (_deleteMode) {
            _viewTypes.add(ViewType.DELETE);
            _models.add("");

            _selectedRecentIssues.clear();
            _selectedMyIssues.clear();

            BGATitleBar bar = ((MainActivity)getActivity()).getNavBar();
            // In delete mode the right button shows the cancel text in place of the delete icon.
            bar.setRightDrawable((Drawable)null);
            bar.setRightText(R.string.cancel);
        } else {
            _viewTypes.remove(_viewTypes.size() - 1);
            _models.remove(_models.size() - 1);

            BGATitleBar bar = ((MainActivity)getActivity()).getNavBar();
            bar.setRightDrawable(R.drawable.eb_delete);
            bar.setRightText((CharSequence)null);
        }
    }

    @Override
    public void onClickRightCtv() {
        toggleDeleteMode();
        // The toggle changes checkbox visibility on every row and adds or removes the last row, so
        // the whole list is refreshed.
        _listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onClickRightSecondaryCtv() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManagerWrapper layoutManager = new LinearLayoutManagerWrapper(getContext(), LinearLayoutManager.VERTICAL, false);
        _listView.setLayoutManager(layoutManager);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Models and selection lists are built once per fragment instance; a recreated view keeps
        // the existing lists and the current delete mode.
        if (_viewTypes == null || _models == null) {
            rebuildModels();
            _selectedMyIssues = new ArrayList<>();
            _selectedRecentIssues = new ArrayList<>();
        }
        // A recreated view brings a new RecyclerView without an adapter; the adapter reads the
        // fragment's lists, so it needs no data passed in.
        if (_listView.getAdapter() == null) {
            _listView.setAdapter(new ContentAdapter());
        }
        _listView.getAdapter().notifyDataSetChanged();
    }
}
