/*
 * Resolves a view's layout direction to LTR or RTL for views implementing
 * LayoutDirectionViewCompat; any other view resolves to LTR.
 */
package com.ralvavan.framework.utils.view;

import android.view.View;

public class LayoutDirectionCompat {

    public interface LayoutDirectionViewCompat {
        Directions getLayoutDirectionCompat();

        void setLayoutDirectionCompat(Directions layoutDirection);
    }

    public enum Directions {LTR, RTL, INHERIT, LOCALE}

    public static Directions resolveLayoutDirection(View view, Directions layoutDirection) {
        if (LayoutDirectionViewCompat.class.isInstance(view)) {

            LayoutDirectionViewCompat layoutDirectionView = ((LayoutDirectionViewCompat) view);

            // A null argument means the view's own setting; a given value overrides it.
            Directions directions = layoutDirection == null ? layoutDirectionView.getLayoutDirectionCompat() : layoutDirection;

            int layoutDirectionInt = directions.ordinal();
            int inheritInt = Directions.INHERIT.ordinal();
            if (directions == Directions.LOCALE) {
                return Directions.LTR;

            } else if (directions == Directions.INHERIT && view.getParent() instanceof View) {
                // INHERIT asks the parent with null, so the parent's own setting decides; LOCALE,
                // or INHERIT with no View parent, yields LTR. Example: an INHERIT child under an
                // RTL parent gives RTL.
                return resolveLayoutDirection((View)view.getParent(), null);
            } else if (layoutDirectionInt == inheritInt) {
                return Directions.LTR;
            } else {
                return directions;
            }

        } else {
            return Directions.LTR;
        }
    }
}
