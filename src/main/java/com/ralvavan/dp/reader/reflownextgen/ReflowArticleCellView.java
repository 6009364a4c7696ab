/*
 * Shows one article of the reflow list: updateView fills a thumbnail, title and author line from
 * the article's table-of-contents item. A tap is reported to the article's listener with the
 * screen point where the finger went down. The touch listener records the press position and the
 * click listener turns it into screen coordinates, relying on Android delivering the touch before
 * the click.
 */
package com.ralvavan.dp.reader.reflownextgen;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.reflownextgen.dto.ReflowArticleDTO;
import com.facebook.drawee.view.SimpleDraweeView;

public class ReflowArticleCellView extends RelativeLayout {
    private SimpleDraweeView _articleImage;
    private TextView _articleName, _authorName;

    private ReflowArticleDTO _article;

    /**
     * Press position relative to this view, set on ACTION_DOWN and read later in onClick.
     */
    private int _clickX;
    private int _clickY;


    public ReflowArticleCellView(Context context) {
        super(context);
    }

    public ReflowArticleCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowArticleCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor the children are not looked up and no listeners are set.
        if (isInEditMode()) return;

        _articleImage = (SimpleDraweeView) findViewById(R.id.article_img);
        _articleName = (TextView) findViewById(R.id.article_name);
        _authorName = (TextView) findViewById(R.id.author_name);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _clickX = (int) event.getX();
                    _clickY = (int) event.getY();
                }

                // Returning false leaves the event unconsumed, so the normal click handling still
                // runs.
                return false;
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_article.getListener() != null) {
                    int[] pos = new int[2];
                    v.getLocationOnScreen(pos);
                    // Example: the view at screen (100, 400) and a press at (30, 20) give the
                    // point (130, 420).
                    Point p = new Point(pos[0] + _clickX, pos[1] + _clickY);

                    _article.getListener().onArticleClicked(_article, p);
                }
            }
        });
    }

    public void updateView(ReflowArticleDTO article) {
        _article = article;
        // The article is stored even when null; a null article leaves the previously shown content
        // in place.
        if (article == null) return;

        if (article.getTableOfContentItem().getThumbnail() != null && article.getTableOfContentItem().getThumbnail().exists())
            _articleImage.setImageURI(Uri.fromFile(article.getTableOfContentItem().getThumbnail()));

        if (article.getTableOfContentItem().getTitle() != null)
            _articleName.setText(article.getTableOfContentItem().getTitle());

        if (!TextUtils.isEmpty(article.getTableOfContentItem().getAuthor()))
            _authorName.setText(getResources().getString(R.string.afdpreaderengine_article_author, article.getTableOfContentItem().getAuthor()));
        else
            _authorName.setText("");

        if (_article.getTheme() != null) _articleName.setTextColor(_article.getTheme().getTextPrimaryColor());
    }
}
