/*
 * List row view that shows one highscore. It is a horizontal layout holding a name text view and a
 * right-aligned score text view. The views are built once in the constructor and refilled by
 * updateModel each time the row is bound to a Highscore.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.model.Highscore;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.adapter.AFItem;

public class HighscoreItem extends AFItem<Highscore> {

    TextView _nameView;
    TextView _scoreView;

    /**
     * ==========================
     * Constructors
     * ==========================
     */

    public HighscoreItem(Context context) {
        super(context);
        // Builds the child views once; updateModel relies on them being non-null.
        buildUI();
    }

    /**
     * ==========================
     * UI
     * ==========================
     */

    private void buildUI() {
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.HORIZONTAL);
        // These padding values are raw pixels, unlike the dip-converted margin below.
        setPadding(5, 5, 5, 5);

        _nameView = new TextView(getContext());
        _nameView.setTextSize(18);
        _scoreView = new TextView(getContext());
        // The score view takes MATCH_PARENT width, so right gravity pushes the number to the row's
        // right edge, with a 10 dip margin from it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, Pixels.convertDipsToPixels(10), 0);
        _scoreView.setLayoutParams(params);
        _scoreView.setGravity(Gravity.RIGHT);
        _scoreView.setTextSize(18);

        addView(_nameView);
        addView(_scoreView);
    }

    /**
     * ==========================
     * General methods
     * ==========================
     */

    @Override
    public void updateModel(Highscore model) {
        _nameView.setText(model.getName());
        _scoreView.setText(String.valueOf(model.getScore()));
    }
}
