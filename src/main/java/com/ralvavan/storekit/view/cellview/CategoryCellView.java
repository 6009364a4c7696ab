/*
 * Card for a category. The cover is requested from the category's image id list at the measured
 * size, and the title row shows the category name. The title's alignment and visibility are read
 * from shared preferences.
 */
package com.ralvavan.storekit.view.cellview;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;

import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.StoreKitSharedPreferences;
import com.ralvavan.storekit.data.cellviewDTO.CategoryCellViewDTO;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.drawable.ScaleTypeDrawable;

public class CategoryCellView extends StoreKitCellView<CategoryCellViewDTO> {

    public CategoryCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initTextViewProperties() {
        // When a preference is unset, the defaults apply: the title is centred horizontally and
        // shown.
        setTextViewAlignment(_titleTextView, StoreKitSharedPreferences.getIntPref(getContext(), "AFKKCategoryCellViewTitleAlignement", Gravity.CENTER_HORIZONTAL));
        setTextViewHidden(_titleTextView, StoreKitSharedPreferences.getBooleanPref(getContext(), "AFKKCategoryCellViewTitleHidden", false));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setOnClickListener(this);

        // Replaces the CENTER_CROP placeholder set by StoreKitCellView with a FIT_CENTER one.
        _coverAsyncImageView.getHierarchy().setPlaceholderImage(new ScaleTypeDrawable(StoreKitApplication.getInstance().getItemPlaceHolderView(), ScalingUtils.ScaleType.FIT_CENTER));
    }

    @Override
    protected void updateImage(int width, int height) {
        if(checkImageDimension(width, height)){
            // The URL is built from the image id list with FILL scaling, not from the DTO cover
            // params that StoreKitCellView uses.
            CoverURL coverURL = CoverManager.getInstance(getContext()).getUrlProvider().setSize(new Point(width, height)).
                    setIds(_dto.getImageIdList()).setScaleType(Kyashu.ScaleType.FILL).getCoverURL();

            _coverAsyncImageView.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
        }
    }

    @Override
    public void updateModel(CategoryCellViewDTO dto) {
        super.updateModel(dto);

        // Runs after super, so the name replaces the title text that super.updateModel set.
        _titleTextView.setText(_dto.getName());
    }
}
