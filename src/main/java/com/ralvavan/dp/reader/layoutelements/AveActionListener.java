package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * Told of the actions a view (a layout element, a bar button) triggers.
 */
public interface AveActionListener {
    void onAveActionHappened(View sender, AveActionDescription action);

    void onAveActionsHappened(View sender, List<AveActionDescription> actions);
}
