/*
 * Connects the page reader to the HTML reflow view. The constructor picks the readers whose type
 * is reflow HTML, builds file paths from the first of them, and loads article titles from its
 * issue JSON. When the reading-motion detector reports a scene, onReflowDetected highlights it
 * and, in reflow mode, moves the popup. detectReflow and getReflowTarget map the current scene to
 * a reflow article id through the start reader's links. performGoToReflow then starts
 * ReflowWebViewActivity with that id, the scene and the paths as intent extras.
 */
package com.ralvavan.dp.reader.reflow;

import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.ReflowSettings;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.readingmotion.OnReflowDetectorListener;
import com.ralvavan.dp.reader.readingmotion.navigator.INavigator;
import com.ralvavan.dp.reader.readingmotion.navigator.SmartNavigator;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to control the reflow mode
 */
public class ReflowController implements OnReflowDetectorListener {
    private final static String LOG_TAG = "ReflowController";
    private AVEDocument _aveDoc;
    private String _customShare;
    private List<Reader> _readers = null;
    private ReaderView _readerView;
    private SceneHighlight _sceneHighlight;
    /**
     * Scene id from the last detectReflow call. It and _reflowTarget are set only by detectReflow,
     * so they can lag behind the navigator until that runs again.
     */
    private String _sceneID;
    private INavigationManager _navigationManager;
    private String _reflowTarget;
    private ReadingMotion _currentReadingMotion;
    private String _templatePath;
    private String _documentPath;
    private String _jsonPath;
    private boolean _isReflowDetected;
    private ReflowManager _reflowManager;
    private String _enginePath;
    private List<Reader> _reflowReaders;
    private Constants.Point _currentPoint;
    private LayoutContainer _currentLayoutContainer;
    private Reader _currentReader;
    private int _engineType;

    /**
     * Maps each article id to its plain-text title, filled once by getTitles from the issue JSON.
     */
    private HashMap<String, String> _titles;

    public ReflowController(ReaderView readerView, List<Reader> readers, AVEDocument aveDoc, ReflowManager reflowManager, String customShare) {
        _readerView = readerView;
        _readers = readers;
        _aveDoc = aveDoc;
        _documentPath = _aveDoc.getDocumentPath();

        _sceneHighlight = new SceneHighlight();
        _reflowManager = reflowManager;

        // This must run before the path setters and the engine type read below, because they all
        // use the first reflow reader.
        _reflowReaders = getReflowReaders();
        _currentReader = getCurrentReader();
        _customShare = customShare;

        setJsonPath();
        setTemplatePath();
        setEnginePath();

        // With no reflow reader, _engineType stays at the int default 0 and all three paths stay
        // null.
        if (_reflowReaders.size() > 0) {
            _engineType = _reflowReaders.get(0).getEngineType();
        }

        // The navigation manager is fetched only when both a reflow reader and a start reader
        // exist. While it is null, detectReflow does nothing and isAvailableReflow returns false.
        if (_reflowReaders.size() > 0 && _currentReader != null) {
            _navigationManager = _readerView.getNavigationManager();

        }

        // The map must exist before getTitles fills it.
        _titles = new HashMap<>();
        getTitles(_jsonPath);
    }

    /**
     * Reads the first reading zone of the last detected reading motion. If that motion has no
     * zones, _sceneID keeps its previous value and the target is looked up again from it.
     */
    private void detectReflow() {
        if (_navigationManager != null && _navigationManager.getLastRMDetectEvent() != null
                && _navigationManager.getLastRMDetectEvent().getReadingMotion() != null) {
            List<ReadingZone> readingZones = _navigationManager.getLastRMDetectEvent().getReadingMotion().getReadingZones();

            if (readingZones != null && readingZones.size() > 0) {
                _sceneID = readingZones.get(0).getSceneID();
            }
            _reflowTarget = getReflowTarget(_sceneID);

            if (_reflowTarget != null) {
                if (Debug.LOGENABLED)
                    Log.e(LOG_TAG, _reflowTarget);
            }
        }
    }

    /**
     * Keeps the document's order, so index 0 is the first reflow HTML reader in _readers.
     */
    private List<Reader> getReflowReaders() {
        List<Reader> readers = new ArrayList<Reader>();
        for (Reader reader : _readers) {
            if (reader.getType() != null && Constants.ReaderType.isReaderType(reader.getType(), Constants.ReaderType.ReaderTypeReflowHTML)) {
                readers.add(reader);
            }
        }
        return readers;
    }

    @SuppressWarnings("unchecked")
    private void getTitles(String jsonPath) {
        if (jsonPath != null) {
            Map<String, Object> m = JSONUtils.createMapFromJSONFile(jsonPath);
            List<Map<String, Object>> sections = (ArrayList<Map<String, Object>>) m.get("sections");
            List<Map<String, Object>> articles = new ArrayList<Map<String, Object>>();

            for (Map<String, Object> section : sections) {
                List<Map<String, Object>> a = (List<Map<String, Object>>) section.get("articles");
                articles.addAll(a);
            }

            for (Map<String, Object> article : articles) {
                String sceneId = (String) article.get("id");
                String text = (String) ((Map<String, Object>) article.get("texts")).get("title");

                _titles.put(sceneId, Html.fromHtml(text != null ? text : "").toString());
            }
        }
    }

