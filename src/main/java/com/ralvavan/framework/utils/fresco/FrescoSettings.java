package com.ralvavan.framework.utils.fresco;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;

/**
 * Maintain global fresco data (pipeline config and platform bitmap factory).
 * Initialize this in Application override, for fresco configuration for whole application.
 */
public class FrescoSettings {

    /**
     * Both fields stay null until initFresco runs, so the getters return null before that.
     */
    private static ImagePipelineConfig _frescoImagePipelineConfig;
    private static PlatformBitmapFactory _platformBitmapFactory;

    public static ImagePipelineConfig getFrescoImagePipelineConfig() {
        return _frescoImagePipelineConfig;
    }

    /**
     * This is the way to not set setter.
     */
    private static void setFrescoImagePipelineConfig(ImagePipelineConfig frescoImagePipelineConfig) {
        throw new RuntimeException("Do not use setter for pipeline config, it is initialize one time, and must not been modified !");
    }

    public static PlatformBitmapFactory getPlatformBitmapFactory() {
        return _platformBitmapFactory;
    }

    /**
     * This is the way to not set setter.
     */
    private static void setPlatformBitmapFactory(PlatformBitmapFactory platformBitmapFactory) {
        throw new RuntimeException("Do not use setter for platform bitmap factory, it is initialize one time, and must not been modified !");
    }

    public static void initFresco(Context context) {
        _frescoImagePipelineConfig = ImagePipelineConfig.newBuilder(context).build();
        Fresco.initialize(context, _frescoImagePipelineConfig);
        // This is read only after the call above has been given the config, so these two steps
        // must keep their order.
        _platformBitmapFactory = ImagePipelineFactory.getInstance().getPlatformBitmapFactory();
    }
}
