/*
 * Builds one grid cell that shows a page thumbnail in a square frame, centred at the top, with a
 * bold single-line title centred below it. updateModel frees the previous thumbnail, tags the
 * image view with the new URL and passes it to the shared AFThumbLoader, which shows a placeholder
 * and loads the image on its worker thread. That tag lets the loader discard a result meant for an
 * earlier URL once the view is reused.
 */
package com.ralvavan.playerscreen.pagesview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.playerscreen.AFPlayerRessources;
import com.ralvavan.utils.adapter.AFItem;

public class AFPageItem extends AFItem<AFPageItemData> {

    /**
     * The ids let the title's BELOW rule refer to the frame, so the title's id is 13245.
     */
    private static final int idImageViewThumb = 13244;
    private static final int idTextViewTitle = idImageViewThumb + 1;
    private TextView _textViewTitle;
    private ImageView _imageViewThumb;

    /**
     * Field initializers run after super(context), so getContext() is already set here. Each new
     * item also replaces the singleton loader's stored context.
     */
    private AFThumbLoader _imageLoader = AFThumbLoader.getInstance(getContext());

    public AFPageItem(Context context) {
        super(context);
        buildUI();
    }

    public void buildUI() {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        int padding = Pixels.convertDipsToPixels(6);
        relativeLayout.setPadding(padding, padding, padding, padding);
        relativeLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        FrameLayout frameThumb = new FrameLayout(getContext());
        frameThumb.setId(idImageViewThumb);
        int widthThumb = Pixels.convertDipsToPixels(120);
        int heightThumb = widthThumb;
        RelativeLayout.LayoutParams layoutParamsThumb = new RelativeLayout.LayoutParams(widthThumb, heightThumb);
        // If the anchor view is missing, the view aligns to the parent instead.
        layoutParamsThumb.alignWithParent = true;
        layoutParamsThumb.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParamsThumb.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        frameThumb.setLayoutParams(layoutParamsThumb);

        _imageViewThumb = new ImageView(getContext());
        _imageViewThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        _imageViewThumb.setMaxWidth(widthThumb);
        _imageViewThumb.setMaxHeight(heightThumb);
        _imageViewThumb.setAdjustViewBounds(true);
        FrameLayout.LayoutParams layoutParamsImageThumb = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        layoutParamsImageThumb.gravity = Gravity.CENTER;
        _imageViewThumb.setLayoutParams(layoutParamsImageThumb);
        // The placeholder is shown until the first updateModel call.
        _imageViewThumb.setImageBitmap(AFPlayerRessources.getInstance(getContext()).no_thumb);
        frameThumb.addView(_imageViewThumb);

        _textViewTitle = new TextView(getContext());
        _textViewTitle.setId(idTextViewTitle);
        _textViewTitle.setSingleLine(true);
        _textViewTitle.setTextSize(20);
        _textViewTitle.setShadowLayer(0.2f, 0, 1, Color.BLACK);
        _textViewTitle.setTextColor(Color.rgb(255, 252, 215));
        _textViewTitle.setTypeface(Typeface.create(_textViewTitle.getTypeface(), Typeface.BOLD));
        RelativeLayout.LayoutParams layoutParamsTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTitle.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // This only works because the frame was given an id earlier.
        layoutParamsTitle.addRule(RelativeLayout.BELOW, frameThumb.getId());
        _textViewTitle.setLayoutParams(layoutParamsTitle);

        relativeLayout.addView(frameThumb);
        relativeLayout.addView(_textViewTitle);
        addView(relativeLayout);
    }

    public void releaseMemory() {
        _imageLoader.releaseMemoryImage(_imageViewThumb);
    }

    @Override
    public void updateModel(AFPageItemData model) {
        // This recycles the old bitmap unless it is the loader's shared placeholder.
        releaseMemory();

        // The tag must be set before DisplayImage, because the loader compares it with the URL on
        // both threads and recycles any result that no longer matches.
        _imageViewThumb.setTag(model.getUrl());
        _imageLoader.DisplayImage(model.getUrl(), _imageViewThumb);

        _textViewTitle.setText(model.getTitle());
    }
}
