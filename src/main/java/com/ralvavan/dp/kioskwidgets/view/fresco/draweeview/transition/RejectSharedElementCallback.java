/*
 * Removes listed transition names from the shared element map after the default mapping, so those
 * views take no part in the shared element transition.
 */
package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.transition;

import android.support.v4.app.SharedElementCallback;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A {@link SharedElementCallback} that rejects some of the views.
 *
 */
public class RejectSharedElementCallback extends SharedElementCallback
{
    /**
     * Duplicates are allowed; removeRejectedName drops only the first match.
     */
    private List<String /* name */> _rejectedNames  = new ArrayList<>();

    public void addRejectedName(String name)
    {

        _rejectedNames.add(name);
    }

    public void clearRejectedNames()
    {
        _rejectedNames.clear();
    }

    @Override
    public void onMapSharedElements(List<String> names, Map<String, View> sharedElements)
    {
        super.onMapSharedElements(names, sharedElements);

        for (String rejectedName : _rejectedNames)
        {
            // Removing a name that is absent from the map changes nothing.
            sharedElements.remove(rejectedName);
        }
    }

    public void removeRejectedName(String name)
    {
        _rejectedNames.remove(name);
    }
}
