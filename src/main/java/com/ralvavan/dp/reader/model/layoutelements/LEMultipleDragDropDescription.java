/*
 * Describes a drag-and-drop element with several items: a question, source items, target zones, a
 * score range, and one settings record for each pair of drag item and action zone.
 * ActionZonesDataMap keeps these ActionZoneDragItemData records in a two-level map. The outer key
 * is the first id given to addActionZoneDragItemData and the inner key is the second. Each record
 * carries a zone type, a score, a correctness flag, highlight settings and the actions to run.
 * Building the outer description builds the data map, and the map's constructor also creates the
 * outer source-item and target-zone maps.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Description class of a LEMultipleDragDrop (object which represent the DragDrop).
 *
 */

public class LEMultipleDragDropDescription extends LayoutElementDescription
{
	public class ActionZonesDataMap
	{
		private static final String LOG_TAG = "ActionZonesDataMap";
		
		/**
		 * The outer key is the first id argument and the inner key is the second. An inner map
		 * exists only once something has been added under its outer key.
		 */
		private HashMap<String,HashMap<String, ActionZoneDragItemData>> _data;

		public ActionZonesDataMap()
		{
			_data = new HashMap<String, HashMap<String,ActionZoneDragItemData>>();
			
			// These assign the enclosing description's fields, so both maps are non-null as soon
			// as the outer constructor runs. Both keep insertion order.
			_targetZones = new LinkedHashMap<String, String>();
			_sourceItems = new LinkedHashMap<String, String>();
		}

		public void addActionZoneDragItemData(String dragItemId, String actionZoneId, ActionZoneDragItemData newData)
		{
			// Rebuilds the table if it is null before adding to it.
			if (_data == null)
			{
				_data = new HashMap<String, HashMap<String,ActionZoneDragItemData>>();
			}

			// The first add for an outer key creates its inner map. A later add with the same pair
			// of ids replaces the earlier record.
			if (!_data.containsKey(dragItemId))
			{
				_data.put(dragItemId, new HashMap<String, ActionZoneDragItemData>());
			}

			_data.get(dragItemId).put(actionZoneId, newData);
		}

		public ActionZoneDragItemData getActionZoneDragItemData(String dragItemId, String actionZoneId)
		{
			// Returns null when nothing is stored at all, when the outer key has no entries, or
			// when the inner key is absent, so callers must check the result for null.
			if (_data == null || _data.isEmpty())
			{
				return null;
			}

			if (_data.get(dragItemId) == null || _data.get(dragItemId).isEmpty())
			{
				return null;
			}
			
			return _data.get(dragItemId).get(actionZoneId);
		}
		
		/**
		 * Returns the live table, so changes made through it go straight into this object.
		 */
		public HashMap<String,HashMap<String,ActionZoneDragItemData>> getMap()
		{
			return _data;
		}
	}

	public class ActionZoneDragItemData
	{
		private static final String LOG_TAG = "ActionZoneDragItemData";

		private List<AveActionDescription> _aveActionDescriptions;

		private String _zoneName;
		private String _actionZoneId;

		private ZoneType _type;
		
		private float _score;
		
		private boolean _isCorrect;

		private boolean _hasHighlight;
		private int _highlightColor;

		private String _itemName;
		private String _dragItemId;
		
		/**
		 * By default both ids and both names are null, the type is UNDEFINED, the score is 0, the
		 * record is not correct, highlighting is off and the action list is empty. The colour
		 * string is in Android's #AARRGGBB form, which gives opaque yellow.
		 */
		public ActionZoneDragItemData()
		{
			_dragItemId = null;
			_actionZoneId = null;

			setZoneType(ZoneType.UNDEFINED);
			setScore(0.0f);
			setCorrect(false);
			setHasHighlight(false);
			setHighlightColor(Color.parseColor("#FFFFFF00"));

			_aveActionDescriptions = new ArrayList<AveActionDescription>();
		}

		public void addAveActionDescription(AveActionDescription aveAction)
		{
			// Recreates the list if it is null so the add below cannot fail.
			if (_aveActionDescriptions == null)
			{
				_aveActionDescriptions = new ArrayList<AveActionDescription>();
			}

			_aveActionDescriptions.add(aveAction);
		}

		public String getActionZoneId()
		{
			return _actionZoneId;
		}

		public List<AveActionDescription> getAveActionDescriptions()
		{
			return _aveActionDescriptions;
		}

		public String getDragItemId()
		{
			return _dragItemId;
		}

		public int getHighlightColor()
		{
			return _highlightColor;
		}

		public String getItemName()
		{
			return _itemName;
		}

		public float getScore()
		{
			return _score;
		}

		public String getZoneName()
		{
			return _zoneName;
		}

		public ZoneType getZoneType()
		{
			return _type;
		}

		public boolean hasHighlight()
		{
			return _hasHighlight;
		}

		public boolean isCorrect()
		{
			return _isCorrect;
		}

		public void setActionZoneId(String actionZoneId)
		{
			this._actionZoneId = actionZoneId;
		}

