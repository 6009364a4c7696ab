/*
 * Holds the description of a sub-layout in which named items are hidden at spots, each item and
 * each spot carrying its own tap actions, plus action lists for finishing and for resetting and a
 * marker image. Items are identified by name alone, so the ordered _items list skips repeated
 * names and _hiddenThings gathers the spots of same-named items under one key. addItem and
 * addSpots fill these two structures independently, and neither call checks or updates the other.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LEWithHiddenThingsDescription extends LESubLayoutDescription {

    /**
     * An item to be found; two instances with the same name count as the same item in lists and as
     * map keys.
     */
    public static class HiddenThingItem {

        String _name;

        List<AveActionDescription> _tapActions;

        FileSource _image;

        public HiddenThingItem(String pName) {
            _name = pName;
            _tapActions = new ArrayList<AveActionDescription>();
            // Starts with an empty FileSource so getImage returns a non-null value until setImage
            // replaces it.
            _image = new FileSource();
        }

        public void addActions(List<AveActionDescription> pActionDescriptions) {
            // Appends, so repeated calls accumulate actions in call order.
            _tapActions.addAll(pActionDescriptions);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof HiddenThingItem))
                return false;
            HiddenThingItem item = (HiddenThingItem) o;
            return _name.equals(item._name);
        }

        /**
         * Hashes only the name, matching equals, so the item works as a HashMap key in
         * _hiddenThings.
         */
        @Override
        public int hashCode() {
            return _name == null ? 0 : _name.hashCode();
        }

        public FileSource getImage() {
            return _image;
        }

        public List<AveActionDescription> getTapActions() {
            return _tapActions;
        }

        public void setImage(FileSource pImage) {
            _image = pImage;
        }

        @Override
        public String toString() {
            return _name;
        }

    }

    /**
     * A place where an item is hidden, compared for equality by its reference string.
     */
    public static class HiddenThingSpot {

        String _reference;

        List<AveActionDescription> _tapActions;

        public HiddenThingSpot() {
            _tapActions = new ArrayList<AveActionDescription>();
        }

        public void addActions(List<AveActionDescription> pActionDescriptions) {
            _tapActions.addAll(pActionDescriptions);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof HiddenThingSpot))
                return false;
            HiddenThingSpot spot = (HiddenThingSpot) o;
            return spot._reference.equals(_reference);
        }

        public String getReference() {
            return _reference;
        }

        public List<AveActionDescription> getTapActions() {
            return _tapActions;
        }

        public void setReference(String pReference) {
            _reference = pReference;
        }
    }

    /**
     * Spots per item; keys compare by item name.
     */
    private Map<HiddenThingItem, List<HiddenThingSpot>> _hiddenThings;

    private List<HiddenThingItem> _items;

    private List<AveActionDescription> _finishedActions;

    private List<AveActionDescription> _resetActions;

    private FileSource _markerFile;

    public LEWithHiddenThingsDescription() {
        super();
        _hiddenThings = new HashMap<HiddenThingItem, List<HiddenThingSpot>>();
        _items = new ArrayList<HiddenThingItem>();
        _finishedActions = new ArrayList<AveActionDescription>();
        _resetActions = new ArrayList<AveActionDescription>();
    }

    public void addFinishedActions(List<AveActionDescription> pFinishedActions) {
        _finishedActions.addAll(pFinishedActions);
    }

    /**
     * Add an item to the list
     *
     * @param pItem an item
     */
    public void addItem(HiddenThingItem pItem) {
        // Relies on HiddenThingItem.equals, so a second item with an existing name is dropped and
        // the first instance keeps its position and actions.
        if (!_items.contains(pItem)) {
            _items.add(pItem);
        }
    }

    public void addResetActions(List<AveActionDescription> pResetActions) {
        // Stores the given list itself, replacing any earlier reset actions rather than appending
        // to them.
        _resetActions = pResetActions;
    }

    public void addSpots(HiddenThingItem pItem, List<HiddenThingSpot> spots) {
        // The first call for an item stores the caller's list itself; later calls append into that
        // same list, so the caller's first list grows too.
        if (_hiddenThings.get(pItem) == null) {
            _hiddenThings.put(pItem, spots);
        } else {
            _hiddenThings.get(pItem).addAll(spots);
        }
    }

    public List<AveActionDescription> getFinishedActions() {
        return _finishedActions;
    }

    public Map<HiddenThingItem, List<HiddenThingSpot>> getHiddenThings() {
        return _hiddenThings;
    }

    public List<HiddenThingItem> getItems() {
        return _items;
    }

    public FileSource getMarker() {
        return _markerFile;
    }

    public List<AveActionDescription> getResetActions() {
        return _resetActions;
    }

    public void setMarkerFile(FileSource pMarkerFile) {
        _markerFile = pMarkerFile;
    }

}
