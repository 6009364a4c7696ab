package com.ralvavan.framework.utils.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

/**
 * Only getColor checks the SDK level. The other wrappers call newer View, Resources and WebView
 * APIs directly, and this annotation keeps lint from flagging them.
 */
@SuppressLint("NewApi")
public class AQViewUtils {

    @SuppressLint("NewApi")
    public static Drawable getDrawable(Context context, @DrawableRes int resource) {
        return context.getResources().getDrawable(resource, context.getTheme());
    }

    @ColorInt
    public static int getColor(Context context, @ColorRes int color) {
        int colorValue;
        // The Theme overload exists from M onward. Older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorValue = context.getResources().getColor(color, context.getTheme());
        } else {
            colorValue = context.getResources().getColor(color);
        }
        return colorValue;
    }

    public static boolean isHardwareAccelerated(View view) {
        return view.isHardwareAccelerated();
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        // A null view is ignored here. The other helpers dereference their view.
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }

    public static void setScrollX(View view, int scrollX) {
        view.setScrollX(scrollX);
    }

    public static void evaluateJavascript(WebView webView, String script) {
        // The null callback discards the script's result.
        webView.evaluateJavascript(script, null);
    }

    /**
     * Draw a View into a Bitmap with specifies scroll x and y.
     *
     * @param v    The view to draw
     * @param rect The rectangle corresponding to the scrolled view
     * @return A {@link Bitmap} containing the draw cache
     */
    @SuppressLint("NewApi")
    public static Bitmap drawViewRect(View v, Rect rect, BitmapFactory.Options options) {

        Bitmap bitmap;
        Canvas canvas;
        // The caller's bitmap is reused only if it is mutable and not recycled. It is erased to
        // transparent so earlier content does not show through, and its size is not compared with
        // rect.
        if (options != null && options.inBitmap != null && options.inBitmap.isMutable() && !options.inBitmap.isRecycled()) {
            bitmap = options.inBitmap;
            bitmap.eraseColor(Color.TRANSPARENT);
            canvas = new Canvas(bitmap);
            if (rect != null) {
                // Shifts rect's top-left corner to the canvas origin. For example, with rect
                // (100,50)-(300,150), view point (100,50) is drawn at bitmap (0,0).
                canvas.translate(-rect.left, -rect.top);
            }
        } else {
            if (rect == null) {
                bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            } else {
                // inPreferredConfig is honoured only on this path. Without a rect the bitmap is
                // always ARGB_8888 at the view's full size.
                bitmap = Bitmap.createBitmap(rect.width(), rect.height(), options != null ? options.inPreferredConfig : Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                canvas.translate(-rect.left, -rect.top);
            }
        }

        // A view flagged willNotDraw skips its own drawing. The flag is cleared for this draw and
        // its original value restored afterwards.
        final boolean clear = v.willNotDraw();
        v.setWillNotDraw(false);

        v.draw(canvas);

        v.setWillNotDraw(clear);

        return bitmap;
    }

    /**
     * Fades view in while hide fades out, both over the system short animation time. Hide ends up
     * GONE.
     */
    public static void crossfade(@NonNull Context ctx, @NonNull final View view, @NonNull final View hide) {
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        view.setAlpha(0F);
        view.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        long duration = ctx.getResources().getInteger(android.R.integer.config_shortAnimTime);
        view.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        hide.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hide.setVisibility(View.GONE);
                    }
                });
    }
}
