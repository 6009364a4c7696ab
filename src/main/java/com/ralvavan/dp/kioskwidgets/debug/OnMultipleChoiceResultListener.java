package com.ralvavan.dp.kioskwidgets.debug;

import java.util.LinkedList;

/**
 * Receives the objects chosen in a {@link MultipleChoiceAlertDialog} when it closes.
 */
public interface OnMultipleChoiceResultListener<T> {

    void onMultipleChoiceResult(LinkedList<T> choosen);
}
