package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Description class of a LEMultiTrigger (multi trigger action zone)
 *
 */

public class LEMultiTriggerDescription extends LayoutElementDescription
{
	private static final long serialVersionUID = 1L;

	/**
	 * List of trigger (to know if a triggered actions can be done).
	 */
	private Map<String, Boolean> _triggers; 
	
	private Map<String, Boolean> _triggersDefault;

	/**
	 * List of triggered actions (a list of AveActions).
	 */
	private List<AveActionDescription> _triggeredAction;

	/**
	 * Flag to know if all triggers are at true
	 */
	private boolean _isTriggersValueAtTrue;
	
	public LEMultiTriggerDescription()
	{
		super();
		
		// Insertion order matters: the persistence string and the index-based setter both rely on
		// it.
		_triggers = new LinkedHashMap<String, Boolean>();
		_triggersDefault = new LinkedHashMap<String, Boolean>();
		_triggeredAction = new ArrayList<AveActionDescription>();

		// Starts true so the AND in addTrigger stays true only while every added value is true. A
		// description with no triggers counts as all true.
		_isTriggersValueAtTrue = true;
	}

	/**
	 * Copy the <code>originalMap</code> into <code>destinationMap</code>
	 *
	 * @param originalMap
	 * @param destinationMap
	 */
	private void copyFirstMapInSecondMap(Map<String, Boolean> originalMap, Map<String, Boolean> destinationMap)
	{
		// Cleared first, so triggers not present in the original map are dropped rather than kept.
		destinationMap.clear();
		for (Entry<String, Boolean> triggerMap : originalMap.entrySet())
		{
			destinationMap.put(triggerMap.getKey(), triggerMap.getValue());
		}
	}

	/**
	 * Add a trigger.
	 *
	 * @param triggerId
	 * @param value
	 */
	public void addTrigger(String triggerId, Boolean value)
	{
		_triggers.put(triggerId, value);
		_triggersDefault.put(triggerId, value);

		// Cached result used by setTriggerValue to skip a full scan. The value must not be null,
		// because && unboxes it.
		_isTriggersValueAtTrue = _isTriggersValueAtTrue && value;
	}
	
	/**
	 * Add a triggered action.
	 * 
	 * @param action
	 */
	public void addTriggeredAction(AveActionDescription action)
	{
		_triggeredAction.add(action);
	}

	/**
	 * Method to know if the triggered actions can be executed.</br>
	 * It happens if all triggers are at true.
	 * 
	 * @return true if the triggered actions can be executed.
	 */
	public boolean canExecuteTrigerredAction()
	{
		// An empty trigger map yields true. The loop stops at the first false value.
		boolean value = true;
		Iterator<Entry<String, Boolean>> iterator = _triggers.entrySet().iterator();
		boolean loop = true;
		while (iterator.hasNext() && loop)
		{
			Entry<String, Boolean> map = iterator.next();
			value = value && map.getValue();
			loop = value;
		}
		
		// Refreshes the cached flag on every call, so calling this also resyncs the flag after
		// direct map edits.
		_isTriggersValueAtTrue = value;
		
		return value;
	}

	/**
	 * Getter of hte triggered actions.
	 * 
	 * @return
	 */
	public List<AveActionDescription> getTriggeredAction()
	{
		return _triggeredAction;
	}
	
	public Map<String, Boolean> getTriggers()
	{
		return _triggers;
	}
	
	/**
	 * Getter of the triggers for persistance. 
	 * 
	 * @return Thetriggers string.
	 */
	public String getTriggersDataForPersistance()
	{
		StringBuilder sb = new StringBuilder();
		// Values only, in insertion order, each followed by "/". For example, true, false, true
		// gives "true/false/true/". Trigger ids are not stored.
		for (Entry<String, Boolean> triggers : _triggers.entrySet())
		{
			sb.append(triggers.getValue());
			sb.append("/");
		}
		return sb.toString();
	}

	/**
	 * Init the triggers to their default values and return if all triggers are at
	 * true.
	 * 
	 * @return If triggers are at true.
	 */
	public boolean initTriggers()
	{
		// Restores the values given to addTrigger and removes any trigger added later through
		// setTriggerValue(String, boolean).
		copyFirstMapInSecondMap(_triggersDefault, _triggers);
		return canExecuteTrigerredAction();
	}
	
	/**
	 * Init the triggers with the triggers string.
	 * 
	 * @param triggersData
	 */
	public void initTriggersFromPersistance(String triggersData)
	{
		if(triggersData == null || triggersData.equals(""))
		{
			initTriggers();
			return;
		}
		// split drops the trailing empty piece left by the final "/". Values are matched to
		// triggers by position.
		String[] split = triggersData.split("/");
		Map<String, Boolean> newTriggersData = new LinkedHashMap<String, Boolean>();
		int i = 0;
		Iterator<Entry<String, Boolean>> iterator = _triggers.entrySet().iterator();
		while (iterator.hasNext() && i < split.length)
		{
			Entry<String, Boolean> entry = iterator.next();
			// Boolean.valueOf gives true only for "true" in any case. Any other text becomes
			// false.
			newTriggersData.put(entry.getKey(), Boolean.valueOf(split[i]));
			i++;
		}
		// Only triggers that received a stored value are kept. If the string holds fewer values
		// than there are triggers, the remaining triggers are left out.
		_triggers = newTriggersData;
		canExecuteTrigerredAction();
	}

	/**
	 * Set the value of a trigger.
	 * 
	 * @param i
	 * @param value
	 * @return if triggers are at true.
	 */
	public boolean setTriggerValue(int i, boolean value)
	{
		// The index follows insertion order. An out-of-range index throws
		// IndexOutOfBoundsException.
		List<String> arrayKeys = new ArrayList<String>(_triggers.keySet());
		_triggers.put(arrayKeys.get(i), value);
		
		// Setting true while every trigger was already true cannot change the result, so the scan
		// is skipped. Any other case rescans to refresh the flag.
		if(!value || !_isTriggersValueAtTrue)
		{
			return canExecuteTrigerredAction();
		}
		
		return true;
	}
	
	/**
	 * Set the value of a trigger.
	 * 
	 * @param triggerID
	 * @param value
	 * @return if triggers are at true.
	 */
	public boolean setTriggerValue(String triggerID, boolean value)
	{
		// An unknown id adds a new trigger, which has no default value and is removed by
		// initTriggers.
		_triggers.put(triggerID, value);
		
		if(!value || !_isTriggersValueAtTrue)
		{
			return canExecuteTrigerredAction();
		}
		
		return true;
	}

	/**
	 * Setter of the triggered actions.
	 * 
	 * @param triggeredAction
	 */
	public void setTriggeredAction(List<AveActionDescription> triggeredAction)
	{
		_triggeredAction = triggeredAction;
	}
	
	/**
	 * Method to set all the triggers to the given value.
	 * 
	 * @param canExecuteTriggeredAction
	 * @return the value of canExecuteTriggeredAction.
	 */
	public boolean setTriggersValue(boolean canExecuteTriggeredAction)
	{
		// Builds a new map rather than updating in place, so a map obtained earlier from
		// getTriggers keeps the old values.
		Map<String, Boolean> multiTriggerMap = new LinkedHashMap<String, Boolean>();
		for (Entry<String, Boolean> triggersEntry : _triggers.entrySet())
		{
			multiTriggerMap.put(triggersEntry.getKey(), canExecuteTriggeredAction);
		}
		_triggers = multiTriggerMap;
		_isTriggersValueAtTrue = canExecuteTriggeredAction;
		
		return canExecuteTriggeredAction;
	}
}
