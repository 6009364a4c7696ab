/*
 * Shows one title's detail screen as a grid: a full-width highlight banner built from the title's
 * header images, followed by its issues. updateModel asks the controller for the title and its
 * issues. The two callbacks each push the current list into _listBuilder through
 * DetailViewUtils.updateList, so the banner can appear before the issues do. The title callback
 * stores the banner in _highlightItem and the issue callback reads it back. buildAdapter and
 * buildLayoutManager must agree on the view-type numbers: issues (52) take one grid column and
 * every other row fills the whole width.
 */
package com.ralvavan.storekit.view.detailview;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.controller.interfaces.StoreKitTitleGenericDetailControllerInterface;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.data.highlightDTO.HighlightViewDTO;
import com.ralvavan.storekit.listener.StoreKitTitleGenericDetailControllerListener;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.cellview.IssueCellView;
import com.ralvavan.storekit.view.detailview.generic.StoreKitHighlightGenericView;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;
import com.ralvavan.storekit.view.generic.StoreKitListBuilderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class StoreKitTitleDetailView extends FrameLayout implements StoreKitGenericItemInterface<String>,
        StoreKitListBuilderInterface<StoreKitItem> {

    /**
     * The title, banner item and id below are reset on each updateModel call and filled in by the
     * controller callbacks.
     */
    protected Context _context;
    protected String _titleId;
    protected Title _title;
    protected StoreKitTitleGenericDetailControllerInterface _controller;
    protected StoreKitCellViewDTOBuilder _dtoBuilder;
    protected StoreKitListBuilder<StoreKitItem> _listBuilder;
    protected StoreKitItem _highlightItem;

    public StoreKitTitleDetailView(Context context) {
        this(context, null);
    }

    public StoreKitTitleDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors chain here, so buildUI runs once for every way the view is
     * created.
     */
    public StoreKitTitleDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildUI();
    }

    @Override
    public StoreKitGenericAdapter buildAdapter(List<StoreKitItem> items) {
        // The adapter picks a view holder from each item's type. Unknown types get null, so every
        // StoreKitItem handed to updateList must use 0, 4 or 52.
        return new StoreKitGenericAdapter(items, new StoreKitGenericAdapter.GenericAdapterFactory() {
            @Override
            public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup parent, int viewType) {
                switch (viewType) {
                    // highlight
                    case 0:
                        return new StoreKitGenericAdapter.GenericViewHolder<StoreKitHighlightGenericView>((StoreKitHighlightGenericView) LayoutInflater.from(getContext()).inflate(R.layout.sk_highlight_title, parent, false));
                    // no content
                    case 4:
                        return new StoreKitGenericAdapter.GenericViewHolder<BaseListNoContentItemView>((BaseListNoContentItemView) LayoutInflater.from(getContext()).inflate(R.layout.sk_no_content_item, parent, false));
                    // issue
                    case 52:
                        return new StoreKitGenericAdapter.GenericViewHolder<IssueCellView>((IssueCellView) LayoutInflater.from(getContext()).inflate(R.layout.sk_cellview_issue, parent, false));
                    default:
                        return null;
                }
            }
        });
    }

    @Override
    public RecyclerView.LayoutManager buildLayoutManager() {
        // Rows are split into a number of columns taken from a resource. If the resource gave 3,
        // three issues would share a row, while the banner and the no-content row each take all 3
        // columns.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.storekit_detailview_category_grid_span));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // This reads the adapter's view type for the position, so _listBuilder's adapter
                // must exist before the grid lays out.
                int spanCount = layoutManager.getSpanCount();
                // issues take a single cell, every other item spans the full row
                if (52 == _listBuilder.getAdapter().getItemViewType(position)) {
                    return 1;
                } else {
                    return spanCount;
                }
            }
        });
        return layoutManager;
    }

    /**
     * Passes this view to StoreKitListBuilder as the StoreKitListBuilderInterface, then creates
     * the DTO builder that issuesLoaded shares across its conversions.
     */
    protected void buildUI() {
        _context = getContext();
        _listBuilder = StoreKitListBuilder.buildUI(this);
        _dtoBuilder = new StoreKitCellViewDTOBuilder(getContext());
        // A controller that is already set is kept; only a missing one is fetched from the
        // application's controller factory.
        if (_controller == null) {
            _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreKitTitleGenericDetailController();
        }
    }

    @Override
    public View inflateLayout() {
        // Inflates into this FrameLayout with attachToRoot true, so the returned view is this view
        // itself.
        return LayoutInflater.from(getContext()).inflate(R.layout.view_generic_vertical_list, this, true);
    }

    @Override
    public void updateModel(String titleId) {
        // TextUtils.isEmpty already covers null. A null or empty id leaves the current content,
        // progress bar and controller untouched.
        if (titleId != null && !TextUtils.isEmpty(titleId)) {
            _titleId = titleId;
            // Clears the banner and title from any earlier id, so a failed reload cannot show
            // stale data and the failure branch below can tell whether a title arrived.
            _highlightItem = null;
            _title = null;
            StoreKitViewUtil.setProgressBar(this, true);
            _listBuilder.resetNoContent();
            _controller.loadTitleAndIssues(_titleId, new StoreKitTitleGenericDetailControllerListener() {
                @Override
                public void titleLoaded(Title title, ConnectionError connectionError) {

                    // A banner is built only when the load succeeded and the title has at least
                    // one header image; otherwise _highlightItem stays null and the list has no
                    // banner.
                    if (ConnectionError.isSuccess(connectionError) && title != null) {
                        _title = title;

                        List<String> headerImages = title.getHeaderImages();
                        if (CollectionUtils.isNotEmpty(headerImages)) {
                            HighlightViewDTO highlightViewDTO = new HighlightViewDTO(title.getId());
                            highlightViewDTO.setTitle(title.getName());
                            highlightViewDTO.setDescription(title.getDescription());
                            highlightViewDTO.setBackImageIdsList(headerImages);
                            HashMap<String, Object> metaDatas = title.getMetaDatas();
                            if (metaDatas != null) {
                                // Metadata heights are parsed as dips and stored in pixels.
                                // Without metadata the DTO keeps its own height, and the banner
                                // view falls back to a dimension resource when that height is not
                                // positive.
                                highlightViewDTO.setHeight(Pixels.convertDipsToPixels(StoreKitViewUtil.parseHeights(_context, metaDatas)));
                            }
                            _highlightItem = new StoreKitItem<HighlightViewDTO>(highlightViewDTO.getId(), highlightViewDTO, 0);
                        }

                        // This cast requires the view's context to be an AppCompatActivity.
                        ActionBar supportActionBar = ((AppCompatActivity) getContext()).getSupportActionBar();
                        if (supportActionBar != null) {
                            supportActionBar.setTitle(title.getName());
                        }

                        // Shows the banner on its own with an empty issue list. The progress bar
                        // stays visible until issuesLoaded finishes.
                        DetailViewUtils.updateList(_listBuilder, new ArrayList<StoreKitItem>(), _highlightItem);
                    } else if (_title == null) {
                        StoreKitViewUtil.setProgressBar(StoreKitTitleDetailView.this, false);
                        _listBuilder.updateNoContentView(connectionError);
                    }
                }

                @Override
                public void issuesLoaded(final List<IssueKiosk> issues, final Title title, final ConnectionError connectionError) {
                    // The issues are converted to cell DTOs on a background thread, and the list
                    // is updated in onPostExecute on the UI thread.
                    new AsyncTask<Void, Void, List<StoreKitItem>>() {

                        @Override
                        protected List<StoreKitItem> doInBackground(Void... params) {
                            List<StoreKitItem> items = new ArrayList<StoreKitItem>();
                            if (title != null) {
                                // The ratio is set on the shared _dtoBuilder before any issue is
                                // built, so every issue cell in this batch uses the title's aspect
                                // ratio.
                                _dtoBuilder.setRatio(StoreKitViewUtil.getRatioDimensions(title.getMetaDatas()));
                            }
                            if (issues != null) {

                                //Convert the issues to their DTO and feed the main list.
                                for(Issue currentIssue : issues) {
                                    IssueKiosk tempIssue;
                                    if(currentIssue instanceof IssueKiosk) {
                                        tempIssue = (IssueKiosk) currentIssue;
                                    }
                                    else {
                                        // Any issue that is not already an IssueKiosk is wrapped
                                        // in one, because the DTO builder accepts only IssueKiosk.
                                        tempIssue = new IssueKiosk(currentIssue);
                                    }

                                    IssueCellViewDTO issueDTO = _dtoBuilder.buildIssueDTO(tempIssue);
                                    items.add(new StoreKitItem(issueDTO.getId(), issueDTO, issueDTO.getType()));
                                }

                            }
                            return items;
                        }

                        @Override
                        protected void onPostExecute(List<StoreKitItem> convertedIssues) {
                            StoreKitViewUtil.setProgressBar(StoreKitTitleDetailView.this, false);
                            // _highlightItem is read when the task finishes, not when it started.
                            // If the title callback has not yet produced a banner, the list is
                            // rebuilt with issues only.
                            DetailViewUtils.updateList(_listBuilder, convertedIssues, _highlightItem, connectionError);
                        }
                    }.execute();
                }
            });
        }
    }
}
