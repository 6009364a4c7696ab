/*
 * Turns a generic action's actionData entries into action list ids with delays. It reuses
 * GenActionDataParser on the calling thread instead of starting another task.
 */
package com.ralvavan.dp.reader.layoutelements.actionconcentrator;

import com.ralvavan.dp.reader.layoutelements.GenActionDataParser;
import com.ralvavan.dp.reader.layoutelements.GenActionParserTask;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveGenAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads which action list of the concentrator a generic action runs, and after how many seconds.
 */
public class LEActionConcentratorGenActionParser extends GenActionParserTask<LEActionConcentratorGenActionParser.ActionData> {

    public LEActionConcentratorGenActionParser(AveGenAction data) {
        super(data);
    }

    @Override
    public List<ActionData> doInBackground() {
        List<ActionData> result = new ArrayList<ActionData>();
        // XML that cannot be read yields no entries, and so an empty list.
        for (Map<String, String> data : new GenActionDataParser(_data).doInBackground()) {
            // actionId wins over id when both are set, and an entry with neither is skipped. For
            // example, actionId="a" id="b" delay="3" gives ActionData("a", 3).
            String actionId = data.get("actionId") != null ? data.get("actionId") : data.get("id");
            if (actionId != null) {
                // Without a delay attribute the list runs after 0 seconds; the results keep
                // document order.
                result.add(new ActionData(actionId, data.get("delay") != null ? Constants.parseInt(data.get("delay")) : 0));
            }
        }
        return result;
    }

    /**
     * One action list to run: its id and its delay in seconds.
     */
    public static class ActionData {

        private final String _actionId;
        private final int _actionDelay;

        public ActionData(String actionId, int actionDelay) {
            _actionId = actionId;
            _actionDelay = actionDelay;
        }

        public String getActionId() {
            return _actionId;
        }

        public int getActionDelay() {
            return _actionDelay;
        }
    }
}
