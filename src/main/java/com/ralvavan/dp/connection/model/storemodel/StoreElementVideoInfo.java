package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.Map;

/**
 * Video element on the media model, where loop and autoplay depend on "active".
 */
public class StoreElementVideoInfo extends StoreElementMediaInfo {

    private boolean _loop;
    private boolean _autoplay;
    private boolean _isProviderPublic;
    private boolean _resizable;

    /***
     * Constructor using metadata
     *
     * @param metadata Metadata
     */
    public StoreElementVideoInfo(Context appContext, Map<String, Object> metadata) {
        super(appContext, metadata);

        if (metadata != null) {

            // Read from the "publicProvider" key and defaults to false.
            String key = "publicProvider";
            boolean defaultValue = false;
            _isProviderPublic = CollectionsUtils.optBooleanFromMap(metadata, key, defaultValue);

            // Relies on _active having been parsed by the media constructor. When not active, loop
            // and autoplay are forced on and their metadata keys are ignored.
            if(!_active){

                _loop = true;
                _autoplay = true;
            }
            else{

                // Only an active video reads "loop" and "autoplay", each defaulting to false.
                key = "loop";
                defaultValue = false;
                _loop = CollectionsUtils.optBooleanFromMap(metadata, key, defaultValue);

                key = "autoplay";
                defaultValue = false;
                _autoplay = CollectionsUtils.optBooleanFromMap(metadata, key, defaultValue);
            }

            // Read whatever the value of "active".
            key = "resizable";
            defaultValue = false;
            _resizable = CollectionsUtils.optBooleanFromMap(metadata, key, defaultValue);
        }
    }

    /**
     * @return Boolean to determine Loop state
     */
    public boolean isLoop() {

        return _loop;
    }

    /**
     * @return Boolean to determine Autoplay state
     */
    public boolean isAutoplay() {

        return _autoplay;
    }

    /**
     * @return Boolean to determine Provider Public state
     */
    public boolean isProviderPublic() {

        return _isProviderPublic;
    }

    /**
     * @return Boolean to determine Resizable state
     */
    public boolean isResizable() {

        return _resizable;
    }

    /**
     * Sets Loop
     *
     * @param loop
     *            state
     */
    public void setLoop(boolean loop) {

        this._loop = loop;
    }

    /**
     * Sets Autoplay
     *
     * @param autoplay
     *            state
     */
    public void setAutoplay(boolean autoplay) {

        this._autoplay = autoplay;
    }

    /**
     * Sets Provider Public
     *
     * @param providerPublic
     *            state
     */
    public void setProviderPublic(boolean providerPublic) {

        this._isProviderPublic = providerPublic;
    }

    /**
     * Sets Resizable
     *
     * @param resizable
     *            state
     */
    public void setResizable(boolean resizable) {

        this._resizable = resizable;
    }

}
