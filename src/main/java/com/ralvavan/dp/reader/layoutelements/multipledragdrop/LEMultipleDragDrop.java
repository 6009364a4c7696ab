/*
 * Runs a drag-and-drop matching exercise in which drag items are dropped onto action zones, each
 * item/zone couple carrying a score, correctness flag, zone type, highlight colour and actions
 * from the element description. onPreload must run first: it copies the couples map, finds every
 * zone and item among the parent container's children, records item start positions and derives
 * the best-answer and correct-pattern data used for scoring. Drops are registered through
 * onCollisionDetection into _busyDataList, the shared state that check, getScores, saveState,
 * showAnswers and the zone highlights all read or mirror. Generic actions, dispatched by name,
 * score, show, reset, save and restore that list, with animations that move items and a delayed
 * pass that re-registers collisions.
 */
package com.ralvavan.dp.reader.layoutelements.multipledragdrop;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.layoutelements.GenActionDataParser;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizSubmitResult;
import com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizUtils;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription.ActionZoneDragItemData;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription.ZoneType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;

public class LEMultipleDragDrop extends LayoutElement<LEMultipleDragDropDescription>  implements IGenActionExecutor<Map<String, String>>
{
    private static final String LOG_TAG = "DragNDrop_debug";
    /**
     * Gates the debug dumps in buildLEMap, getScores and the "Not initialized" log in showAnswers.
     */
    private static boolean ACTIVE_DEBUG = false;
    /**
     * Created in the constructor with this element. It is registered with EventWellLayout in
     * onStart and removed in onUnload and onDestroy, and every animation here blocks its gestures
     * while running.
     */
    private LEMultipleDragDropEventWellListener _eventWell;

    /**
     * Couples currently placed. onCollisionDetection adds a couple only if it is not already in
     * the list, so each couple appears at most once. Checking, scoring, saving and highlights are
     * all derived from this list.
     */
    private List<ActionZoneDragItemData> _busyDataList;

    /**
     * Drag item id to its LayoutElement from the parent container. A value is null when the
     * container has no child with that id. The first entry written for an id is kept.
     */
    private HashMap<String, LayoutElement<?>> _leDragItemsMap;
    /**
     * Action zone id to its LayoutElement, filled like the drag item map. It only holds zones
     * whose row in _allCouplesMap is non-null.
     */
    private HashMap<String, LayoutElement<?>> _leActionZonesMap;
    /**
     * Zone id to (drag item id to couple data), taken from the description. It stays null until
     * buildLEMap runs in onPreload.
     */
    private HashMap<String, HashMap<String, ActionZoneDragItemData>> _allCouplesMap;
    /**
     * Unscaled origin of each drag item when the maps were built. resetItem multiplies it by
     * _parentScale to find where to send the item back.
     */
    private HashMap<String, Point> _startPositionsMap;
    /**
     * Zone id to its highlight overlays, in the order addHighlight appended them to the zone's
     * children.
     */
    Map<String, List<ZoneHighlight>> _zonesHighlight;

    /**
     * Drag item id to the zone ids holding its highest clamped score among correct couples. Ties
     * keep several zones, and items with no correct zone are absent.
     */
    private Map<String, List<String>> _bestAnswersMap;
    /**
     * One "item[.]zone" entry for every correct couple, not only the best one, so an item with
     * several correct zones contributes several entries.
     */
    private List<String> _correctResponsesPattern;
    /**
     * Number of drag items that have at least one correct zone, which is the size of
     * _bestAnswersMap after building.
     */
    private int _correctAnswersWithoutOccurences = 0;

    /**
     * Set from the "number" value parsed for the elementQuizIdentifier action and sent as the
     * result's object id. It stays 0 until then.
     */
    private int _elementNumber;
    private boolean _stopEdition;

    /**
     * Stays true until the first restoreState. While it is true, saveState writes nothing, so a
     * save issued before any load does not replace stored data with the current state.
     */
    private boolean _hasNotBeenRestored;

    public LEMultipleDragDrop(Context context)
    {
        // _allCouplesMap is not created here. It comes from the description in buildLEMap.
        super(context);

        _eventWell = new LEMultipleDragDropEventWellListener(this);

        _busyDataList = new ArrayList<ActionZoneDragItemData>();

        _leDragItemsMap = new HashMap<String, LayoutElement<?>>();
        _leActionZonesMap = new HashMap<String, LayoutElement<?>>();
        _startPositionsMap = new HashMap<String, Constants.Point>();
        _zonesHighlight = new HashMap<String, List<ZoneHighlight>>();

        _bestAnswersMap = new HashMap<String, List<String>>();
        _correctResponsesPattern  = new ArrayList<String>();

        _hasNotBeenRestored = true;
    }

