/*
 * Generic store card that shows a DTO's title and subtitle, requests its cover from the DTO's
 * cover params, and opens the detail screen on tap. updateModel first applies the base sizing. It
 * then picks which text rows show and how tall they are from the DTO's description types, colours
 * them from the kiosk theme, sets the text and names the cover for shared-element transitions.
 * onClick notifies an optional listener and then starts the detail activity with the item's id and
 * class.
 */
package com.ralvavan.storekit.view.cellview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.data.DescriptionType;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.drawable.ScaleTypeDrawable;

public class StoreKitCellView<DTO extends StoreKitCellViewDTO> extends BaseCellView<DTO> implements View.OnClickListener {

    /**
     * Receives the tapped card and its bound DTO before the detail screen opens.
     */
    public interface OnSKCellViewClickListener<DTO> {
        void onClick(View view, DTO dto);
    }
    
    protected OnSKCellViewClickListener<DTO> _onSKCellViewClickListener;
    
    public static boolean isTitleOver2lines(DescriptionType titleType, DescriptionType subtitleType) {
        // True only when both the title type and the subtitle type are name. The title then gets
        // two lines and the subtitle row is hidden.
        return titleType == DescriptionType.name && titleType == subtitleType;
    }

    public StoreKitCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each card is its own click listener, so taps reach onClick.
        setOnClickListener(this);

        if (!isInEditMode()) {
            _coverAsyncImageView.getHierarchy().setPlaceholderImage(new ScaleTypeDrawable(StoreKitApplication.getInstance().getItemPlaceHolderView(), ScalingUtils.ScaleType.CENTER_CROP));
        }
    }

    @Override
    public void updateModel(DTO dto) {
        super.updateModel(dto);

        // Text sizing runs before the text is set. An empty title or subtitle clears the earlier
        // text.
        updateTextViewProperties();
        updateTextViewColors();
        setTitle(dto.getTitle());
        setSubtitle(dto.getSubtitle());

        setupTransitions(dto.getId());
    }

    protected void updateTextViewColors() {
        _titleTextView.setTextColor(StoreKitApplication.getInstance().getKioskTheme().getPrimaryTitleColor());
        _subtitleTextView.setTextColor(StoreKitApplication.getInstance().getKioskTheme().getPrimarySubtitleColor());
    }

    protected boolean updateTextViewProperties() {
        // With title name and subtitle name, the title gets two lines, the subtitle is hidden, and
        // the title row gets the title height plus the subtitle height. With title name and
        // subtitle none, the title keeps one line, but the subtitle is still hidden and the title
        // still gets the combined height.
        boolean oversizeTitleOverTwoLines = isTitleOver2lines(_dto.getTitleType(), _dto.getSubtitleType());

        boolean hideSecondaryText = _dto.getSubtitleType() == DescriptionType.none
                || oversizeTitleOverTwoLines;

        setTextViewHidden(_titleTextView, _dto.getTitleType() == DescriptionType.none);
        setTextViewHidden(_subtitleTextView, hideSecondaryText);

        int primaryHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.cellview_title_height);
        int secondaryHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.cellview_subtitle_height);

        if (oversizeTitleOverTwoLines) {
            _titleTextView.setSingleLine(false);
            _titleTextView.setLines(2);
        } else {
            _titleTextView.setSingleLine(true);
        }

        ViewGroup.LayoutParams layoutParams = _titleTextView.getLayoutParams();

        // A hidden subtitle gets a height of 0 and the title is centred vertically in the combined
        // space. Otherwise the title sits at the bottom of its own row, just above the subtitle.
        if (hideSecondaryText) {
            layoutParams.height = primaryHeight + secondaryHeight;
            _subtitleTextView.getLayoutParams().height = 0;
            _titleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else {
            layoutParams.height = primaryHeight;
            _subtitleTextView.getLayoutParams().height = secondaryHeight;
            _titleTextView.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        }

        // Returns whether the subtitle is hidden, so subclasses can place extra views by it.
        return hideSecondaryText;
    }

    void setTitle(String title) {
        // A none type or an empty or null string clears the text, so a recycled card does not keep
        // its old text.
        if (!TextUtils.isEmpty(title) && _dto.getTitleType() != DescriptionType.none) {
            _titleTextView.setText(title);
        } else {
            _titleTextView.setText("");
        }
    }

    void setSubtitle(String subtitle) {
        if (!TextUtils.isEmpty(subtitle) && _dto.getSubtitleType() != DescriptionType.none) {
            _subtitleTextView.setText(subtitle);
        } else {
            _subtitleTextView.setText("");
        }
    }

    @Override
    protected void updateImage(int width, int height) {
        // Skips only when both sides are Integer.MAX_VALUE. One usable side is enough to build the
        // URL.
        if (width != Integer.MAX_VALUE || height != Integer.MAX_VALUE) {
            Point realizedSize = new Point(width, height);

            CoverManager coverManager = CoverManager.getInstance(getContext());
            CoverURL coverURL = coverManager.getUrlProvider().setCoverParams(_dto.getCoverParams()).setSize(realizedSize).getCoverURL();

            _coverAsyncImageView.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
        }
    }

    public void setOnSKCellViewClickListener(OnSKCellViewClickListener<DTO> cellViewClickListener) {
        _onSKCellViewClickListener = cellViewClickListener;
    }
    
    @Override
    public void onClick(View v) {

        if (_dto != null) {

            // The listener is called first, but it cannot stop the detail activity from starting.
            if (_onSKCellViewClickListener != null) {
                _onSKCellViewClickListener.onClick(this, _dto);
            }

            String sku = _dto.getId();
            // The extras are the DTO id under EXTRA_ITEM_ID and its item class under
            // EXTRA_ITEM_CLASS.
            Intent intent = StoreKitApplication.getInstance().getIntentFactory().getDetailActivityIntent(getContext());
            intent.putExtra("EXTRA_ITEM_ID", sku);
            intent.putExtra("EXTRA_ITEM_CLASS", _dto.getItemClass());
            getContext().startActivity(intent);
        }
    }

    protected void setupTransitions(String id) {
        // The DTO id becomes the cover's transition name, which links this cover to the
        // shared-element transition.
        _coverAsyncImageView.setTransitionName(id);
    }
}
