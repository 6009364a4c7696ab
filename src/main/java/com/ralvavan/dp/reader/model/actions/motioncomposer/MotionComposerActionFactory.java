package com.ralvavan.dp.reader.model.actions.motioncomposer;

/**
 * Factory allowing to create {@link MotionComposerAction} objects.
 * 
 */
public class MotionComposerActionFactory
{
    /**
     * Default constructor
     */
    public MotionComposerActionFactory()
    {

    }

    /**
     * Create an action based on the string sent by the JS
     * 
     * @param action
     * @return an action MCAction representing the action, or null if unknown.
     */
    public static MotionComposerAction CreateAction(String action)
    {
        // parse action.
        MotionComposerAction result = null;

        // A null action throws NullPointerException. Names are matched exactly, case included, and
        // any other name returns null, which callers must check.
        if (action.equals("callAction"))
        {
            result = new MCActionCall(MotionComposerAction.CALL_ACTION_CALLBACK_TYPE);
        }
        else if (action.equals("readyToDisplay"))
        {
            // No JS is set here, so getJSAction returns the empty string.
            result = new MotionComposerAction(MotionComposerAction.READY_TO_DISPLAY_CALLBACK_TYPE);
        }
        else if (action.equals("play"))
        {
            result = new MotionComposerAction(MotionComposerAction.PLAY_CALLBACK_TYPE);
            result.setJSAction("mc.play();");
        }
        else if (action.equals("pause"))
        {
            result = new MotionComposerAction(MotionComposerAction.PAUSE_CALLBACK_TYPE);
            result.setJSAction("mc.pause();");
        }
        else if (action.equals("toggle"))
        {
            result = new MotionComposerAction(MotionComposerAction.TOGGLE_CALLBACK_TYPE);
            result.setJSAction("mc.playPause();");
        }
        else if (action.equals("goTo"))
        {
            // The indices stay at -1 and must be set before the JS is used.
            result = new MCActionGoTo(MotionComposerAction.GO_TO_CALLBACK_TYPE);
        }

        return result;
    }

}