    /**
     * Adds a full-size overlay in the couple's highlight colour as a new last child of the zone
     * LE, fades it in over 2 s and records it in _zonesHighlight. When the zone LE is missing or
     * the couple has no highlight, nothing is added or recorded, so a later removeHighlight for it
     * finds nothing.
     */
    private void addHighlight(ActionZoneDragItemData actionZoneData)
    {
        LayoutElement<?> le = _leActionZonesMap.get(actionZoneData.getActionZoneId());

        if (le == null || !actionZoneData.hasHighlight())
        {
            return;
        }

        LinearLayout layoutHighlight = new LinearLayout(getContext());
        layoutHighlight.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        layoutHighlight.setLayoutParams(lps);
        layoutHighlight.setBackgroundColor(actionZoneData.getHighlightColor());
        // Appending as the last child is what resetAll relies on when it strips highlights from
        // the end of the zone's children.
        le.addView(layoutHighlight);

        String actionZoneId = actionZoneData.getActionZoneId();
        List<ZoneHighlight> listZoneHighlight = _zonesHighlight.get(actionZoneId);
        ZoneHighlight zoneHighlight = new ZoneHighlight(actionZoneData.getHighlightColor(), actionZoneId,
                actionZoneData.getDragItemId(), layoutHighlight);

        // The first highlight for a zone creates the list, and the put below stores it.
        if (listZoneHighlight == null)
        {
            listZoneHighlight = new ArrayList<ZoneHighlight>();
        }

        listZoneHighlight.add(zoneHighlight);
        _zonesHighlight.put(actionZoneId, listZoneHighlight);

        // Animation
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeIn.setDuration(2000);
        layoutHighlight.startAnimation(fadeIn);
    }

    /**
     * Build a solution map, where every DragItemIDs is associated with the best ActionZone
     */
    private void buildAnswersMap()
    {
        // Check if all maps have been initialized
        if (_leDragItemsMap == null || _leActionZonesMap == null || _allCouplesMap == null
                || _bestAnswersMap == null || _correctResponsesPattern == null)
        {
            // Runs from onPreload after buildLEMap, and it appends to the pattern list and counter
            // without clearing them.
            throw new NullPointerException(
                    "LEMultipleDrag&Drop : buildAnswersMap() => Some DragNDrop map aren't initialized !");
        }

        // Loop over every draggable items
        for (String dragItemId : _leDragItemsMap.keySet())
        {
            // Scores are clamped to at least 0 and the running best starts at 0, so a correct
            // couple scoring 0 or less ties and is kept. Example: zones A=2, B=5, C=5 gives [A],
            // then [B] after clearing, then [B, C]; the order follows HashMap iteration.
            double currentScore = 0;
            List<String> actionZonesListToAssociate = new ArrayList<String>();

            // Loop over every action zone
            for (String actionZoneId : _leActionZonesMap.keySet())
            {
                // Test if there is a correspondence
                ActionZoneDragItemData couple = _allCouplesMap.get(actionZoneId).get(dragItemId);

                // Every zone id here came from a non-null row of _allCouplesMap, so the row lookup
                // succeeds. The couple is null when that zone does not list this item.
                if (couple != null && couple.isCorrect())
                {
                    double scoreToAssociate =  Math.max(0, couple.getScore());

                    if (scoreToAssociate > currentScore)
                    {
                        actionZonesListToAssociate.clear();
                        actionZonesListToAssociate.add(actionZoneId);
                        currentScore = scoreToAssociate;
                    }
                    else if (scoreToAssociate == currentScore)
                    {
                        actionZonesListToAssociate.add(actionZoneId);
                    }

                    // Recorded for every correct couple, whatever its score, so getScores can
                    // compare the given answers against all accepted placements.
                    _correctResponsesPattern.add(dragItemId + "[.]" + actionZoneId);
                }
            }

            // Items with no correct zone are left out of the best answers, so showAnswers and the
            // delayed collision pass never move or test them.
            if (!actionZonesListToAssociate.isEmpty())
            {
                _correctAnswersWithoutOccurences++;
                _bestAnswersMap.put(dragItemId, actionZonesListToAssociate);
            }
        }
    }

    /**
     * Reads the description's couples map, then resolves each zone id and item id against the
     * parent container's children, so the container's children must exist before onPreload.
     */
    private void buildLEMap()
    {
        // Get and Set DATA Map
        _allCouplesMap = getLayoutElementDescription()
                .getActionZonesDataMap().getMap();

        // Debug
        if (ACTIVE_DEBUG)
        {
            for (Entry<String, HashMap<String, ActionZoneDragItemData>> zoneRow : _allCouplesMap.entrySet())
            {
                Log.d(LOG_TAG, "ZoneID=" + zoneRow.getKey() + " can contain :");

                for (Entry<String, ActionZoneDragItemData> dragRow : zoneRow.getValue().entrySet())
                {
                    Log.d(LOG_TAG, "   DragItemId=" + dragRow.getKey() + " : Couple("
                            + dragRow.getValue().toString() + ")");
                }
            }
        }

        // Get HashMap of all children LayoutElements (Actions Zones + Items Selected)
        HashMap<String, LayoutElement<?>> leCollection = getLayoutContainerParent().getChildrenCollection();

        // List of IDs List in AllCouplesMap
        for (String azId : _allCouplesMap.keySet())
        {
            // Check that there is an action zone
            if (_allCouplesMap.get(azId) != null)
            {
                // Fill Action Zones Map (don't override it)
                if (!_leActionZonesMap.containsKey(azId))
                {
                    // The lookup may store null when the container lacks the id. The key is still
                    // present, so the id is not looked up again.
                    _leActionZonesMap.put(azId, leCollection.get(azId));
                }

                for (String ditId : _allCouplesMap.get(azId).keySet())
                {
                    // Don't override
                    if (!_leDragItemsMap.containsKey(ditId))
                    {
                        // LEs map
                        _leDragItemsMap.put(ditId, leCollection.get(ditId));

                        // Start Positions
                        if (_leDragItemsMap != null && _leDragItemsMap.get(ditId) != null
                                && _leDragItemsMap.get(ditId).getBounds() != null)
                        {
                            // Only items that resolved to an LE with bounds get a start position.
                            Point startPosition = _leDragItemsMap.get(ditId).getBounds().origin;
                            // Copies the coordinates because animation end handlers write new
                            // values into the LE's bounds origin. Keeping the same Point would
                            // move the stored start along with the item.
                            _startPositionsMap.put(ditId, new Point(startPosition.x, startPosition.y));
                        }
                    }
                }
            }
        }
    }

