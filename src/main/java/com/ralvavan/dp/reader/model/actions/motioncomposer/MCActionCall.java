package com.ralvavan.dp.reader.model.actions.motioncomposer;

/**
 * A "callAction" callback of the motion composer: runs one of the layout element's action lists.
 */
public class MCActionCall extends MotionComposerAction
{
    /** Id of the action list to run. **/
    private String _listIdToExecute;

    public MCActionCall(int typeAction)
    {
        super(typeAction);
    }

    public String getListIdToExecute()
    {
        return _listIdToExecute;
    }

    public void setListIdToExecute(String listIdToExecute)
    {
        _listIdToExecute = listIdToExecute;
    }
}
