/*
 * Menu entry view that shows an article count and an icon; the two children are looked up after
 * inflation, and setArticleCount and setColor do nothing for a child that was not found.
 */
package com.ralvavan.dp.reader.reflownextgen;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;

public class ReflowNextGenMenuItem extends FrameLayout {
    TextView _articleCountTV;
    ImageView _itemIcon;

    public ReflowNextGenMenuItem(Context context) {
        super(context);
    }

    public ReflowNextGenMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowNextGenMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21; the annotation marks that
     * for lint and does not guard older devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReflowNextGenMenuItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _articleCountTV = (TextView) findViewById(R.id.reflownextgen_menu_item_tv);
        _itemIcon = (ImageView) findViewById(R.id.reflownextgen_menu_item_image);
    }

    public void setArticleCount(String countStr) {
        if (_articleCountTV != null)
            _articleCountTV.setText(countStr);
    }

    public void setColor(@ColorInt final int textColor, @ColorInt final int accentColor) {
        // SRC_ATOP paints accentColor over the icon's opaque pixels and keeps its transparency, so
        // the icon shape stays and only its color changes.
        if (_itemIcon != null) _itemIcon.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP));
        // The count's text color is changed only together with its background tint, so without a
        // background the text keeps its current color.
        if (_articleCountTV != null && _articleCountTV.getBackground() != null) {
            _articleCountTV.setTextColor(textColor);
            _articleCountTV.getBackground().setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP));
        }
    }
}
