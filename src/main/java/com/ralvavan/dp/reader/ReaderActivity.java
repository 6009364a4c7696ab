/*
 * Startup runs in stages. onCreate reads the intent extras into fields and ReaderExtraOptions,
 * runs the package hash check and, on success, starts the parse. onDocumentParsed, reached only on
 * success while the activity is not finishing, builds the reader view, the bars, the gestures and
 * reflow, moves to the start location and requests search indexing. Until then most fields are
 * null, and the lifecycle methods and lazy getters check the view or the document first. Pause
 * saves the last page and writes the reading history into the intent before dispatching it;
 * destroy reports the session length and, on a real finish, the finish event, then drops gestures
 * and releases the view.
 */
package com.ralvavan.dp.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderEngineSettings;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ZaveDownloadManager;
import com.ralvavan.dp.reader.engine.navigation.NavigationManagerFactory;
import com.ralvavan.dp.reader.engine.navigation.OnCatchEventWellListener;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.gesture.GlasspaneGesture;
import com.ralvavan.dp.reader.gesture.GuidedReadingGesture;
import com.ralvavan.dp.reader.gesture.ReflowGesture;
import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.guidednavigation.GuidedNavigationManager;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.UserData;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.annotations.AnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;
import com.ralvavan.dp.reader.model.fanga.ComicsSettings;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.dp.reader.reflow.ReflowController;
import com.ralvavan.dp.reader.reflow.ReflowManager;
import com.ralvavan.dp.reader.reflow.ReflowWebViewActivity;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.dp.reader.sdk.ThemeUtils;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.dp.reader.sdk.UserInterfaceUtils;
import com.ralvavan.dp.reader.services.search.IndexationManager;
import com.ralvavan.dp.reader.util.BookmarkUtil;
import com.ralvavan.dp.reader.widget.ReaderSearchResultReceiver;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.interfaces.OnReaderFinish;
import com.ralvavan.framework.interfaces.OnReaderPause;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.framework.utils.datetime.DateTimeUtils;
import com.ralvavan.utils.DisplayStateType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The magazine reader: parses the document folder named by the ExtraDocumentPath extra once its
 * files give the package hash the app holds for it (ExtraAndroidHash, else it closes), shows it
 * in a {@link ReaderView} under the glasspane bars named by ExtraGlasspaneBars (the legacy bars of
 * {@link ReaderBarManager} without them), and hands out the reader services of
 * {@link AVEReaderContext}. It opens on the location asked for, else on the last page read, and
 * tells the app its reading history when it pauses and finishes.
 */
public class ReaderActivity extends AVEReaderContext implements MenuBar.MenuBarListener, MenuBar.CreateMenuItemListener, BrowseBar.BrowseBarListener {

    /**
     * Static, so a listener registered once hears every reader built afterwards in the process.
     */
    private static final List<OnReaderStateListener> _stateListeners = new ArrayList<OnReaderStateListener>();

    private FrameLayout _rootLayout;
    private AVEDocumentController _documentController;
    private AVEDocument _aveDocument;
    private List<Reader> _readers;
    /**
     * The start reader of the document, else its first reader; null when the document has none.
     */
    private Reader _currentReader;
    private ReaderView _readerView;
    private Glasspane _glasspane;
    /**
     * A null array selects the legacy ReaderBarManager bars; any array, even an empty one, selects
     * the glasspane.
     */
    private String[] _glasspaneBars;
    /**
     * Set only when the legacy bars are used, so it stays null when there is a glasspane.
     */
    private ReaderBarManager _readerBarManager;
    /**
     * Built on first use by getBookmarkController, once the reader view exists.
     */
    private BookmarkController _bookmarkController;
    private ZaveDownloadManager _zaveDownloadManager;
    private ReaderSearchResultReceiver _searchResultReceiver;
    private ReflowController _reflowController;
    private UserInterfaceService.Theme _readerTheme;
    /**
     * Passed to every GlasspaneGesture built; changing it rebuilds the gesture.
     */
    private GestureDetector.OnGestureListener _glasspaneGestureListener;
    private GlasspaneGesture _glasspaneGesture;
    private GuidedNavigationManager _guidedNavigationManager;
    private GuidedReadingGesture _guidedReadingGesture;
    private ReflowGesture _reflowGesture;
    /**
     * Maps a permission request code to an array of the web view, the origin and the callback,
     * until the answer arrives.
     */
    private final SparseArray<Object[]> _geolocationRequests = new SparseArray<Object[]>();
    /**
     * Starts at 1 and grows by one per request.
     */
    private int _nextGeolocationRequestCode = 1;
    /**
     * Taken in onCreate; onDestroy reports the time elapsed since then.
     */
    private long _sessionStartTimestamp;
    private String _issueId;

