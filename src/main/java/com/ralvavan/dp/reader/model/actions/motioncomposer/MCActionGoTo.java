package com.ralvavan.dp.reader.model.actions.motioncomposer;

/**
 * MCAction represents actions from the MC Layout. Actions are converted into javascript functions and can be used to trigger LEs.
 * 
 */
public class MCActionGoTo extends MotionComposerAction
{
    /** The slide index. **/
    private int _slideIndex;

    /** The state index. **/
    private int _stateIndex;

    /** the sceneIndex **/
    private int _sceneIndex;

    /** if action return goTo and pause **/
    private boolean _andPause;

    /**
     * Constructor
     *
     * @param typeAction
     *            see static constants
     */
    public MCActionGoTo(int typeAction)
    {
        // -1 marks an index as unset. The scene index is left out of the JS until it is set to 0
        // or more.
        super(typeAction);
        _slideIndex = -1;
        _stateIndex = -1;
        _sceneIndex = -1;
        _andPause = false;
    }

    /**
     * Built fresh on each call from the indices, so a value set through setJSAction on the base is
     * never returned here.
     */
    @Override
    public String getJSAction()
    {
        // the scene index is only passed when one is set
        if(_sceneIndex > -1){
            // Example: scene 2, slide 1, state 0, pause set gives "mc.goTo(2,1,0,true);".
            return "mc.goTo(" + _sceneIndex + "," + _slideIndex + "," + _stateIndex + "," + String.valueOf(_andPause) + ");";
        }else{
            // Example: slide 3 with no state set gives "mc.goTo(3,-1,false);". An unset -1 is
            // written as is.
            return "mc.goTo(" + _slideIndex + "," + _stateIndex + "," + String.valueOf(_andPause) + ");";
        }

    }

    /**
     * Gets the sceneIndex.
     *
     * @return sceneIndex
     */
    public int getSceneIndex()
    {
        return _sceneIndex;
    }


    /**
     * Gets the _slideIndex.
     *
     * @return _slideIndex
     */
    public int getSlideIndex()
    {
        return _slideIndex;
    }

    /**
     * Gets the _stateIndex.
     *
     * @return _stateIndex
     */
    public int getStateIndex()
    {
        return _stateIndex;
    }


    /**
     * Gets the _andPause.
     *
     * @return _andPause
     */
    public boolean isAndPause()
    {
        return _andPause;
    }

    /**
     * Sets the _andPause.
     *
     * @param andPause
     *            new _andPause value
     */
    public void setAndPause(boolean andPause)
    {
        this._andPause = andPause;
    }

    /**
     * Sets the _sceneIndex.
     *
     * @param sceneIndex
     *            new _sceneIndex value
     */
    public void setSceneIndex(int sceneIndex)
    {
        this._sceneIndex = sceneIndex;
    }

    /**
     * Sets the _slideIndex.
     *
     * @param slideIndex
     *            new _slideIndex value
     */
    public void setSlideIndex(int slideIndex)
    {
        this._slideIndex = slideIndex;
    }

    /**
     * Sets the _stateIndex.
     *
     * @param stateIndex
     *            new _stateIndex value
     */
    public void setStateIndex(int stateIndex)
    {
        this._stateIndex = stateIndex;
    }

}
