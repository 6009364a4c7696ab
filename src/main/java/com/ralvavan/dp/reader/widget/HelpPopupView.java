/*
 * Popup with an arrow that shows one help image inside a scroll view, starting from a default
 * drawable that callers can replace.
 */
package com.ralvavan.dp.reader.widget;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.widgets.ArrowPopup;

public class HelpPopupView extends ArrowPopup
{

    private ImageView _helpImageView;

    public HelpPopupView(Context context)
    {
        super(context);
        // Runs after super so that the inherited container layout exists to receive the scroll
        // view.
        buildUI();
    }

    /**
     * Build the UI: a scrollable help image inside the popup container
     */
    protected void buildUI()
    {
        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(layoutParams);

        // An ImageButton is stored in the ImageView field; FIT_CENTER scales the image to fit
        // while keeping its aspect ratio.
        _helpImageView = new ImageButton(getContext());
        _helpImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _helpImageView.setImageResource(R.drawable.afdpreader_simple_help);

        scrollView.addView(_helpImageView);

        _containerLayout.addView(scrollView);
    }


    /**
     * Set the help image resource
     * 
     * @param helpResId
     *            the resource id. If == -1, don't change the image
     */
    public void setHelpImageResource(int helpResId)
    {
        // -1 keeps the current image, for example the default help drawable.
        if (helpResId != -1)
        {
            _helpImageView.setImageResource(helpResId);
        }
    }
}
