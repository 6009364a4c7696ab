package com.ralvavan.dp.reader.model.actions.draw;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Draw action
 */
public class AveActionSimpleDraw extends AveActionDescription {
    /** default version UID. */
    private static final long serialVersionUID = 2563559326236935326L;

    /** model file */
    private FileSource _model;

    /** overlay file */
    private FileSource _overlay;

    /** colors */
    private List<Integer> _colors = new ArrayList<Integer> ();

    /**
     * Basic constructor.
     */
    public AveActionSimpleDraw() {
        super(809);
    }

    /**
     * add a color
     * 
     * @param color
     */
    public void addColor(int color) {
        // Insertion order is kept and duplicates are allowed.
        _colors.add(color);
    }

    /**
     * get the colors
     * 
     * @return
     */
    public List<Integer> getColors() {
        // Returns the live list, not a copy, so changes made by the caller change this action's
        // colors.
        return _colors;
    }

    /**
     * get the model
     * 
     * @return
     */
    public FileSource getModel() {
        return _model;
    }

    /**
     * get the overlay
     * 
     * @return
     */
    public FileSource getOverlay() {
        return _overlay;
    }

    /**
     * Set colors
     * 
     * @param colors
     */
    public void setColors(List<Integer> colors) {
        // The list is emptied and refilled, not replaced, so a list returned earlier by getColors
        // sees the new colors. Passing that same list leaves it empty, and passing null throws
        // after the clear.
        this._colors.clear();
        this._colors.addAll(colors);
    }

    /**
     * Set the model
     * 
     * @param model
     */
    public void setModel(FileSource model) {
        this._model = model;
    }

    /**
     * Set the overlay
     * 
     * @param overlay
     */
    public void setOverlay(FileSource overlay) {
        this._overlay = overlay;
    }

}
