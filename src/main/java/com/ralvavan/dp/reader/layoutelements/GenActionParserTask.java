/*
 * Base for background tasks that turn an AveGenAction into a list of results in doInBackground,
 * then pass the action and that list to the executor given through setIGenActionExecutor.
 */
package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.utils.os.Task;

import java.util.List;

public abstract class GenActionParserTask<R> extends Task<AveGenAction, List<R>> {

    private IGenActionExecutor<R> _executor;

    public GenActionParserTask(AveGenAction data) {
        super(data);
    }

    @Override
    public abstract List<R> doInBackground();

    @Override
    public void postExecute(List<R> result) {
        // setIGenActionExecutor must be called before the task finishes, because _executor is used
        // here with no null check.
        _executor.executeGenericParserResult(_data, result);
    }

    public void setIGenActionExecutor(IGenActionExecutor<R> executor) {
        _executor = executor;
    }

}
