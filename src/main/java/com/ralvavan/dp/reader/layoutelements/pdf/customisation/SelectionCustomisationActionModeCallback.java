package com.ralvavan.dp.reader.layoutelements.pdf.customisation;

import android.support.v7.view.ActionMode;

/**
 * The action bar shown while a selection is customised; it reports to a customisation listener.
 */
public interface SelectionCustomisationActionModeCallback extends ActionMode.Callback {

    SelectionCustomisationListener getAnnotationCustomisationListener();

    void setAnnotationCustomisationListener(SelectionCustomisationListener customisationListener);
}
