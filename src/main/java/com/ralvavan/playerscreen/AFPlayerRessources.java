/*
 * Loads the player's icons and bitmaps a single time and exposes them to other classes as public
 * fields. getInstance builds the shared instance on its first call, and that first context must be
 * an Activity, because load casts it to read the display metrics. The screen density picks one of
 * five loaders that fill the menu and dialog icons and the arrow bitmaps. The thumbnail
 * placeholder, reading zone, info background and tiled pages background are then loaded the same
 * way for every density.
 */
package com.ralvavan.playerscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.ralvavan.utils.ResourceUtils;

public class AFPlayerRessources {

    /**
     * This is the shared instance that getInstance creates on its first call.
     */
    private static AFPlayerRessources _instance;

    public Drawable ic_menu_instructions;
    public Drawable ic_menu_settings;
    public Drawable ic_menu_pages;
    public Drawable ic_menu_backplayer;
    public Drawable ic_dialog_instructions;
    public Drawable ic_dialog_settings;
    public Bitmap right_arrow;
    public Bitmap left_arrow;
    public Bitmap zone_lecture;
    public Bitmap no_thumb;
    public Bitmap info_background;
    public BitmapDrawable pages_background;

    private AFPlayerRessources(Context context) {
        load(context, getClass());
    }

    /**
     * Only the first caller's context is used, and later contexts are ignored. The context is
     * passed to load and not kept in a field.
     */
    public static synchronized AFPlayerRessources getInstance(Context context) {
        if (_instance == null) {
            _instance = new AFPlayerRessources(context);
        }
        return _instance;
    }


    /**
     * The clazz argument is handed to ResourceUtils together with each resource path.
     */
    private void load(Context context, Class<?> clazz) {
        DisplayMetrics metrics = new DisplayMetrics();

        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int densityDpi = metrics.densityDpi;

        // The bands run up to 120 for low, 121–160 for medium, 161–240 for high, 241–320 for
        // xhigh, and above 320 for xxhigh; for example, 213 dpi loads the high set. Every int
        // falls into one band, so the arrows are always set.
        if (densityDpi <= 120) {
            loadForLowDensityScreen(context, clazz);
        } else if ((densityDpi > 120) && (densityDpi <= 160)) {
            loadForMediumDensityScreen(context, clazz);
        } else if ((densityDpi > 160) && (densityDpi <= 240)) {
            loadForHighDensityScreen(context, clazz);
        } else if ((densityDpi > 240) && (densityDpi <= 320)) {
            loadForXHighDensityScreen(context, clazz);
        } else if(densityDpi > 320){
            loadForXXHighDensityScreen(context, clazz);
        }

        zone_lecture = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_zone_lecture_2.png");
        Bitmap tmpNoThumb = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_no_thumb.png");
        // The placeholder gets an 8-wide, half-transparent black shadow. Recycling the source
        // right after the call relies on addShadow returning a separate bitmap.
        no_thumb = AFImageUtilities.addShadow(tmpNoThumb, 8, Color.argb(128, 0, 0, 0));
        tmpNoThumb.recycle();

        info_background = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_info_background.png");

        // The pages background repeats on both axes, so it fills a view of any size without
        // stretching.
        pages_background = new BitmapDrawable(context.getResources(), ResourceUtils.getBitmap(context, clazz,
                "com/ralvavan/playerscreen/ressources/af_background_pages.png"));
        pages_background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    /**
     * High density uses the shared icon set plus the hdpi arrows.
     */
    private void loadForHighDensityScreen(Context context, Class<?> clazz) {
        loadOldHightRessources(context, clazz);
        right_arrow = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_rarrow_hdpi.png");
        left_arrow = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_larrow_hdpi.png");
    }

    /**
     * Low density uses the icon files suffixed 36 for the menu and 24 for dialogs, plus the ldpi
     * arrows.
     */
    private void loadForLowDensityScreen(Context context, Class<?> clazz) {
        ic_menu_instructions = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_instructions_36.png", 0.0F);
        ic_menu_settings = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_settings_36.png", 0.0F);
        ic_menu_pages = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_pages_36.png", 0.0F);
        ic_menu_backplayer = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_backplayer_36.png", 0.0F);
        ic_dialog_instructions = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_dialog_instructions_24.png", 0.0F);
        ic_dialog_settings = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_dialog_settings_24.png", 0.0F);
        right_arrow = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_rarrow_ldpi.png");
        left_arrow = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_larrow_ldpi.png");
    }

    /**
     * Medium density uses the icon files suffixed 48 for the menu and 32 for dialogs, plus the
     * mdpi arrows.
     */
    private void loadForMediumDensityScreen(Context context, Class<?> clazz) {
        ic_menu_instructions = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_instructions_48.png", 0.0F);
        ic_menu_settings = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_settings_48.png", 0.0F);
        ic_menu_pages = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_pages_48.png", 0.0F);
        ic_menu_backplayer = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_backplayer_48.png", 0.0F);
        ic_dialog_instructions = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_dialog_instructions_32.png", 0.0F);
        ic_dialog_settings = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_dialog_settings_32.png", 0.0F);
        right_arrow = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_rarrow_mdpi.png");
        left_arrow = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_larrow_mdpi.png");
    }

    /**
     * Extra-high density uses the same icons as high density; only the arrow files differ.
     */
    private void loadForXHighDensityScreen(Context context, Class<?> clazz){
      loadOldHightRessources(context, clazz);
      right_arrow = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_rarrow_xhdpi.png");
      left_arrow = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_larrow_xhdpi.png");
   }

   /**
    * Extra-extra-high density also uses the high-density icons, with its own arrows.
    */
   private void loadForXXHighDensityScreen(Context context, Class<?> clazz){
      loadOldHightRessources(context, clazz);
      right_arrow = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_rarrow_xxhdpi.png");
      left_arrow = ResourceUtils.getBitmap(context, clazz, "com/ralvavan/playerscreen/ressources/af_larrow_xxhdpi.png");
   }

    /**
     * This icon set, with files suffixed 72 for the menu and 48 for dialogs, is shared by the
     * high, xhigh and xxhigh loaders. It leaves the arrows for each caller to set.
     */
    private void loadOldHightRessources(Context context, Class<?> clazz){
      ic_menu_instructions = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_instructions_72.png", 0.0F);
      ic_menu_settings = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_settings_72.png", 0.0F);
      ic_menu_pages = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_pages_72.png", 0.0F);
      ic_menu_backplayer = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_backplayer_72.png", 0.0F);
      ic_dialog_instructions = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_dialog_instructions_48.png", 0.0F);
      ic_dialog_settings = ResourceUtils.getDrawable(context, clazz, "com/ralvavan/playerscreen/ressources/ic_dialog_settings_48.png", 0.0F);
    }
}
