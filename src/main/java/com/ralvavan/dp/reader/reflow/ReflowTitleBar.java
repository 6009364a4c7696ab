/*
 * Builds a semi-transparent black bar at the bottom of the reader view that holds an animated
 * article title and a 55 dp reflow button, and fades it in and out. The bar is added to the view
 * hidden. enableTitleBar shows or hides it, and setText swaps the title. The button opens reflow
 * through the activity's ReflowController and then hides the bar. A handler delays the final
 * INVISIBLE step until the fade-out ends.
 */
package com.ralvavan.dp.reader.reflow;

import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.SafeHandler;

public class ReflowTitleBar {
    private LinearLayout _barTitleLayout;
    private AlphaAnimation _fadeInAnim;
    private AlphaAnimation _fadeOutAnim;
    private Handler _handler;
    private ReaderActivity _controller;
    private ReaderView _readerView;
    private TextSwitcher _titleBarTextView;

    public ReflowTitleBar(ReaderActivity controller, ReaderView readerView) {
        _controller = controller;
        _readerView = readerView;
        // Schedules the delayed hide. enableTitleBar clears its queue.
        _handler = SafeHandler.getInstance().createHandler();
        buildTitleBar();
    }

    private void buildTitleBar() {
        ImageView reflowBtn = new ImageView(_controller);
        reflowBtn.setImageResource(R.drawable.afdpreader_reflow_button);
        reflowBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(55), Pixels.convertDipsToPixels(55));
        reflowBtn.setLayoutParams(params1);
        reflowBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Reflow opens through the activity's controller. If that throws, the
                    // exception is printed and the bar is not hidden.
                    _controller.getReflowController().performGoToReflow();
                    hideTitleBar();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Each title change slides the old text out and the new text in with the exit and enter
        // animations.
        _titleBarTextView = new TextSwitcher(_controller);
        _titleBarTextView.setInAnimation(_controller, R.anim.afdpof_text_enter);
        _titleBarTextView.setOutAnimation(_controller, R.anim.afdpof_text_exit);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        _titleBarTextView.setLayoutParams(lp);
        _titleBarTextView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // Titles stay on one line, and longer ones are cut with an ellipsis at the end.
                TextView textTitle = new TextView(_controller);
                textTitle.setSingleLine();
                textTitle.setEllipsize(TextUtils.TruncateAt.END);
                textTitle.setGravity(Gravity.CENTER_VERTICAL);
                textTitle.setPadding(Pixels.convertDipsToPixels(10), Pixels.convertDipsToPixels(10), Pixels.convertDipsToPixels(10), Pixels.convertDipsToPixels(10));
                textTitle.setTextColor(Color.WHITE);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textTitle.setLayoutParams(lp);
                return textTitle;
            }
        });

        _barTitleLayout = new LinearLayout(_controller);
        // An alpha of 192 out of 255 makes the black background about three quarters opaque.
        _barTitleLayout.setBackgroundColor(Color.argb(192, Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK)));
        FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(55), Gravity.BOTTOM);
        _barTitleLayout.setLayoutParams(params0);
        // Weight 1 gives the title the width left beside the fixed-size button.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(55), 1f);
        _barTitleLayout.addView(_titleBarTextView, lp1);
        _barTitleLayout.addView(reflowBtn);
        // The bar starts hidden and only appears through enableTitleBar(true).
        _barTitleLayout.setVisibility(View.INVISIBLE);
        _readerView.addView(_barTitleLayout);
    }

    private void fadInAnimation(View view) {
        // Fades from fully transparent to opaque over 300 ms.
        _fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        _fadeInAnim.setDuration(300);
        view.setAnimation(_fadeInAnim);
    }

    private void fadOutAnimation(View view) {
        // The 200 ms fade-out matches the delay in hideTitleBar, so the bar turns INVISIBLE just
        // as the fade finishes.
        _fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        _fadeOutAnim.setDuration(200);
        view.setAnimation(_fadeOutAnim);
        view.startAnimation(_fadeOutAnim);
    }

    private void hideTitleBar() {
        // Does nothing when the bar is not on screen, so repeated hides do not restart the fade.
        if (_barTitleLayout != null && _barTitleLayout.isShown()) {
            fadOutAnimation(_barTitleLayout);
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _barTitleLayout.setVisibility(View.INVISIBLE);
                }
            }, 200);

        }
    }

    public void enableTitleBar(boolean enable) {
        if (enable) {
            // Cancel a pending hide so a fade-out in progress does not end with the bar hidden.
            _handler.removeCallbacksAndMessages(null);
            // The fade-in runs only when the bar was not already shown.
            if (!_barTitleLayout.isShown()) {
                _barTitleLayout.setVisibility(View.VISIBLE);
                fadInAnimation(_barTitleLayout);
            }
        } else {
            hideTitleBar();
        }
    }

    public void setText(String title) {
        _titleBarTextView.setText(title);
    }
}
