// Stand-in for SlidingTabLayout (the tab strip of the Android samples, served by no registry): one
// tab per page of a ViewPager, the selected one underlined in the colorizer's indicator color.
package com.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getBottomBorderColor();

        /**
         * This is never called here, so no dividers are drawn between tabs, unlike the samples'
         * strip, which draws them in this color.
         */
        int getDividerColor(int position);

        int getTextColor();
    }

    private final LinearLayout mTabStrip;
    private final Paint mPaint = new Paint();
    private ViewPager mViewPager;
    private TabColorizer mColorizer;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        setWillNotDraw(false);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        mColorizer = colorizer;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null || viewPager.getAdapter() == null) return;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The strip redraws only when a page is selected, so the indicator jumps instead
                // of sliding with the swipe, and the selected tab is not scrolled into view, both
                // of which the samples' layout does.
                invalidate();
            }
        });
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setText(viewPager.getAdapter().getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mColorizer == null || mViewPager == null) return;
        int height = getHeight();
        mPaint.setColor(mColorizer.getBottomBorderColor());
        canvas.drawRect(0, height - 2, mTabStrip.getWidth(), height, mPaint);
        View selected = mTabStrip.getChildAt(mViewPager.getCurrentItem());
        if (selected != null) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                ((TextView) mTabStrip.getChildAt(i)).setTextColor(mColorizer.getTextColor());
            }
            mPaint.setColor(mColorizer.getIndicatorColor(mViewPager.getCurrentItem()));
            canvas.drawRect(selected.getLeft(), height - 6, selected.getRight(), height, mPaint);
        }
    }
}
