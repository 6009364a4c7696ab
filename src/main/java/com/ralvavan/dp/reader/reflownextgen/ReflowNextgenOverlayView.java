/*
 * Draws a floating overlay that shows how many linked articles exist and opens a bottom-sheet
 * dialog listing them when tapped. The controller pushes the list in through setArticles, and the
 * view stores it for the sheet. The sheet is a dialog fragment found or created in the host
 * activity's support fragment manager under one fixed tag, so the context must be an
 * AppCompatActivity. The margin and size dimensions are read from resources once and cached. A
 * configuration change closes a visible sheet and opens it again.
 */
package com.ralvavan.dp.reader.reflownextgen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.reflownextgen.dto.ReflowArticleDTO;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ReflowNextgenOverlayView extends FrameLayout
{

    private UserInterfaceService.Theme _theme;
    private SimpleDraweeView _background;
    private TextView _articleCountTV;
    private ImageView _overlayIcon;
    /**
     * -1 means the pixel value has not been read yet; the getters fill it on first use.
     */
    private int _reflowNextgenOverlayMargin = -1;
    private int _reflowNextgenOverlaySize = -1;
    /**
     * The last list given to setArticles, kept so a sheet opened later shows it.
     */
    private List<ReflowArticleDTO> _reflowArticleDTOList = null;

    public ReflowNextgenOverlayView(Context context)
    {
        super(context);
        initialize();
    }

    public ReflowNextgenOverlayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public ReflowNextgenOverlayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void hideArticlesBottomSheet()
    {
        // If no sheet with the tag exists, nothing is dismissed.
        Fragment dialogFragment = ((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentByTag(ReflowNextgenBottomSheet.REFLOW_NEXTGEN_ARTICLES_LIST_FRAGMENT_ID);
        if (dialogFragment != null)
        {
            ((AppCompatDialogFragment) dialogFragment).dismiss();
            ((AppCompatActivity) getContext()).getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void initialize()
    {
    }

    private boolean isArticlesBottomSheetVisible()
    {
        Fragment dialogFragment = ((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentByTag(ReflowNextgenBottomSheet.REFLOW_NEXTGEN_ARTICLES_LIST_FRAGMENT_ID);
        // Fragment.isVisible also needs the fragment to be added and not hidden, so a sheet that
        // exists but is hidden counts as not visible.
        return (dialogFragment != null && dialogFragment.isVisible());
    }

    private void showArticlesBottomSheet()
    {
        Fragment dialogFragment = ((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentByTag(ReflowNextgenBottomSheet.REFLOW_NEXTGEN_ARTICLES_LIST_FRAGMENT_ID);
        // An existing fragment with the tag is reused, so it is shown again rather than a second
        // one being created.
        if (dialogFragment == null)
        {
            dialogFragment = new ReflowNextgenBottomSheet();
        }
        ((AppCompatDialogFragment) dialogFragment).show(((AppCompatActivity) getContext()).getSupportFragmentManager(), ReflowNextgenBottomSheet.REFLOW_NEXTGEN_ARTICLES_LIST_FRAGMENT_ID);
        ((AppCompatActivity) getContext()).getSupportFragmentManager().executePendingTransactions();
        ((ReflowNextgenBottomSheet) dialogFragment).setReflowArticleDTOList(_reflowArticleDTOList);
    }

    public void applyReaderInsets(Rect rect)
    {
        FrameLayout.LayoutParams lp = (LayoutParams) this.getLayoutParams();
        // Only the left and bottom edges get the extra overlay margin. For example, a left inset
        // of 10 px and a margin of 16 px give a left margin of 26 px, while top and right equal
        // the insets.
        lp.setMargins(rect.left + getReflowNextgenOverlayMargin(), rect.top, rect.right, rect.bottom + getReflowNextgenOverlayMargin());
        // New margins take effect only after a layout pass.
        this.requestLayout();

    }

    public int getReflowNextgenOverlayMargin()
    {
        if (_reflowNextgenOverlayMargin == -1)
        {
            // The dimension is converted to whole pixels for the current display.
            _reflowNextgenOverlayMargin = getContext().getResources().getDimensionPixelSize(R.dimen.reflow_nextgen_overlay_margin);
        }
        return _reflowNextgenOverlayMargin;
    }

    public int getReflowNextgenOverlaySize()
    {
        if (_reflowNextgenOverlaySize == -1)
        {
            _reflowNextgenOverlaySize = getContext().getResources().getDimensionPixelSize(R.dimen.reflow_nextgen_overlay_size);
        }
        return _reflowNextgenOverlaySize;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A hidden sheet stays hidden; a visible one is rebuilt and gets the current list again.
        if (isArticlesBottomSheetVisible())
        {
            hideArticlesBottomSheet();
            showArticlesBottomSheet();
        }

    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Until this runs the child views are null, which setArticles checks for.
        _background = (SimpleDraweeView) findViewById(R.id.reflownextgen_overlay_background);
        _articleCountTV = (TextView) findViewById(R.id.reflownextgen_overlay_tv);
        _overlayIcon = (ImageView) findViewById(R.id.reflownextgen_overlay_image);

        // The whole overlay is the tap target, not just the icon.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showArticlesBottomSheet();
            }
        });
    }

    public void resetView()
    {
        hideArticlesBottomSheet();
    }

    public void setArticles(List<ReflowArticleDTO> items)
    {
        _reflowArticleDTOList = items;
        // Before inflation finishes the list is only stored, and the view's visibility is left as
        // it is.
        if (_articleCountTV == null)
        {
            return;
        }

        // A null list is stored, so a sheet opened later gets null, while the overlay stays as it
        // was.
        if (items == null)
        {
            return;
        }

        if (items.isEmpty())
        {
            // INVISIBLE rather than GONE keeps the overlay's space in the layout.
            this.setVisibility(View.INVISIBLE);
        }
        else
        {
            // One article shows the bare icon, while three articles show the text "3".
            if (_reflowArticleDTOList.size() == 1)
            {
                _articleCountTV.setVisibility(View.INVISIBLE);
            }
            else
            {
                _articleCountTV.setVisibility(View.VISIBLE);
                _articleCountTV.setText(String.valueOf(_reflowArticleDTOList.size()));
            }
            // This brings the overlay back after an empty list has hidden it.
            this.setVisibility(View.VISIBLE);
        }
    }
}
