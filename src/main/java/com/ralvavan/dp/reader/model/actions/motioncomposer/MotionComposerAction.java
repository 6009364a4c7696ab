package com.ralvavan.dp.reader.model.actions.motioncomposer;

/**
 * Represents callbacks called from the JS. They are called either on page loading and from LEs.
 * 
 */
public class MotionComposerAction
{
    /**
     * Type codes given to the constructor. The factory maps each JS name to one of them.
     */
    public static final int CALL_ACTION_CALLBACK_TYPE   = 0;
    public static final int READY_TO_DISPLAY_CALLBACK_TYPE = 1;
    public static final int PLAY_CALLBACK_TYPE          = 2;
    public static final int PAUSE_CALLBACK_TYPE         = 3;
    public static final int GO_TO_CALLBACK_TYPE         = 4;
    public static final int TOGGLE_CALLBACK_TYPE        = 5;

    ///////////////////////////
    // Members
    ///////////////////////////

    protected int _typeAction;
    protected String _jsAction;

    /**
     * Constructor
     * 
     * @param typeAction
     *            see static constants
     */
    public MotionComposerAction(int typeAction)
    {
        _typeAction = typeAction;
        // Starts empty, not null, so a readyToDisplay action, which never gets JS set, returns ""
        // from getJSAction.
        _jsAction = "";
    }

    /**
     * We keep generating JS actions to call MC API from layout elements.
     * 
     * @return action the JS action
     */
    public String getJSAction()
    {
        return _jsAction;
    }

    public int getTypeAction()
    {
        return _typeAction;
    }

    /**
     * Set the action to give back to the webview as JS callback
     * 
     * @param action
     */
    public void setJSAction(String action)
    {
        _jsAction = action;
    }
}
