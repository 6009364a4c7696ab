/*
 * Creates the reflow popup, title bar and button menu bar for a reader view, and gives the rest of
 * the reader one place to show, hide, enable and retitle them. Each of its actions forwards to one
 * of those three objects. The reader bar manager is only stored here so it can be read back.
 */
package com.ralvavan.dp.reader.reflow;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.ReflowSettings;
import com.ralvavan.utils.DisplayStateType;

/**
 * Class used to initialize the three components of the reflow mode (the popup, the title, the buttonmenubar)
 */
public class ReflowManager {
    private ReflowButtonMenuBar.BarManager _readerBarManager;
    private ReaderActivity _controller;
    private ReflowPopup _reflowPopup;
    private ReflowButtonMenuBar _reflowButtonMenuBar;
    private ReflowTitleBar _reflowTitleBar;
    private AVEDocument _aveDoc;
    private ReaderView _readerView;

    public ReflowManager(ReaderActivity controller, ReaderView readerView, AVEDocument aveDoc, ReflowButtonMenuBar.BarManager readerBarManager) {
        _controller = controller;
        _readerView = readerView;
        _readerBarManager = readerBarManager;

        _aveDoc = aveDoc;

        // All three components are built eagerly, and the menu bar receives this manager.
        _reflowPopup = new ReflowPopup(controller, readerView);
        _reflowTitleBar = new ReflowTitleBar(_controller, _readerView);
        _reflowButtonMenuBar = new ReflowButtonMenuBar(_controller, _readerView, this);
    }

    public void enableButtonMenuBar(boolean enable) {
        _reflowButtonMenuBar.enableButton(enable);
    }

    public void enablePopupSpinner(boolean enable) {
        _reflowPopup.enableSpinner(enable);
    }

    public void enableTitleBar(boolean enable) {
        _reflowTitleBar.enableTitleBar(enable);
    }

    public ReflowButtonMenuBar.BarManager getReaderBarManager() {
        return _readerBarManager;
    }

    public ReflowPopup getReflowPopup() {
        return _reflowPopup;
    }

    public ReflowTitleBar getReflowTitleBar() {
        return _reflowTitleBar;
    }

    public void hideBrowserBar(DisplayStateType displayStateType) {
        _reflowButtonMenuBar.hideBrowserBar(displayStateType);
    }

    public void removeReflowPopup() {
        _reflowPopup.removeReflowPopup();
    }

    /**
     * Sets only the popup's title. The title bar's text is set separately through setTitleBarText.
     */
    public void setPopupTitle(String title) {
        _reflowPopup.setTitle(title);
    }

    public void setReaderBarManager(ReflowButtonMenuBar.BarManager barManager) {
        _readerBarManager = barManager;
    }

    /**
     * The popup listener is registered only when the document's reading mode is reflow mode.
     */
    public void setReflowManagerListener(OnReflowPopupListener reflowPopupListener, OnReflowTitleBarListener reflowTitleBarListener) {
        if (_aveDoc.getReflowSettings().getReadingMode() == ReflowSettings.REFLOW_MODE)
            _reflowPopup.setOnReflowPopupListener(reflowPopupListener);
    }

    /**
     * Replaces the bar that enableTitleBar and setTitleBarText act on.
     */
    public void setReflowTitleBar(ReflowTitleBar reflowTitleBar) {
        _reflowTitleBar = reflowTitleBar;
    }

    public void setTitleBarText(String title) {
        _reflowTitleBar.setText(title);
    }

    public void showBrowserBar(DisplayStateType displayStateType) {
        _reflowButtonMenuBar.showBrowserBar(displayStateType);
    }

}
