/*
 * Acts as an invisible layout element that holds a set of boolean triggers in its description and
 * fires the description's triggered action when one of them changes. A generic action named
 * "changeTriggerValue" is parsed on the element's handler. The parser reports back through
 * executeGenericParserResult, because this element is set as its executor. Each result row there
 * sets all triggers, one trigger by index, or one by name. When the description is persistent,
 * trigger values are saved to and restored from LEPersistance under the key "triggers_value";
 * otherwise they are reinitialised on restore.
 */
package com.ralvavan.dp.reader.layoutelements.multitrigger;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEMultiTriggerDescription;

import java.util.List;
import java.util.Map;

public class LEMultiTrigger extends LayoutElement<LEMultiTriggerDescription> implements IGenActionExecutor<Map<String,String>> {


    public LEMultiTrigger(Context context) {
        super(context);
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;  //No event here.
    }

    @Override
    public void onPreload() {
        // Colour 0 is fully transparent, and with no content to fetch the element reports itself
        // loaded at once.
        setBackgroundColor(0);
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onUnload() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    protected void onRestoreLEState() {
        super.onRestoreLEState();
        // A non-persistent description starts from its initial trigger values on every restore. A
        // persistent one reads back the string written by onSaveLEState, with "" when no entry
        // exists yet.
        if(!_layoutElementDescription.isPersistent()) {
            _layoutElementDescription.initTriggers();
        } else {
            String data = LEPersistance.getInstance().getLEEntry(_layoutElementDescription.getID(), "triggers_value", "");
            _layoutElementDescription.initTriggersFromPersistance(data);
        }
    }

    @Override
    protected boolean onSaveLEState() {

        if(_layoutElementDescription.isPersistent()) {
            // Stored under the same ID and key that onRestoreLEState reads, so the two must stay
            // in step.
            LEPersistance.getInstance().addLEEntry(_layoutElementDescription.getID(),"triggers_value",_layoutElementDescription.getTriggersDataForPersistance());
        }
        return super.onSaveLEState();
    }

    @Override
    public void executeGenAction(View view, final AveGenAction genericAction) {
        executeGenAction(genericAction);
    }

    @Override
    public void executeGenAction(final AveGenAction genericAction) {

        // Any other action name is ignored. The parser is built and run inside the posted
        // runnable, so parsing happens on the handler's thread.
        if(genericAction.getActionName().equals("changeTriggerValue")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    LEMultiTriggerGenActionParser parser = new LEMultiTriggerGenActionParser(genericAction);
                    parser.setIGenActionExecutor(LEMultiTrigger.this);
                    parser.execute();
                }
            };
            _handler.post(r);

        }
    }

    @Override
    public void executeGenericParserResult(AveGenAction action, List<Map<String, String>> result) {

        // Each map is one requested change. For example, {typeId:
        // "local.identifyTriggerWithIndex", index: "2", value: "true"} calls setTriggerValue(2,
        // true). Rows without a typeId are skipped, and an unknown typeId leaves triggerHasChanged
        // false, so nothing fires.
        for(Map<String,String> variables: result) {
            //check to change value:
            String type = variables.get("typeId");
            LEMultiTriggerDescription description = getLayoutElementDescription();
            if(type == null) continue;

            boolean triggerHasChanged = false;

            if(type.equals("local.identifyTriggerAll")) {
                triggerHasChanged = description.setTriggersValue(Constants.parseBoolean(variables.get("value")));

            } else if(type.equals("local.identifyTriggerWithIndex")) {
                triggerHasChanged = description.setTriggerValue(Constants.parseInt(variables.get("index")), Constants.parseBoolean(variables.get("value")));

            } else if(type.equals("local.identifyTriggerWithName")) {
                triggerHasChanged = description.setTriggerValue(variables.get("name"), Constants.parseBoolean(variables.get("value")));
            }

            //Trigger action if necessary:

            if(triggerHasChanged) {
                // Fires once for each row that reports a change, so a result with three changing
                // rows performs the triggered action three times.
                performOnAveActions(description.getTriggeredAction());
            }

        }
    }
}