    /**
     * Execute "check" GenericAction to the parent LEQuizz
     *
     * @param view The parent view
     */
    private void check(final View view)
    {
        int scores = 0, errors = 0;

        // Only an LEQuizz view receives a result; any other view leaves the call without effect.
        if (view instanceof LEQuizz)
        {

            // Each busy couple matches exactly one zone id, so it is counted once. Example: three
            // placed couples, two correct, gives setCheckResult(2, 3), meaning correct placements
            // out of all placements.
            for (String actionZoneId : _leActionZonesMap.keySet())
            {
                for (ActionZoneDragItemData couple : _busyDataList)
                {
                    if (couple.getActionZoneId().contentEquals(actionZoneId) && couple.isCorrect())
                    {
                        scores++;
                    }
                    else if (couple.getActionZoneId().contentEquals(actionZoneId) && !couple.isCorrect())
                    {
                        errors++;
                    }
                }
            }

            ((LEQuizz) view).setCheckResult(scores, errors + scores);
        }
    } /* end check() */

    /**
     * Get the ID of an dragItem element
     *
     * @param le Layout element with unknown ID
     * @return the ID of the Layout Element, or null if not found
     */
    private String getLEId(LayoutElement<?> le)
    {
        // Linear scan by identity over the drag item map. It returns null for an LE that is not a
        // registered drag item.
        String idFound = null;

        for (String id : _leDragItemsMap.keySet())
        {
            if (le == _leDragItemsMap.get(id))
            {
                idFound = id;
                break;
            }
        }

        return idFound;
    }

    /**
     * Builds a QuizSubmitResult from the busy couples and hands it to the view, which must be an
     * LEQuizz because it is cast to one at the end.
     */
    private void getScores(final View view) {
        if (ACTIVE_DEBUG) {
            Log.d(LOG_TAG, "All scores (TotalMinScore:" + _layoutElementDescription.getMinScore()
                    + ", TotalMaxScore:" + _layoutElementDescription.getMaxScore() + ") :");
            for (ActionZoneDragItemData data : _busyDataList) {
                Log.d(LOG_TAG, "  " + data.toString());
            }
        }

        // The interactionPattern
        Map<String, Object> pattern = new HashMap<String, Object>();
        List<String> responseAnswers = new ArrayList<String>();
        boolean hasFullscore = false;

        pattern.put("EDUCATION_INTERACTION_TYPE_SOURCE", "EDUCATION_INTERACTION_MATCHING");
        pattern.put("source", getLayoutElementDescription().getSourceItems());
        pattern.put("target", getLayoutElementDescription().getTargetZones());
        // The full list of accepted "item[.]zone" pairs built in buildAnswersMap is sent as the
        // response pattern.
        pattern.put("responsePattern", _correctResponsesPattern);

        double positivesScores = 0;
        double negativesScores = 0;
        // Collects "item[.]zone" answers joined by "[,]". The separator is added before every
        // entry except the first, because the string is empty only before the first answer.
        String answersRequiringTheFollowingIdentifierSeparator = "";
        for (ActionZoneDragItemData data : _busyDataList)
        {
            if (!TextUtils.isEmpty(answersRequiringTheFollowingIdentifierSeparator))
            {
                answersRequiringTheFollowingIdentifierSeparator += "[,]";
            }

            // Correct couples add only their positive part and wrong couples add only their
            // negative part. Example: correct 3, correct -1, wrong -2, wrong 1 gives 3 + 0 - 2 + 0
            // = 1.
            if (data.isCorrect())
            {
                positivesScores += Math.max(0, data.getScore());
            }
            else
            {
                negativesScores += Math.min(data.getScore(), 0);
            }

            String answer = data.getDragItemId() + "[.]" + data.getActionZoneId();
            answersRequiringTheFollowingIdentifierSeparator += answer;
            responseAnswers.add(answer);
        }
        double totalScore = positivesScores + negativesScores;

        // Full score means exactly as many pattern entries were matched as there are items with a
        // correct zone. Example: pattern [a.X, a.Y, b.Z] with 2 such items; answers a.X and b.Z
        // leave [a.Y], and 1 = 3 - 2 is true, while a.X alone leaves 2 entries, which fails.
        int correctPattern = _correctResponsesPattern.size();
        List<String> compareList = new ArrayList<String>(_correctResponsesPattern);
        compareList.removeAll(responseAnswers);
        // Wrong placements are not in the pattern, so they do not change this comparison; they
        // only lower the score.
        if (compareList.size() == correctPattern - _correctAnswersWithoutOccurences)
        {
            hasFullscore = true;
        }

        QuizSubmitResult quizMultS = new QuizSubmitResult();
        quizMultS.setScore(totalScore);
        quizMultS.setIsCorrect(hasFullscore);
        quizMultS.setRequireScore(true);

        quizMultS.setQuestion(getLayoutElementDescription().getQuestion());
        quizMultS.setDisplayName(getLayoutElementDescription().getDisplayName());
        quizMultS.setMaxScore(getLayoutElementDescription().getMaxScore());
        quizMultS.setMinScore(getLayoutElementDescription().getMinScore());
        quizMultS.setResultsNames(answersRequiringTheFollowingIdentifierSeparator);
        // The object id is the text form of _elementNumber, "0" until elementQuizIdentifier has
        // been parsed.
        quizMultS.setObjectId(_elementNumber + "");
        // Counted as completed as soon as at least one couple is placed.
        quizMultS.setIsCompleted(!TextUtils.isEmpty(quizMultS.getResultsNames()));
        quizMultS.setInteractionPattern(pattern);

        if (ACTIVE_DEBUG)
        {
            Log.d(LOG_TAG, quizMultS.toString());
        }

        ((LEQuizz) view).addScoreToSubmit(quizMultS);
    }

