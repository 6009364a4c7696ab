/*
 * Factory returning a ProgressionOverlay for each page; that overlay wraps one
 * PageProgressionOverlayView and keeps it pointed at the same page model as itself.
 */
package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.content.Context;

import com.ralvavan.dp.reader.model.Page;

/**
 * The default page overlay: the page's download progression.
 */
public class DefaultLayoutPagerPageOverlayFactory implements ILayoutPagerPageOverlayFactory {

    @Override
    public AbsLayoutPagerPageOverlay createLayoutPagerPageOverlay(Context context, Page model) {
        return new ProgressionOverlay(context, model);
    }

    static class ProgressionOverlay extends AbsLayoutPagerPageOverlay {
        private final PageProgressionOverlayView _progressionView;

        ProgressionOverlay(Context context, Page model) {
            super(context, model);
            // Built with false as its second argument, added as a child, and only then given the
            // model.
            _progressionView = new PageProgressionOverlayView(context, false);
            addView(_progressionView);
            _progressionView.setModel(model);
        }

        /**
         * destroy only unbinds the progression view's page-properties listener; the view itself
         * remains a child of the overlay.
         */
        @Override
        public void destroy() {
            _progressionView.unbindPagePropertiesListener();
        }

        @Override
        public void setModel(Page model) {
            // Updates both the overlay's own _model and the progression view, so the two always
            // show the same page.
            _model = model;
            _progressionView.setModel(model);
        }
    }
}
