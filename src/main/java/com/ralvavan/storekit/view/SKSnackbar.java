/*
 * Static factory for Snackbars styled for the kiosk theme. Each preset builds on make, which picks
 * the action text colour from the theme, then attaches its own message, duration and action. Each
 * action runs the optional caller listener only when it is non-null. The timeout preset also
 * recolours the bar and inserts a warning icon into the Snackbar's inner layout. None of them
 * calls show(), so the caller must.
 */
package com.ralvavan.storekit.view;

import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.theme.KioskThemeInterface;

public class SKSnackbar {
    /**
     * Wraps the whole text in one foreground span, e.g. a 5-character text gets a span from 0 to
     * 5; the returned builder is a styled copy of the text.
     */
    public static CharSequence getTextColor(CharSequence text, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder().append(text);
        // we replace the textstyle foreground color
        builder.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    public static Snackbar make(@NonNull View view, @NonNull CharSequence text, int duration) {
        final Snackbar snackbar = Snackbar.make(view, text, duration);

        // Update action text color
        KioskThemeInterface kioskTheme = StoreKitApplication.getInstance().getKioskTheme();
        // Inputs for the colour choice are a 14sp size converted to pixels, the dark "#323232" bar
        // background, the theme primary colour and white; whatever AQColorUtils returns becomes
        // the action text colour.
        int fontSizePx = Pixels.convertSpToPx(14);
        int backgroundColor = Color.parseColor("#323232");
        int themePrimaryColor = kioskTheme.getPrimaryColor();
        int whiteColor = ContextCompat.getColor(view.getContext(), R.color.white);

        snackbar.setActionTextColor(AQColorUtils.getForegroundTextColor(themePrimaryColor, whiteColor, backgroundColor, fontSizePx));

        return snackbar;
    }

    /**
     * Indefinite, so it stays until dismissed or until the action is tapped. The action opens the
     * system Wi-Fi settings before the listener runs.
     */
    public static Snackbar makeNoInternetSnackBar(@NonNull View view, @Nullable final View.OnClickListener listener) {
        // Create a snackbar in case there is no internet
        Snackbar snackbar = make(view, view.getContext().getResources().getString(R.string.issue_detail_no_internet_toast),
                Snackbar.LENGTH_INDEFINITE);
        // Set an action to open the wifi settings
        snackbar.setAction(view.getContext().getResources().getString(R.string.settings), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The settings launch uses the tapped view's context, and the listener runs
                // afterwards only when one was given.
                v.getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                if (null != listener) {
                    listener.onClick(v);
                }
            }
        });

        return snackbar;
    }

    /**
     * Long duration. The OK action only forwards to the listener, and tapping an action also
     * dismisses the Snackbar.
     */
    public static Snackbar makeOkSnackBar(@NonNull View view, String message, @Nullable final View.OnClickListener listener) {
        // Create a snackbar showing the message
        Snackbar snackbar = make(view, message,
                Snackbar.LENGTH_LONG);
        // Set an OK action
        snackbar.setAction(view.getContext().getResources().getString(R.string.ok), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onClick(v);
                }
            }
        });

        return snackbar;
    }

    /**
     * Indefinite with a retry action. Its colours replace those make chose, and a warning icon is
     * placed in front of the message.
     */
    public static Snackbar makeTimeoutSnackBar(@NonNull View view, @Nullable final View.OnClickListener listener) {
        // Create a snackbar in case the offline loading failed
        Snackbar snackbar = make(view, view.getContext().getResources().getString(R.string.offline_loading_failed),
                Snackbar.LENGTH_INDEFINITE);
        // Set an action to retry
        snackbar.setAction(view.getContext().getString(R.string.offline_retry), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onClick(v);
                }
            }
        });
        snackbar.getView().setBackgroundColor(view.getResources().getColor(R.color.orangeAlert));
        // Opaque white action text replaces the theme-derived colour set in make.
        snackbar.setActionTextColor(0xFFFFFFFF);

        ImageView warningImage = new ImageView(view.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        warningImage.setLayoutParams(params);
        warningImage.setImageDrawable(VectorDrawableCompat.create(view.getResources(), R.drawable.ic_warning, view.getContext().getTheme()));
        // Tints the warning icon white to match the action text on the orange bar.
        warningImage.setColorFilter(0xFFFFFFFF);

        // Assumes the Snackbar view is a SnackbarLayout whose first child is a LinearLayout;
        // adding at index 0 puts the icon before the message text.
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        LinearLayout layout = (LinearLayout) snackbarLayout.getChildAt(0);
        layout.addView(warningImage, 0);

        return snackbar;
    }

    /**
     * resColor is a colour resource id resolved through ContextCompat, not a raw ARGB value.
     */
    public static void setBackgroundColor(Snackbar snackbar, int resColor) {
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(snackbarView.getContext(), resColor));
    }
}
