/*
 * Builds a vertical list of text swatches in code, one per theme attribute name, with the resolved
 * colour as background and its ARGB hex as text.
 */
package com.ralvavan.utils.debug;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Debug screen: the theme's highlight colours (primary, dark primary, accent), one swatch each.
 */
public class MaterialColorHightlightDebugActivity extends Activity {

    private static final String[] NAMES = {"colorPrimary", "colorPrimaryDark", "colorAccent"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (String name : NAMES) {
            TextView swatch = new TextView(this);
            // The attribute is looked up by name in the app's own package; 0 or a failed resolve
            // gives the "(not set)" row, with no colour.
            int attr = getResources().getIdentifier(name, "attr", getPackageName());
            TypedValue value = new TypedValue();
            if (attr != 0 && getTheme().resolveAttribute(attr, value, true)) {
                swatch.setBackgroundColor(value.data);
                // %08X prints all eight hex digits of the ARGB int, e.g. opaque black as
                // #FF000000.
                swatch.setText(String.format("%s #%08X", name, value.data));
            } else {
                swatch.setText(name + " (not set)");
            }
            swatch.setPadding(32, 48, 32, 48);
            list.addView(swatch);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
