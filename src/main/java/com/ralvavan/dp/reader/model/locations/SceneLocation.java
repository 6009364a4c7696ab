package com.ralvavan.dp.reader.model.locations;

import android.support.annotation.NonNull;

/**
 * If you want to navigate through a specific scene OR to a scene inside a spread, you can use _sceneId (string)
 */
public class SceneLocation extends ReaderLocation
{

    private static final long serialVersionUID = 1L;

    private String _sceneId;

    /**
     * Used by the ReaderLocation factories; the reader id and scene id stay null until set.
     */
    @Deprecated
    public SceneLocation()
    {
        super(ReaderLocation.LOCATION_TYPE_SCENE);
    }

    @Deprecated
    public SceneLocation(String p_sceneId)
    {
        super(ReaderLocation.LOCATION_TYPE_SCENE);
        setSceneId(p_sceneId);
    }

    public SceneLocation(@NonNull String readerId, @NonNull String sceneId)
    {
        super(ReaderLocation.LOCATION_TYPE_SCENE, readerId);
        _sceneId = sceneId;
    }

    @Override
    public String getLocation()
    {
        return _sceneId;
    }

    /**
     * @return the sceneId
     */
    public String getSceneId()
    {
        return _sceneId;
    }

    @Override
    public void setLocation(String p_name)
    {
        _sceneId = p_name;
    }

    /**
     * @param p_sceneId the sceneId to set
     */
    public void setSceneId(String p_sceneId)
    {
        _sceneId = p_sceneId;
    }

    @Override
    public String toString()
    {
        return "SceneLocation [_sceneId=" + _sceneId + "]";
    }
}
