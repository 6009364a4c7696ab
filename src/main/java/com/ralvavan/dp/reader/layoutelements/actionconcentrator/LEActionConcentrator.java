/*
 * Layout element that runs lists of actions from its description when it receives a generic
 * action, either at once or after a delay. executeGenAction makes sure the parser is built and run
 * on the main looper thread, posting through _handler when called from another thread. The parser
 * gets this element as its executor and _currentThreadExecutor to run on.
 * executeGenericParserResult then hands each parsed ActionData to executeActionData, which looks
 * up the action list by action id. Delayed runs are tracked in _runnableList so onUnload can
 * cancel them.
 */
package com.ralvavan.dp.reader.layoutelements.actionconcentrator;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LEDefault;
import com.ralvavan.dp.reader.layoutelements.actionconcentrator.LEActionConcentratorGenActionParser.ActionData;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEActionConcentratorDescription;
import com.ralvavan.utils.os.CurrentThreadExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @LayoutElement Action concentrator
 */
public class LEActionConcentrator extends LEDefault implements IGenActionExecutor<ActionData>
{
    /**
     * Shared by every parser this element creates; each parse is started on it from inside the
     * runnable in executeGenAction.
     */
    CurrentThreadExecutor _currentThreadExecutor;
    /**
     * Holds delayed runnables not yet run. The copy-on-write list lets onUnload iterate a snapshot
     * while a running runnable removes itself.
     */
    CopyOnWriteArrayList<Runnable> _runnableList;

    /**
     * Constructor with context in parameter.
     *
     * @param context : context used to create this layout element.
     */
    public LEActionConcentrator(Context context)
    {
        super(context);
        _currentThreadExecutor = new CurrentThreadExecutor();
        _runnableList = new CopyOnWriteArrayList<Runnable>();
    }

    /**
     * A null ActionData, or an id with no actions or an empty list, does nothing. A delay above
     * zero defers the whole list, and zero or less performs it now.
     */
    public void executeActionData(final ActionData actionData)
    {
        if (actionData != null)
        {
            final LEActionConcentratorDescription description = (LEActionConcentratorDescription) getLayoutElementDescription();
            final List<AveActionDescription> actionList = description.getAveActionsList(actionData.getActionId());
            if (actionList != null && !actionList.isEmpty())
            {
                if (actionData.getActionDelay() > 0)
                {
                    final Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Removes itself before performing, so the list only holds runnables
                            // still waiting.
                            _runnableList.remove(this);
                            performOnAveActions(actionList);
                        }
                    };

                    _runnableList.add(runnable);
                    // The delay is in seconds, so a delay of 2 posts the runnable 2000 ms later.
                    _handler.postDelayed(runnable, actionData.getActionDelay() * 1000);
                }
                else
                {
                    performOnAveActions(actionList);
                }
            }
        }
    }

    /**
     * Execute an action.
     *
     * @param view          AbstractLayoutElement which perform the genAction.
     * @param genericAction AveGenAction to be executed
     */
    @Override
    public void executeGenAction(View view, AveGenAction genericAction)
    {
        executeGenAction(genericAction);
    }

    @Override
    public void executeGenAction(final AveGenAction genericAction)
    {
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                LEActionConcentratorGenActionParser parser = new LEActionConcentratorGenActionParser(genericAction);
                parser.setIGenActionExecutor(LEActionConcentrator.this);
                parser.executeOnExecutor(_currentThreadExecutor);
            }
        };

        // Off the main thread the parse is posted to _handler. On it, the parse runs inline.
        if (Looper.getMainLooper() != Looper.myLooper())
        {
            _handler.post(runnable);
        }
        else
        {
            runnable.run();
        }
    }

    @Override
    public void executeGenericParserResult(AveGenAction genericAction, List<ActionData> actionDataList)
    {
        // A null or empty result list is ignored. Entries are handled in list order, each with its
        // own delay.
        if (actionDataList != null && actionDataList.size() > 0)
        {
            for (ActionData actionData : actionDataList)
            {
                executeActionData(actionData);
            }
        }
    }

    @Override
    public void onUnload()
    {
        super.onUnload();

        // Cancels every runnable still waiting, so no delayed actions fire after unload.
        for (Runnable runnable : _runnableList)
        {
            _handler.removeCallbacks(runnable);
        }
    }
}
