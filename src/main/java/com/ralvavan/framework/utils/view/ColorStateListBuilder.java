package com.ralvavan.framework.utils.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is useful to create a selector new StateListDrawable:
 * {@link #buildDrawable()}
 * or a ColorStateList: {@link #build()}
 * Append a color depending of a set of states.
 *
 * <pre>
 * ColorStateListBuilder builder = new ColorStateListBuilder();
 * builder.append(Color.RED, SELECTED, ENABLED);
 * builder.append(Color.BLUE, UNSELECTED, ENABLED);
 * ColorStateList list = builder.build();
 * </pre>
 */
public class  ColorStateListBuilder {

    //Enabled => means a layout component is active
    public static final int[] ENABLED = {android.R.attr.state_enabled};
    /**
     * A negative attribute id means "state must be absent". ColorStateList and StateListDrawable
     * both read it this way.
     */
    public static final int[] DISABLED = {-android.R.attr.state_enabled};

    //Focused => means a layout component is on focus
    public static final int[] FOCUSED = {android.R.attr.state_focused};
    public static final int[] UNFOCUSED = {-android.R.attr.state_focused};

    //Activated => means layout component has been activated
    public static final int[] ACTIVATED = {android.R.attr.state_activated};
    public static final int[] DEACTIVATED = {-android.R.attr.state_activated};

    // Pressed => means a layout component is pressed
    public static final int[] PRESSED = {android.R.attr.state_pressed};
    public static final int[] UNPRESSED = {-android.R.attr.state_pressed};

    //Checked => means a layout component is actually checked by the user
    public static final int[] CHECKED = {android.R.attr.state_checked};
    public static final int[] UNCHECKED = {-android.R.attr.state_checked};

    //Select => means a layout component is actually selected by the user
    public static final int[] SELECTED = {android.R.attr.state_selected};
    public static final int[] UNSELECTED = {-android.R.attr.state_selected};

    /**
     * Order matters: the first item whose states match is used. Append specific combinations
     * before general ones. An item with no states matches everything, so it belongs last.
     */
    List<Item> _items = new ArrayList<>();

    /**
     * This method appends the different states and the corresponding color.
     * For example, a color matching selected && enabled && checked:
     * builder.append(color, SELECTED, ENABLED, CHECKED);
     *
     * @param color which corresponding to the needed states
     * @param states different needed states in integer
     */
    public void append(@ColorInt final int color, int[] ...states){
        // Flattens the groups into one array. For example, append(c, SELECTED, ENABLED) yields
        // {state_selected, state_enabled}, and no groups yields an empty array.
        int length = 0;
        for (int[] state : states) {
            length = length + state.length;
        }
        int[] array = new int[length];
        int i = 0;
        for (int[] state : states) {
            System.arraycopy(state, 0, array, i, state.length);
            i = i + state.length;
        }

        // Each call adds a new item. Duplicate state sets are kept, and the earlier one wins.
        _items.add(new Item() {{
            this._color = color;
            this._states = array;
        }});
    }

    /**
     * This method return a new StateListDrawable
     *
     * @return a new StateListDrawable
     */
    @NonNull
    public StateListDrawable buildDrawable() {
        StateListDrawable statesDrawable = new StateListDrawable();

        for (Item item : _items) {
            // Each item gets its own ColorDrawable.
            statesDrawable.addState(item._states, new ColorDrawable(item._color));
        }
        return statesDrawable;
    }

    /**
     * This method return a new ColorStateList
     *
     * @return a new ColorStateList
     */
    @NonNull
    public ColorStateList build() {

        // An empty builder produces an empty ColorStateList.
        int size = _items.size();

        int[][] states = new int[size][];
        int[] colors = new int[size];

        for (int i = 0; i < size; i++) {
            final Item item = _items.get(i);
            states[i] = item._states;
            colors[i] = item._color;
        }

        return new ColorStateList(states, colors);
    }

    @Nullable
    public Drawable applyTint(@NonNull final Drawable drawable) {
        // wrap may return a different object, so callers must use the returned drawable rather
        // than the argument.
        Drawable imgContent = DrawableCompat.wrap(drawable);
        // A new list is built from the items present at this call.
        ColorStateList colorSelector = this.build();
        DrawableCompat.setTintList(imgContent, colorSelector);
        return imgContent;
    }

    static class Item {
        int[] _states;
        int _color;
    }

}
