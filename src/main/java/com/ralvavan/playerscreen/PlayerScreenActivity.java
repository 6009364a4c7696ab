/*
 * Hosts the comic player. onCreate reads the launch extras (comic path or release folder, user ID,
 * language) and resolves and normalises the comic directory into AFGlobalConstantsPlayer's static
 * fields. It then builds the AFPlayerMainFrame UI and starts a background thread that reads
 * comicInfo.proj and parses it with AveXMLReader. The parsed AveComic is handed to the UI thread,
 * where saved settings give the starting page and scene; a missing comic leads to an error dialog
 * instead. The options menu and back key switch the frame between player and page-thumbnail views,
 * and lifecycle callbacks clear DRM static fields, free frame memory and save the reading
 * position.
 */
package com.ralvavan.playerscreen;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralvavan.avecomics.drm.ralvavan.AFAveDRMReader;
import com.ralvavan.avecomics.drm.ralvavan.AFAveMLFoundationDRMWrapper;
import com.ralvavan.framework.BuildConfig;
import com.ralvavan.framework.utils.AFramework;
import com.ralvavan.playerscreen.globalization.AFLocalizedStrings;
import com.ralvavan.utils.ResourceUtils;
import com.ralvavan.utils.players.PlayerSettings;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;
import com.ralvavan.xml.screen.AveComic;
import com.ralvavan.xml.screen.AveXMLReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Activity that loads and plays an Ave comic.
 */
public class PlayerScreenActivity extends Activity {

    /**
     * Intent extra keys read in onCreate. restartPlayer in AFPlayerUtils writes the path,
     * release-folder and user ID keys back. The language extra is checked against LANGUAGE_FR and
     * LANGUAGE_EN.
     */
    public static final String PLAYER_AVE_PATH = "AvePath";
    public static final String PLAYER_USER_ID = "UserID";
    public static final String PLAYER_LANGUAGE = "Language";
    public static final String PARAM_ORANGE_RELEASE_FOLDER = "OrangeReleaseFolder";
    public static final String PARAM_ORANGE_APP = "OrangeApp";
    public static final String PARAM_ORANGE_USR = "OrangeUsr";
    public static final String PARAM_ORANGE_KEY = "OrangeKey";
    public static final String LANGUAGE_FR = "FR";
    public static final String LANGUAGE_EN = "EN";
    /**
     * Item IDs of the three options-menu entries, used by onCreateOptionsMenu,
     * onPrepareOptionsMenu and onOptionsItemSelected to add, enable and dispatch them.
     */
    private static final int INSTRUCTIONS_MENU_ID = 1;
    private static final int SWITCH_PLAYER_PAGES_MENU_ID = 2;
    private static final int SETTINGS_MENU_ID = 3;
    /**
     * Created in buildUI. Most lifecycle, key and menu callbacks dereference it, so they rely on
     * onCreate having run buildUI first.
     */
    private AFPlayerMainFrame _mainFrame;
    /**
     * Written by the loader thread, then read by runInUIThread, which is posted only after the
     * write and only when it is non-null.
     */
    private AveComic _comic;
    /**
     * Created on every onCreate but started only when the comic directory was resolved. onStop
     * interrupts it if it is still alive.
     */
    private Thread _loadXMLThread;
    /**
     * Created in onCreate before the path is resolved. It resolves the release-folder path and
     * receives the decryption keys filled in by comicInfoProjKey.
     */
    private AFAveMLFoundationDRMWrapper mlFoundationReader;
    private AFDialogManager _dialogManager;

