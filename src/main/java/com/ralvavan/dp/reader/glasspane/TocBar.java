/*
 * A glasspane bar that shows the document's table of contents as an expandable tree list in a
 * sliding panel. initView builds a TocView once, sets a TocContentAdapter over the top-level TOC
 * entries and keeps the adapter the list then reports. Fading in reattaches that adapter; fading
 * out collapses the panel and detaches it, so the list holds no adapter while hidden. Picking an
 * entry with no children goes through TocBarImplementation, which moves the reader to that
 * location and flips the glasspane's visibility.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.framework.utils.widgets.treelist.BaseTreeAdapter;
import com.ralvavan.framework.utils.widgets.treelist.TreeGlueAdapter;

import java.util.List;

public class TocBar extends Glasspane.GlasspaneBar {
    protected TocView _view;
    /**
     * Kept across fade cycles because onFadeOut sets the list's adapter to null and onFadeIn
     * restores this instance.
     */
    protected TreeGlueAdapter _adapter;
    public TocBar(Glasspane parent) {
        super(parent, 3, 0);
    }

    /**
     * Callback through which TocView reports a chosen location, so the view itself never touches
     * the reader.
     */
    public static interface TocBarImplementation {
        public abstract void goToLocation(ReaderLocation loc);
    }

    private TocBarImplementation buildImpl(Context context, final String title, final AVEDocument avedocument, final ReaderView readerView) {
        return new TocBarImplementation() {
            @Override
            public void goToLocation(final ReaderLocation location) {
                // A null location is ignored, so neither navigation nor the glasspane toggle
                // happens.
                if (location == null)
                    return;

                readerView.goToLocation(location, true);
                // After navigating, the glasspane's visibility is flipped with animation.
                _associatedGlasspane.toggleVisibilityWithAnimation();
            }
        };
    }

    @Override
    public boolean getBarState() {
        return _view.isShown();
    }

    @NonNull
    @Override
    public View getView() {
        return _view;
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, final String title, @NonNull AVEDocument avedocument, List<Reader> leReaders, @NonNull ReaderView readerView) {
        // Built once; later calls return the cached view and ignore the new document.
        if (_view == null) {
            _view = new TocView(context, buildImpl(context, title, avedocument, readerView));

            // Setup the adapter.
            _view._listView.setTreeAdapter(new TocContentAdapter(context, _view, avedocument.getTocContent().getChildren()));
            // After setTreeAdapter, the list's adapter is read back and cast to TreeGlueAdapter,
            // so onFadeIn can reattach this same instance.
            _adapter = (TreeGlueAdapter) _view._listView.getAdapter();

            // Setup the parent layout params.
            _view.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 42, GlasspaneLayout.LayoutParams.Position.CONTENT));
            // The panel content is at least 320 dips wide, converted to pixels.
            _view.setContentViewMinimumWidth(Pixels.convertDipsToPixels(320));
        }

        return _view;
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {

    }

    @Override
    public void onFadeIn(boolean fade) {
        if (_view != null) _view._listView.setAdapter(_adapter);
    }

    @Override
    public void onFadeOut(boolean fade) {
        if (_view != null) {
            _view.setState(false);
            _view._listView.setAdapter(null);
        }
    }

    @Override
    public void setFeatureState(boolean on, boolean animated, Object arg) {
        super.setFeatureState(on, animated, arg);
        // Unlike SideToolbarBar, the panel state follows on without checking for content, even for
        // an empty table of contents.
        _view.setState(on, animated);
    }
    
    /**
     * Adapter for one level of the TOC tree; abstractGetChildAdapter builds a new instance over an
     * entry's children with the depth it is given.
     */
    public static class TocContentAdapter extends BaseTreeAdapter<TocContent> {
        protected TocView _parent;
        protected Context _ctx;

        public TocContentAdapter(Context ctx, TocView container, List<TocContent> objects) {
            this(ctx, container, objects, 0);
        }

        TocContentAdapter(Context ctx, TocView container, List<TocContent> objects, int depth) {
            super(ctx, objects, depth);
            _ctx = ctx;
            _parent = container;
        }

        @Override
        public View abstractGetView(int absoluteIndex, int relativePos, View convertView, ViewGroup parent) {
            View v = convertView;

            // New rows are TocEntryView objects created as inner instances of the owning TocView,
            // so they share its colors and its list; recycled views are restyled through reuse.
            if (v == null)
                v = _parent.new TocEntryView(_ctx);

            ((TocView.TocEntryView) v).reuse(_boundItems.get(relativePos), absoluteIndex);

            return v;
        }

        @Override
        public BaseTreeAdapter<TocContent> abstractGetChildAdapter(int absoluteIndex, int depth) {
            return new TocContentAdapter (_ctx, _parent, _boundItems.get(absoluteIndex).getChildren(), depth);
        }
    }
}
