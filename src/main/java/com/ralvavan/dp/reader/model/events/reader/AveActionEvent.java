package com.ralvavan.dp.reader.model.events.reader;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

/**
 * Posted for every action the reader executes.
 */
public class AveActionEvent extends ReaderEvent
{
    protected AveActionDescription _action;

    public AveActionEvent(AveActionDescription action)
    {
        _action = action;
    }
}
