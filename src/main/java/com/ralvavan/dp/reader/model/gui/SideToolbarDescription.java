/*
 * Describes a side toolbar: the screen edge it sits on, its size in dp, its background color and
 * the layout elements it holds. Two descriptions are equal when all four of these match. The
 * nested Side enum turns raw integer codes into edges, and edges into Android Gravity constants.
 */
package com.ralvavan.dp.reader.model.gui;

import android.graphics.Color;
import android.view.Gravity;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

public class SideToolbarDescription {
    
    /**
     * Indicates the side of the side menu.
     */
    public Side _side;

    /**
     * Indicates the size of the side popup in dp.
     */
    public int _dpSize;

    /**
     * Indicates the background color of the side popup.
     */
    public int _backgroundColor;

    /**
     * List of {@link LayoutElementDescription}
     */
    public List<LayoutElementDescription> _layoutElements;

    /**
     * Constructor
     */
    public SideToolbarDescription() {
        // Background defaults to white. _side stays null and _dpSize stays 0 until they are set.
        _backgroundColor = Color.WHITE;
        _layoutElements = new ArrayList<LayoutElementDescription>();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof SideToolbarDescription) {
            SideToolbarDescription other = (SideToolbarDescription) o;
            // The layout lists are compared with List.equals, so both element order and element
            // equality must match.
            if(other._dpSize == _dpSize && other._side == _side && other._backgroundColor == _backgroundColor && other._layoutElements.equals(_layoutElements)) {
                result = true;
            }
        }
        
        return result;
    }
    
    public static enum Side {
        RIGHT(0),
        LEFT(1),
        TOP(2),
        BOTTOM(3);
        
        /**
         * Each raw value matches the code that decodeSide maps back, so
         * decodeSide(s.getRawValue()) returns s for every constant.
         */
        private int _value;
        
        private Side(int value) {
            _value = value;
        }
        
        /**
         * Return the raw value stored in the constructor
         * @return the raw value stored in the constructor
         */
        public int getRawValue() {
            return _value;
        }
        
        /**
         * Delegates to decodeSide and uses the same mapping and fallback.
         */
        public static Side decodeFromShowPopupSide(int sideValue) {
            return decodeSide(sideValue);
        }
        
        public static Side decodeSide(int sideValue) {
            // Any code outside 0 to 3 falls back to RIGHT; for example, 7 or -1 gives RIGHT.
            Side result = RIGHT;
            switch(sideValue) {
                case 0:
                    result = RIGHT;
                    break;
                case 1:
                    result = LEFT;
                    break;
                case 2:
                    result = TOP;
                    break;
                case 3:
                    result = BOTTOM;
                    break;
            }
            
            return result;
        }
        
        public int getGravityEquivalent() {
            // LEFT has no case below, so it keeps this initial Gravity.LEFT.
            int result = Gravity.LEFT;
            
            switch(this)  {
                case RIGHT:
                    result = Gravity.RIGHT;
                    break;
                case TOP:
                    result = Gravity.TOP;
                    break;
                case BOTTOM:
                    result = Gravity.BOTTOM;
                    break;
            }
            
            return result;
        }
    }
}
