/*
 * Card for an issue that also shows a cloud icon for the issue's state. A done icon at full
 * opacity means the issue is acquired and its best content source is downloaded; a faded download
 * icon means it is only acquired; no icon means neither. The view observes the bound IssueKiosk,
 * switching observers in updateModel and adding or removing the current one on attach and detach,
 * and each notification reruns updateIconView. The icon's tag records which drawable is shown, so
 * a repeated state does nothing and only a change from an icon already shown is animated.
 */
package com.ralvavan.storekit.view.cellview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.utils.observer.AFIObserver;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.drawable.ScaleTypeDrawable;

public class IssueCellView<V extends IssueCellViewDTO> extends StoreKitCellView<V> {

    /**
     * Issue being observed. It is null when the DTO carries none; then no observer is added and
     * the icon is left as it is.
     */
    protected IssueKiosk _issueKiosk;
    protected ImageView _iconView;

    /**
     * A single listener instance, so that removeObserver drops exactly the one that was added.
     */
    protected final AFIObserver<IssueKiosk> _issueKioskAFIObserver = new AFIObserver<IssueKiosk>() {
        @Override
        public void updateModel(IssueKiosk data) {
            updateIconView();
        }
    };

    public IssueCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again after a detach so that a reattached card resumes icon updates.
        if (_issueKiosk != null) {
            _issueKiosk.addObserver(_issueKioskAFIObserver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (_issueKiosk != null) {
            _issueKiosk.removeObserver(_issueKioskAFIObserver);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _iconView = (ImageView) findViewById(R.id.item_cell_icon);

        if (!isInEditMode()) {
            // SRC_ATOP tints the icon's pixels with the theme's primary dark colour and keeps its
            // shape.
            _iconView.setColorFilter(
                    StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColor(),
                    PorterDuff.Mode.SRC_ATOP);
            _coverAsyncImageView.getHierarchy().setPlaceholderImage(new ScaleTypeDrawable(StoreKitApplication.getInstance().getItemPlaceHolderView(), ScalingUtils.ScaleType.CENTER_CROP));
        }

        setOnClickListener(this);
    }

    /**
     * With a fixed height, the icon's right edge follows the cover rather than the parent.
     */
    @Override
    protected void setRulesMatchParentHeight() {
        super.setRulesMatchParentHeight();
        ((RelativeLayout.LayoutParams) _iconView.getLayoutParams()).addRule(RelativeLayout.ALIGN_RIGHT, R.id.item_cell_view_asyncimage);
        ((RelativeLayout.LayoutParams) _iconView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    }

    @Override
    protected void updateImage(int width, int height) {
        if(checkImageDimension(width, height)){
            Point realizedSize = new Point(width, height);
            CoverURL coverURL = IssueKioskUtils.getCoverURLFromBestSource(getContext(), _dto.getIssueKiosk(), realizedSize);
            _coverAsyncImageView.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
        }

    }

    @Override
    public void updateModel(V dto) {
        super.updateModel(dto);

        // The previous issue's observer is dropped first, so a recycled card stops reacting to the
        // issue it showed before.
        if (_issueKiosk != null) {
            _issueKiosk.removeObserver(_issueKioskAFIObserver);
        }
        _issueKiosk = dto.getIssueKiosk();
        // Clearing the tag makes the first updateIconView for the new issue apply its icon without
        // animation.
        _iconView.setTag(null);
        if (_issueKiosk != null) {
            _issueKiosk.addObserver(_issueKioskAFIObserver);
            updateIconView();
        }
    }

    @Override
    protected boolean updateTextViewProperties() {
        // super hides the subtitle for a none type or a two-line title, and the icon rules follow
        // that result.
        boolean subtitleHidden = super.updateTextViewProperties();
        setIconRules(subtitleHidden);
        return subtitleHidden;
    }

    /**
     * With the subtitle hidden, the icon sits level with the title, aligned at top and bottom.
     * Otherwise it goes below the title, beside the subtitle.
     */
    private void setIconRules(boolean subtitleHidden) {
        ((RelativeLayout.LayoutParams) _iconView.getLayoutParams()).addRule(RelativeLayout.BELOW, subtitleHidden
                ? 0 : R.id.item_cell_view_tv);
        ((RelativeLayout.LayoutParams) _iconView.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, subtitleHidden
                ? R.id.item_cell_view_tv : 0);
        ((RelativeLayout.LayoutParams) _iconView.getLayoutParams()).addRule(RelativeLayout.ALIGN_TOP, subtitleHidden
                ? R.id.item_cell_view_tv : 0);

    }

    /**
     * A shown icon keeps the title and subtitle to its left. A gone icon lets them reach the
     * cover's right edge.
     */
    private void setTitleRules(boolean subtitleHidden) {
        ((RelativeLayout.LayoutParams) _titleTextView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, subtitleHidden
                ? 0 : R.id.item_cell_icon);
        ((RelativeLayout.LayoutParams) _subtitleTextView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, subtitleHidden
                ? 0 : R.id.item_cell_icon);
        ((RelativeLayout.LayoutParams) _titleTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_RIGHT, subtitleHidden
                ? R.id.item_cell_view_asyncimage : 0);
        ((RelativeLayout.LayoutParams) _subtitleTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_RIGHT, subtitleHidden
                ? R.id.item_cell_view_asyncimage : 0);
    }

    private void disappear(boolean needAnimation) {

        // When animated, the icon is cleared and set GONE only once the disappear animation ends,
        // so the title rules change at that point too.
        if (needAnimation) {
            Animation disappearAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.icon_disappear);
            disappearAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _iconView.setImageDrawable(null);
                    _iconView.setVisibility(View.GONE);
                    // The icon was just set GONE, so this always passes true.
                    setTitleRules(_iconView.getVisibility() == View.GONE);
                }
            });
            _iconView.startAnimation(disappearAnimation);
        } else {
            _iconView.setImageDrawable(null);
            _iconView.setVisibility(View.GONE);
            setTitleRules(_iconView.getVisibility() == View.GONE);
        }

    }

    private void appear(boolean needAnimation, final int drawableResId, final float alpha) {
        boolean subtitleHidden;

        _iconView.setVisibility(View.VISIBLE);

        if (needAnimation) {
            // The disappear animation plays first. When it ends, the new drawable and alpha are
            // set and the appear animation starts, which swaps the old icon for the new one.
            Animation disappearAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.icon_disappear);
            disappearAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A resource id of zero or less clears the drawable.
                    _iconView.setImageDrawable(
                            drawableResId > 0 ? getResources().getDrawable(drawableResId) : null);
                    _iconView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.icon_appear));
                    _iconView.setAlpha(alpha);
                }
            });
            _iconView.startAnimation(disappearAnimation);
            // The icon was made visible above, so this is false and the texts are placed left of
            // the icon at once.
            subtitleHidden = _iconView.getVisibility() == View.GONE;
            setTitleRules(subtitleHidden);

        } else {
            _iconView.setImageDrawable(drawableResId > 0 ? getResources().getDrawable(
                    drawableResId) : null);
            _iconView.setAlpha(alpha);
            subtitleHidden = _iconView.getVisibility() == View.GONE;
            setTitleRules(subtitleHidden);
        }

    }

    private void updateIconView() {
        SourceKiosk free = IssueKioskUtils.getBestSource(getContext(),
                _issueKiosk, SourceInfo.SourceType.CONTENT);
        // No content source, or one not yet downloaded, both count as not downloaded.
        boolean isDownloaded = free != null && free.isDownloaded();

        if (isDownloaded && _issueKiosk.isAcquired()) {
            if (_iconView.getTag() == null
                    || (!_iconView.getTag().equals(R.drawable.ic_cloud_done_white_24dp))) {
                // Animated only when another icon was already shown. The first icon after binding
                // appears at once.
                appear(_iconView.getTag() != null, R.drawable.ic_cloud_done_white_24dp, 1f);
            }
            _iconView.setTag(R.drawable.ic_cloud_done_white_24dp);
        } else if (_issueKiosk.isAcquired()) {
            if (_iconView.getTag() == null
                    || (!_iconView.getTag().equals(R.drawable.ic_cloud_download_white_24dp))) {
                // Acquired but not downloaded shows the download icon at 0.4 alpha.
                appear(_iconView.getTag() != null, R.drawable.ic_cloud_download_white_24dp, 0.4f);
            }
            _iconView.setTag(R.drawable.ic_cloud_download_white_24dp);
        } else {
            // Not acquired removes the icon, with animation only if one was shown.
            disappear(_iconView.getTag() != null);
            _iconView.setTag(null);
        }
    }

}