		/**
		 * Copies the elements of the argument into this record's own list, so later changes to the
		 * caller's list don't reach the record. A null argument throws NullPointerException.
		 */
		public void setAveActionDescription(List<AveActionDescription> aveActionDescriptions)
		{
			if (_aveActionDescriptions == null)
			{
				_aveActionDescriptions = new ArrayList<AveActionDescription>(aveActionDescriptions);
			}
			else
			{
				_aveActionDescriptions.clear();
				_aveActionDescriptions.addAll(aveActionDescriptions);
			}
		}

		public void setCorrect(boolean isCorrect)
		{
			this._isCorrect = isCorrect;
		}

		public void setDragItemId(String dragItemId)
		{
			this._dragItemId = dragItemId;
		}

		public void setHasHighlight(boolean hasHighlight)
		{
			this._hasHighlight = hasHighlight;
		}

		public void setHighlightColor(int highlightColor)
		{
			this._highlightColor = highlightColor;
		}

		public void setItemName(String itemName)
		{
			this._itemName = itemName;
		}

		public void setScore(float score)
		{
			this._score = score;
		}

		public void setZoneName(String zoneName)
		{
			this._zoneName = zoneName;
		}

		public void setZoneType(ZoneType zoneType)
		{
			this._type = zoneType;
		}
		
		/**
		 * One-line summary for logging. The colour prints as a signed int, for example
		 * "DragItemId=a (name:null), Zone=z (name:null), isCorrect=false, hasHighlight=false
		 * (color:-256)" for the default 0xFFFFFF00.
		 */
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("DragItemId=");
			sb.append(_dragItemId);
			sb.append(" (name:");
			sb.append(_itemName);
			sb.append(")");
			
			sb.append(", Zone=");
			sb.append(_actionZoneId);
			sb.append(" (name:");
			sb.append(_zoneName);
			sb.append(")");
			
			sb.append(", isCorrect=");
			sb.append(_isCorrect);
			
			sb.append(", hasHighlight=");
			sb.append(_hasHighlight);
			sb.append(" (color:");
			sb.append(_highlightColor);
			sb.append(")");
			
			return sb.toString();
		}
	}

	private static final String LOG_TAG = "LEMultipleDragDrop";

	private String _question;

	private ActionZonesDataMap _actionZonesDataMap;
	
	/**
	 * Created by the ActionZonesDataMap constructor. The setters replace these maps by reference.
	 */
	private Map<String,String> _sourceItems;
	private Map<String,String> _targetZones;
	
	/**
	 * Both scores default to 0 until they are set.
	 */
	private float _minScore;
	private float _maxScore;

	public LEMultipleDragDropDescription()
	{
		_actionZonesDataMap = new ActionZonesDataMap();
	}

	/**
	 * Passes actionZoneId as the data map's outer key and dragItemId as its inner key.
	 */
	public void addData(String actionZoneId, String dragItemId, ActionZoneDragItemData data)
	{
		_actionZonesDataMap.addActionZoneDragItemData(actionZoneId, dragItemId, data);
	}

	public ActionZonesDataMap getActionZonesDataMap()
	{
		return _actionZonesDataMap;
	}
	
	public float getMaxScore()
	{
		return _maxScore;
	}

	public float getMinScore()
	{
		return _minScore;
	}

	public String getQuestion()
	{
		return _question;
	}

	public Map<String, String> getSourceItems()
	{
		return _sourceItems;
	}

	public Map<String, String> getTargetZones()
	{
		return _targetZones;
	}

	public void setMaxScore(float maxScore)
	{
		this._maxScore = maxScore;
	}

	public void setMinScore(float minScore)
	{
		this._minScore = minScore;
	}

	public void setQuestion(String question)
	{
		this._question = question;
	}

	public void setSourceItems(Map<String, String> imgCollection)
	{
		this._sourceItems = imgCollection;
	}

	public void setTargetZones(Map<String, String> listItemsId)
	{
		this._targetZones = listItemsId;
	}

	/**
	 * The type of action zone.
	 *
	 */
	public static enum ZoneType
	{
		/**
		 * Raw values are -1, 0 and 1, and decodeXML maps raw numbers back to these constants.
		 */
		UNDEFINED(-1),
		/**
		 * The action zone is trigger when the drag item is over.
		 */
		HOOVER(0),
		/**
		 * The action zone is trigger when the drag item is dropped.
		 */
		DROP(1);


		private int _value;

		private ZoneType(int value)
		{
			_value = value;
		}

		/**
		 * Method to decode the node "zoneType".
		 *
		 * @param zoneType
		 * @return the ZoneType.
		 */
		public static ZoneType decodeXML(int zoneType)
		{
			// Only 0 and 1 have their own constants. Any other value, including -1, gives
			// UNDEFINED.
			switch (zoneType)
			{
				case 0:
					return ZoneType.HOOVER;
				case 1:
					return ZoneType.DROP;
				default:
					return ZoneType.UNDEFINED;
			}
		}

		public int getRawValue()
		{
			return _value;
		}
		
		/**
		 * Enum constants are shared singletons, so this changes the raw value seen by every holder
		 * of the constant.
		 */
		public void setRawValue(int value)
		{
			_value = value;
		}
	}
}
