/*
 * An abstract header-and-list block built on a RelativeLayout that serves as its own layout and
 * gives the list builder a horizontal LinearLayoutManager. When inflation finishes, it creates a
 * StoreKitListHeaderBuilder from itself, looks up the header, title and see-all views, hides the
 * see-all control and colours both texts from the kiosk theme. setNoContent and setProgressBar
 * then place the empty-state or progress view below the header, centred horizontally and pinned to
 * the bottom edge. Subclasses supply the bound model through getModel.
 */
package com.ralvavan.storekit.view.listview.generic;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.theme.KioskThemeInterface;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.generic.StoreKitListBuilderInterface;
import com.ralvavan.storekit.view.generic.StoreKitListHeaderBuilder;

public abstract class StoreKitGenericListHeaderView<Model, DataSet> extends RelativeLayout implements StoreKitGenericItemInterface<Model>, StoreKitListBuilderInterface<DataSet> {

    protected StoreKitListHeaderBuilder<DataSet> _builder;
    protected TextView _titleTextView;
    protected TextView _seeAllButton;
    protected RelativeLayout _headerLayout;

    public StoreKitGenericListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public RecyclerView.LayoutManager buildLayoutManager() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        return linearLayoutManager;
    }

    public StoreKitListHeaderBuilder<DataSet> getBuilder() {
        return _builder;
    }
    public abstract Model getModel();

    @Override
    public View inflateLayout() {
        // Returns this view itself rather than inflating a new layout.
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor preview the builder, view lookups and theme calls are skipped, so
        // only the raw layout is drawn.
        if (isInEditMode())
            return;

        // The builder must be created before setSeeAllVisibility is called. Every later use of
        // _builder, such as setNoContent, depends on onFinishInflate having run outside edit mode.
        _builder = StoreKitListHeaderBuilder.buildUI(this);
        _headerLayout = (RelativeLayout) findViewById(R.id.base_list_headerLayout);

        _seeAllButton = (TextView) findViewById(R.id.base_list_seeAll);
        _titleTextView = (TextView) findViewById(R.id.base_list_title);
        _builder.setSeeAllVisibility(false);

        KioskThemeInterface kioskTheme = StoreKitApplication.getInstance().getKioskTheme();
        _titleTextView.setTextColor(kioskTheme.getPrimaryTitleColor());
        _seeAllButton.setTextColor(kioskTheme.getPrimaryDarkColor());
    }

    public void setNoContent(ConnectionError connectionError) {
        View noContent = _builder.updateNoContentView(connectionError);
        // updateNoContentView may return null, and then nothing is repositioned.
        if (noContent != null)
            setCenteredParams(noContent);
    }

    public void setProgressBar(boolean isVisible) {
        ViewGroup progressBar = StoreKitViewUtil.setProgressBar(this, isVisible);
        // Only a visible progress bar is repositioned. When it is hidden, its layout params are
        // left as they were.
        if (isVisible)
            setCenteredParams(progressBar);
    }

    private void setCenteredParams(View v) {
        // The cast to RelativeLayout.LayoutParams requires the view to be a direct child of this
        // layout.
        LayoutParams layoutParams = ((LayoutParams) v.getLayoutParams());
        layoutParams.addRule(BELOW, _headerLayout.getId());
        layoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        layoutParams.addRule(CENTER_HORIZONTAL, TRUE);
        // Passing 0 removes the CENTER_IN_PARENT rule. The view then sits in the space between the
        // header and the bottom edge instead of at the centre of the whole layout.
        layoutParams.addRule(CENTER_IN_PARENT, 0);
        v.setLayoutParams(layoutParams);
    }
}
