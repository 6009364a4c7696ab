package com.ralvavan.dp.reader.model.layoutelements.states;

import java.util.HashMap;
import java.util.Map;

/**
 * The saved state of a container: the states of its children, keyed by layout element id.
 */
public class LayoutContainerState extends LayoutElementState
{
    private static final long serialVersionUID = 1L;

    private final HashMap<String, LayoutElementState> _childrenStates = new HashMap<String, LayoutElementState>();

    public void addChildState(String layoutElementId, LayoutElementState state)
    {
        _childrenStates.put(layoutElementId, state);
    }

    public Map<String, LayoutElementState> getChildrenStates()
    {
        return _childrenStates;
    }

    @Override
    public String toString()
    {
        return _childrenStates.toString();
    }
}
