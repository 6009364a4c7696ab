/*
 * Web-view-based layout element that turns generic actions into motion-composer actions and runs
 * them. executeGenAction posts a runnable to _handler, and that runnable builds a
 * LEMotionComposerGenActionParser and executes it. The parser's result reaches
 * executeGenericParserResultWrapper through the registered executor. The wrapper dispatches each
 * parsed action by type: 0 runs a named composition list from the description, 1 runs the
 * description's will-appear actions, and any other type evaluates the action's JavaScript in the
 * web view. The list and appear paths are themselves posted to _handler, so they run after the
 * current message rather than inline.
 */
package com.ralvavan.dp.reader.layoutelements.motioncomposer;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MCActionCall;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MotionComposerAction;
import com.ralvavan.dp.reader.model.layoutelements.LEMotionComposerDescription;
import com.ralvavan.framework.utils.view.AQViewUtils;

import java.util.List;

public class LEMotionComposer extends LEWebView {

    private static final String LOG_TAG = "LEMotionComposer";

    private boolean _readyToDisplay = false;

    public LEMotionComposer(Context context) {
        super(context);
    }

    /**
     * Reads the will-appear actions only when the posted runnable executes, so it sees the
     * description current at that time; a null list runs nothing.
     */
    private void callAppearActions() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                List<AveActionDescription> willAppearActions = ((LEMotionComposerDescription) getLayoutElementDescription()).getWillAppearActions();

                if (willAppearActions != null) {
                    performOnAveActions(willAppearActions);
                }
            }
        };

        _handler.post(r);
    }

    /**
     * Looks up the composition list by the id the parser stored in the MCActionCall; an id that
     * yields null runs nothing.
     */
    private void executeActionsList(final MCActionCall action) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                List<AveActionDescription> actions = ((LEMotionComposerDescription) getLayoutElementDescription()).getCompositionList(action.getListIdToExecute());

                if (actions != null) {
                    performOnAveActions(actions);
                }
            }
        };

        _handler.post(r);

    }

    @Override
    public void executeGenAction(View v, AveGenAction action) {
        // The view argument is ignored; both overloads follow the same path.
        executeGenAction(action);
    }

    @Override
    public void executeGenAction(final AveGenAction genericAction) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                LEMotionComposerGenActionParser task = new LEMotionComposerGenActionParser(genericAction);
                task.setIGenActionExecutor(new IGenActionExecutor<MotionComposerAction>() {

                    @Override
                    public void executeGenAction(View v, AveGenAction action) {
                        executeGenAction(action);
                    }

                    @Override
                    public void executeGenAction(AveGenAction genericAction) {

                    }

                    @Override
                    public void executeGenericParserResult(AveGenAction genericAction, List<MotionComposerAction> actions) {
                        // Parsed actions come back through this callback and are handed to the
                        // wrapper together with the original generic action.
                        executeGenericParserResultWrapper(genericAction, actions);
                    }
                });
                task.execute();
            }
        };

        _handler.post(r);
    }

    public void executeGenericParserResultWrapper(AveActionDescription actionDescription, List<MotionComposerAction> actions) {
        // A null list is skipped; actions are dispatched in list order, but types 0 and 1 only
        // post their work to _handler and return immediately.
        if (actions != null) {
            int typeAction;
            for (MotionComposerAction action : actions) {
                typeAction = action.getTypeAction();
                switch (typeAction) {
                    case 0:
                        // Type 0 actions are cast to MCActionCall, which carries the list id.
                        executeActionsList((MCActionCall) action);
                        break;
                    case 1:
                        callAppearActions();
                        break;
                    default:
                        //generic call
                        AQViewUtils.evaluateJavascript(this._webView, action.getJSAction());
                        break;
                }
            }
        }
    }

}
