/*
 * Generic action defined by a free-form name and an XML string rather than by a fixed class of its
 * own, overriding getActionName to return the stored name.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Generic AVE action
 */
public class AveGenAction
    extends AveActionDescription

{
    /** default serial version UID */
    private static final long serialVersionUID = 609120917445598102L;

    /** Action name */
    private String _actionName;

    /** Action XML */
    private String _actionXml;

    /**
     * Copy constructor
     * 
     * @param action
     */
    public AveGenAction(AveGenAction action)
    {
        // The base part comes from the superclass copy constructor, and the two strings are then
        // copied by reference; Java strings are immutable, so neither copy can alter the other's
        // values.
        super(action);

        this._actionName = action._actionName;
        this._actionXml = action._actionXml;
    }

    /**
     * Constructor
     * 
     * @param actionName
     */
    public AveGenAction(String actionName)
    {
        // -1 is passed where the other action classes pass a fixed code such as 805 or 812; the
        // XML stays null until setActionXml is called.
        super(-1);

        _actionName = actionName;
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.reader.model.actions.AveActionDescription#getActionName()
     */
    @Override
    public String getActionName()
    {
        return _actionName;
    }

    public String getActionXml()
    {
        return _actionXml;
    }

    public void setActionName(String actionName)
    {
        this._actionName = actionName;
    }

    public void setActionXml(String actionXml)
    {
        this._actionXml = actionXml;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // A null name or XML is printed as the word null.
        return "(AveGenAction contentID: " + getContentID() + ", name: " + _actionName + ", xml: " + _actionXml + ")";
    }
}
