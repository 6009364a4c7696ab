/*
 * Runs a spot-the-differences game on a sub-layout element. Two sub-layouts named from the
 * element's ID are bound to each other, and each hidden spot and its "-CLONE" counterpart get
 * one-shot tap actions. Those actions show a marker image, run the spot's own actions, then fire a
 * "notifySpotDifferences" generic action. Call order matters: onPreload casts the description,
 * counts spots and builds the notify action; onStart then creates the ignore list, binds the
 * layouts, wires the spots and shows the remaining count. Incoming generic actions are filtered
 * per spot, parsed on the handler, and then either counted as finds or used to reset the game.
 */
package com.ralvavan.dp.reader.layoutelements.spotdifferences;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.GenActionDataParser;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionBindSubLayout;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionSetImageFileSource;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LESpotDifferencesDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LESpotDifferences extends LESubLayout implements IGenActionExecutor<Map<String, String>> {

    /**
     * Set in onPreload; every other method reads IDs, spots, markers and action lists from it, so
     * they all depend on onPreload having run first.
     */
    private LESpotDifferencesDescription _actualLEDesc;

    /**
     * Total spot count over all items, fixed at preload; the finished actions fire when the find
     * count reaches exactly this value.
     */
    private int _numberOfDifferences;

    /**
     * Incremented once per processed notify action; set back to 0 in onLoad and in resetGame.
     */
    private int _numberOfFounds;

    /**
     * IDs, with any "-CLONE" suffix removed, of targets whose generic action was already
     * processed; created in onStart, which must run before executeGenAction.
     */
    private List<String> _ignoreList;

    /**
     * One shared notify action appended to every spot's tap list; its content ID is this element's
     * own ID.
     */
    private AveGenAction _notifySpotDifferences;

    public LESpotDifferences(Context context) {
        super(context);
    }

    /**
     * For an element ID "game", "game-LAYOUT1" is bound to "game-LAYOUT2" and "game-LAYOUT2" to
     * "game-LAYOUT1", so each direction is set explicitly.
     */
    private void bindSubLayouts() {
        String subLayout1 = _actualLEDesc.getID() + "-LAYOUT1";
        String subLayout2 = _actualLEDesc.getID() + "-LAYOUT2";
        AveActionBindSubLayout bindSubLayout1 = new AveActionBindSubLayout();
        bindSubLayout1.setContentId(subLayout1);
        bindSubLayout1.setTargetToBindTo(subLayout2);
        AveActionBindSubLayout bindSubLayout2 = new AveActionBindSubLayout();
        bindSubLayout2.setContentId(subLayout2);
        bindSubLayout2.setTargetToBindTo(subLayout1);
        performOnAveAction(bindSubLayout1);
        performOnAveAction(bindSubLayout2);
    }

    /**
     * Sums the spot list sizes across all items, e.g. lists of 2 and 3 spots give 5; an empty map
     * gives 0.
     */
    private int getNumberOfDifferences() {
        Map<LEWithHiddenThingsDescription.HiddenThingItem, List<LEWithHiddenThingsDescription.HiddenThingSpot>> hiddenThings = _actualLEDesc.getHiddenThings();
        int diffCount = 0;
        for (List<LEWithHiddenThingsDescription.HiddenThingSpot> currentSpotList : hiddenThings.values()) {
            diffCount += currentSpotList.size();
        }
        return diffCount;
    }

    private void initializeSpots() {
        List<LEWithHiddenThingsDescription.HiddenThingItem> items = _actualLEDesc.getItems();
        Map<LEWithHiddenThingsDescription.HiddenThingItem, List<LEWithHiddenThingsDescription.HiddenThingSpot>> hiddenSpots = _actualLEDesc.getHiddenThings();
        for (LEWithHiddenThingsDescription.HiddenThingItem currentItem : items) {
            // Items come from getItems but their spots come from the hidden-things map, so every
            // listed item needs an entry there.
            for (LEWithHiddenThingsDescription.HiddenThingSpot currentSpot : hiddenSpots.get(currentItem) ) {
                AveActionSetTapActions setTapActions = new AveActionSetTapActions();
                List<AveActionDescription> tapActionsToSet = new ArrayList<AveActionDescription>();
                AveActionSetImageFileSource setImageFileSource = new AveActionSetImageFileSource();
                AveActionSetImageFileSource setImageCloneFileSource = new AveActionSetImageFileSource();
                String cloneId = currentSpot.getReference() + "-CLONE";
                setImageFileSource.setFileSource(_actualLEDesc.getMarker());
                setImageFileSource.setContentId(currentSpot.getReference());
                setImageCloneFileSource.setFileSource(_actualLEDesc.getMarker());
                setImageCloneFileSource.setContentId(cloneId);
                // Tap order per spot: marker on the spot, marker on its clone, the spot's own
                // actions, and the notify action last.
                tapActionsToSet.add(setImageFileSource);
                tapActionsToSet.add(setImageCloneFileSource);
                tapActionsToSet.addAll(currentSpot.getTapActions());
                tapActionsToSet.add(_notifySpotDifferences);
                setTapActions.setContentId(currentSpot.getReference());
                setTapActions.setNumberOfExecutions(1);
                setTapActions.setTapActions(tapActionsToSet);
                performOnAveAction(setTapActions);

                // The same action object is sent again with the clone's ID; a tap on either view
                // reduces to the same ignore-list key, so a spot counts once.
                setTapActions.setContentId(cloneId);
                performOnAveAction(setTapActions);
            }
        }
    }

    private void resetGame() {
        String subLayout1 = _actualLEDesc.getID();
        String subLayout2 = _actualLEDesc.getID();
        // One empty FileSource action is re-targeted at every spot and clone to clear their images
        // before the counters are reset.
        AveActionSetImageFileSource resetImage = new AveActionSetImageFileSource();
        resetImage.setFileSource(new FileSource());
        Map<LEWithHiddenThingsDescription.HiddenThingItem, List<LEWithHiddenThingsDescription.HiddenThingSpot>> hiddenSpots = _actualLEDesc.getHiddenThings();
        for (List<LEWithHiddenThingsDescription.HiddenThingSpot> currentSpots : hiddenSpots.values()) {
            for (LEWithHiddenThingsDescription.HiddenThingSpot currentSpot : currentSpots) {
                String cloneId = currentSpot.getReference() + "-CLONE";
                resetImage.setContentId(currentSpot.getReference());
                performOnAveAction(resetImage);
                resetImage.setContentId(cloneId);
                performOnAveAction(resetImage);
            }
        }
        // The ignore list is cleared before initializeSpots rewires the taps, so every spot can be
        // counted again.
        _ignoreList.clear();
        _numberOfFounds = 0;
        updateDiffCount();
        initializeSpots();
    }

    private void updateDiffCount() {
        // E.g. 5 differences with 2 found sends the text "3" to the diff-count reference through
        // an inline setText action.
        int difRemaining = _numberOfDifferences - _numberOfFounds;
        AveGenAction updateDifference = new AveGenAction("setText");
        updateDifference.setTypeId("setText");
        updateDifference.setContentId(_actualLEDesc.getDiffCountReference());
        String xml = "<action typeId=\"setText\" name=\"setText\"><actionData text=\"" + difRemaining + "\"/></action>";
        updateDifference.setActionXml(xml);
        performOnAveAction(updateDifference);
    }

    @Override
    public void executeGenAction(View target, final AveGenAction genericAction) {
        // Targets that are not layout elements are ignored.
        if (target instanceof LayoutElement) {
            String searchedString = ((LayoutElement) target).getLayoutElementDescription().getID();
            // "spot1-CLONE" becomes "spot1", so a spot and its clone share one key.
            int index = searchedString.lastIndexOf("-CLONE");
            if (index >= 0) {
                searchedString = searchedString.substring(0, index);
            }

            if (!_ignoreList.contains(searchedString)) {
                _ignoreList.add(searchedString);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        GenActionDataParser parser = new GenActionDataParser(genericAction);
                        parser.setIGenActionExecutor(LESpotDifferences.this);
                        parser.execute();
                    }
                };
                // Parsing is posted to the handler rather than run inline, with this element
                // registered as the parser's executor.
                _handler.post(runnable);
            }
        }
    }

    @Override
    public void executeGenAction(AveGenAction action) {
        Log.e("execGenParsRes", "Unhandled generic action : " + action);
    }

    @Override
    public void executeGenericParserResult(AveGenAction genericAction, List<Map<String, String>> result) {
        // Only an exact match with the total fires the finished actions. A reset runs the
        // description's reset actions before the game state is rebuilt.
        if (genericAction.getActionName().equals("notifySpotDifferences")) {
            _numberOfFounds++;
            updateDiffCount();
            if (_numberOfFounds == _numberOfDifferences) {
                performOnAveActions(_actualLEDesc.getFinishedActions());
            }
        } else if (genericAction.getActionName().equals("reset")) {
            performOnAveActions(_actualLEDesc.getResetActions());
            resetGame();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The count restarts on each load, but the ignore list is only recreated in onStart.
        _numberOfFounds = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPreload() {
        super.onPreload();
        // Throws ClassCastException if the description is of another type.
        _actualLEDesc = (LESpotDifferencesDescription) _layoutElementDescription;
        _numberOfDifferences = getNumberOfDifferences();
        _notifySpotDifferences = new AveGenAction("notifySpotDifferences");
        _notifySpotDifferences.setContentId(_actualLEDesc.getID());
        String actionXml = "<action typeId=\"notifySpotDifferences\" name=\"notifySpotDifferences\"></action>";
        _notifySpotDifferences.setActionXml(actionXml);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh ignore list per start. Binding and spot wiring need the description prepared in
        // onPreload.
        _ignoreList = new ArrayList<String>();
        bindSubLayouts();
        initializeSpots();
        updateDiffCount();
    }

    @Override
    public void onUnload() {
        super.onUnload();
    }
}