    /**
     * Duplicates, as decided by contains, are ignored.
     */
    public static void addOnReaderStateListener(OnReaderStateListener listener) {
        if (!_stateListeners.contains(listener)) {
            _stateListeners.add(listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _sessionStartTimestamp = DateTimeUtils.getUTCTime();

        _rootLayout = new FrameLayout(this);
        setContentView(_rootLayout);

        // An intent without extras gets an empty bundle, so the reads below return null rather
        // than throwing.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // The options singleton is filled before anything reads it: the gui path here, then the
        // user data, annotations and reflow flag in onDocumentParsed.
        ReaderExtraOptions.getInstance().readExtras(extras);
        if (extras.get("ExtraComicsSettings") instanceof ComicsSettings) {
            // A static setting, so it outlives this activity and applies to later readers too.
            ReaderEngineSettings.COMICS_SETTINGS = (ComicsSettings) extras.get("ExtraComicsSettings");
        }
        _glasspaneBars = extras.getStringArray("ExtraGlasspaneBars");
        _issueId = extras.getString("ExtraIssueID");
        // The theme extra is used only when it has the right type; otherwise a default theme is
        // built.
        _readerTheme = extras.get("ExtraOptionReaderTheme") instanceof UserInterfaceService.Theme
                ? (UserInterfaceService.Theme) extras.get("ExtraOptionReaderTheme") : new ThemeUtils.Builder().build();

        String documentPath = extras.getString("ExtraDocumentPath");
        // No path means no document: the toast shows and the activity closes before any state
        // listener is told.
        if (documentPath == null) {
            onDocumentFailed();
            return;
        }

        // Iterating over a copy lets a listener register others during the callback without a
        // concurrent-modification failure.
        for (OnReaderStateListener listener : new ArrayList<OnReaderStateListener>(_stateListeners)) {
            listener.onReaderBuildingUI(this);
        }

        _documentController = new AVEDocumentController(getApplicationContext(), documentPath);
        String guiXmlPath = ReaderExtraOptions.getInstance().getGuiXmlPath();
        // A gui file given by name is looked up in the document folder.
        if (guiXmlPath != null && !new File(guiXmlPath).isAbsolute()) {
            // For example, "gui.xml" with the document path "/x/doc" becomes "/x/doc/gui.xml".
            guiXmlPath = new File(documentPath, guiXmlPath).getPath();
        }
        // A null path is passed on as null; a path to a file that does not exist is not set at
        // all.
        if (guiXmlPath == null || new File(guiXmlPath).exists()) {
            _documentController.setGuiXmlPath(guiXmlPath);
        }
        // The listener is registered before the parse can start.
        _documentController.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener() {
            @Override
            public void onAVEDocumentParsed(boolean isSuccess, AVEDocument avDocument) {
                // A result arriving after the activity began finishing is treated as a failure, so
                // it only shows the toast and calls finish again.
                if (isSuccess && avDocument != null && !isFinishing()) {
                    onDocumentParsed(avDocument);
                } else {
                    onDocumentFailed();
                }
            }
        });
        // The package is read only when its files give the hash the app holds for it (ExtraAndroidHash).
        new CheckHashAsyncTask(this, new CheckHashAsyncTask.OnHashCheckedListener() {
            @Override
            public void onHashChecked(boolean isValidated) {
                if (isValidated && !isFinishing()) {
                    _documentController.parseDocumentAsync();
                } else {
                    onDocumentFailed();
                }
            }
        }, documentPath, _issueId, extras.getString(IReaderFactory.READER_EXTRA_ANDROID_HASH)).execute();
    }

    /**
     * The one failure path for a missing path, a rejected hash and a failed parse.
     */
    private void onDocumentFailed() {
        Toast.makeText(this, R.string.afdpreaderengine_fatal_error_cant_parse_document, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Builds the reader on the parsed document, then goes to the requested location, else to the
     * last page read in this document.
     */
    private void onDocumentParsed(AVEDocument document) {
        _aveDocument = document;
        // The title the app gives the issue (the toolbar and the thumbnails bar show it).
        document.setDocTitle(getIntent().getStringExtra(IReaderFactory.READER_EXTRA_DOC_TITLE));
        _readers = _documentController.getReaders();
        if (_readers != null) {
            for (Reader reader : _readers) {
                // The first reader is taken by default, and a start reader replaces it and ends
                // the loop. For readers A, B (start) and C, this gives A and then B; with no start
                // reader it gives A.
                if (_currentReader == null || reader.isStartReader()) {
                    _currentReader = reader;
                }
                if (reader.isStartReader()) {
                    break;
                }
            }
        }

        // The document's annotations (bookmarks, notes) of this user, kept on the device.
        UserData userData = ReaderExtraOptions.getInstance().getUserData();
        // The login is null without user data, and the reader id is null without a reader.
        document.setAnnotationsManager(new AnnotationsManager(getApplicationContext(), ReaderExtraOptions.getInstance().getAnnotationsData(),
                _issueId, userData != null ? userData.getLogin() : null, _currentReader != null ? _currentReader.getId() : null,
                new AnnotationsEntities(AnnotationDataBridge.getInstance(getApplicationContext())), document.isRightToLeftMode()));

        // The view is built before the bars because both the glasspane and ReaderBarManager take
        // it.
        _readerView = new ReaderView(this, document);
        // The pages' guided navigation manager; the bars built below take it from here.
        _guidedNavigationManager = (GuidedNavigationManager) NavigationManagerFactory.getInstance().getNavigationManager(GuidedNavigationManager.class.getName());
        if (_currentReader != null) {
            _readerView.setReaderId(_currentReader.getId());
        }
        // Added first, so the bar layer or glasspane added later stacks above it.
        _rootLayout.addView(_readerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Both branches initialize the guided navigation manager with bar listeners: from the
        // glasspane bars or from the legacy bar manager.
        if (isGlasspaneEnabled()) {
            buildGlasspane();
        } else {
            // The legacy bars get their own full-size layer above the reader view.
            FrameLayout barLayout = new FrameLayout(this);
            _rootLayout.addView(barLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            _readerBarManager = new ReaderBarManager(this, barLayout, document);
            _guidedNavigationManager.initialize(_readerView, _readerBarManager.getDetectorBarManagerListener(), _readerBarManager.getRMBarManagerListener());
        }
        // When the document allows guided navigation, its gesture: a double tap starts or quits it, a
        // pinch or a scroll pauses it.
        if (document.getReaderSettings().isGuidedNavigationActivated()) {
            _guidedReadingGesture = new GuidedReadingGesture(this, _guidedNavigationManager, null);
            addNewGesture(_guidedReadingGesture);
        }

        // Reflow is an option of the reading session; its bar is the glasspane's.
        if (ReaderExtraOptions.getInstance().isReflowEnable() && _glasspane != null) {
            // Without a glasspane, _reflowController stays null, so reflow results in
            // onActivityResult are ignored and getReflowController returns null.
            ReflowManager reflowManager = new ReflowManager(this, _readerView, document, _glasspane);
            _reflowController = new ReflowController(_readerView, _readers, document, reflowManager, null);
            _guidedNavigationManager.setReflowController(_reflowController);
            _reflowGesture = new ReflowGesture(this, reflowManager, _reflowController, _guidedNavigationManager);
            addNewGesture(_reflowGesture);
        }

        _readerView.onResume();

        // An explicit location extra takes priority; otherwise the saved last page is used only
        // when persistence exists and the document says it was saved; otherwise the view keeps its
        // initial page.
        Object location = getIntent().getExtras() != null ? getIntent().getExtras().get("readerLocation") : null;
        if (location instanceof ReaderLocation) {
            _readerView.goToLocation((ReaderLocation) location, false);
        } else if (ReaderPersistance.getInstance() != null && document.isLastPageReadSaved()) {
            ReaderPersistance persistance = ReaderPersistance.getInstance();
            _readerView.goToPageInSpreadInArticle(persistance.getArticleIndex(), persistance.getPageIndex(), persistance.getPageIndexInSpread(), null);
        }

        // The issue's search index is built (KioskSearchIntentService) unless it is already; the
        // receiver tells the search bar how far it is.
        getReaderSearchResultReceiver().setReaderActivity(this);
        new IndexationManager(this, getReaderSearchResultReceiver()).requestCentralization(document.getDocumentPath(), false);

        // Event 1001 carries the issue id, or the document path when no id was given.
        EventBusUtils.dispatchWithLocation(this, 1001, _issueId != null ? _issueId : document.getDocumentPath());

        // Listeners are told only after a successful parse; a failure never reaches onReaderReady.
        for (OnReaderStateListener listener : new ArrayList<OnReaderStateListener>(_stateListeners)) {
            listener.onReaderReady(this);
        }
    }

    /**
     * Called by onDocumentParsed and invalidateGlasspane. Each build gets a new random id, a new
     * gesture and new bar links for guided navigation.
     */
    @SuppressWarnings("unchecked")
    private void buildGlasspane() {
        _glasspane = new Glasspane(this, UUID.randomUUID().toString(), _aveDocument, _readers, _readerView, _glasspaneBars, _readerTheme);
        _rootLayout.addView(_glasspane, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The bars take the reader's theme, then the themes the app gives some of them.
        _glasspane.onApplyTheme(_readerTheme);

        Object barsThemes = getIntent().getExtras() != null ? getIntent().getExtras().get("ExtraOptionReaderBarsTheme") : null;
        // Only the map type is tested; its keys and values are cast as they are read.
        if (barsThemes instanceof Map) {
            UserInterfaceService uiService = (UserInterfaceService) getReaderService(SERVICE_UI);
            for (Map.Entry<Integer, UserInterfaceService.Theme> entry : ((Map<Integer, UserInterfaceService.Theme>) barsThemes).entrySet()) {
                uiService.setTheme(entry.getValue(), entry.getKey());
            }
        }
        // The gesture is rebuilt so it points at this glasspane rather than a replaced one.
        resetGlasspaneGesture();
        // Guided navigation drives the glasspane's detector (feature 10) and navigation (11) bars.
        Glasspane.GlasspaneBar detectorBar = _glasspane.getBarByFeatureID(10);
        Glasspane.GlasspaneBar navigationBar = _glasspane.getBarByFeatureID(11);
        // A bar missing for that feature, or of another type, is passed as null.
        _guidedNavigationManager.initialize(_readerView, detectorBar instanceof GuidedNavigationManager.IBarManager ? (GuidedNavigationManager.IBarManager) detectorBar : null,
                navigationBar instanceof GuidedNavigationManager.IBarManager ? (GuidedNavigationManager.IBarManager) navigationBar : null);
    }

    /**
     * The old gesture is removed first, so at most one glasspane gesture is registered.
     */
    private void resetGlasspaneGesture() {
        if (_glasspaneGesture != null) {
            removeGesture(_glasspaneGesture);
            _glasspaneGesture = null;
        }
        // A finishing reader (its services drop their listeners) gets no new gesture.
        if (_glasspane != null && !isFinishing()) {
            // Uses the current _glasspaneGestureListener, which can be null.
            _glasspaneGesture = new GlasspaneGesture(this, _glasspane, _glasspaneGestureListener, null);
            addNewGesture(_glasspaneGesture);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume happens before the document is parsed; onDocumentParsed resumes then.
        if (_readerView != null) {
            _readerView.onResume();
            // The reading history starts counting its read time again from this resume.
            ReadingHistoryData history = getReadingHistory();
            if (history != null) {
                history.resetReadStart();
            }
        }
    }

    @Override
    protected void onPause() {
        // Before the parse there is no view and nothing to save or report.
        if (_readerView != null) {
            ReaderPersistance persistance = ReaderPersistance.getInstance();
            if (persistance != null) {
                persistance.saveLastReadPage();
            }
            // The history is written into the intent before the pause event, so listeners receive
            // the updated intent.
            updateReadingHistory();
            DispatchListenersManager.getInstance().perform(new DispatchEvent<OnReaderPause>(OnReaderPause.class) {
                @Override
                public void dispatch(OnReaderPause listener) {
                    listener.onReaderPause(getIntent());
                }
            });
            // The view pauses last, after its current location has been read.
            _readerView.onPause();
        }
        super.onPause();
    }

    private ReadingHistoryData getReadingHistory() {
        // Only a value of the right type counts; anything else gives null.
        return getIntent().getSerializableExtra("ExtraOptionReadingHistoryData") instanceof ReadingHistoryData
                ? (ReadingHistoryData) getIntent().getSerializableExtra("ExtraOptionReadingHistoryData") : null;
    }

    /**
     * The reading history the app gave (ExtraOptionReadingHistoryData) takes the current page
     * location and the part of the document read so far; the app reads it back from the intent.
     */
    private void updateReadingHistory() {
        ReadingHistoryData history = getReadingHistory();
        // Without a probable location or a history from the app, nothing is written.
        PagePositionLocation location = _readerView.getProbableCurrentLocation();
        if (history != null && location != null) {
            ReadingHistoryData.LocationInfos infos = new ReadingHistoryData.LocationInfos();
            infos._type = "position";
            infos._location = location.getLocation();
            // The location's own reader id, else the reader the view shows.
            infos._reader = location.getReaderId() != null ? location.getReaderId() : _readerView.getReaderId();
            int pages = _aveDocument.getNbrTotalPages();
            // For example, global page index 24 of 100 pages gives 0.24; a document with 0 pages
            // gives 0, and a negative index counts as 0.
            history.prepareForReaderFinish(infos, history.getCrossLocation(), pages > 0 ? Math.max(0, _readerView.getCurrentGlobalPageIndex()) / (float) pages : 0f);
            // Written back into the intent that the pause and finish events hand to listeners.
            getIntent().putExtra("ExtraOptionReadingHistoryData", history);
        }
    }

    @Override
    protected void onDestroy() {
        if (_readerView != null) {
            // Event 1003 carries the time since onCreate, in the units of getUTCTime.
            EventBusUtils.dispatchWithLocation(this, 1003, DateTimeUtils.getUTCTime() - _sessionStartTimestamp);
            // isFinishing separates a real close from a destroy for recreation; only a real close
            // updates the history and sends OnReaderFinish.
            if (isFinishing()) {
                updateReadingHistory();
                DispatchListenersManager.getInstance().perform(new DispatchEvent<OnReaderFinish>(OnReaderFinish.class) {
                    @Override
                    public void dispatch(OnReaderFinish listener) {
                        listener.onReaderFinish(getIntent());
                    }
                });
            }
        }
        // The gestures listen through the app-wide dispatcher: they go with their reader.
        if (_guidedReadingGesture != null) {
            removeGesture(_guidedReadingGesture);
        }
        if (_reflowGesture != null) {
            removeGesture(_reflowGesture);
        }
        // Services are told to finish before the view they may use is released.
        servicesNotifyFinish();
        if (_readerView != null) {
            _readerView.release();
        }
        super.onDestroy();
    }

    /**
     * A menu item of the bars: the user interface listeners hear of it first (under its SDK code,
     * -1 for an item the SDK doesn't name), then its actions run. Item 1 closes the reader; item 11
     * toggles the bookmark of the page shown; the items that have a glasspane feature toggle it.
     */
    public void onMenuAction(View view, int actionId, Collection<AveActionDescription> actionDescriptions) {
        UserInterfaceService uiService = (UserInterfaceService) getReaderService(SERVICE_UI);
        // The SDK code is computed once and used both for the listeners and for the feature toggle
        // below.
        int sdkCode = UserInterfaceUtils.mapMenuItemCodeFromInternalToSDK(actionId);
        if (uiService != null) {
            uiService.dispatchMenuItemClicked(sdkCode);
        }

        if (actionDescriptions != null && !actionDescriptions.isEmpty() && _readerView != null) {
            // The actions get a list copy of the collection given.
            _readerView.getAveActionController().onAveActionsHappened(view, new ArrayList<AveActionDescription>(actionDescriptions));
        }

        if (actionId == 1) {
            finish();
        } else if (actionId == 11) {
            BookmarkUtil.toogleBookmarks(_aveDocument.getAnnotationsManager(), _readerView.getCurrentPage().getLocationList(), this, _readerView);
            // This makes onPrepareOptionsMenu run again, so the toolbar can show the new bookmark
            // state.
            invalidateOptionsMenu();
        } else if (sdkCode >= 2 && sdkCode <= 8 && _glasspane != null) {
            _glasspane.requestToggleFeatureWithAnimation(UserInterfaceUtils.mapFeatureCodeFromSDKToInternal(sdkCode), null);
        }
    }

    /**
     * The glasspane's toolbar is the action bar: its controller fills the menu and handles its items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Glasspane.ToolbarController toolbar = _glasspane != null ? _glasspane.getToolbarController() : null;
        // Without a glasspane or its toolbar controller, the activity's default behaviour applies.
        return toolbar != null ? toolbar.onActivityPrepareOptionsMenu(menu) : super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Glasspane.ToolbarController toolbar = _glasspane != null ? _glasspane.getToolbarController() : null;
        return toolbar != null ? toolbar.onActivityOptionsItemSelected(item) : super.onOptionsItemSelected(item);
    }

    /**
     * Back asks the listener the app names (ExtraOnBackPressedListener, a class with a
     * {@code boolean onBackPressed(Activity)}) first; unless it takes it, the reader closes.
     */
    @Override
    public void onBackPressed() {
        String listener = getIntent().getStringExtra(IReaderFactory.READER_EXTRA_OPTION_BACK_PRESSED_LISTENER);
        try {
            // A new instance is made on each press, through the class's no-argument constructor.
            Class<?> type = listener != null ? Class.forName(listener) : null;
            if (type != null && (Boolean) type.getMethod("onBackPressed", Activity.class).invoke(type.newInstance(), this)) {
                return;
            }
        } catch (ReflectiveOperationException e) {
            // A class, method or constructor that cannot be reached or invoked is logged, and back
            // then closes the reader.
            Log.e("ReaderActivity", "Back pressed listener " + listener, e);
        }
        super.onBackPressed();
    }

    public void finishForModalAVE() {
        finish();
    }

    public AVEDocument getAveDocument() {
        return _aveDocument;
    }

    public ReaderView getReaderView() {
        return _readerView;
    }

    public ViewGroup getRootLayout() {
        return _rootLayout;
    }

    public Reader getCurrentReader() {
        return _currentReader;
    }

    public List<Reader> getReaders() {
        return _readers;
    }

    public Glasspane getGlasspane() {
        return _glasspane;
    }

    public String[] getGlasspaneBars() {
        return _glasspaneBars;
    }

    public boolean isGlasspaneEnabled() {
        // Set once in onCreate from the bars extra.
        return _glasspaneBars != null;
    }

    public void invalidateGlasspane() {
        // The old glasspane view is removed before the new one is built, so exactly one is stacked
        // over the reader.
        if (_glasspane != null) {
            _rootLayout.removeView(_glasspane);
            buildGlasspane();
        }
    }

    public boolean isBrowserBarShowed() {
        Glasspane.GlasspaneBar bar = _glasspane != null ? _glasspane.getBarByFeatureID(2) : null;
        // Checks the same feature 2 bar that hideStackBar hides; false without a glasspane.
        return bar != null && bar.getBarState();
    }

    public void hideStackBar() {
        if (_glasspane != null) {
            _glasspane.requestFeatureVisibility(2, false, true, null);
        }
    }

    public ReaderBarManager getReaderBarManager() {
        return _readerBarManager;
    }

    public GuidedNavigationManager getGuidedNavigationManager() {
        return _guidedNavigationManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The reflow view gives back the article it ended on: the reader goes to that article's scene.
        if (requestCode == ReflowWebViewActivity.REQUEST_CODE && resultCode == RESULT_OK && data != null && _reflowController != null) {
            // An article id with no scene gives null, and the reader does not move.
            String sceneId = _reflowController.getSceneID(data.getStringExtra(ReflowWebViewActivity.EXTRA_TARGET_ID));
            if (sceneId != null) {
                _readerView.goToScene(sceneId, false, false);
            }
        }
    }

    public ReflowController getReflowController() {
        return _reflowController;
    }

    public BookmarkController getBookmarkController() {
        // Stays null before the parse, so createView then returns null.
        if (_bookmarkController == null && _readerView != null) {
            _bookmarkController = new BookmarkController(this, _readerView, _aveDocument.getDocumentPath());
        }
        return _bookmarkController;
    }

    public ZaveDownloadManager getZaveDownloadManager() {
        // Needs the parsed document; before that it returns null.
        if (_zaveDownloadManager == null && _aveDocument != null) {
            _zaveDownloadManager = new ZaveDownloadManager(this, _aveDocument, _issueId);
        }
        return _zaveDownloadManager;
    }

    public ReaderSearchResultReceiver getReaderSearchResultReceiver() {
        if (_searchResultReceiver == null) {
            // Bound to the main looper, so results sent to the receiver run on the UI thread.
            _searchResultReceiver = new ReaderSearchResultReceiver(new Handler(Looper.getMainLooper()));
        }
        return _searchResultReceiver;
    }

    public UserInterfaceService.Theme getReaderTheme() {
        return _readerTheme;
    }

    public void setReaderTheme(UserInterfaceService.Theme theme) {
        // Stored for later glasspane builds as well as applied now.
        _readerTheme = theme;
        if (_glasspane != null) {
            _glasspane.onApplyTheme(theme);
        }
    }

    public String getPageLabelDisplay() {
        // The raw global index as text; for index 4 this gives "4", while getFormatedPageIndex(4)
        // gives "5".
        return _readerView != null ? String.valueOf(_readerView.getCurrentGlobalPageIndex()) : null;
    }

    public boolean isOriginalSize() {
        return _readerView != null && _readerView.getCurrentLayoutContainer() != null
                && _readerView.getCurrentLayoutContainer().isOriginalSize();
    }

    /**
     * The title of the article being read (reflow) becomes the reader's title.
     */
    public void setArticleTitle(String articleTitle) {
        setTitle(articleTitle);
    }

    public long getSessionStartTimestamp() {
        return _sessionStartTimestamp;
    }

    public void goToLocation(ReaderLocation location, boolean animated) {
        if (_readerView != null) {
            _readerView.goToLocation(location, animated);
        }
    }

    /**
     * The engine goes to the page of the location; the position in the page is not used.
     */
    public void goToLocation(ReaderLocation location, boolean animated, Point pagePosition) {
        goToLocation(location, animated);
    }

    public void addNewGesture(EventWellLayout.GlobalGestureListener gesture) {
        // A gesture that also catches event-well events goes on the app-wide dispatcher too.
        if (gesture instanceof OnCatchEventWellListener) {
            DispatchListenersManager.getInstance().addListener(OnCatchEventWellListener.class, (OnCatchEventWellListener) gesture);
        }
        // Before the parse there is no event well, so the gesture is only registered with the
        // dispatcher.
        if (_readerView != null && _readerView.getEventWellLayout() != null) {
            _readerView.getEventWellLayout().addViewToHandelGesture(gesture);
        }
    }

    public void removeGesture(EventWellLayout.GlobalGestureListener gesture) {
        if (gesture instanceof OnCatchEventWellListener) {
            DispatchListenersManager.getInstance().removeListener(OnCatchEventWellListener.class, (OnCatchEventWellListener) gesture);
        }
        if (_readerView != null && _readerView.getEventWellLayout() != null) {
            _readerView.getEventWellLayout().removeViewToHandelGesture(gesture);
        }
    }

    public void setOnGlasspaneGestureListener(GestureDetector.OnGestureListener listener) {
        // Before a glasspane exists, this only stores the listener; buildGlasspane uses it later.
        _glasspaneGestureListener = listener;
        resetGlasspaneGesture();
    }

    /**
     * Keeps a web view's geolocation request until the permission answer comes back.
     *
     * @return the request code to ask the permission with
     */
    public int askGeolocationPermissionRequest(LEWebView webView, String origin, GeolocationPermissions.Callback callback) {
        // The post-increment hands out 1, 2, 3 and so on, so codes stay distinct within this
        // activity.
        int code = _nextGeolocationRequestCode++;
        _geolocationRequests.put(code, new Object[]{webView, origin, callback});
        return code;
    }

    public void removeGeolocationRequests(LEWebView webView) {
        // Iterating backwards keeps removeAt from shifting entries that have not been visited yet.
        for (int i = _geolocationRequests.size() - 1; i >= 0; i--) {
            if (_geolocationRequests.valueAt(i)[0] == webView) {
                _geolocationRequests.removeAt(i);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Object[] request = _geolocationRequests.get(requestCode);
        // A request code not in the map, such as a permission asked elsewhere, is only passed to
        // super.
        if (request != null) {
            _geolocationRequests.remove(requestCode);
            // An empty result, as when the request is cancelled, counts as denied; the false
            // passed below means the answer is not remembered.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            ((GeolocationPermissions.Callback) request[2]).invoke((String) request[1], granted, false);
        }
    }

    /**
     * The legacy menu bar's bookmark buttons come from the bookmark controller.
     */
    public View createView(int buttonId) {
        return getBookmarkController() != null ? getBookmarkController().createView(buttonId) : null;
    }

    // BrowseBar.BrowseBarListener: the legacy browse bar reads the document through the reader.

    public int getNumberOfArticles() {
        return _aveDocument.getArticles().size();
    }

    public int getNumberOfPages() {
        return _aveDocument.getNbrTotalPages();
    }

    public Article getArticle(int index) {
        return _aveDocument.getArticle(index);
    }

    public Page getPage(int articleIndex, int pageIndex) {
        return _aveDocument.getPage(this, articleIndex, pageIndex);
    }

    public void goToArticle(int index) {
        _readerView.goToPageInArticle(index, 0);
    }

    public String getFormatedPageIndex(int index) {
        // Converts from 0-based to 1-based: index 0 gives "1".
        return String.valueOf(index + 1);
    }

    /**
     * @return the preview of the page at this index of the whole document, scaled, or null
     */
    public Bitmap getThumbnailBitmap(int index, float scale) {
        int[] position = pagePosition(index);
        // An index past the last page gives null.
        Bitmap bitmap = position != null ? getThumbnailBitmap(position[0], position[1]) : null;
        if (bitmap != null && scale > 0 && scale != 1) {
            // A scale of 0 or less, or exactly 1, keeps the decoded size. For example, 300x400 at
            // 0.5 gives 150x200; each side is at least 1 pixel.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    public Bitmap getThumbnailBitmap(int articleIndex, int pageIndex) {
        Page page = getPage(articleIndex, pageIndex);
        // The preview file is decoded on every call.
        return page != null && page.getPreviewFilePath() != null ? BitmapFactory.decodeFile(page.getPreviewFilePath()) : null;
    }

    public List<String> getPagesNames() {
        return _aveDocument.getPagesNames();
    }

    public Constants.Size getThumbnailBitmapSize(int width, int height) {
        // The requested size is returned as it is.
        return new Constants.Size(width, height);
    }

    public void onBrowserBarStateTypeChanged(DisplayStateType state) {
    }

    public String getDisplayFormat() {
        // Two positional string arguments separated by " / ".
        return "%1$s / %2$s";
    }

    public void onSeekChanged(int page) {
        // The seek bar gives a global page index, converted here to an article and a page within
        // it.
        int[] position = pagePosition(page);
        if (position != null) {
            _readerView.goToPageInArticle(position[0], position[1]);
        }
    }

    public void highlightSearch(SearchResult searchResult) {
        goToLocation(searchResult.getLocation(), true);
    }

    /**
     * @return the article index and the page index in it of a page index of the whole document
     */
    private int[] pagePosition(int index) {
        // Each article's page count is subtracted in turn. For articles of 3 and 5 pages, index 4
        // gives article 1, page 1, and index 8 gives null; a negative index gives article 0 with
        // that negative page index.
        List<Article> articles = _aveDocument.getArticles();
        for (int article = 0; article < articles.size(); article++) {
            int count = articles.get(article).getPagesNames().size();
            if (index < count) {
                return new int[]{article, index};
            }
            index -= count;
        }
        return null;
    }

    /**
     * onReaderBuildingUI is called once the document path is known, before the hash check;
     * onReaderReady is called after a successful parse, once the document is shown.
     */
    public interface OnReaderStateListener {
        void onReaderBuildingUI(ReaderActivity activity);

        void onReaderReady(ReaderActivity activity);
    }
}
