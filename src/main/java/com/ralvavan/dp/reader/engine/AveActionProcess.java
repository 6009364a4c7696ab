/*
 * Base for action handlers. Subclasses implement the three-argument process. Callers use the
 * four-argument overload, which first reports the action on the event bus when the context is an
 * AVEReaderContext and then delegates to it. beginProcess and endProcess are empty hooks that
 * subclasses may override.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;

abstract class AveActionProcess
{

    public abstract void process(final Context context, final LayoutElement<?> element, final AveActionDescription actionDescription);

    public void beginProcess(final Context context, final AveActionDescription actionDescription)
    {
    }

    public void endProcess(final Context context, final AveActionDescription actionDescription)
    {
    }

    public void process(final Context context, View textureView, final LayoutElement<?> element, final AveActionDescription actionDescription)
    {
        if (context instanceof AVEReaderContext)
        {
            EventBusUtils.dispatchLEEvent((AVEReaderContext) context, 1055,
                    element.getLayoutElementDescription(), actionDescription);
        }

        // This runs whether or not the event was sent. textureView is not passed on to the
        // subclass.
        process(context, element, actionDescription);

    }

}
