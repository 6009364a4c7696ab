package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveGenAction;

import java.util.List;

/**
 * A layout element that runs generic actions: their data is parsed in the background and handed
 * back as a list of results.
 */
public interface IGenActionExecutor<R> {
    void executeGenAction(View sender, AveGenAction genericAction);

    void executeGenAction(AveGenAction genericAction);

    void executeGenericParserResult(AveGenAction genericAction, List<R> result);
}
