// Stand-in for BGATitleBar (cn.bingoogolapple:bga-titlebar, not served): a title bar with a left,
// a title and a right text view that report their clicks to a Delegate; a layout gives their first
// content with the bgatitlebar_* attributes. Children declared in a layout (e.g. a ViewStub) are kept.
// A layout's left or right text is the word of that side's icon: it shows (as the control's hint)
// while that icon shows and the code gives the control no text of its own.
package cn.bingoogolapple.titlebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BGATitleBar extends RelativeLayout {

    public interface Delegate {
        void onClickLeftCtv();

        void onClickTitleCtv();

        void onClickRightCtv();

        void onClickRightSecondaryCtv();
    }

    private final TextView mLeftCtv;
    private final TextView mTitleCtv;
    private final TextView mRightCtv;
    private Delegate mDelegate;
    private final int mLeftIcon, mRightIcon;
    private final CharSequence mLeftWord, mRightWord;

    public BGATitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLeftCtv = addCtv(context, RelativeLayout.ALIGN_PARENT_LEFT);
        mTitleCtv = addCtv(context, RelativeLayout.CENTER_IN_PARENT);
        mRightCtv = addCtv(context, RelativeLayout.ALIGN_PARENT_RIGHT);
        mLeftCtv.setOnClickListener(v -> { if (mDelegate != null) mDelegate.onClickLeftCtv(); });
        mTitleCtv.setOnClickListener(v -> { if (mDelegate != null) mDelegate.onClickTitleCtv(); });
        mRightCtv.setOnClickListener(v -> { if (mDelegate != null) mDelegate.onClickRightCtv(); });
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BGATitleBar);
        mLeftIcon = a.getResourceId(R.styleable.BGATitleBar_bgatitlebar_leftDrawable, 0);
        mLeftWord = a.getText(R.styleable.BGATitleBar_bgatitlebar_leftText);
        mRightIcon = a.getResourceId(R.styleable.BGATitleBar_bgatitlebar_rightDrawable, 0);
        mRightWord = a.getText(R.styleable.BGATitleBar_bgatitlebar_rightText);
        setLeftDrawable(mLeftIcon);
        setTitleText(a.getText(R.styleable.BGATitleBar_bgatitlebar_titleText));
        setRightDrawable(mRightIcon);
        a.recycle();
    }

    private TextView addCtv(Context context, int rule) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        // a control a finger can hit, whatever its icon's size
        tv.setMinWidth((int) (48 * context.getResources().getDisplayMetrics().density));
        tv.setCompoundDrawablePadding((int) (4 * context.getResources().getDisplayMetrics().density));
        tv.setHintTextColor(tv.getTextColors());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(rule);
        addView(tv, lp);
        return tv;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public TextView getLeftCtv() {
        return mLeftCtv;
    }

    public TextView getTitleCtv() {
        return mTitleCtv;
    }

    public TextView getRightCtv() {
        return mRightCtv;
    }

    public void setLeftDrawable(int resId) {
        mLeftCtv.setCompoundDrawablesWithIntrinsicBounds(resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId), null, null, null);
        mLeftCtv.setHint(resId == mLeftIcon ? mLeftWord : null);
    }

    public void setRightDrawable(int resId) {
        setRightDrawable(resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId));
        mRightCtv.setHint(resId == mRightIcon ? mRightWord : null);
    }

    public void setRightDrawable(Drawable drawable) {
        mRightCtv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        mRightCtv.setHint(null);
    }

    public void setRightText(CharSequence text) {
        mRightCtv.setText(text);
    }

    public void setRightText(int resId) {
        mRightCtv.setText(resId);
    }

    public void setTitleText(CharSequence text) {
        mTitleCtv.setText(text);
    }

    public void setLeftText(CharSequence text) {
        mLeftCtv.setText(text);
    }
}