    /**
     * The container and touch point are handed to SceneHighlight first, so that
     * getRelativeHighlightRects afterwards reflects this motion.
     */
    private void performHighlight(LayoutContainer layoutContainer, ReadingMotion motion, Constants.Point point) {
        _sceneHighlight.setLayoutContainer(layoutContainer);
        _sceneHighlight.setTargetPoint(point);
        _sceneHighlight.highlightArticle(layoutContainer, motion);
    }

    private void performMovePopup(LayoutContainer layoutContainer, Constants.Point point, List<Constants.Rect> highlightRects) {
        _reflowManager.getReflowPopup().setPopupXY(layoutContainer, highlightRects);
        _reflowManager.getReflowPopup().movePopup();
    }

    /**
     * Joins the document folder and the engine name, so folder doc and name eng give doc/eng. The
     * path stays null when the name is missing.
     */
    private void setEnginePath() {
        if (_reflowReaders.size() > 0) {
            String engineName = _reflowReaders.get(0).getEngineName();
            if (engineName != null)
                _enginePath = _documentPath + "/" + engineName;
        }

    }

    /**
     * This issue JSON path is read by getTitles and is also passed to the reflow activity.
     */
    private void setJsonPath() {
        if (_reflowReaders.size() > 0) {
            String documentFileName = _reflowReaders.get(0).getDocumentFileName();
            if (documentFileName != null) {
                _jsonPath = _documentPath + "/" + documentFileName;
            }
        }
    }

    private void setTemplatePath() {
        if (_reflowReaders.size() > 0) {
            String templateName = _reflowReaders.get(0).getTemplateName();
            if (templateName != null) {
                _templatePath = _documentPath + "/" + templateName;
            }
        }
    }

    /**
     * Resolves the current motion's first scene to its reflow article id, then looks that id up in
     * the title map. setCurrentReadingMotion or onReflowDetected must have run first. Returns null
     * when the scene has no linked article.
     */
    public String getArticleTitle() {
        String sceneID = _currentReadingMotion.getReadingZones().get(0).getSceneID();
        String reflowTarget = getReflowTarget(sceneID);

        return getTitles().get(reflowTarget);
    }

    /**
     * @return the current reader if exists on _readers, otherwise null
     */
    public Reader getCurrentReader() {
        // The loop stops at the first reader flagged as the start reader, so any later ones are
        // ignored.
        Reader currentReader = null;
        for (int i = 0, size = _readers.size(); i < size && currentReader == null; i++) {
            Reader reader = _readers.get(i);
            if (reader.isStartReader())
                currentReader = reader;
        }
        return currentReader;
    }

    /**
     * @param readerOutID the ID of the reader
     * @return the documentfilename corresponding of the readerId given, and returns null if there is no matching with the reader.
     */
    public String getDocumentFileName(String readerOutID) {
        for (Reader reader : _readers) {
            if (reader.getId().equalsIgnoreCase(readerOutID))
                return reader.getDocumentFileName();
        }
        return null;
    }

    public String getIssueFilePath() {
        return _jsonPath;
    }

    public INavigator getReadingMotionNavigator() {
        return _navigationManager.getNavigator();
    }

    public String getReflowTarget() {
        return _reflowTarget;
    }

    /**
     * Takes the start reader's links to the first reflow HTML reader and returns the first target
     * of the link whose source location equals sceneID. For example, a link from s3 to [a7, a9]
     * gives a7 for s3. Returns null when there is no reflow or start reader, no links, no match or
     * an empty target list.
     */
    public String getReflowTarget(String sceneID) {
        Reader reflowReader = null;
        for (Reader reader : _readers) {
            if (reader.getType() != null && Constants.ReaderType.isReaderType(reader.getType(), Constants.ReaderType.ReaderTypeReflowHTML)) {
                reflowReader = reader;
                break;
            }
        }

        if (reflowReader != null && _currentReader != null) {
            Map<ReaderLocation, List<ReaderLocation>> links = _currentReader.getLinks(reflowReader.getId());
            if (links != null) {
                for (Map.Entry<ReaderLocation, List<ReaderLocation>> link : links.entrySet()) {
                    String location = link.getKey().getLocation();
                    if (location.equals(sceneID)) {
                        List<ReaderLocation> targets = link.getValue();
                        if (!targets.isEmpty()) {
                            return targets.get(0).getLocation();
                        }
                    }
                }
            }
        }
        return null;
    }

    public SceneHighlight getSceneHighlight() {
        return _sceneHighlight;
    }

    public String getSceneID() {
        return _sceneID;
    }