    /**
     * Remove a highlight in a same zone
     *
     * @param zoneId Action Zone ID
     * @param itemId Item ID
     * @param color Color of the highlight
     */
    private void removeHighlight(String zoneId, String itemId, int color)
    {
        // Verify if there is an action zone
        LayoutElement<?> le = _leActionZonesMap.get(zoneId);
        if (le == null)
        {
            return;
        }

        List<ZoneHighlight> listZoneHighlight = _zonesHighlight.get(zoneId);

        // Verify if there is highlights
        if (listZoneHighlight != null)
        {
            ZoneHighlight zoneHighlight = null;
            boolean isTheLast = false;

            // Find the ZoneHighlight which contains the LinearLayout
            for (ZoneHighlight zoneH : listZoneHighlight)
            {
                if (zoneH.getItemId() == itemId && zoneH.getHighlightColor().intValue() == color)
                {
                    zoneHighlight = zoneH;
                    // Whether this is the zone's only overlay decides between the fade and an
                    // immediate removal.
                    isTheLast = listZoneHighlight.size() == 1;
                    break;
                }
            }

            // If found, delete the LinearLayout
            if (zoneHighlight != null)
            {
                LinearLayout ll = zoneHighlight.getLayoutHighlight();

                if (isTheLast)
                {
                    // Animation
                    final LayoutElement<?> zoneLE = le;
                    // Final copies let the listener detach this overlay from this zone after the
                    // fade.
                    final LinearLayout fadingLayout = ll;
                    Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                    fadeOut.setDuration(1000);
                    fadeOut.setAnimationListener(new AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // Remove the LinearLayout once it has faded out
                            zoneLE.removeView(fadingLayout);
                        }
                    });
                    ll.startAnimation(fadeOut);
                }
                else
                {
                    // Remove the LinearLayout
                    le.removeView(ll);
                }

                // Update infos in the map
                listZoneHighlight.remove(zoneHighlight);
                _zonesHighlight.put(zoneId, listZoneHighlight);
            }
        }
    }

    /**
     * Reset Items, removing all highlight and items from the screen
     */
    private void resetAll()
    {
        for (String ditString : _startPositionsMap.keySet())
        {
            resetItem(ditString);
        }


        for (Entry<String, List<ZoneHighlight>> entry : _zonesHighlight.entrySet())
        {
            LayoutElement<?> azLE = _leActionZonesMap.get(entry.getKey());

            if (azLE != null)
            {
                List<ZoneHighlight> listZoneHighlight = entry.getValue();
                int highlightsNumber = listZoneHighlight.size();

                // Assumes the overlays are the zone's last children, as addHighlight appends them.
                // Example: a zone with 5 children and 2 overlays calls removeViews(3, 2).
                azLE.removeViews(azLE.getChildCount() - highlightsNumber, highlightsNumber);
            }

        }

        _zonesHighlight.clear();
        _busyDataList.clear();

        // Pushes the stop-edition state to the listener again after the reset.
        if (_stopEdition)
        {
            stopEdition(true);
        }
    }

    /**
     * Reset Item, removing an item from the screen
     *
     * @param dragItemId ID of the Drag Item to remove
     */
    private void resetItem(String dragItemId)
    {
        // Find the draggeable LE
        LayoutElement<?> le = _leDragItemsMap.get(dragItemId);

        if (le != null)
        {
            startResetAnimation(le, new Point(_startPositionsMap.get(dragItemId).x * _parentScale,
                    _startPositionsMap.get(dragItemId).y * _parentScale));
        }
    }

    /**
     * Enables saving, drops every current couple and its highlight, then compares the former state
     * with the saved "zone,item,color;" string. Only items whose placement changed are animated.
     * After 1100 ms every saved pair is registered again through onCollisionDetection.
     */
    private void restoreState(boolean isUserAction)
    {
        _hasNotBeenRestored = false;

        if (_leDragItemsMap != null && _leDragItemsMap.size() > 0)
        {
            List<String> currentStateIds = new ArrayList<String>();

            List<ActionZoneDragItemData> listToRemove = new ArrayList<LEMultipleDragDropDescription.ActionZoneDragItemData>();
            // The keys use the same "zone,item,color" form as saveState, so the comparison below
            // is a string match.
            for (ActionZoneDragItemData itemData : _busyDataList)
            {
                listToRemove.add(itemData);
                currentStateIds.add(itemData.getActionZoneId() + "," + itemData.getDragItemId() + ","
                        + itemData.getHighlightColor());
                removeHighlight(itemData.getActionZoneId(), itemData.getDragItemId(), itemData.getHighlightColor());
            }
            _busyDataList.removeAll(listToRemove);

            String savedHighlightIds = QuizUtils.getInstance(getContext()).loadElementQuiz(getLayoutElementDescription().getID(), isUserAction);
            // String.split drops the empty piece after the final ";", so each saved entry becomes
            // one list element.
            List<String> savedSateIds = new ArrayList<String>(Arrays.asList(savedHighlightIds.split(";")));

            List<String> toRemove = new CopyOnWriteArrayList<String>(currentStateIds);
            // Example: current [A,i1,c; B,i2,c] and saved [A,i1,c; C,i3,c] give toRemove [B,i2,c],
            // toStay [A,i1,c] and toAdd [C,i3,c]. Staying items are not moved.
            toRemove.removeAll(savedSateIds);

            List<String> toStay = new CopyOnWriteArrayList<String>(currentStateIds);
            toStay.removeAll(toRemove);

            List<String> toAdd = new CopyOnWriteArrayList<String>(savedSateIds);
            toAdd.removeAll(toStay);

            restoreWithAnimation(toRemove, toAdd);

            // Saved pairs are registered again from the save itself, after the show animations.
            final List<String> savedPairs = savedSateIds;
            // 1100 ms is longer than the 1000 ms show animations. The pass started by
            // restoreWithAnimation may register the same couples too, but onCollisionDetection
            // skips couples already in the busy list.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    for (String entry : savedPairs)
                    {
                        String[] ids = entry.split(",");

                        // Entries are zone, item, color; only well-formed entries whose item
                        // resolves to an LE are registered.
                        if (ids.length == 3 && _leDragItemsMap.get(ids[1]) != null)
                        {
                            onCollisionDetection(_leDragItemsMap.get(ids[1]), ids[0]);
                        }
                    }
                }
            }, 1100);
        }
    }

    /**
     * Sends removed items back to their start positions and drops their overlays, then animates
     * added items to their zones and schedules the collision pass. Entries without exactly three
     * comma-separated parts are skipped.
     */
    private void restoreWithAnimation(List<String> toRemove, List<String> toAdd)
    {
        // Remove
        for (String entry : toRemove)
        {
            String[] ids = entry.split(",");

            if (ids.length == 3)
            {
                String zoneId = ids[0];
                String itemId = ids[1];
                // The colour is read back as an int so removeHighlight can match the overlay that
                // was created with it.
                int color = Integer.parseInt(ids[2]);

                if (!TextUtils.isEmpty(zoneId) && !TextUtils.isEmpty(itemId))
                {
                    resetItem(itemId);
                }

                removeHighlight(zoneId, itemId, color);
            }
        }

        // Add
        for (String entry : toAdd)
        {
            String[] ids = entry.split(",");

            if (ids.length == 3)
            {
                String zoneId = ids[0];
                String itemId = ids[1];

                Point endPosition = null;

                if (!TextUtils.isEmpty(zoneId) && !TextUtils.isEmpty(itemId))
                {
                    // Centres the item in the zone: origin equals zone centre minus half the item
                    // size. Example: zone centre (300, 200) with an 80 by 40 item gives (260,
                    // 180).
                    endPosition = new Point(_leActionZonesMap.get(zoneId).getBounds().getCenter().x
                            - _leDragItemsMap.get(itemId).getBounds().size.width / 2.0, _leActionZonesMap.get(zoneId)
                            .getBounds().getCenter().y
                            - _leDragItemsMap.get(itemId).getBounds().size.height / 2.0);

                    startShowAnimation(_leDragItemsMap.get(itemId), endPosition);
                }
            }
        }

        startCollisionDectectionAfterShowAnimation();

    }

    /**
     * Writes one "zone,item,color;" entry per busy couple in list order. An empty busy list saves
     * an empty line. Nothing is written before the first restoreState.
     */
    private void saveState(boolean isUserAction)
    {

        if (!_hasNotBeenRestored)
        {
            String saveLine = "";

            for (ActionZoneDragItemData itemData : _busyDataList)
            {
                saveLine += itemData.getActionZoneId() + "," + itemData.getDragItemId() + ","
                        + itemData.getHighlightColor();
                saveLine += ";";


            }

            QuizUtils.getInstance(getContext()).saveElementQuiz(getLayoutElementDescription().getID(), saveLine, isUserAction);
        }
    }

    /**
     * Show the correct answer(s)
     */
    private void showAnswers()
    {
        if (_bestAnswersMap == null || _leDragItemsMap == null || _leActionZonesMap == null || _busyDataList == null)
        {
            Log.d(LOG_TAG, "Not initialized !");
            return;
        }

        // Show correct associations
        for (Entry<String, List<String>> entry : _bestAnswersMap.entrySet())
        {
            int actionZoneIndex = 0;

            // With several best zones, an item already placed in one of them stays there. Example:
            // best [X, Y] with the item busy on Y gives index 1. Otherwise the first best zone is
            // used.
            if (entry.getValue().size() > 1)
            {
                for (ActionZoneDragItemData couple : _busyDataList)
                {
                    if (entry.getKey().equals(couple.getDragItemId()))
                    {
                        String actionZoneId = couple.getActionZoneId();

                        if (entry.getValue().contains(actionZoneId))
                        {
                            actionZoneIndex = entry.getValue().indexOf(actionZoneId);
                        }

                        // Only the first busy couple found for the item is considered.
                        break;
                    }
                }
            }

            LayoutElement<?> actionZoneLE =  _leActionZonesMap.get(entry.getValue().get(actionZoneIndex));
            LayoutElement<?> dragItemLE = _leDragItemsMap.get(entry.getKey());
            // An item already on its answer zone keeps its pair; any other pair is dropped.
            if (!_busyDataList.contains(_allCouplesMap.get(entry.getValue().get(actionZoneIndex)).get(entry.getKey())))
            {
                removeInBusyMap(entry.getKey());
            }
            // Same centring rule as in restoreWithAnimation: zone centre minus half the item size.
            Point endPosition = new Point(actionZoneLE.getBounds().getCenter().x
                    - dragItemLE.getBounds().size.width / 2.0, actionZoneLE.getBounds().getCenter().y
                    - dragItemLE.getBounds().size.height / 2.0);

            startShowAnimation(dragItemLE, endPosition);
        }

        startCollisionDectectionAfterShowAnimation();
    }// end showAnswers()

    /**
     * After 1100 ms, longer than the 1000 ms show animations, each item in the best answers map
     * whose centre lies in a DROP or HOOVER zone for it is registered in that zone. Items without
     * a correct zone are not tested.
     */
    private void startCollisionDectectionAfterShowAnimation()
    {
        // Launch collision detection once the show animations are over
        Handler h = new Handler();
        h.postDelayed(new Runnable()
        {
            public void run()
            {
                for (Entry<String, List<String>> entry : _bestAnswersMap.entrySet())
                {
                    String dragItemId = entry.getKey();
                    LayoutElement<?> dragItemLE = _leDragItemsMap.get(entry.getKey());
                    String actionZoneId = getActionZoneCollided(dragItemLE, ZoneType.DROP);

                    if (actionZoneId != null)
                    {
                        onCollisionDetection(dragItemLE, actionZoneId);
                    }
                }

            }
        }, 1100);
    }

    /**
     * Translate animation for reset
     *
     * @param element LayoutElement to move back
     * @param endPosition Position where the element ends
     */
    private void startResetAnimation(final LayoutElement<?> element, final Point endPosition)
    {
        TranslateAnimation animation = new DragDropTranslateAnimation(element, endPosition, 0, (float) (endPosition.x
                - element.getBounds().origin.x), 0, (float) (endPosition.y - element.getBounds().origin.y));
        animation.setDuration(1000);
        animation.setFillEnabled(true);
        element.startAnimation(animation);
    }

    /**
     * Translation to screen for LE Drag Items
     *
     * @param element LayoutElement to move
     * @param endPosition Position where the element ends
     */
    private void startShowAnimation(final LayoutElement<?> element, final Point endPosition)
    {
        float deltaX = (float) (endPosition.x - element.getBounds().origin.x);
        float deltaY = (float) (endPosition.y - element.getBounds().origin.y);

        TranslateAnimation animation = new TranslateAnimation(0, deltaX, 0, deltaY);

        animation.setDuration(1000);
        animation.setFillEnabled(true);

        element.startAnimation(animation);

        // The listener is attached to the animation the element now holds, after starting it.
        element.getAnimation().setAnimationListener(new AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
                _eventWell.setBlocKGesture(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                element.getBounds().origin.x = endPosition.x;
                element.getBounds().origin.y = endPosition.y;
                element.updateBounds();

                _eventWell.setBlocKGesture(false);
            }
        });
    }

    /**
     * Keeps the flag so onStart and resetAll can push it to the listener again.
     */
    private void stopEdition(boolean stopEdition)
    {
        _stopEdition = stopEdition;
        _eventWell.setStopEdition(stopEdition);
    }

    /**
     * Handles the actions that need the view. "check" and "getScore" report to an LEQuizz.
     * "elementQuizIdentifier" is parsed through GenActionDataParser posted on _handler, with the
     * result arriving in executeGenericParserResult. Any other name goes to the one-argument
     * overload.
     */
    @Override
    public void executeGenAction(final View object, final AveGenAction genericAction)
    {
        if (genericAction.getActionName().equals("check"))
        {
            check(object);
        }
        else if (genericAction.getActionName().equals("getScore"))
        {
            getScores(object);
        }
        else if (genericAction.getActionName().equals("elementQuizIdentifier"))
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    GenActionDataParser dataParser = new GenActionDataParser(genericAction);
                    dataParser.setIGenActionExecutor(LEMultipleDragDrop.this);
                    dataParser.execute();
                }
            };
            _handler.post(r);
        }
        else
        {
            executeGenAction(genericAction);
        }
    }

    /**
     * Maps action names to operations. "load" and "save" pass true as the user-action flag and
     * "autoLoad" and "autoSave" pass false. Unknown names do nothing.
     */
    @Override
    public void executeGenAction(final AveGenAction genericAction)
    {
        if (genericAction.getActionName().equals("show"))
        {
            showAnswers();
        }
        else if (genericAction.getActionName().equals("reset"))
        {
            resetAll();
        }
        else if (genericAction.getActionName().equals("load"))
        {
            restoreState(true);
        }
        else if (genericAction.getActionName().equals("autoLoad"))
        {
            restoreState(false);
        }
        else if (genericAction.getActionName().equals("save"))
        {
            saveState(true);
        }
        else if (genericAction.getActionName().equals("autoSave"))
        {
            saveState(false);
        }
        else if (genericAction.getActionName().equals("stopEdition"))
        {
            _stopEdition = true;
            stopEdition(true);
        }
    }
    
    /**
     * Only the first parsed map is read, and only its "number" value, which must be a decimal
     * integer string for Integer.valueOf.
     */
    @Override
    public void executeGenericParserResult(AveGenAction genericAction, List<Map<String, String>> genericParserResult)
    {
        if (genericAction.getActionName().equals("elementQuizIdentifier") && genericParserResult != null && genericParserResult.size() > 0)
        {
            Map<String, String> resultMap = genericParserResult.get(0);
            if (resultMap != null && resultMap.size() > 0)
            {
                if (resultMap.get("number") != null)
                {
                    _elementNumber = Integer.valueOf(resultMap.get("number"));
                }
            }
        }
    }

    /**
     * Find the onTouched Layout Element
     *
     * @param touched Point of the screen touched
     * @return the Layout Element touched
     */
    public String findTouchedLE(Constants.Point touched)
    {
        String leTouchedId = null;
        double minDistance = 0;

        for (Entry<String, LayoutElement<?>> rowdragItems : _leDragItemsMap.entrySet())
        {
            // Verify if null
            if (rowdragItems.getValue() != null)
            {
                // Verify if user touched the item
                if (rowdragItems.getValue().getEventWellListener().isContainsGesture(touched))
                {
                    if (leTouchedId == null)
                    {
                        leTouchedId = rowdragItems.getKey();
                        minDistance = getSquareDistancePointLE(touched, rowdragItems.getValue());
                    }
                    else
                    {
                        double newDistance = getSquareDistancePointLE(touched, rowdragItems.getValue());

                        if (newDistance < minDistance)
                        {
                            leTouchedId = rowdragItems.getKey();
                            minDistance = newDistance;
                        }
                    }
                }
            }
        }

        return leTouchedId;
    }

    /**
     * Computes and returns the String ID of a collision between the LayoutElement and an Action Zone
     *
     * @param le LayoutElement which you want to know who's touched
     * @param zoneTypeRequired "DROP" or "DROPPABLE"
     * @return String ActionZone ID or null
     */
    public String getActionZoneCollided(LayoutElement<?> le, ZoneType zoneTypeRequired)
    {
        // Browse Action Zones
        for (String actionZone : _leActionZonesMap.keySet())
        {
            ZoneType lisZoneType = ZoneType.UNDEFINED;

            // List of Zone Type
            if (_allCouplesMap.get(actionZone) != null)
            {

                // Search for draggable connected to the action zone
                String leIndex = getLEId(le);
                // For an LE that is not a registered drag item, leIndex is null and no couple is
                // found, so only the type stays UNDEFINED.
                if (_allCouplesMap.get(actionZone).get(leIndex) != null)
                {
                    lisZoneType = _allCouplesMap.get(actionZone).get(leIndex).getZoneType();
                }
            }

            if ((ZoneType.HOOVER == lisZoneType) || (lisZoneType == zoneTypeRequired))
            {
                // Test if ActionZone is touching the draggable
                if (_leActionZonesMap.get(actionZone).getBounds().contains(le.getBounds().getCenter()))
                {
                    return actionZone;
                }
            }
        }

        return null;
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener()
    {
        return _eventWell;
    }

    /**
     * Get the Map of all Draggable Items with their LayoutElement
     *
     * @return Map with all draggable items
     */
    public HashMap<String, LayoutElement<?>> getLEMap()
    {
        return _leDragItemsMap;
    }

    /**
     * This computes and returns the square of the distance between a point and a LayoutElement
     *
     * @param point The touched point
     * @param le LayoutElement
     * @return double distance
     */
    public double getSquareDistancePointLE(Constants.Point point, LayoutElement<?> le)
    {
        // Get LayoutElement center
        Constants.Point leCenter = le.getRectInScreenPhone().getCenter();

        // Set vector
        double x = leCenter.x - point.x;
        double y = leCenter.y - point.y;

        return x * x + y * y;
    }

    /**
     * Actions to perform when colliding
     *
     * @param draggable The LayoutElement dragged
     * @param actionZoneId The Action Zone touched
     */
    public void onCollisionDetection(LayoutElement<?> draggable, String actionZoneId)
    {
        // Verify there is an action zone
        if (_allCouplesMap.get(actionZoneId) != null)
        {
            // Get draggable ID
            String ditId = getLEId(draggable);
            ActionZoneDragItemData adid = _allCouplesMap.get(actionZoneId).get(ditId);

            // Verify if there is a correspondance
            if (adid != null)
            {
                // Verify if not busy
                if (_busyDataList != null && !_busyDataList.contains(adid))
                {
                    // Perform onAveAction
                    performOnAveActions(adid.getAveActionDescriptions());

                    // Put the couple as busy
                    _busyDataList.add(adid);

                    // Add Highlight
                    addHighlight(adid);
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        EventWellLayout.getInstance(_parentLayoutContainer.getContext()).removeViewToReceiveEvents(_eventWell);
    }

    @Override
    public void onLoad()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onPreload()
    {
        // Maps must be built before the answers map, since buildAnswersMap reads _allCouplesMap
        // and throws if it is still null.
        setBackgroundColor(_layoutElementDescription.getBackgroundColor());
        buildLEMap();
        buildAnswersMap();
    }

    @Override
    public void onStart()
    {
        EventWellLayout.getInstance(_parentLayoutContainer.getContext()).removeViewToReceiveEvents(_eventWell);
        EventWellLayout.getInstance(_parentLayoutContainer.getContext()).addViewToReceiveEvents((_eventWell));

        // Pushes a stop-edition state set earlier to the listener again when the element starts.
        if (_stopEdition)
        {
            stopEdition(_stopEdition);
        }
    }

    @Override
    public void onUnload()
    {
        EventWellLayout.getInstance(_parentLayoutContainer.getContext()).removeViewToReceiveEvents(_eventWell);
    }

    /**
     * Remove a draggeable LayoutElement to the _busyCoupleMap
     *
     * @param le LE which is busy
     */
    public void removeInBusyMap(LayoutElement<?> le)
    {
        // Get draggable ID
        String ditId = getLEId(le);

        if (ditId != null)
        {
            removeInBusyMap(ditId);
        }
    } /* end removeInBusyMap() */

    /**
     * Remove a draggeable ID to the _busyCoupleMap
     *
     * @param leLEId ID of the draggable LE
     */
    public void removeInBusyMap(String leLEId)
    {
        ActionZoneDragItemData dataToRemove = null;

        // Find the couple to remove
        for (ActionZoneDragItemData row : _busyDataList)
        {
            if (row.getDragItemId().contentEquals(leLEId))
            {
                dataToRemove = row;
                break;
            }
        }

        // Remove the couple in _busyMap
        if (dataToRemove != null)
        {
            if (_busyDataList.remove(dataToRemove))
            {
                // Remove the highlight
                removeHighlight(dataToRemove.getActionZoneId(), dataToRemove.getDragItemId(),
                        dataToRemove.getHighlightColor());
            }
        }

    }

    /**
     * The listener is told its scale is stale only after the new factor is applied.
     */
    @Override
    public void setFactorScale(double factorScale)
    {
        // First set the factor scale
        super.setFactorScale(factorScale);

        // Notify the event well listener
        _eventWell.setScaleDirty();
    }

    /**
     * Correction of the bounds for a LayoutElement
     *
     * @param le LayoutElement
     */
    public void setLegalBounds(LayoutElement<?> le)
    {
        Rect leRect = le.getBounds();
        Rect thisRect = getBounds();

        // Verify Width
        if (leRect.origin.x < thisRect.origin.x)
        {
            leRect.origin.x = thisRect.origin.x;
        }
        else if (leRect.origin.x + leRect.size.width > thisRect.origin.x + thisRect.size.width)
        {
            leRect.origin.x = thisRect.origin.x + thisRect.size.width - leRect.size.width;
        }

        // Verify Height
        if (leRect.origin.y < thisRect.origin.y)
        {
            leRect.origin.y = thisRect.origin.y;
        }
        else if (leRect.origin.y + leRect.size.height > thisRect.origin.y + thisRect.size.height)
        {
            leRect.origin.y = thisRect.origin.y + thisRect.size.height - leRect.size.height;
        }
    }

    /**
     * One overlay added to a zone for an item in a colour. Equality and hash use item, zone and
     * colour, not the view.
     */
    private class ZoneHighlight
    {
        private Integer _highlightColor;
        private String _zoneId;
        private String _itemId;
        private LinearLayout _layoutHighlight;

        public ZoneHighlight(Integer highlightColor, String zoneId, String itemId, LinearLayout layoutHighlight)
        {
            _highlightColor = highlightColor;
            _zoneId = zoneId;
            _itemId = itemId;
            _layoutHighlight = layoutHighlight;
        }

        @Override
        public boolean equals(Object object)
        {
            boolean out = false;

            if (object instanceof ZoneHighlight)
            {
                ZoneHighlight highlightComparing = (ZoneHighlight) object;

                if (highlightComparing.getItemId() == _itemId && highlightComparing.getZoneId() == _zoneId
                        && highlightComparing.getHighlightColor() == _highlightColor)
                {
                    out = true;
                }
            }

            return out;
        }

        public Integer getHighlightColor()
        {
            return _highlightColor;
        }

        public String getItemId()
        {
            return _itemId;
        }

        public LinearLayout getLayoutHighlight()
        {
            return _layoutHighlight;
        }

        public String getZoneId()
        {
            return _zoneId;
        }

        @Override
        public int hashCode()
        {
            int out = 0;

            out = _itemId.hashCode() + _zoneId.hashCode() + _highlightColor.hashCode();

            return out;
        }

        public void setHighlightColor(Integer highlightColor)
        {
            _highlightColor = highlightColor;
        }

        public void setItemId(String itemId)
        {
            _itemId = itemId;
        }

        public void setLayoutHighlight(LinearLayout layoutHighlight)
        {
            _layoutHighlight = layoutHighlight;
        }

        public void setZoneId(String zoneId)
        {
            _zoneId = zoneId;
        }
    }

    /**
     * A translate animation that is its own listener. It marks itself started and blocks gestures
     * when it begins, then writes the end position into the LE's bounds and unblocks gestures when
     * it ends. It also gives the LE a listener that reports whether it has started and can start
     * it on that LE.
     */
    private class DragDropTranslateAnimation extends TranslateAnimation implements AnimationListener
    {

        private LayoutElement<?> _leChild;
        private boolean _hasStarted;
        private Point _endPosition;

        public DragDropTranslateAnimation(LayoutElement<?> leChild, Point endPosition, float fromXDelta, float toXDelta,
                float fromYDelta, float toYDelta)
        {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);

            _leChild = leChild;
            _endPosition = endPosition;
            _hasStarted = false;
            setAnimationListener(this);

            // Registered at construction, before startResetAnimation starts the animation, so the
            // LE can query or relaunch it.
            _leChild.setAwaitingAnimationListener(new LayoutElement.AwaitingAnimationListener()
            {

                @Override
                public boolean hasStarted()
                {
                    return _hasStarted;
                }

                @Override
                public void launchAnimation()
                {
                    _leChild.startAnimation(DragDropTranslateAnimation.this);
                }
            });
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            _leChild.getBounds().origin.x = _endPosition.x;
            _leChild.getBounds().origin.y = _endPosition.y;
            _leChild.updateBounds();

            _eventWell.setBlocKGesture(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
            _hasStarted = true;
            _eventWell.setBlocKGesture(true);
        }
    }
}