    /**
     * Build the content view
     */
    @SuppressLint("NewApi")
    private void buildUI() {
        // The dialog manager is created before the frame because onCreate may show an error
        // through it right after buildUI returns.
        _dialogManager = new AFDialogManager(this);

        // Create the main frame
        _mainFrame = new AFPlayerMainFrame(this);
        setContentView(_mainFrame);

        // Dim the system bars
        _mainFrame.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Get byte array of comic info filein KEY version, when a Key ML is
     * present.
     *
     * @param comicMainDir
     * @return
     * @throws java.io.IOException
     */
    public byte[] comicInfoProjKey(String comicMainDir) throws IOException {

        Log.d("comicInfoProjKey", "comicInfoProjKey start");

        // get file
        File mFile = new File(comicMainDir + "/comicInfo.proj");

        // check inexistance
        if (!mFile.exists()) {
            // A missing file is only logged. The FileInputStream constructor below then throws
            // FileNotFoundException, which propagates to loadXML.
            Log.e("AvePlayer", "can't find comic info file at path : " + comicMainDir);
        }

        FileInputStream fis = new FileInputStream(mFile);
        byte[] buffer;
        // The buffer is sized from the file length. The loop keeps reading until that many bytes
        // have arrived or read reports end of stream, leaving any unread tail as zeros.
        int size = (int) mFile.length();

        int bytesRead = 0;
        buffer = new byte[size];
        int current = 0;

        try {
            while (size > 0)  // Lecture du flux
            {
                bytesRead = fis.read(buffer, current, size);
                if (bytesRead <= 0) {
                    break;
                }
                current += bytesRead;
                size -= bytesRead;
            }
        } finally {
            // Closing in finally releases the stream even when read throws. The IOException still
            // propagates to loadXML.
            fis.close();
        }

        // On charge les clefs de dechiffrement pour les futures operations
        try {
            // Key loading runs only after the file bytes are read, and its failures are only
            // logged, so the bytes are returned either way.
            AFAveDRMReader.fillKeysField(comicMainDir, mlFoundationReader);
        } catch (Exception e) {
            Log.e("PlayerScreenActivity", e.toString());
        }

        return buffer;
    }

    public void loadSettings(String comicTitle) {
        // Loads the stored settings for this title into the shared PlayerSettings instance and
        // pushes them to the frame. runInUIThread calls this before startComic so that getPageID
        // and getSceneID give this comic's saved position.
        PlayerSettings.getInstance(this).load(comicTitle);
        _mainFrame.onPlayerSettingsChanged(PlayerSettings.getInstance(this));
    }

    /**
     * Load XMl in byte array
     */
    public AveComic loadXML() {
        // Runs on the loader thread. It returns null when reading throws or yields no bytes, and
        // the caller turns that into the error dialog.
        byte[] dataComicProj = null;
        AveComic comic = null;
        boolean isErrorFile = false;

        // Chargement du comicInfo en fonction de la clef
        try {
            dataComicProj = comicInfoProjKey(AFGlobalConstantsPlayer.reelDirPathComic);
        } catch (FileNotFoundException e) {
            Log.e("ComicInfoProjKey", "FileNotFound");
            e.printStackTrace();
            isErrorFile = true;
        } catch (IOException e) {
            Log.e("ComicInfoProjKey", "IOException");
            e.printStackTrace();
            isErrorFile = true;
        } catch (Exception e) {
            Log.e("ComicInfoProjKey", "Exception");
            e.printStackTrace();
            isErrorFile = true;
        }
        // An empty file, length 0, is treated like a read failure and is never handed to the XML
        // reader.
        if (!isErrorFile && dataComicProj != null && dataComicProj.length != 0) {
            AveXMLReader xmlReader = new AveXMLReader();
            xmlReader.readXMLByteArray(dataComicProj);
            comic = xmlReader.getComic();
        }
        return comic;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The framework is initialised and DRM static fields are cleared before any path is
        // resolved or keys are loaded for this launch.
        AFramework.init((Application) getApplicationContext(), BuildConfig.class);
        AFAveDRMReader.clearStaticFields();

        // Use an overlay action bar if the device has no menu key
        if (!AFMultiOSWrapper.deviceHasPersistantMenuKey(this)) {
            // requestWindowFeature must run before setContentView, which happens later in buildUI.
            // Otherwise the platform rejects the request.
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(ResourceUtils.getDrawable(this, getClass(), "com/ralvavan/playeranime/ressources/barre_inv.png", 1f));
            }
        }
        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mlFoundationReader = new AFAveMLFoundationDRMWrapper();

        String errorMessageFolderPath = "";
        String language = "";

        // Stays false when the intent has no extras. No loader thread starts then, and the error
        // dialog is shown with the empty message below.
        boolean isFilesExist = false;
        Intent intentGetPath = getIntent();
        if (intentGetPath != null && intentGetPath.getExtras() != null) {
            // Get path
            String dirPathComicWithoutTreatment = intentGetPath.getExtras().getString(PLAYER_AVE_PATH);
            String userID = intentGetPath.getExtras().getString(PLAYER_USER_ID);
            language = intentGetPath.getExtras().getString(PLAYER_LANGUAGE);
            String orangePathComic = intentGetPath.getExtras().getString(PARAM_ORANGE_RELEASE_FOLDER);
            String orangeApp = intentGetPath.getExtras().getString(PARAM_ORANGE_APP);
            String orangeKey = intentGetPath.getExtras().getString(PARAM_ORANGE_KEY);
            String orangeUsr = intentGetPath.getExtras().getString(PARAM_ORANGE_USR);

            // Check parameter error
            if (language == null) {
                String message = "Paramètre manquant : PLAYER_LANGUAGE.";
                Log.i("PlayerScreenActivity", message);
            } else if (!language.equals(LANGUAGE_FR) && !language.equals(LANGUAGE_EN)) {
                String message = "Paramètre PLAYER_LANGUAGE : non reconnu, prise en compte du language par défaut du téléphone.";
                Log.i("PlayerScreenActivity", message);
            }

            AFGlobalConstantsPlayer.reelDirPathComic = dirPathComicWithoutTreatment;
            AFGlobalConstantsPlayer.dirPathComic = dirPathComicWithoutTreatment;

            // Check parameter path error
            if (AFGlobalConstantsPlayer.reelDirPathComic == null) {
                AFGlobalConstantsPlayer.dirPathComic = orangePathComic;
                if (AFGlobalConstantsPlayer.dirPathComic != null) {
                    AFGlobalConstantsPlayer.isReleasePathComic = true;
                    AFGlobalConstantsPlayer.reelDirPathComic = mlFoundationReader.loadZavePathFromRelease(PlayerScreenActivity.this, orangeApp, orangeUsr, orangeKey, orangePathComic);
                    // A null from the release lookup means the directory could not be resolved, so
                    // the localized message gets the release folder appended and loading is
                    // skipped.
                    if (AFGlobalConstantsPlayer.reelDirPathComic != null) {
                        isFilesExist = true;
                    } else {
                        errorMessageFolderPath = AFLocalizedStrings.getInstance().getString("error_message_param_dir_release") + AFGlobalConstantsPlayer.dirPathComic;
                        isFilesExist = false;
                    }
                } else {
                    errorMessageFolderPath = AFLocalizedStrings.getInstance().getString("error_message_param_missing_dir_comic");
                    isFilesExist = false;
                }
            } else {
                isFilesExist = true;
            }

            // Execute path transformation
            if (isFilesExist) {
                if (AFGlobalConstantsPlayer.reelDirPathComic.contains("file://")) {
                    AFGlobalConstantsPlayer.reelDirPathComic = AFGlobalConstantsPlayer.reelDirPathComic.substring(7);
                }
                if (!AFGlobalConstantsPlayer.reelDirPathComic.endsWith("/")) {
                    AFGlobalConstantsPlayer.reelDirPathComic = AFGlobalConstantsPlayer.reelDirPathComic + "/";
                }
            }

            // Remplissage de la Key
            AFGlobalConstantsPlayer.userID = userID;

            // Init DRM
            if (AFGlobalConstantsPlayer.userID == null) {
                AFGlobalConstantsPlayer.isDRMActivated = false;
            } else {
                AFGlobalConstantsPlayer.isDRMActivated = true;
            }
        }

        // Charger le language
        AFLocalizedStrings.getInstance().setLanguage(language);

        // Load Ressources
        AFPlayerRessources.getInstance(this);

        buildUI();

        // The frame is registered as a settings listener only after buildUI has created it.
        // Otherwise this call would receive null.
        PlayerSettings.getInstance(this).addOnPlayerSettingsListener(_mainFrame);

        // Thread qui va charger le xml et afficher la premiere page.
        _loadXMLThread = new Thread() {
            // Parsing happens off the UI thread. The results are posted with runOnUiThread because
            // the frame's views may only be touched on the UI thread.
            public void run() {
                // Chargement du comic
                _comic = loadXML();

                // Demarage du comic dans le handler qui lui appartient
                if (_comic != null) {
                    runOnUiThread(runInUIThread);
                } else {
                    runOnUiThread(runInUIThreadErrorDialog);
                }

            }
        };

        // Demarrer le chargement du fichier XML
        if (isFilesExist) {
            // The thread is started only for a resolved directory. Otherwise the error collected
            // above is shown and _comic stays null.
            _loadXMLThread.start();
        } else {
            _dialogManager.showErrorComicExist(this, errorMessageFolderPath);
        }

    }

