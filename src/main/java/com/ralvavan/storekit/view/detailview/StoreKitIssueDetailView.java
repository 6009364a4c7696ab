/*
 * Shows one issue as a grid list: a full-width highlight row on top, one-column cells for similar
 * issues, and a full-width no-content row when loading fails. updateModel starts the chain by
 * asking the controller for the issue. issueLoaded then fetches the issue's title and builds the
 * highlight row before requesting similar issues, and similarIssuesLoaded builds their cells off
 * the UI thread. _highlightItem is shared by these callbacks so the highlight row stays first
 * whenever the list is rebuilt or replaced by an error row.
 */
package com.ralvavan.storekit.view.detailview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.controller.interfaces.StoreKitIssueGenericDetailControllerInterface;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.CellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.listener.StoreKitIssueGenericDetailControllerListener;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.cellview.IssueCellView;
import com.ralvavan.storekit.view.detailview.issue.StoreKitHighlightIssueView;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.NoContentDTO;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the controller's listener; every load request passes this view as the callback target.
 */
public class StoreKitIssueDetailView extends FrameLayout implements StoreKitGenericItemInterface<String>, StoreKitIssueGenericDetailControllerListener
{
    /**
     * Id of the issue last requested through updateModel.
     */
    protected String _issueId;
    protected StoreKitListBuilder<StoreKitItem> _builder;
    protected StoreKitCellViewDTOBuilder _dtoBuilder;
    protected StoreKitIssueGenericDetailControllerInterface _controller;
    /**
     * Highlight row for the current issue; null until its title has loaded and reset on each new
     * updateModel, so error handling can tell whether a highlight is on screen.
     */
    protected StoreKitItem _highlightItem;
    protected List<StoreKitItem> _tmpDataset;

    public StoreKitIssueDetailView(Context context)
    {
        this(context, null);
    }

