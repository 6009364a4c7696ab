package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * LEWebView subclass dedicated to Motion Composer Player Elements.
 * 
 */
public class LEMotionComposerDescription extends LEWebViewDescription
{
    
    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances.
     */
    private static Random sRandomGenerator = new Random();
    
    /**
     * Lists are stored by reference, not copied.
     */
    private Map<String, List<AveActionDescription>> _willAppearActionLists = new HashMap<String, List<AveActionDescription>>();
    private Map<String, List<AveActionDescription>> _compositionActionLists = new HashMap<String, List<AveActionDescription>>();
    
    private boolean _fade = false;
    
    public LEMotionComposerDescription()
    {
        super();
    }
    
    /**
     * Add a named composition action list
     * 
     * @param name the name of the list
     * @param compositionActions the composition actions
     */
    public void addCompositionActionList(String name, List<AveActionDescription> compositionActions)
    {
        this._compositionActionLists.put(name, compositionActions);
    }
    
    /**
     * Add a named willAppear action list
     * 
     * @param name the name of the list
     * @param compositionActions the willAppear actions
     */
    public void addWillAppearActionList(String name, List<AveActionDescription> compositionActions)
    {
        this._willAppearActionLists.put(name, compositionActions);
    }
    
    /**
     * Get the whole CompositionActionLists
     * 
     * @return <code>_compositionActionLists</code> Map<String, List<AveActionDescription>
     */
    public Map<String, List<AveActionDescription>> getCompositionActionLists()
    {
        return this._compositionActionLists;
    }
    
    /**
     * Get a specific CompositionActionList; "randomAction" picks one of the lists at random.
     * 
     * @param name the name of the requested CompositionActionList
     * @return <code>_compositionActionLists.get(name)</code> List<AveActionDescription>
     */
    public List<AveActionDescription> getCompositionList(String name)
    {
        // "randomAction" is reserved, so a list stored under that name cannot be fetched by it. A
        // null name throws NullPointerException.
        if (name.equals("randomAction"))
        {
            if (_compositionActionLists.size() > 1)
            {
                // HashMap key order is unspecified, so which list is picked depends only on the
                // random index, not on insertion order.
                name = new ArrayList<String>(_compositionActionLists.keySet()).get(sRandomGenerator.nextInt(_compositionActionLists.size()));
            }
            else if (_compositionActionLists.size() > 0)
            {
                // With a single list, that list is always returned without using the random
                // generator.
                name = new ArrayList<String>(_compositionActionLists.keySet()).get(0);
            }
            else
            {
                // Reached only when no list is stored.
                return null;
            }
        }
        
        return this._compositionActionLists.get(name);
    }
    
    /**
     * Get the whole willAppearActionLists
     * 
     * @return <code>_willAppearActionLists</code> Map<String, List<AveActionDescription>
     */
    public Map<String, List<AveActionDescription>> getWillAppearActionLists()
    {
        return this._willAppearActionLists;
    }
    
    /**
     * Get all the willAppear actions of every list
     * 
     * @return the actions, or <code>null</code> if there is no list
     */
    public List<AveActionDescription> getWillAppearActions()
    {
        // Concatenates every list in HashMap key order, which is unspecified. Every stored list
        // must be non-null for addAll. Returns null, not an empty list, when there are no lists.
        if (_willAppearActionLists != null && _willAppearActionLists.size() > 0)
        {
            List<String> keyList = new ArrayList<String>(_willAppearActionLists.keySet());
            List<AveActionDescription> keyList2 = new ArrayList<AveActionDescription>();
            for (String key : keyList)
            {
                keyList2.addAll(_willAppearActionLists.get(key));
            }
            return keyList2;
        }
        return null;
    }
    
    /**
     * Get a specific willAppearActionList; "randomAction" picks one of the lists at random.
     * 
     * @param name the name of the requested willAppearActionList
     * @return <code>_willAppearActionLists.get(name)</code> List<AveActionDescription>
     */
    public List<AveActionDescription> getWillAppearList(String name)
    {
        if (name.equals("randomAction"))
        {
            if (_willAppearActionLists.size() > 0)
            {
                // One random index also covers the single-list case.
                name = new ArrayList<String>(_willAppearActionLists.keySet()).get(sRandomGenerator.nextInt(_willAppearActionLists.size()));
            }
            else 
            {
                return null;
            }
        }
        
        return this._willAppearActionLists.get(name);
    }

    public boolean isFade()
    {
        return _fade;
    }

    /**
     * @param key the name of the list to remove
     */
    public void removeCompositionActionList(String key)
    {
        _compositionActionLists.remove(key);
    }
    
    /**
     * @param key the name of the list to remove
     */
    public void removeWillAppearActionList(String key)
    {
        _willAppearActionLists.remove(key);
    }

    /**
     * set all the _compositionActionLists at once
     * 
     * @param compositionActionLists the map of the compositions action Lists
     */
    public void setCompositionActionLists(Map<String, List<AveActionDescription>> compositionActionLists)
    {
        // Merges into the current map: keys already present are replaced, and other existing lists
        // are kept.
        this._compositionActionLists.putAll(compositionActionLists);
    }

    public void setFade(boolean fade)
    {
        _fade = fade;
    }
    

    /**
     * set all the willAppearActionLists at once
     * 
     * @param willAppearActionLists the map of the willAppearActions Lists
     */
    public void setWillAppearActionLists(Map<String, List<AveActionDescription>> willAppearActionLists)
    {
        // Merges into the current map: keys already present are replaced, and other existing lists
        // are kept.
        this._willAppearActionLists.putAll(willAppearActionLists);
    }
    
}
