/*
 * Extends SimpleDraweeView to resize its top-level drawable to the full new view size whenever the
 * view's size changes.
 */
package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

public class CustomSimpleDraweeView extends SimpleDraweeView {

    public CustomSimpleDraweeView(Context context) {
        super(context);
    }

    public CustomSimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public CustomSimpleDraweeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keep the drawable bounds in sync with the new view size
        Drawable topLevelDrawable = getTopLevelDrawable();

        // Bounds become (0,0,w,h), covering the whole view including padding. Nothing happens when
        // there is no top-level drawable yet.
        if(topLevelDrawable != null){
            topLevelDrawable.setBounds(0,0,w,h);
        }
    }
}
