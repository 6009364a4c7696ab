/*
 * A RelativeLayout cell that shows one table-of-contents entry as a thumbnail, loaded from a local
 * file, and a title. onFinishInflate looks up the two child views by id and installs the click
 * handler. bind then fills those views from a ReflowArticleItem and applies the item's theme to
 * the whole cell, so bind has to run after inflation.
 */
package com.pelnenex.gongchengshibaodian.reader.glasspane.reflow;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class ReflowArticleCellView extends RelativeLayout {

    private SimpleDraweeView thumbnailView;

    private TextView titleView;

    /**
     * Last item passed to bind. The click handler reads it at click time, so a click forwards
     * whichever item was bound most recently.
     */
    private ReflowArticleItem item;

    public ReflowArticleCellView(Context context) {
        super(context);
    }

    public ReflowArticleCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowArticleCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null item changes nothing. A missing thumbnail file clears the thumbnail; a null title
     * leaves whatever that view showed before.
     */
    public void bind(ReflowArticleItem item) {
        this.item = item;

        if (item != null) {

            // Uri.fromFile gives a file URI for the drawee view; the null URI in the other branch
            // clears an image left over from an earlier bind.
            if (item.getItem().getThumbnail() != null && item.getItem().getThumbnail().exists())
                thumbnailView.setImageURI(Uri.fromFile(item.getItem().getThumbnail()));
            else
                thumbnailView.setImageURI((Uri) null);

            if (item.getItem().getTitle() != null)
                titleView.setText(item.getItem().getTitle());

            // The theme is applied last, to this whole cell rather than to the two child views.
            if (this.item.getTheme() != null) {
                this.item.getTheme().apply(this);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.thumbnailView = (SimpleDraweeView) findViewById(R.id.article_img);
        this.titleView = (TextView) findViewById(R.id.article_name);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A bound item without a listener makes the click do nothing.
                if (item.getListener() != null)
                    item.getListener().onItemClick(item);
            }
        });
    }
}
