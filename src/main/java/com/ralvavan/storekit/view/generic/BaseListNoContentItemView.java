package com.ralvavan.storekit.view.generic;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.ralvavan.utils.Internet;

/**
 * Empty-state view for a list: an icon plus a message. StoreKitListBuilder finds it through the
 * TAG view tag.
 */
public class BaseListNoContentItemView extends FrameLayout implements StoreKitGenericItemInterface<NoContentDTO> {

    public static final String TAG = "BaseListNoContentItemView";

    protected ImageView _icon;
    protected TextView _text;

    /**
     * Instantiates a new Base no content item view.
     *
     * @param context the context
     */
    public BaseListNoContentItemView(Context context) {
        super(context);
    }

    /**
     * Instantiates a new Base no content item view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public BaseListNoContentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new Base no content item view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public BaseListNoContentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Instantiates a new Base no content item view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     * @param defStyleRes  the def style res
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseListNoContentItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor the child lookups are skipped, so _icon and _text stay null and
        // updateModel cannot be used there.
        if (isInEditMode())
            return;

        _icon = (ImageView) findViewById(R.id.no_content_icon);
        _text = (TextView) findViewById(R.id.no_content_text);
    }

    @Override
    public void setVisibility(int visibility) {
        if (isInEditMode())
            super.setVisibility(visibility);

        // The fade runs only when visibility really changes. Showing goes from alpha 0 to 1 and
        // hiding from 1 to 0, over the medium animation time.
        if (getVisibility() != visibility) {
            boolean isVisible = visibility == View.VISIBLE;
            int hideDuration = getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime);
            //START ANIMATION
            BaseInterpolator baseInterpolator = isVisible ? new AccelerateDecelerateInterpolator() : new AccelerateInterpolator();

            setAlpha(isVisible ? 0 : 1);

            animate().alpha(isVisible ? 1 : 0).setDuration(hideDuration)
                    .setInterpolator(baseInterpolator)
                    .start();
        }

        super.setVisibility(visibility);
    }


    @Override
    public void updateModel(NoContentDTO objectDTO) {
        boolean noInternet = !Internet.checkInternetConnection(getContext());
        // True only when a DTO is given, its connection error is non-null, and that error reports
        // isServerError().
        boolean serverError = (objectDTO != null && (objectDTO.getConnectionError() != null && (objectDTO.getConnectionError() == null || objectDTO.getConnectionError().isServerError())));

        // Look for the message to use
        String message;
        // Priority: no connection wins over a server error, which wins over a plain empty list.
        // Each case sets its own icon.
        if (noInternet) {
            message = getResources().getString(R.string.afsmt_empty_content_caused_by_connection);
            _icon.setImageResource(R.drawable.no_connexion);
        } else if (serverError) {
            message = getResources().getString(R.string.afsmt_empty_content);
            _icon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_warning_storekit, getContext().getTheme()));
        } else {
            message = getResources().getString(R.string.afsmt_empty_content);
            _icon.setImageResource(R.drawable.no_content);
        }

        // Non-empty custom text replaces the chosen message but keeps the chosen icon. Null or
        // empty text keeps the default message.
        if (objectDTO != null && !TextUtils.isEmpty(objectDTO.getNoContentErrorText())) {
            message = objectDTO.getNoContentErrorText();
        }

        // Set the text
        _text.setText(message);
    }
}
