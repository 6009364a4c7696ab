/*
 * Turns a quick action button description into a ready toggle button. Its layout params use
 * RelativeLayout rules, so the button must be added to a RelativeLayout.
 */
package com.ralvavan.dp.reader.gui.quickaction;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.RelativeLayout;

import com.ralvavan.dp.reader.model.gui.QuickActionButtonDescription;

/**
 * Builds a quick action toggle button from its description: the checked and unchecked images, its
 * size and its place in the corner the alignment names, offset by x/y.
 */
public class QuickActionButtonFactory {

    public static QuickActionButtonView create(Context context, QuickActionButtonDescription description) {
        QuickActionButtonView button = new QuickActionButtonView(context);
        // All three texts are emptied so the toggle shows only its images.
        button.setText("");
        button.setTextOn("");
        button.setTextOff("");

        StateListDrawable background = new StateListDrawable();
        // A missing path, or a file that Drawable.createFromPath cannot decode, leaves that state
        // without an image.
        Drawable checked = description.getCheckedImagePath() != null ? Drawable.createFromPath(description.getCheckedImagePath()) : null;
        Drawable unchecked = description.getUncheckedImagePath() != null ? Drawable.createFromPath(description.getUncheckedImagePath()) : null;
        // The checked state must go in first: a StateListDrawable uses the first entry that
        // matches, and the empty state set added after it matches every state.
        if (checked != null) {
            background.addState(new int[]{android.R.attr.state_checked}, checked);
        }
        if (unchecked != null) {
            background.addState(new int[]{}, unchecked);
        }
        button.setBackground(background);

        // A width or height of zero or less falls back to WRAP_CONTENT.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                description.getWidth() > 0 ? description.getWidth() : RelativeLayout.LayoutParams.WRAP_CONTENT,
                description.getHeight() > 0 ? description.getHeight() : RelativeLayout.LayoutParams.WRAP_CONTENT);
        QuickActionButtonDescription.AlignmentEnum alignment = description.getAlignment() != null
                ? description.getAlignment() : QuickActionButtonDescription.AlignmentEnum.TOP_RIGHT;
        boolean top = alignment == QuickActionButtonDescription.AlignmentEnum.TOP_LEFT || alignment == QuickActionButtonDescription.AlignmentEnum.TOP_RIGHT;
        boolean left = alignment == QuickActionButtonDescription.AlignmentEnum.TOP_LEFT || alignment == QuickActionButtonDescription.AlignmentEnum.BOTTOM_LEFT;
        params.addRule(top ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(left ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        // x is measured from the aligned horizontal edge and y from the aligned vertical edge; a
        // null alignment counts as TOP_RIGHT. For example, BOTTOM_LEFT with x=10 and y=20 gives
        // margins of left 10, top 0, right 0 and bottom 20.
        params.setMargins(left ? description.getX() : 0, top ? description.getY() : 0,
                left ? 0 : description.getX(), top ? 0 : description.getY());
        button.setLayoutParams(params);
        return button;
    }
}
