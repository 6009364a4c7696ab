/*
 * Recolors an EditText's text cursor and its three selection handles by reading and writing
 * private fields of TextView and its editor object through reflection. The steps run in order:
 * look up every field, read the resource ids the TextView holds, load each drawable with the
 * context theme, apply a color filter, then store the drawables into the editor. Any exception is
 * logged and swallowed.
 */
package com.ralvavan.framework.utils.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

public class EditTextUtils {

    // Tints cursor and selection handles through reflection on hidden TextView/Editor fields.
    public static void setCursorDrawableColor(EditText editText, int color) {
        try {
            // The editor object holds the drawables used for drawing; if the view has no editor,
            // editor is null and the next lookup throws into the catch below.
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);

            Class<?> clazz = editor.getClass();
            // All field lookups happen before any write, so a missing field leaves the view
            // untouched.
            Field fCursorDrawable = clazz.getDeclaredField("mCursorDrawable");
            Field fHandleLeft = clazz.getDeclaredField("mSelectHandleLeft");
            Field fHandleRight = clazz.getDeclaredField("mSelectHandleRight");
            Field fHandleCenter = clazz.getDeclaredField("mSelectHandleCenter");

            fCursorDrawable.setAccessible(true);
            fHandleLeft.setAccessible(true);
            fHandleRight.setAccessible(true);
            fHandleCenter.setAccessible(true);

            Field drawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
            Field drawableLeftResField = TextView.class.getDeclaredField("mTextSelectHandleLeftRes");
            Field drawableRightResField = TextView.class.getDeclaredField("mTextSelectHandleRightRes");
            Field drawableCenterResField = TextView.class.getDeclaredField("mTextSelectHandleRes");


            drawableResField.setAccessible(true);
            drawableLeftResField.setAccessible(true);
            drawableRightResField.setAccessible(true);
            drawableCenterResField.setAccessible(true);

            int drawableResId = drawableResField.getInt(editText);
            int drawableLeftResId = drawableLeftResField.getInt(editText);
            int drawableRightResId = drawableRightResField.getInt(editText);
            int drawableCenterResId = drawableCenterResField.getInt(editText);

            // The cursor field is set to a two-element array; both entries load from the same
            // cursor resource and get the same tint.
            Drawable[] drawables = new Drawable[2];
            drawables[0] = editText.getContext().getResources().getDrawable(drawableResId, editText.getContext().getTheme());
            drawables[1] = editText.getContext().getResources().getDrawable(drawableResId, editText.getContext().getTheme());
            // SRC_ATOP paints the color only over the drawable's opaque pixels, so the shape is
            // kept.
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            fCursorDrawable.set(editor, drawables);

            Drawable drawable = editText.getContext().getResources().getDrawable(drawableLeftResId, editText.getContext().getTheme());
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            fHandleLeft.set(editor, drawable);

            drawable = editText.getContext().getResources().getDrawable(drawableRightResId, editText.getContext().getTheme());
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            fHandleRight.set(editor, drawable);

            drawable = editText.getContext().getResources().getDrawable(drawableCenterResId, editText.getContext().getTheme());
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            fHandleCenter.set(editor, drawable);
        } catch (Exception ignored) {
            Log.w("EditTextUtils", "Cannot change color in EditText.");
            ignored.printStackTrace();
        }
    }
}
