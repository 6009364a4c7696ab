package com.ralvavan.dp.kioskwidgets.debug;

import java.util.List;

/**
 * Gives the columns shown now and takes the columns chosen in a {@link ColumnChoiceDialog}.
 */
public interface ColumnChoiceProvider<E> extends OnMultipleChoiceResultListener<E> {

    List<E> provideShownColumn();
}
