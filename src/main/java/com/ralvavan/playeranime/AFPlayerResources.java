/*
 * Chooses the menu icon file paths to match the screen density and keeps them in one shared
 * instance, whose getters return the chosen paths. The first getInstance call builds the instance
 * and runs load, which reads the display metrics and hands off to one of three loaders that set
 * all five paths. The context from that first call must be an Activity; later calls ignore their
 * argument.
 */
package com.ralvavan.playeranime;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

public class AFPlayerResources {
	
	private String _pathIconGoTo;
	private String _pathIconScene;
	private String _pathIconSettings;
	private String _pathIconPages;
	private String _pathIconInstructions;
	
	/**
	 * Created lazily by getInstance and never reset in this class, so the paths chosen first stay
	 * for the rest of the process.
	 */
	private static AFPlayerResources _instance;
	
	private AFPlayerResources(Context mContext) {
		 
		load(mContext);
		
	}
	
	/**
	 * Synchronized so two threads calling at once cannot both build an instance.
	 */
	public static synchronized AFPlayerResources getInstance(Context mContext) {
        if (_instance == null) {
            _instance = new AFPlayerResources(mContext);
        }
        return _instance;
    }
	
	private void load(Context mContext) {
		DisplayMetrics metrics = new DisplayMetrics();
		// The cast needs an Activity, since only it gives access to the window manager; any other
		// Context throws ClassCastException.
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay(); 
		display.getMetrics(metrics);
        int densityDPI = metrics.densityDpi;
        
        // Example: densityDpi 240 (DENSITY_HIGH) selects the 72 icons and 120 (DENSITY_LOW) the 36
        // icons; any other value falls to the default and gets the 48 icons.
        switch (densityDPI)
        {
                case DisplayMetrics.DENSITY_LOW:

                	loadForLowDensityScreen(mContext);
                	break;
                	
                case DisplayMetrics.DENSITY_HIGH:
                	loadForHighDensityScreen(mContext);
                        break;

                // toutes les autres densites utilisent les icones moyennes
                default:
                        loadForMediumDensityScreen(mContext);
                        break;
        }
	}
	
	private void loadForLowDensityScreen(Context mContext) {
		_pathIconGoTo = "com/ralvavan/playeranime/ressources/" + "ic_menu_goto_36.png";
		
		_pathIconScene = "com/ralvavan/playeranime/ressources/" + "ic_menu_backplayer_36.png";
		
		_pathIconInstructions = "com/ralvavan/playeranime/ressources/" + "ic_menu_instructions_36.png";
		
		_pathIconPages = "com/ralvavan/playeranime/ressources/" + "ic_menu_pages_36.png";
		
		_pathIconSettings = "com/ralvavan/playeranime/ressources/" + "ic_menu_settings_36.png";
	}
	
	private void loadForMediumDensityScreen(Context mContext) {
		
		_pathIconGoTo = "com/ralvavan/playeranime/ressources/" + "ic_menu_goto_48.png";
		
		_pathIconScene = "com/ralvavan/playeranime/ressources/" + "ic_menu_backplayer_48.png";
		
		_pathIconInstructions = "com/ralvavan/playeranime/ressources/" + "ic_menu_instructions_48.png";
		
		_pathIconPages = "com/ralvavan/playeranime/ressources/" + "ic_menu_pages_48.png";
		
		_pathIconSettings = "com/ralvavan/playeranime/ressources/" + "ic_menu_settings_48.png";
	}
	
	
	private void loadForHighDensityScreen(Context mContext) {
		
		_pathIconGoTo = "com/ralvavan/playeranime/ressources/" + "ic_menu_goto_72.png";
		
		_pathIconScene = "com/ralvavan/playeranime/ressources/" + "ic_menu_backplayer_72.png";
		
		_pathIconInstructions = "com/ralvavan/playeranime/ressources/" + "ic_menu_instructions_72.png";
		
		_pathIconPages = "com/ralvavan/playeranime/ressources/" + "ic_menu_pages_72.png";
		
		_pathIconSettings = "com/ralvavan/playeranime/ressources/" + "ic_menu_settings_72.png";
	}
	
	/**
	 * Each getter returns a non-null path, because every switch branch, including the default,
	 * sets all five fields.
	 */
	public String getPathIconGoTo() {
		return _pathIconGoTo;
	}

	public String getPathIconScene() {
		return _pathIconScene;
	}

	public String getPathIconSettings() {
		return _pathIconSettings;
	}

	public String getPathIconPages() {
		return _pathIconPages;
	}

	public String getPathIconInstructions() {
		return _pathIconInstructions;
	}
	
	
}
