/*
 * Keeps the comic player's reader settings in one shared instance backed by the SharedPreferences
 * file named by PREFS_NAME. load reads the saved page and scene for one comic plus the settings
 * common to all comics. The setters change only the in-memory copy. save writes everything back
 * and then calls each registered OnPlayerSettingsListener on the calling thread, so setter changes
 * reach disk and listeners only once save runs.
 */
package com.ralvavan.utils.players;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.utils.EventListenerList;

import java.util.EventListener;

public class PlayerSettings
{
	public final static String PREFS_NAME = "SettingsPlayer";
	
	public interface OnPlayerSettingsListener extends EventListener
	{
		public void onPlayerSettingsChanged(PlayerSettings playerSettings);
	}
	
	public enum MaskMode
	{
		None,
		Active,
		ActiveInNavigation
	}
	
	public enum OrientationMode
	{
		HorizontalOrVertical,
		HorizontalForce,
		VerticalForce
	}
	
	private SharedPreferences _sharedPreferences;
	
	private String _comicName;
	private String _pageID;
	private String _sceneID;
	private boolean _displayMask;
	private OrientationMode _orientation;
	private boolean _isKeypadActivated;
	private int _readingSpeed;
	private boolean _swapToAnimate;
	
	public EventListenerList _listenersPlayerSettings;
	
	private static PlayerSettings instance;
	
	private PlayerSettings(Context context)
	{
		// Mode 0 is Context.MODE_PRIVATE.
		_sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
		_listenersPlayerSettings = new EventListenerList();
	}
	
	/**
	 * The Context passed on the first call builds the instance; later calls ignore their argument
	 * and return the same object.
	 */
	public static synchronized PlayerSettings getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new PlayerSettings(context);			
		}
		return instance;
	}
	
	/**
	 * Called only from save, after the commit, so listeners see values already written.
	 */
	private void firePlayerSettingsChanged()
	{
		OnPlayerSettingsListener[] listenersSettingPlayer = _listenersPlayerSettings.getListeners(OnPlayerSettingsListener.class);
		for (OnPlayerSettingsListener listener : listenersSettingPlayer)
			listener.onPlayerSettingsChanged(this);
	}
	
	public void addOnPlayerSettingsListener(OnPlayerSettingsListener listener)
	{
		_listenersPlayerSettings.add(OnPlayerSettingsListener.class, listener);
	}
	
	public String getComicName()
	{
		return _comicName;
	}
	
	public OrientationMode getOrientation()
	{
		return _orientation;
	}
	
	public String getPageID()
	{
		return _pageID;
	}
	
	public int getReadingSpeed()
	{
		return _readingSpeed;
	}
	
	public String getSceneID()
	{
		return _sceneID;
	}
	
	public boolean isDisplayMask()
	{
		return _displayMask;
	}
	
	public boolean isKeypadActivated()
	{
		return _isKeypadActivated;
	}
	
	public boolean isSwapToAnimation()
	{
		return _swapToAnimate;
	}
	
	/**
	 * Position keys are the comic name plus a suffix: comic "Moon" reads "MoonPageID" and
	 * "MoonSceneID", each defaulting to "0". The other keys are shared by all comics. This method
	 * does not set _comicName, so save keeps writing under the name last given to
	 * setPositionInComic.
	 */
	public void load(String comicName)
	{
		_pageID = _sharedPreferences.getString(comicName + "PageID", "0");
		_sceneID = _sharedPreferences.getString(comicName + "SceneID", "0");
		_displayMask = _sharedPreferences.getBoolean("DisplayMask", true);
		// Orientation is stored as the enum ordinal, so reordering OrientationMode changes what
		// saved values mean; with nothing stored it falls back to HorizontalOrVertical.
		_orientation = OrientationMode.values()[_sharedPreferences.getInt("Orientation", OrientationMode.HorizontalOrVertical.ordinal())];
		// The keypad flag is stored under the key "IsTrackballActivated", the same key save
		// writes.
		_isKeypadActivated = _sharedPreferences.getBoolean("IsTrackballActivated", false);
		_readingSpeed = _sharedPreferences.getInt("ReadingSpeed2.0", 3);
		_swapToAnimate = _sharedPreferences.getBoolean("SwapToAnimate", true);
	}

	public void removeOnPlayerSettingsListener(OnPlayerSettingsListener listener)
	{
		_listenersPlayerSettings.remove(OnPlayerSettingsListener.class, listener);
	}
	
	/**
	 * Writes every field through one editor and commits synchronously before notifying listeners;
	 * the page and scene keys take their prefix from _comicName.
	 */
	public void save()
	{
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		editor.putString(_comicName + "PageID", _pageID);
		editor.putString(_comicName + "SceneID", _sceneID);
		editor.putBoolean("DisplayMask", _displayMask);
		editor.putInt("Orientation", _orientation.ordinal());
		editor.putBoolean("IsTrackballActivated", _isKeypadActivated);
		editor.putInt("ReadingSpeed2.0", _readingSpeed);
		editor.putBoolean("SwapToAnimate", _swapToAnimate);
		editor.commit();
	
		firePlayerSettingsChanged();
	}
	
	public void setDisplayMask(boolean displayMask)
	{
		_displayMask = displayMask;
	}
	
	public void setKeypadActivated(boolean value)
	{
		_isKeypadActivated = value;
	}
	
	public void setOrientation(OrientationMode orientation)
	{
		_orientation = orientation;
	}
	
	/**
	 * The only setter of _comicName, which save uses as the key prefix for the page and scene IDs.
	 */
	public void setPositionInComic(String comicName, String pageID, String sceneID)
	{
		_comicName = comicName;
		_pageID = pageID;
		_sceneID = sceneID;
	}
	
	public void setReadingSpeed(int readingSpped)
	{
		_readingSpeed = readingSpped;
	}
	
	public void setSwapToAnimation(boolean value)
	{
		_swapToAnimate = value;
	}
}
