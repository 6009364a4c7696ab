/*
 * Right-side sliding panel that fills the glasspane's content area for TableOfContentBar. When the
 * bar has a table of contents, the constructor builds the tree right away and registers a
 * TocAnnotationListener that rebuilds it once annotations load; otherwise the panel holds an empty
 * view.
 */
package com.pelnenex.gongchengshibaodian.reader.glasspane;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.glasspane.GlasspaneLayout;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;

class TocSlidingView extends SlidingView {

    final TableOfContentBar tocBar;

    TocSlidingView(TableOfContentBar bar, Context context) {
        super(context);
        tocBar = bar;
        setLayoutParams(new GlasspaneLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                GlasspaneLayout.LayoutParams.Position.CONTENT));
        setSlidingSide(Gravity.RIGHT);
        // The content width never drops below the glasspane's minimum sliding-panel size.
        setContentViewMinimumWidth(bar.getGlasspane().getMinSlidingPanelSize());

        if (tocBar.toc != null) {
            setContentView(tocBar.createContentView(getContext()));

            // The listener is registered only when a tree exists, since its rebuild calls
            // createContentView, which needs toc.
            tocBar.annotationService.addListener(new TocAnnotationListener((this)));
        } else {
            // case when there is no TOC features, we just let an empty view.
            setContentView(new View(tocBar.context));
        }
    }
}
