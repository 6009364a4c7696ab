/*
 * Supplies the reader overlay with its action buttons, picking the layout from the open document.
 * When the document has a bookmark description, onCreateView builds a full-size container with one
 * quick-action toggle button driven by a BookmarkActionButtonPresenter. Otherwise it inflates the
 * action-buttons layout, drives it with an ActionButtonsPresenter and registers that presenter on
 * the shared event bus. onCreateView must run before the other callbacks, and onReaderFinish
 * undoes the bus registration and drops every reference.
 */
package com.ralvavan.dp.reader.overlay;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.quickaction.ActionButtonsPresenter;
import com.ralvavan.dp.reader.gui.quickaction.BookmarkActionButtonPresenter;
import com.ralvavan.dp.reader.gui.quickaction.IActionButtonsView;
import com.ralvavan.dp.reader.gui.quickaction.QuickActionButtonFactory;
import com.ralvavan.dp.reader.gui.quickaction.QuickActionButtonView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.square.BusProvider;

public class ActionButtonOverlayViewFactory implements OverlayView.OverlayController {

    /**
     * Set only in the inflated-layout branch, and the only object here that is registered on the
     * bus.
     */
    ActionButtonsPresenter _actionButtonsPresenter;

    BookmarkActionButtonPresenter _bookmarkActionButtonPresenter;

    View _contents;

    @Override
    public void onApplyReaderInsets(Rect insets) {
        // Do nothing
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
        // Only the inflated layout can take a theme. The plain RelativeLayout of the bookmark
        // branch is not an IActionButtonsView, and after onReaderFinish the null field also fails
        // this check.
        if (_contents instanceof IActionButtonsView) {
            ((IActionButtonsView) _contents).applyReaderTheme(theme);
        }
    }

    @Override
    public @NonNull
    View onCreateView(AVEReaderContext aveReaderContext, ViewGroup container) {

        // The context must be a ReaderActivity; any other context throws ClassCastException here.
        ReaderActivity readerActivity = (ReaderActivity) aveReaderContext;

        ReaderView readerView = readerActivity.getReaderView();
        AVEDocument ad = readerView.getAveDocument();

        if (ad.getBookmarkDescription() != null) {
            RelativeLayout contents = new RelativeLayout(aveReaderContext);

            final QuickActionButtonView toggleButton = QuickActionButtonFactory.create(aveReaderContext,
                    ad.getBookmarkDescription().getQuickActionButtonDescription());
            contents.addView(toggleButton);
            _bookmarkActionButtonPresenter = new BookmarkActionButtonPresenter(aveReaderContext, ad.getAnnotationsManager(),
                    readerView, toggleButton);

            // Fills the FrameLayout overlay, so a touch anywhere over the page reaches the
            // listener below.
            contents.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            contents.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    toggleButton.show();
                    // Returning false leaves the touch unconsumed, so it can still reach the views
                    // under the overlay while the button is revealed.
                    return false;
                }
            });

            _contents = contents;
        } else {

            // attachToRoot is false because the container only supplies layout parameters and the
            // caller adds the returned view. The layout's root must implement IActionButtonsView
            // for the cast below.
            this._contents = LayoutInflater.from(aveReaderContext).inflate(R.layout.afdpreader_layout_action_buttons, container, false);
            _actionButtonsPresenter = new ActionButtonsPresenter(aveReaderContext, ad.getAnnotationsManager(), readerView,
                    (IActionButtonsView) _contents);

            BusProvider.getInstance().register(_actionButtonsPresenter);
        }

        return _contents;
    }

    @Override
    public void onReaderFinish() {

        if (_actionButtonsPresenter != null) {
            BusProvider.getInstance().unregister(_actionButtonsPresenter);
            _actionButtonsPresenter.clearListeners();
        }

        // The bookmark presenter was never put on the bus, so it is only dropped.
        _bookmarkActionButtonPresenter = null;
        _actionButtonsPresenter = null;
        _contents = null;
    }

}
