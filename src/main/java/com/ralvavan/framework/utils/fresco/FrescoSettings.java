package com.ralvavan.framework.utils.fresco;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.core.g_2;

import s2.a_2;

import z2.b_2;

/**
 * Maintain global fresco data (pipeline config and platform bitmap factory).
 * Initialize this in Application override, for fresco configuration for whole application.
 */
public class FrescoSettings {

    /**
     * Both fields stay null until initFresco runs, so the getters return null before that.
     */
    private static g_2 _frescoImagePipelineConfig;
    private static b_2 _platformBitmapFactory;

    public static g_2 getFrescoImagePipelineConfig() {
        return _frescoImagePipelineConfig;
    }

    /**
     * This is the way to not set setter.
     */
    private static void setFrescoImagePipelineConfig(g_2 frescoImagePipelineConfig) {
        throw new RuntimeException("Do not use setter for pipeline config, it is initialize one time, and must not been modified !");
    }

    public static b_2 getPlatformBitmapFactory() {
        return _platformBitmapFactory;
    }

    /**
     * This is the way to not set setter.
     */
    private static void setPlatformBitmapFactory(b_2 platformBitmapFactory) {
        throw new RuntimeException("Do not use setter for platform bitmap factory, it is initialize one time, and must not been modified !");
    }

    public static void initFresco(Context context) {
        _frescoImagePipelineConfig = g_2.y(context).z();
        a_2.c(context, _frescoImagePipelineConfig);
        // This is read only after the call above has been given the config, so these two steps
        // must keep their order.
        _platformBitmapFactory = ImagePipelineFactory.getInstance().getPlatformBitmapFactory();
    }
}
