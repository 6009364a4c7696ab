/*
 * A cell that shows a title's cover, its name and its formatted creation date. The alignment and
 * visibility of the title and subtitle text are read from shared preferences, with alignment 1 and
 * "not hidden" as defaults. After inflation the cell becomes its own click listener and gets a
 * fit-center placeholder. updateModel fills both texts from the DTO once the superclass has stored
 * it, and updateImage asks the cover manager for a URL at the requested size.
 */
package com.ralvavan.storekit.view.cellview;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.StoreKitSharedPreferences;
import com.ralvavan.storekit.data.cellviewDTO.TitleCellViewDTO;
import com.ralvavan.storekit.util.date.StoreKitDateFormat;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

public class TitleCellView<V extends TitleCellViewDTO> extends StoreKitCellView<V> {

    public TitleCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initTextViewProperties() {
        // Each text line reads its own pair of preference keys, so the title and subtitle can be
        // aligned or hidden independently.
        setTextViewAlignment(_titleTextView, StoreKitSharedPreferences.getIntPref(getContext(), "AFKKTitleCellViewTitleAlignement", 1));
        setTextViewHidden(_titleTextView, StoreKitSharedPreferences.getBooleanPref(getContext(), "AFKKTitleCellViewTitleHidden", false));

        setTextViewAlignment(_subtitleTextView, StoreKitSharedPreferences.getIntPref(getContext(), "AFKKTitleCellViewSubtitleAlignement", 1));
        setTextViewHidden(_subtitleTextView, StoreKitSharedPreferences.getBooleanPref(getContext(), "AFKKTitleCellViewSubtitleHidden", false));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The cell registers itself as the click listener, so taps go to this view's own onClick.
        setOnClickListener(this);
        GenericDraweeHierarchy hierarchy = _coverAsyncImageView.getHierarchy();
        hierarchy.setPlaceholderImage(new ScaleTypeDrawable(StoreKitApplication.getInstance().getItemPlaceHolderView(), ScalingUtils.ScaleType.FIT_CENTER));
    }

    @Override
    protected void updateImage(int coverHeight, int coverWidth) {
        // If checkImageDimension rejects the size, no URL is built and the current image stays.
        if (!checkImageDimension(coverHeight, coverWidth)) {
            return;
        }

        // The Point is built as (coverHeight, coverWidth), so its x holds the height and its y the
        // width.
        CoverURL coverURL = CoverManager.getInstance(getContext()).getUrlProvider().setCoverParams(((TitleCellViewDTO) _dto).getCoverParams()).setSize(
                new Point(coverHeight, coverWidth)).getCoverURL();
        // Both the cached URL and the requested URL are passed to the image view.
        _coverAsyncImageView.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
    }

    @Override
    public void updateModel(V dto) {
        super.updateModel(dto);
        _titleTextView.setText(((TitleCellViewDTO) _dto).getName());
        // When the subtitle is hidden, its text is not updated and keeps whatever it showed
        // before.
        if (!_subtitleHidden)
            _subtitleTextView.setText(StoreKitDateFormat.customFormat(getContext(), ((TitleCellViewDTO) _dto).getCreationDate()));
    }

}
