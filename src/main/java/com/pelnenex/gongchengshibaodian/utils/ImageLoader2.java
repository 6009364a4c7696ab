/*
 * Thin wrappers around Glide that load an image from a URL or a resource id into an ImageView or a
 * custom Target.
 */
package com.pelnenex.gongchengshibaodian.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;

/**
 * 类或方法描述: 图片加载器.
 */
public class ImageLoader2 {
    public static void loadImageWithPlaceholder(Context context, String url, ImageView imgView, int placeholder) {
        // Remote images skip the disk cache, so each load fetches again unless the image is still
        // in memory; the placeholder fills the view while the load runs.
        Glide.with(context).load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(placeholder)
                .into(imgView);
    }

    public static void loadImageWithTarget(Context context, String url, Target target) {
        Glide.with(context).load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(target);
    }

    /**
     * Local resources keep Glide's default caching.
     */
    public static void loadImageResource(Context context, int imgRes, ImageView imgView) {
        Glide.with(context).load(imgRes)
                .into(imgView);
    }
}
