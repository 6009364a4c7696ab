/*
 * Sub-layout that runs a find-the-hidden-things game. It walks the description's items in order
 * and arms only the current item's spots with tap actions. A tapped spot sends a "notifyHAS"
 * generic action back to this element, which raises the found count, advances to the next item or
 * runs the finished actions. A "reset" action clears every spot and returns to the first item.
 * Progress, title and model image are shown by sending setText and set-image actions to other
 * elements by reference. onPreload must run before onStart, because it stores the typed
 * description that everything else reads.
 */
package com.ralvavan.dp.reader.layoutelements.hideandseek;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.GenActionDataParser;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionSetImageFileSource;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEHideAndSeekDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LEHideAndSeek extends LESubLayout implements IGenActionExecutor<Map<String, String>> {

	/**
	 * Spots found for the current item. initializeSpots resets it to 0.
	 */
	private int _foundCount;

	/**
	 * Item currently being searched for. Null means the game is not set up, and resetGame then
	 * does nothing.
	 */
	private LEWithHiddenThingsDescription.HiddenThingItem _stateItem;

	private LEHideAndSeekDescription _actualLEDesc;

	public LEHideAndSeek(Context context) {
		super(context);
	}

	@Override
	public void onUnload() {
		super.onUnload();

		// Resets the game first, then clears the item so that the next onStart sets everything up
		// again from the first item.
		resetGame();
		_stateItem = null;
	}

	private void resetGame() {
		if (_stateItem != null) {
			AveActionSetImageFileSource clearAction = new AveActionSetImageFileSource();
			clearAction.setFileSource(new FileSource());
			// Clears the image of every spot of every item by sending each one the same action
			// with an empty file source.
			for (List<LEWithHiddenThingsDescription.HiddenThingSpot> hiddenThingSpots : _actualLEDesc.getHiddenThings().values()) {
				for (LEWithHiddenThingsDescription.HiddenThingSpot hiddenThingSpot : hiddenThingSpots) {
					clearAction.setContentId(hiddenThingSpot.getReference());
					performOnAveAction(clearAction);
				}
			}
			_stateItem = _actualLEDesc.getItems().get(0);
			initializeSpots();
		}
	}

	@Override
	public void onPreload() {
		super.onPreload();
		_actualLEDesc = (LEHideAndSeekDescription) _layoutElementDescription;
	}

	@Override
	public void onStart() {
		super.onStart();

		// An empty item list leaves _stateItem null, so the game never starts and the other
		// methods are never reached through it.
		if (_stateItem == null && _actualLEDesc.getItems().size() > 0) {
			_stateItem = _actualLEDesc.getItems().get(0);
			initializeSpots();
			updateSpotCount();
			updateSpotTitleAndImage();
		}
	}

	/**
	 * Execute a generic action on itself
	 */
	@Override
	public void executeGenAction(View senderView, final AveGenAction genericAction) {
		Runnable genActionRunnable = new Runnable() {

			@Override
			public void run() {
				GenActionDataParser actionDataParser = new GenActionDataParser(genericAction);
				actionDataParser.setIGenActionExecutor(LEHideAndSeek.this);
				actionDataParser.execute();
			}
		};

		// Parsing runs later through _handler, and the parser calls back into
		// executeGenericParserResult.
		_handler.post(genActionRunnable);
	}

	@Override
	public void executeGenAction(AveGenAction genericAction) {
		Log.e("execGenParsRes", "Unhandled generic action : " + genericAction);
	}

	@Override
	public void executeGenericParserResult(AveGenAction genericAction, List<Map<String, String>> resultContent) {
		if (genericAction.getActionName().equals("notifyHAS")) {
			_foundCount++;
			// Example: items A with 3 spots and B with 2. A's third notify makes the count 3,
			// which equals 3, so idx goes from 0 to 1, and 1 is below 2, so B becomes current with
			// the count reset to "0 / 2". B's second notify makes idx 2, which is not below 2, so
			// the display shows "2 / 2" and the finished actions run.
			if (_foundCount == _actualLEDesc.getHiddenThings().get(_stateItem).size()) {
				int idx = _actualLEDesc.getItems().indexOf(_stateItem);
				if (++idx >= _actualLEDesc.getItems().size()) {
					updateSpotCount();
					performOnAveActions(_actualLEDesc.getFinishedActions());
				} else {
					_stateItem = _actualLEDesc.getItems().get(idx);
					initializeSpots();
					updateSpotCount();
					updateSpotTitleAndImage();
				}
			} else {
				updateSpotCount();
			}
		} else if (genericAction.getActionName().equals("reset")) {
			// Runs the description's reset actions before the board is cleared and the first item
			// is restored.
			performOnAveActions(_actualLEDesc.getResetActions());
			resetGame();
			updateSpotTitleAndImage();
			updateSpotCount();
		}
	}

	void initializeSpots() {
		_foundCount = 0;
		Map<LEWithHiddenThingsDescription.HiddenThingItem, List<LEWithHiddenThingsDescription.HiddenThingSpot>> hiddenThings = _actualLEDesc.getHiddenThings();
		for (LEWithHiddenThingsDescription.HiddenThingItem item : _actualLEDesc.getItems()) {
			// Every spot of every item gets a new tap-action list. Spots of other items get an
			// empty one, which removes any actions they had before.
			boolean isSelected = item.equals(_stateItem);

			AveGenAction notifyHas = new AveGenAction("notifyHAS");
			notifyHas.setContentId(_actualLEDesc.getID());
			// The notify action targets this element's own ID, so a tap comes back to
			// executeGenericParserResult.
			notifyHas.setActionXml("<action typeId=\"notifyHAS\" name=\"notifyHAS\"></action>");

			for (LEWithHiddenThingsDescription.HiddenThingSpot spot : hiddenThings.get(item)) {
				AveActionSetImageFileSource actionSetImageFileSource = new AveActionSetImageFileSource();
				actionSetImageFileSource.setFileSource(_actualLEDesc.getMarker());
				actionSetImageFileSource.setContentId(spot.getReference());
				List<AveActionDescription> tapActions = new ArrayList<AveActionDescription>();
				AveActionSetTapActions action = new AveActionSetTapActions();
				// Allows one execution per spot.
				action.setNumberOfExecutions(1);
				action.setContentId(spot.getReference());
				action.setTapActions(tapActions);
				if (isSelected) {
					// Order on tap: notify this game, then the spot's and the item's own actions,
					// then replace the spot image with the marker.
					tapActions.add(notifyHas);
					tapActions.addAll(spot.getTapActions());
					tapActions.addAll(_stateItem.getTapActions());
					tapActions.add(actionSetImageFileSource);
				}
				performOnAveAction(action);
			}
		}
	}

	public void updateSpotCount() {
		AveGenAction createTilesOnGrid = new AveGenAction("setText");
		createTilesOnGrid.setTypeId("setText");
		// Shows the progress as "found / total", for example "1 / 3", in the element named by the
		// spot-count reference.
		createTilesOnGrid.setActionXml("<action typeId=\"setText\" name=\"setText\"><actionData text=\"" + _foundCount + " / " + _actualLEDesc.getHiddenThings().get(_stateItem).size() + "\"/></action>");
		createTilesOnGrid.setContentId(_actualLEDesc.getSpotCountReference());
		performOnAveAction(createTilesOnGrid);
	}

	public void updateSpotTitleAndImage() {
		AveGenAction createTilesOnGrid = new AveGenAction("setText");
		createTilesOnGrid.setTypeId("setText");
		// The title is whatever _stateItem.toString() returns, placed into the action XML as is.
		createTilesOnGrid.setActionXml("<action typeId=\"setText\" name=\"setText\"><actionData text=\"" + _stateItem.toString() + "\"/></action>");
		createTilesOnGrid.setContentId(_actualLEDesc.getSpotTitleReference());
		performOnAveAction(createTilesOnGrid);

		AveActionSetImageFileSource actionSetImageFileSource = new AveActionSetImageFileSource();
		actionSetImageFileSource.setFileSource(_stateItem.getImage());
		actionSetImageFileSource.setContentId(_actualLEDesc.getModelReference());
		performOnAveAction(actionSetImageFileSource);
	}
}