    final Runnable runInUIThread = new Runnable() {

        @Override
        public void run() {
            // _comic is non-null here because this runnable is posted only in that case. Settings
            // must be loaded first so the page and scene IDs belong to this title.
            loadSettings(_comic.getComicTitle());
            _mainFrame.startComic(_comic, AFGlobalConstantsPlayer.reelDirPathComic, PlayerSettings.getInstance(PlayerScreenActivity.this).getPageID(), PlayerSettings.getInstance(PlayerScreenActivity.this).getSceneID());
            Log.e("PlayerScreenActivity", "_mainFrame.startComic");

        }

    };

    final Runnable runInUIThreadErrorDialog = new Runnable() {

        @Override
        public void run() {
            // Shown when loadXML returned null, whether from a read failure, an empty file or a
            // parser that produced no comic.
            _dialogManager.showErrorComicExist(PlayerScreenActivity.this, "Une erreur dans le comic est survenue...");
        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Orders Menu.NONE, Menu.NONE + 1 and Menu.NONE + 2 place the items as instructions, then
        // page/player switch, then settings.
        menu.add(Menu.NONE, INSTRUCTIONS_MENU_ID, Menu.NONE, AFLocalizedStrings.getInstance().getString("dialog_instructions_title"))
                .setIcon(AFPlayerRessources.getInstance(this).ic_menu_instructions);
        menu.add(Menu.NONE, SWITCH_PLAYER_PAGES_MENU_ID, Menu.NONE + 1, AFLocalizedStrings.getInstance().getString("mode_pages_title"))
                .setIcon(AFPlayerRessources.getInstance(this).ic_menu_pages);
        menu.add(Menu.NONE, SETTINGS_MENU_ID, Menu.NONE + 2, AFLocalizedStrings.getInstance().getString("dialog_settings_title"))
                .setIcon(AFPlayerRessources.getInstance(this).ic_menu_settings);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nettoyage des variables static
        AFAveDRMReader.clearStaticFields();

        // After the statics are cleared the whole process is killed. Every static field, including
        // AFGlobalConstantsPlayer and the singletons, therefore starts fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, with repeat count 0, is handled. From the pages view it
        // returns to the player, reloading the page if memory allows; otherwise the activity
        // finishes.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Back to the player or quit
            if (_mainFrame.IsViewPagesActivated()) {
                _mainFrame.loadPageIfFreeMemory();
                _mainFrame.showViewerPlayer();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        Log.e("PlayerScreenActivity", "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case INSTRUCTIONS_MENU_ID:
                _dialogManager.showInstructionsDialog();
                break;
            case SETTINGS_MENU_ID:
                _dialogManager.showSettingDialog();
                break;
            case SWITCH_PLAYER_PAGES_MENU_ID:
                // The same item toggles between views. Entering the pages view opens it at the
                // page currently shown in the player.
                if (!_mainFrame.IsViewPagesActivated()) {
                    _mainFrame.showViewerPages(_mainFrame.getCurrentPageID());
                } else {
                    _mainFrame.loadPageIfFreeMemory();
                    _mainFrame.showViewerPlayer();
                }
                break;
        }
        // The action bar is hidden again after every selection, including IDs not handled above.
        getActionBar().hide();

        return true;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Nettoyage des variables static
        AFAveDRMReader.clearStaticFields();

        this.isFinishing();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem instructionsMenu;
        boolean enabled;

        // All three items are enabled only once the frame reports the player ready, so none of
        // them act before a comic has started.
        if (_mainFrame.isPlayerReady()) {
            instructionsMenu = menu.findItem(INSTRUCTIONS_MENU_ID);
            enabled = true;
        } else {
            instructionsMenu = menu.findItem(INSTRUCTIONS_MENU_ID);
            enabled = false;
        }

        instructionsMenu.setEnabled(enabled);
        menu.findItem(SWITCH_PLAYER_PAGES_MENU_ID).setEnabled(enabled);
        menu.findItem(SETTINGS_MENU_ID).setEnabled(enabled);

        MenuItem switchPlayerPageMenu = menu.findItem(SWITCH_PLAYER_PAGES_MENU_ID);
        Drawable drawable;
        // The switch item's title and icon name the view it will go to: the player when pages are
        // shown, the pages otherwise.
        if (_mainFrame.IsViewPagesActivated()) {
            switchPlayerPageMenu.setTitle(AFLocalizedStrings.getInstance().getString("mode_player_title"));
            drawable = AFPlayerRessources.getInstance(PlayerScreenActivity.this).ic_menu_backplayer;
        } else {
            switchPlayerPageMenu.setTitle(AFLocalizedStrings.getInstance().getString("mode_pages_title"));
            drawable = AFPlayerRessources.getInstance(PlayerScreenActivity.this).ic_menu_pages;
        }
        switchPlayerPageMenu.setIcon(drawable);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Reads the frame state under the same "playerState" key that onSaveInstanceState writes.
        Parcelable playerState = state.getParcelable("playerState");
        _mainFrame.onRestoreInstanceState(playerState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.e("PlayerScreenActivity", "onResume()");
        // Reloads what onStop freed: thumbnails when the pages view is active, otherwise the
        // current page, each only if memory allows.
        if (_mainFrame.IsViewPagesActivated()) {
            _mainFrame.loadThumbPagesIfFreeMemory();
        } else {
            _mainFrame.loadPageIfFreeMemory();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Parcelable playerState = _mainFrame.onSaveInstanceState();
        outState.putParcelable("playerState", playerState);
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {

        // Arrete le Thread qui charge le XML si il est toujours lancé
        if (_loadXMLThread.isAlive()) {
            _loadXMLThread.interrupt();
        }

        _mainFrame.freeMemory();
        // Saving follows freeMemory but still reads the current title, page and scene from the
        // frame.
        saveSettings();

        // Launch gc
        System.gc();

        super.onStop();
    }

    public void saveSettings() {
        // Nothing is saved until a comic has started and the frame reports a title, so a failed
        // load leaves stored positions untouched.
        if (_mainFrame.getCurrentComicTitle() != null) {
            PlayerSettings.getInstance(this).setPositionInComic(_mainFrame.getCurrentComicTitle(), _mainFrame.getCurrentPageID(), _mainFrame.getCurrentSceneID());
            PlayerSettings.getInstance(this).save();
        }
    }
}
