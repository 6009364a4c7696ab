/*
 * Shows one page-level search hit: a thumbnail plus up to two text excerpts in which the parts
 * wrapped in em tags appear bold and colored. updateModel builds the excerpt text and sets
 * _needUpdate. The next onMeasure in which the image view has a positive width clears the flag and
 * requests the thumbnail at that size, so each model update triggers at most one image request. On
 * each line, addSpan marks the tagged ranges first, and filter then strips the tags from the
 * accumulated builder.
 */
package com.ralvavan.dp.kiosksearch.view.items;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.model.search.SearchPagesResponse;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchPageItem;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverParams;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchPageItemView extends RelativeLayout {

    /**
     * Matches an opening em tag, then at least one character up to the first closing em tag, then
     * that closing tag. For "a <em>cat</em> b" the match is "<em>cat</em>". The dot excludes line
     * breaks, so a tagged range that spans a newline is not matched.
     */
    private static final String REGEX = "(<em>)((.(?!<\\/em>))*.)(<\\/em>)";
    /**
     * Matches either tag on its own; filter deletes these after styling.
     */
    private static final String REGEX_EM = "(<em>|<\\/em>)";
    private static final String ELLIPSIS = "\u2026";
    private static final String SPACE = " ";

    private SearchPagesResponse.Hit _model;
    private TextView _lines;
    private CacheSimpleDraweeView _drawee;
    /**
     * Stays true from updateModel until the first measure pass with a positive image width, so a
     * model's thumbnail is requested once rather than on every measure.
     */
    private boolean _needUpdate = true;

    public SearchPageItemView(Context context) {
        super(context);
    }

    public SearchPageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchPageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateImage(int width, int height) {
        // With an empty thumbnail id list, null URLs are passed instead of building a cover URL.
        if (_model.getThumbnailIdList().size() > 0) {
            final CoverURL coverURL = CoverManager.getInstance(getContext()).getUrlProvider()
                    .setCoverParams(new CoverParams(_model.getThumbnailIdList()))
                    .setSize(new Point(width, height))
                    .getCoverURL();
            _drawee.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
        } else {
            _drawee.setImageUrl(null, null);
        }
    }

    /**
     * Each match gets two spans, bold and the primary dark color, both covering the whole match
     * including the tags. The tags are removed later by filter, and the spans shrink with the
     * text.
     */
    public void addSpan(SpannableString result, String regex) {
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(result);
        while (matcher.find()) {
            // SPAN_INCLUSIVE_EXCLUSIVE makes text inserted at the span start take the style, while
            // text inserted at its end does not.
            result.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), 0|Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_solid_primary_dark_color)), matcher.start(), matcher.end(), 0|Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
        }
    }

    /**
     * Deletes each match of group 1, one tag at a time. For "<em>cat</em>" the first pass leaves
     * "cat</em>" and the second leaves "cat". SpannableStringBuilder.replace moves existing spans
     * along with the text, so the bold and color spans end up covering "cat" alone.
     */
    public void filter(SpannableStringBuilder result, String regex){
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(result);
        while (matcher.find())
        {
            result.replace(matcher.start(1), matcher.end(1), "" );
            // The deletion shifts the later characters, so the matcher is reset to scan the edited
            // text from the start instead of reusing stale offsets.
            matcher.reset(result);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor neither view is looked up; onMeasure also returns early there.
        if(isInEditMode()){
            return;
        }
        _drawee = (CacheSimpleDraweeView) findViewById(R.id.search_page_image);
        _lines = (TextView) findViewById(R.id.search_page_lines);
        ViewCompat.setElevation(_drawee, Pixels.convertDipsToPixels(5));
        if(!isInEditMode()) {
            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_search_placeholder, getContext().getTheme());
            ScaleTypeDrawable placeHolder = null;
            if (vectorDrawableCompat != null) {
                placeHolder = new ScaleTypeDrawable(vectorDrawableCompat, ScalingUtils.ScaleType.FIT_CENTER);
            }
            _drawee.getHierarchy().setPlaceholderImage(placeHolder);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(isInEditMode()){
            return;
        }

        if (_needUpdate) {
            if (_drawee.getMeasuredWidth() > 0) {
                // The flag is cleared before the request so later measure passes for the same
                // model do not request again. A zero width leaves it set, so the next pass tries
                // again.
                _needUpdate = false;
                updateImage(_drawee.getMeasuredWidth(), _drawee.getMeasuredHeight());
            }
        }
    }

    public void updateModel(SearchPageItem model) {
        // Setting the flag makes the next measure pass request the new hit's thumbnail even if the
        // view size has not changed.
        _needUpdate = true;
        _model = model.getHit();

        // At most the first two lines are shown, each one starting with an ellipsis and a space:
        // <ELLIPSIS><SPACE><LINE 1>\n<ELLIPSIS><SPACE><LINE 2>...
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        // With lines "a <em>x</em>" and "b", the text becomes "… a x\n… b…" with x bold and
        // colored. With a single line it is "… a x…", and with no lines the text is empty.
        Iterator<String> iterator = model.getHit().getLines().iterator();
        int count = 0;
        // Only the first two lines are used, and the text always ends with an ellipsis.
        while (iterator.hasNext() && count < 2) {
            spannable.append(ELLIPSIS).append(SPACE);
            SpannableString line = new SpannableString(iterator.next());
            addSpan(line, REGEX);
            // Appending a SpannableString copies its spans into the builder. filter then runs over
            // the whole builder on each pass, but earlier lines have no tags left, so only the
            // newly appended line changes.
            spannable.append(line);

            // Remove all possible <em> and </em> tags
            filter(spannable, REGEX_EM);

            // If there is no further line to show, the text ends with an ellipsis
            // Otherwise a new line is added for the next page result
            spannable.append(iterator.hasNext() && count < 1 ? "\n" : ELLIPSIS);
            count++;
        }
        _lines.setText(spannable);
    }
}
