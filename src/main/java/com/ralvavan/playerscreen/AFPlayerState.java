/*
 * Keeps a single process-wide record of the player's last screen mode and the position used by
 * that mode, and persists it in the private SharedPreferences file "StatePlayer". One of the three
 * setters fills the mode and its position in memory. save writes the mode and only that mode's
 * fields, and load reads the mode back and then only the matching fields. Modes are stored by
 * their explicit codes 10–12, not by enum ordinal.
 */
package com.ralvavan.playerscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AFPlayerState {

    public static final String PREFS_NAME = "StatePlayer";

    /**
     * This is the shared instance; getInstance keeps the context from its first call and ignores
     * later ones.
     */
    private static AFPlayerState instance;

    private Context _context;
    private SharedPreferences _sharedPreferences;

    //Type of player screen
    private PlayerScreenMode _playerMode;

    private String _comicName;
    private String _pageIDForPagesMode;
    private String _pageIDForGuidedNavigation;
    private String _sceneIDForGuidedNavigation;

    private float _xForFreeNavigation;
    private float _yForFreeNavigation;
    private float _zoomForFreeNavigation;

    private AFPlayerState(Context context) {
        _context = context;
        _sharedPreferences = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AFPlayerState getInstance(Context context) {
        if (instance == null) {
            instance = new AFPlayerState(context);
        }
        return instance;
    }

    public String getComicName() {
        return _comicName;
    }

    public String getPageIDForGuidedNavigation() {
        return _pageIDForGuidedNavigation;
    }

    public String getPageIDForPagesMode() {
        return _pageIDForPagesMode;
    }

    public PlayerScreenMode getPlayerMode() {
        return _playerMode;
    }

    public String getSceneIDForGuidedNavigation() {
        return _sceneIDForGuidedNavigation;
    }

    public float getXForFreeNavigation() {
        return _xForFreeNavigation;
    }

    public float getYForFreeNavigation() {
        return _yForFreeNavigation;
    }

    public float getZoomForFreeNavigation() {
        return _zoomForFreeNavigation;
    }


    /**
     * Only the fields of the loaded mode are overwritten; the fields of the other modes keep their
     * in-memory values. If the stored code matches no mode, the mode becomes null and no position
     * fields are read.
     */
    public void load(String comicName) {
        _comicName = _sharedPreferences.getString("ComicName", "");
        // When the key is missing, the default code 11 yields GuidedNavigation.
        _playerMode = PlayerScreenMode.getPlayerScreenMode(_sharedPreferences.getInt("PlayerMode", PlayerScreenMode.GuidedNavigation.getValue()));
        Log.e("PlayerState", "PlayerScreenMode.GuidedNavigation.ordinal()"+_sharedPreferences.getInt("PlayerMode", PlayerScreenMode.GuidedNavigation.getValue()));

        if (_playerMode != null) {
            if (_playerMode.equals(PlayerScreenMode.Pages)) {
                Log.e("PlayerState", "LOAD PlayerScreenMode.Pages "+_sharedPreferences.getInt("PlayerMode", PlayerScreenMode.GuidedNavigation.ordinal()));
                // A missing page ID reads back as "0".
                _pageIDForPagesMode = (_sharedPreferences.getString("PageID", "0"));
            } else if (_playerMode.equals(PlayerScreenMode.FreeNavigation)) {
                Log.e("PlayerState", "LOAD PlayerScreenMode.FreeNavigation "+_sharedPreferences.getInt("PlayerMode", PlayerScreenMode.GuidedNavigation.ordinal()));
                _xForFreeNavigation = _sharedPreferences.getFloat("X", 0);
                _yForFreeNavigation = _sharedPreferences.getFloat("Y", 0);
                // With no saved values, free navigation starts at 0, 0 with zoom 1.
                _zoomForFreeNavigation = _sharedPreferences.getFloat("Zoom", 1);

                Log.e("PlayerStateLOAD", _xForFreeNavigation+":"+_yForFreeNavigation+":"+_zoomForFreeNavigation);
            } else if (_playerMode.equals(PlayerScreenMode.GuidedNavigation)) {
                Log.e("PlayerState", "LOAD PlayerScreenMode.GuidedNavigation "+_sharedPreferences.getInt("PlayerMode", PlayerScreenMode.GuidedNavigation.ordinal()));
                _pageIDForGuidedNavigation = (_sharedPreferences.getString("PageID", "0"));
                _sceneIDForGuidedNavigation = (_sharedPreferences.getString("SceneID", "0"));
            }
        }
    }

    /**
     * Nothing is written while the mode is null, which is the case before any setter has been
     * called or after loading an unknown code. commit writes synchronously. Keys that belong to
     * other modes keep whatever an earlier save wrote.
     */
    public void save() {
        if (_playerMode != null) {
            // We need an Editor object to make preference changes.
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("ComicName", _comicName);
            editor.putInt("PlayerMode", _playerMode.getValue());

            if (_playerMode.equals(PlayerScreenMode.Pages)) {
                Log.e("PlayerState", "PlayerScreenMode.Pages "+_playerMode.getValue());
                // Pages mode and guided navigation share the "PageID" key, so saving in one mode
                // replaces the page stored by the other.
                editor.putString("PageID", _pageIDForPagesMode);
            } else if (_playerMode.equals(PlayerScreenMode.FreeNavigation)) {
                Log.e("PlayerState", "PlayerScreenMode.FreeNavigation "+_playerMode.getValue());
                editor.putFloat("X", _xForFreeNavigation);
                editor.putFloat("Y", _yForFreeNavigation);
                editor.putFloat("Zoom", _zoomForFreeNavigation);
            } else if (_playerMode.equals(PlayerScreenMode.GuidedNavigation)) {
                Log.e("PlayerState", "PlayerScreenMode.GuidedNavigation "+_playerMode.getValue());
                editor.putString("PageID", _pageIDForGuidedNavigation);
                editor.putString("SceneID", _sceneIDForGuidedNavigation);
            }


            editor.commit();
        }
    }

    /**
     * The setters change only memory; save must be called to persist the change.
     */
    public void setPlayerFreeNavigationMode(
            String comicName,
            float x,
            float y,
            float zoom) {

        _comicName = comicName;
        _xForFreeNavigation = x;
        _yForFreeNavigation = y;
        _zoomForFreeNavigation = zoom;

        Log.e("PlayerState", x+":"+y+":"+zoom);

        _playerMode = PlayerScreenMode.FreeNavigation;
    }

    public void setPlayerGuidedNavigationMode(
            String comicName,
            String pageID,
            String sceneID) {

        _comicName = comicName;
        _pageIDForGuidedNavigation = pageID;
        _sceneIDForGuidedNavigation = sceneID;

        _playerMode = PlayerScreenMode.GuidedNavigation;
    }

    public void setPlayerPagesMode(
            String comicName,
            String pageID) {

        _comicName = comicName;
        _pageIDForPagesMode = pageID;

        _playerMode = PlayerScreenMode.Pages;
    }

    /**
     * The codes are what gets persisted, so reordering or adding constants does not change the
     * meaning of values already stored.
     */
    public static enum PlayerScreenMode {
        Pages(10),
        GuidedNavigation(11),
        FreeNavigation(12);

        private int _value;

        PlayerScreenMode(int value) {
            this._value = value;
        }

        /**
         * This is a linear search over the constants; a code with no match returns null.
         */
        public static PlayerScreenMode getPlayerScreenMode(int value) {
            for (PlayerScreenMode playerState : PlayerScreenMode.values()) {
                if (playerState.getValue() == value) {
                    return playerState;
                }
            }

            return null;
        }

        /**
         * For example, "11" gives GuidedNavigation, while "abc" or "99" gives null; a parse
         * failure is logged rather than thrown.
         */
        public static PlayerScreenMode getPlayerScreenMode(String value) {
            PlayerScreenMode playerScreenMode = null;

            try {
                playerScreenMode = getPlayerScreenMode(Integer.parseInt(value));
            } catch (Exception e) {
                Log.e("PlayerScreenMode", "Error Integer.parseInt : " + e.getMessage());
            }

            return playerScreenMode;
        }

        public int getValue() {
            return this._value;
        }

        /**
         * Returns the code and the name, for example "12:FreeNavigation". All three codes have a
         * case, so the default branch does not match any constant.
         */
        public String decodeToString() {
            String s = null;

            switch (_value) {
                case 10:
                    s = "10:Pages";
                    break;

                case 11:
                    s = "11:GuidedNavigation";
                    break;

                case 12:
                    s = "12:FreeNavigation";
                    break;
                default:
                    s = "<value not in enum>";
            }

            return s;
        }
    }
}