    /**
     * This is the reverse of getReflowTarget: it follows the first reflow reader's links back to
     * the start reader. It requires at least one reflow reader and a start reader.
     */
    public String getSceneID(String targetID) {
        Reader reflowReader = getReflowReaders().get(0);
        Map<ReaderLocation, List<ReaderLocation>> links = reflowReader.getLinks(_currentReader.getId());
        if (links != null) {
            for (Map.Entry<ReaderLocation, List<ReaderLocation>> link : links.entrySet()) {
                String location = link.getKey().getLocation();
                if (location.equals(targetID)) {
                    List<ReaderLocation> targets = link.getValue();
                    if (!targets.isEmpty()) {
                        return targets.get(0).getLocation();
                    }
                }
            }
        }
        return null;
    }

    public String getTemplateFolderPath() {
        return _templatePath;
    }

    public HashMap<String, String> getTitles() {
        return _titles;
    }

    public boolean isAvailableReaderReflowHtml() {
        return _reflowReaders.size() > 0;
    }

    /**
     * @return true if the current smartnavigator is running and the current reading motion is available on the reflow mode
     */
    public boolean isAvailableReflow() {
        // detectReflow refreshes _sceneID and _reflowTarget as a side effect, although the result
        // below is computed separately.
        detectReflow();
        String reflowTarget = null;
        if (_navigationManager == null)
            return false;

        SmartNavigator smartNavigator = null;
        if (getReadingMotionNavigator() instanceof SmartNavigator) {
            smartNavigator = (SmartNavigator) getReadingMotionNavigator();
        }
        // Reflow can only be available with a SmartNavigator whose current motion's first scene
        // links to a reflow article. Any other navigator type gives false.
        if (getReadingMotionNavigator() != null && smartNavigator != null && smartNavigator.getCurrentRM().getReadingZones().get(0).getSceneID() != null) {
            String sceneID = smartNavigator.getCurrentRM().getReadingZones().get(0).getSceneID();
            reflowTarget = getReflowTarget(sceneID);
        }
        return smartNavigator != null && smartNavigator.isRunning() && reflowTarget != null;
    }

    public boolean isReflowDetected() {
        return _isReflowDetected;
    }

    public boolean isReflowMode() {
        return _aveDoc.getReflowSettings().getReadingMode() == ReflowSettings.REFLOW_MODE;
    }

    @Override
    public void onReflowDetected(LayoutContainer layoutContainer, ReadingMotion motionReader, Constants.Point point, ITouchEventWell.GestureType gesture) {
        // Recorded for isReflowDetected. It needs a reflow HTML reader and the reflow reading
        // mode.
        _isReflowDetected = isAvailableReaderReflowHtml() && isReflowMode();
        _currentLayoutContainer = layoutContainer;
        _currentPoint = point;
        _currentReadingMotion = motionReader;
        // The scene is highlighted on every detection, even when the popup is not moved.
        performHighlight(layoutContainer, motionReader, point);
        List<Constants.Rect> highlightRects = _sceneHighlight.getRelativeHighlightRects();

        // A double tap only highlights. Any other gesture moves the popup when reflow is detected.
        if (gesture != ITouchEventWell.GestureType.DoubleTap)
            if (isReflowDetected()) {
                performMovePopup(_currentLayoutContainer, _currentPoint, highlightRects);
            }
    }

    public void performGoToReflow() {
        // Refreshes the scene and target from the last detected motion first, so the extras match
        // the latest scene. The reader view's context must be a ReaderActivity for the cast below.
        detectReflow();
        Intent intent = new Intent(_readerView.getContext(), ReflowWebViewActivity.class);
        intent.putExtra("ExtraTargetId", _reflowTarget);
        intent.putExtra("ExtraSceneId", _sceneID);
        intent.putExtra("ExtraIssueFilePath", _jsonPath);
        intent.putExtra("ExtraIssueFolderPath", _documentPath);
        intent.putExtra("ExtraTemplateFolderPath", _templatePath);
        intent.putExtra("EnginePath", _enginePath);
        intent.putExtra("EngineType", _engineType);
        intent.putExtra("ExtraCustomShare", _customShare);
        ((ReaderActivity) _readerView.getContext()).startActivityForResult(intent, 7000);
    }

    /**
     * Opens the reflow activity for the given scene without calling detectReflow, so _sceneID and
     * _reflowTarget are left unchanged.
     */
    public void performGoToReflow(String sceneID) {
        Intent intent = new Intent(_readerView.getContext(), ReflowWebViewActivity.class);
        intent.putExtra("ExtraTargetId", getReflowTarget(sceneID));
        intent.putExtra("ExtraSceneId", sceneID);
        intent.putExtra("ExtraIssueFilePath", _jsonPath);
        intent.putExtra("ExtraIssueFolderPath", _documentPath);
        intent.putExtra("ExtraTemplateFolderPath", _templatePath);
        intent.putExtra("EnginePath", _enginePath);
        intent.putExtra("EngineType", _engineType);
        intent.putExtra("ExtraCustomShare", _customShare);
        ((ReaderActivity) _readerView.getContext()).startActivityForResult(intent, 7000);
    }

    public void setCurrentReadingMotion(ReadingMotion motionReading) {
        _currentReadingMotion = motionReading;
    }

}