    public StoreKitIssueDetailView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public StoreKitIssueDetailView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        buildUI();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StoreKitIssueDetailView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        buildUI();
    }

    /**
     * With a highlight shown, the list becomes the highlight plus a single full-width no-content
     * row (type 4) carrying the error, so the issue stays visible above the message; otherwise the
     * builder's own empty-list view is shown.
     */
    private void updateNoContentItemList(ConnectionError error)
    {
        StoreKitViewUtil.setProgressBar(this, false);
        if (_highlightItem != null)
        {
            _builder.getTmpDataset().clear();
            _builder.getTmpDataset().add(_highlightItem);
            _builder.getTmpDataset().add(new StoreKitItem(null, new NoContentDTO(error), 4));
            _builder.updateItems(_builder.getTmpDataset());
        }
        else
            _builder.updateNoContentView(error);
    }



    // -- UI Generation Methods --
    protected void buildUI()
    {
        // The adapter and layout manager are supplied through overridable methods, so subclasses
        // can change cell views or spans; the DTO builder and controller are created only after
        // the list exists.
        _builder = StoreKitListBuilder.buildUI(new StoreKitListBuilder.BaseVerticalListBuilder<StoreKitItem>(this)
        {
            @Override
            public RecyclerView.Adapter buildAdapter(List<StoreKitItem> dataset)
            {
                return new StoreKitGenericAdapter(dataset, new StoreKitGenericAdapter.GenericAdapterFactory()
                {
                    @Override
                    public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup parent, int viewType)
                    {
                        return StoreKitIssueDetailView.this.getViewHolder(parent, viewType);
                    }
                });
            }

            @Override
            public RecyclerView.LayoutManager buildLayoutManager()
            {
                return StoreKitIssueDetailView.this.getLayoutManager();
            }
        });
        _tmpDataset = _builder.getTmpDataset();
        initializeDTOBuilder();
        initializeController();
    }

    protected StoreKitHighlightIssueView getHighlightIssueView(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final StoreKitHighlightIssueView result = (StoreKitHighlightIssueView) inflater.inflate(R.layout.sk_highlight_issue, parent, false);
        return result;
    }

    protected IssueCellView getItemIssueView(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final IssueCellView result = (IssueCellView) inflater.inflate(R.layout.sk_cellview_issue, parent, false);
        return result;
    }

    @NonNull
    protected RecyclerView.LayoutManager getLayoutManager()
    {
        // Column count comes from a resource. With 3 columns, each row holds three issue cells,
        // while the highlight and no-content rows each take all three.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.storekit_detailview_category_grid_span));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                final int spanCount = layoutManager.getSpanCount();
                // Issue cells take one column, every other view type the full row
                return 52 == _builder.getAdapter().getItemViewType(position) ? 1 : spanCount;
            }
        });
        return layoutManager;
    }

    protected BaseListNoContentItemView getNoContentView(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return (BaseListNoContentItemView) inflater.inflate(R.layout.sk_no_content_item, parent, false);
    }

    /**
     * Maps the view types used in this list: 52 is an issue cell, 4 the no-content row and 0 the
     * highlight. Any other type returns null, so items must use only these three.
     */
    protected StoreKitGenericAdapter.GenericViewHolder getViewHolder(ViewGroup parent, int viewType)
    {
        switch (viewType)
        {
            case 52:
            {
                return new StoreKitGenericAdapter.GenericViewHolder<IssueCellView>(getItemIssueView(parent));
            }

            case 4:
            {
                return new StoreKitGenericAdapter.GenericViewHolder<BaseListNoContentItemView>(getNoContentView(parent));
            }

            case 0:
            {
                return new StoreKitGenericAdapter.GenericViewHolder<StoreKitHighlightIssueView>(getHighlightIssueView(parent));
            }

            default:
            {
                return null;
            }
        }
    }
    //---------------------------

    protected void initializeController()
    {
        //Initialize controller
        if (_controller == null)
            _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreKitIssueGenericDetailController();
    }

    protected void initializeDTOBuilder()
    {
        _dtoBuilder = new StoreKitCellViewDTOBuilder(getContext());
    }

    // -- Listeners --
    @Override
    public void issueLoaded(final IssueKiosk issueKiosk, ConnectionError error)
    {
        // A missing issue is treated like a failed load even when the error reports success.
        if (ConnectionError.isSuccess(error) && issueKiosk != null)
        {
            _builder.resetNoContent();
            _controller.getTitle(issueKiosk.getTitleBundleId(), new StoreKitIssueGenericDetailControllerInterface.TitleListener()
            {
                @Override
                public void onTitleGot(Title title, int accessRights)
                {
                    final List<StoreKitItem> dataset = new ArrayList<>();
                    //Build highlight issue view DTO
                    HashMap<String, Object> metaData = new HashMap<>();
                    // With no title the metadata stays an empty map, so the ratio lookup still
                    // gets a non-null argument.
                    if (title != null)
                        metaData = title.getMetaDatas();

                    // A separate builder is made here because the cell ratio depends on this
                    // title's metadata; _dtoBuilder, used for the similar issues, has no ratio.
                    final StoreKitCellViewDTOBuilder dtoBuilder = new StoreKitCellViewDTOBuilder(getContext(), StoreKitViewUtil.getRatioDimensions(metaData));
                    final CellViewDTO dto = dtoBuilder.buildIssueDTO(issueKiosk);
                    dto.setLayoutHeight(LayoutParams.WRAP_CONTENT);
                    dto.setLayoutWidth(LayoutParams.MATCH_PARENT);

                    //Set Activity Title
                    final AppCompatActivity activity = ((AppCompatActivity) StoreKitIssueDetailView.this.getContext());
                    activity.setTitle(issueKiosk.getName());

                    _highlightItem = new StoreKitItem<CellViewDTO>(issueKiosk.getId(), dto, 0);
                    dataset.add(_highlightItem);

                    // Similar issues are requested after _highlightItem is set, so their callback
                    // can put the highlight first.
                    _controller.loadSimilarIssues(issueKiosk, StoreKitIssueDetailView.this);

                    StoreKitViewUtil.setProgressBar(StoreKitIssueDetailView.this, true);
                    _builder.updateItems(dataset);
                }
            });
        }
        else
        {
            // A failed load replaces the list only when nothing is shown yet, so an earlier list
            // survives a later error.
            if (_builder.getDataset().isEmpty())
            {
                StoreKitViewUtil.setProgressBar(this, false);
                updateNoContentItemList(error);
            }
        }
    }

    @Override
    public void similarIssuesLoaded(final List<IssueKiosk> issues, final ConnectionError error)
    {
        // DTOs are built in doInBackground and the list is updated in onPostExecute, which
        // AsyncTask runs on the UI thread.
        new AsyncTask<Void, Void, List<StoreKitItem>>()
        {
            @Override
            protected List<StoreKitItem> doInBackground(Void... params)
            {
                final List<StoreKitItem> dataset = new ArrayList<>();
                if (_highlightItem != null)
                    dataset.add(_highlightItem);
                //Build similar issue view DTO
                if (issues != null && !issues.isEmpty())
                {
                    for (Issue issue : issues)
                    {
                        // Plain issues are wrapped in an IssueKiosk because the DTO builder only
                        // takes that type.
                        final IssueCellViewDTO dto = _dtoBuilder.buildIssueDTO(issue instanceof IssueKiosk ? (IssueKiosk) issue : new IssueKiosk(issue));
                        // The item's view type comes from the DTO, and it must be 52 to get a
                        // one-column issue cell.
                        dataset.add(new StoreKitItem(dto.getId(), dto, dto.getType()));
                    }
                }
                return dataset;
            }

            @Override
            protected void onPostExecute(List<StoreKitItem> dataset)
            {
                StoreKitViewUtil.setProgressBar(StoreKitIssueDetailView.this, false);
                if (ConnectionError.isSuccess(error))
                    _builder.updateItems(dataset);
                else
                {
                    // On failure the prebuilt list is dropped. The error row appears only when the
                    // list is empty or holds just the highlight, so similar issues already shown
                    // are kept.
                    if (_builder.getDataset().isEmpty() || (_highlightItem != null && _builder.getDataset().size() == 1))
                        updateNoContentItemList(error);
                }
            }
        }.execute();

    }
    //---------------------------


    // -- StoreKitGenericItemInterface override --
    @Override
    public void updateModel(String data)
    {
        // Null or empty ids are ignored and leave the current content in place.
        if (data != null && !TextUtils.isEmpty(data))
        {
            _issueId = data;
            // Clearing the previous highlight stops an error for the new issue from reusing the
            // old issue's row.
            _highlightItem = null;
            StoreKitViewUtil.setProgressBar(this, true);
            _builder.resetNoContent();
            _controller.loadIssue(_issueId, this);
        }
    }
    //---------------------------

}
