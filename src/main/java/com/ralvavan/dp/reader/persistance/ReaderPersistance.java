/*
 * Keeps a reader's position and per-document extras (game highscores, drawing overlays and a
 * quick-action flag) as string key/value entries in a Persistor, with nested data stored as Gson
 * JSON text. Page-visible events reach onPageVisible, which maps the visible page to an internal
 * location and puts section, spread and page into fields. It also puts per-article positions into
 * a separate in-memory Persistor. The fields are written to the Persistor from
 * Persistor.getInstance() only by saveLastReadPage, which onReleased calls. One shared instance is
 * created by getInstance(readerView, document) and cleared by releaseInstance.
 */
package com.ralvavan.dp.reader.persistance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderGlobalListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.OnPageVisibleListener;
import com.ralvavan.dp.reader.layoutelements.draw.LEDraw;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Highscore;
import com.ralvavan.dp.reader.model.locations.InternalPagePositionLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.events.DispatchListenersManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The constructor registers this object both for page-visible dispatches and for the reader's
 * release callback, so position tracking and saving need no further calls from outside.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ReaderPersistance implements OnPageVisibleListener, ReaderGlobalListener.OnReleasedListener {

    // Key of the single entry that holds the last read position, highscores, draws and the
    // quick-action flag.
    private static final String ENTRY_KEY = ReaderPersistance.class.getName();
    // Prefix for per-article entries, followed by "-" and the article index; article 3 gives this
    // class name plus ".article-3".
    private static final String ENTRY_KEY_ARTICLE = ReaderPersistance.class.getName() + ".article";
    // Keys inside an entry map. Integers are stored as decimal text, and HIGHSCORES and DRAWS hold
    // JSON objects keyed by game index or game page.
    private static final String ARTICLE_INDEX = "articleIndex";
    private static final String PAGE_INDEX = "pageIndex";
    private static final String PAGE_INDEX_IN_SPREAD = "pageIndexInSpread";
    private static final String HIGHSCORES = "Highscores";
    private static final String DRAWS = "Draws";
    private static final String QUICK_ACTION_BUTTONS = "QuickActionButtons";

    // Both start true and are replaced by the document's flags only when the view has a context
    // and a document was given. The first gates the per-article write in setDocumentPosition and
    // the second gates saveLastReadPage.
    private boolean _articleSessionSaved = true;
    private boolean _lastPageReadSaved = true;

    // Set by the first getInstance(readerView, document) call and cleared by releaseInstance.
    private static ReaderPersistance _instance;

    // Last visible position as set by onPageVisible; it stays in memory until saveLastReadPage
    // copies it into the main entry.
    private int _articleIndex = 0;
    private int _pageIndex = 0;
    private int _pageIndexInSpread = 0;
    private Persistor _persistor;
    // Created fresh per instance rather than taken from Persistor.getInstance(). Per-article
    // positions are written here and read back by getPageIndexForArticle and
    // getPageIndexInSPreadForArticle.
    private Persistor _memoryPersistor;

    private AVEDocument _document;

    private Context _context;

    private ReaderView _readerView;

    // Returns null before the first two-argument call or after releaseInstance.
    public static ReaderPersistance getInstance() {
        return _instance;
    }

    // With a null context nothing is registered and _document stays null, so the right-to-left
    // defaults in the getters never apply and both save flags stay true.
    private ReaderPersistance(ReaderView readerView, AVEDocument document) {
        _readerView = readerView;
        _context = readerView.getContext();

        _persistor = Persistor.getInstance();
        _memoryPersistor = new Persistor();

        if (_context != null) {
            DispatchListenersManager.getInstance().addListener(OnPageVisibleListener.class, this);
            _readerView.getGlobalListener().addOnReleasedListener(this);
            _document = document;

            if (_document != null) {
                _articleSessionSaved = _document.isArticleSessionSaved();
                _lastPageReadSaved = _document.isLastPageReadSaved();
            }
        }
    }

    // Only the first call's arguments are used; later calls return the existing instance until
    // releaseInstance clears it.
    public static ReaderPersistance getInstance(ReaderView readerView, AVEDocument document) {
        if (_instance == null) _instance = new ReaderPersistance(readerView, document);

        return _instance;
    }

    // The folder and an empty ".nomedia" marker are created only when the parent folder is
    // missing, so an existing folder is used as is. The bitmap is written as PNG.
    private void persistDraw(File file, Bitmap bitmap) throws IOException {

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();

            (new File(file.getParentFile(), ".nomedia")).createNewFile();
        }

        OutputStream fOut = new BufferedOutputStream(new FileOutputStream(file));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        fOut.close();
    }

    // The next getInstance(readerView, document) call builds a new instance with new listener
    // registrations.
    public static void releaseInstance() {
        _instance = null;
    }

    // The per-article map starts from whatever the Persistor from Persistor.getInstance() holds
    // under that key, or from an empty map. Only its page keys are overwritten before it is stored
    // in the in-memory persistor.
    private void setDocumentPosition(int articleIndex, int pageIndex, int pageIndexInSpread) {
        _articleIndex = articleIndex;
        _pageIndex = pageIndex;
        _pageIndexInSpread = pageIndexInSpread;

        if (_articleSessionSaved) {
            String key = ENTRY_KEY_ARTICLE + "-" + String.valueOf(articleIndex);

            Map<String, String> map = _persistor.getEntry(key);

            if (map == null) {
                map = new HashMap<>();
            }

            map.put(PAGE_INDEX, String.valueOf(pageIndex));
            map.put(PAGE_INDEX_IN_SPREAD, String.valueOf(pageIndexInSpread));

            _memoryPersistor.addEntry(key, map);
        }
    }


    // Appends one highscore to the game's JSON array, creating the top-level object or the game's
    // array when absent. Any exception, such as stored text that is not a JSON object, is logged
    // and addEntry is skipped.
    public void addHighcore(String gameIndex, Highscore highcore) {

        Map<String, String> map = _persistor.getEntry(ENTRY_KEY);

        if (map == null) {
            map = new HashMap<>();
        }

        String jsonStringHighscores = map.get(HIGHSCORES);

        JsonParser parser;

        JsonArray root;
        JsonObject jsonGameIndexObject;

        try {
            parser = new JsonParser();

            jsonGameIndexObject = null;
            if (jsonStringHighscores != null && jsonStringHighscores.length() > 0) {
                jsonGameIndexObject = (JsonObject) parser.parse(jsonStringHighscores);
            }

            if (jsonGameIndexObject == null) {
                jsonGameIndexObject = new JsonObject();
                root = new JsonArray();
                jsonGameIndexObject.add(gameIndex, root);
            } else {
                root = jsonGameIndexObject.getAsJsonArray(gameIndex);

                if (root == null) {
                    root = new JsonArray();
                }
            }

            // Each element must carry "name" and "score", since getHighscores reads exactly those
            // fields back.
            root.add(highcore.toJson());

            // Removing and re-adding attaches an array created at the second new JsonArray()
            // branch, which is not yet in the object; for an existing array it puts the same array
            // back.
            jsonGameIndexObject.remove(gameIndex);
            jsonGameIndexObject.add(gameIndex, root);

            map.put(HIGHSCORES, new Gson().toJson(jsonGameIndexObject));

            _persistor.addEntry(ENTRY_KEY, map);
        } catch (Exception e) {
            Log.e("Persistance", "Couldn't save the highscores for game " + gameIndex);
            e.printStackTrace();
        }
    }

    // Reads the saved value, not the _articleIndex field. It returns 0 when the entry or key is
    // absent or the text is not an integer.
    public int getArticleIndex() {
        Integer to_return = 0;
        Map<String, String> map = _persistor.getEntry(ENTRY_KEY);

        if (map != null && map.containsKey(ARTICLE_INDEX)) {
            try {
                to_return = Integer.parseInt(map.get(ARTICLE_INDEX));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return to_return;
    }

    // Builds an overlay-to-path map for one game page from the DRAWS JSON; it is empty when
    // nothing is stored. A later duplicate overlay overwrites an earlier one. On a parse error it
    // logs and returns whatever was collected before the failure.
    @SuppressLint("UseSparseArrays")
    public Map<Integer, String> getDraws(String gamePage) {

        Map<Integer, String> result = new HashMap<>();

        Map<String, String> map = _persistor.getEntry(ENTRY_KEY);
        if (map != null) {
            String jsonStringDraws = map.get(DRAWS);

            if (jsonStringDraws != null && jsonStringDraws.length() > 0) {
                try {
                    JsonParser parser = new JsonParser();

                    JsonArray draws = ((JsonObject) parser.parse(jsonStringDraws)).getAsJsonArray(gamePage);

                    if (draws != null) {
                        if (draws.iterator() != null) {
                            for (JsonElement draw : draws) {
                                JsonObject drawObject = (JsonObject) draw;

                                result.put(drawObject.get("overlay").getAsInt(), drawObject.get("path").getAsString());
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e("Persistance", "Couldn't parse the draws for " + gamePage);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    // Returns highscores in stored order, which is the order addHighcore appended them. If the
    // game has no array, iterating the null from getAsJsonArray throws inside the try, so the
    // result is an empty list plus a log line.
    public List<Highscore> getHighscores(String gameIndex) {

        List<Highscore> result = new ArrayList<>();

        Map<String, String> map = _persistor.getEntry(ENTRY_KEY);
        if (map != null) {
            String jsonStringHighscores = map.get(HIGHSCORES);

            if (jsonStringHighscores != null && jsonStringHighscores.length() > 0) {
                try {
                    JsonParser parser = new JsonParser();

                    JsonArray highscores = ((JsonObject) parser.parse(jsonStringHighscores)).getAsJsonArray(gameIndex);

                    for (JsonElement highscore : highscores) {
                        JsonObject highscoreObject = (JsonObject) highscore;
                        result.add(new Highscore(highscoreObject.get("name").getAsString(), highscoreObject.get("score").getAsLong()));
                    }

                } catch (Exception e) {
                    Log.e("Persistance", "Couldn't parse the highscores for game " + gameIndex);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    // Same lookup as getArticleIndex for the saved page index, with 0 as the fallback.
    public int getPageIndex() {

        Integer to_return = 0;
        Map<String, String> map = _persistor.getEntry(ENTRY_KEY);

        if (map != null && map.containsKey(PAGE_INDEX)) {
            try {
                to_return = Integer.parseInt(map.get(PAGE_INDEX));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return to_return;
    }

    // Reads only the in-memory per-article entry and passes 0 as the fallback for the page index.
    public int getPageIndexForArticle(int articleIndex) {
        Integer toReturn = 0;

        return _memoryPersistor.getEntry(
                ENTRY_KEY_ARTICLE + "-" + String.valueOf(articleIndex),
                PAGE_INDEX,
                toReturn
        );
    }

    // The fallback is 1 in right-to-left mode and 0 otherwise; a value recorded by
    // setDocumentPosition takes precedence.
    public int getPageIndexInSPreadForArticle(int articleIndex) {
        Integer toReturn = 0;

        if (_document != null && _document.isRightToLeftMode()) {
            toReturn = 1;
        }

        return _memoryPersistor.getEntry(
                ENTRY_KEY_ARTICLE + "-" + String.valueOf(articleIndex),
                PAGE_INDEX_IN_SPREAD,
                toReturn
        );
    }

    // Same right-to-left fallback as the per-article variant, but it reads the saved main entry.
    public int getPageIndexInSpread() {

        Integer to_return = 0;

        if (_document != null && _document.isRightToLeftMode()) {
            to_return = 1;
        }

        Map<String, String> map = _persistor.getEntry(ENTRY_KEY);

        if (map != null && map.containsKey(PAGE_INDEX_IN_SPREAD)) {
            try {
                to_return = Integer.parseInt(map.get(PAGE_INDEX_IN_SPREAD));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return to_return;
    }

    // Boolean.parseBoolean never throws and gives true only for "true", ignoring case. Absent or
    // other text yields false.
    public boolean isQuickActionButtonActivated() {

        Map<String, String> map = _persistor.getEntry(ENTRY_KEY);

        if (map != null && map.containsKey(QUICK_ACTION_BUTTONS)) {
            try {
                return Boolean.parseBoolean(map.get(QUICK_ACTION_BUTTONS));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    // One visible page uses that page. A two-page spread uses the first page, or the second in
    // right-to-left mode. Any other count keeps the placeholder location built from 0, 0, 0. For a
    // right-to-left spread [A, B], B's section, spread and page are recorded.
    @Override
    public void onPageVisible(@NonNull final List<PagePositionLocation> pagePositionLocationList, @NonNull final AVEDocument document) {
        InternalPagePositionLocation internalPagePositionLocation = new InternalPagePositionLocation(null, 0, 0, 0);

        if (pagePositionLocationList.size() == 1) {
            internalPagePositionLocation = (InternalPagePositionLocation) document.mapToInternalLocation(pagePositionLocationList.get(0));
        } else if (pagePositionLocationList.size() == 2) {
            internalPagePositionLocation = (InternalPagePositionLocation) document.mapToInternalLocation(pagePositionLocationList.get(0));
            if (document.isRightToLeftMode()) {
                internalPagePositionLocation = (InternalPagePositionLocation) document.mapToInternalLocation(pagePositionLocationList.get(1));
            }
        }

        // The section becomes the article index, the spread becomes the page index and the page
        // becomes the index within the spread.
        setDocumentPosition(internalPagePositionLocation.getNumSection(), internalPagePositionLocation.getNumSpread(), internalPagePositionLocation.getNumPage());
    }

    @Override
    public void onReleased(Object sender) {
        saveLastReadPage();
    }

    // Deletes every image file recorded for the page and stores the page's array back empty; the
    // result of each delete is ignored. With no stored draws or no array for the page, nothing
    // changes.
    public void resetDraw(String gamePage) {

        Map<String, String> map = _persistor.getEntry(ENTRY_KEY);

        if (map == null)
            map = new HashMap<>();

        String jsonStringDraws = map.get(DRAWS);

        JsonParser parser;

        JsonArray root;
        JsonObject jsonGamePageObject;

        try {
            parser = new JsonParser();

            jsonGamePageObject = null;
            if (jsonStringDraws != null && jsonStringDraws.length() > 0) {
                jsonGamePageObject = (JsonObject) parser.parse(jsonStringDraws);
            }

            if (jsonGamePageObject != null) {

                root = jsonGamePageObject.getAsJsonArray(gamePage);

                if (root != null) {

                    for (Iterator<JsonElement> iterator = root.iterator(); iterator.hasNext();) {

                        JsonObject draw = (JsonObject) iterator.next();

                        File toReset = new File(draw.getAsJsonPrimitive("path").getAsString());

                        toReset.delete();

                        // Removing through the iterator empties the same array that is re-added
                        // below, so the page key remains with [].
                        iterator.remove();
                    }

                    jsonGamePageObject.remove(gamePage);
                    jsonGamePageObject.add(gamePage, root);

                    map.put(DRAWS, new Gson().toJson(jsonGamePageObject));

                    _persistor.addEntry(ENTRY_KEY, map);
                }
            }
        } catch (Exception e) {
            Log.e("Persistance", "Couldn't save draws for " + gamePage);
            e.printStackTrace();
        }
    }

    // The only method here that calls _persistor.save(); the other setters stop at addEntry.
    public void saveLastReadPage() {
        if (_lastPageReadSaved) {
            Map<String, String> map = _persistor.getEntry(ENTRY_KEY);

            if (map == null) {
                map = new HashMap<>();
            }

            map.put(ARTICLE_INDEX, String.valueOf(_articleIndex));
            map.put(PAGE_INDEX, String.valueOf(_pageIndex));
            map.put(PAGE_INDEX_IN_SPREAD, String.valueOf(_pageIndexInSpread));

            _persistor.addEntry(ENTRY_KEY, map);
            _persistor.save();
        }
    }

    // Writes the bitmap to the next file from LEDraw.getNextFile in the persistence folder. It
    // replaces any earlier record for the same overlay on this page and returns the new absolute
    // path. For example, page "p1" holding [{overlay:2, path:a}] and setDraw("p1", 2, img) deletes
    // file a, leaving [{overlay:2, path:new}].
    public String setDraw(String gamePage, int overlay, Bitmap image) {

        // The target file is chosen before the JSON is touched. If writing the bitmap throws,
        // nothing is recorded or deleted and null is returned.
        File fileToPersist = LEDraw.getNextFile(new File(_persistor.getPersistanceFolderPath()));

        Map<String, String> map = _persistor.getEntry(ENTRY_KEY);

        if (map == null)
            map = new HashMap<>();

        String jsonStringDraws = map.get(DRAWS);

        JsonParser parser;

        JsonArray root;
        JsonObject jsonGamePageObject;

        String returnedFileAbsolutePath = null;

        try {
            parser = new JsonParser();

            jsonGamePageObject = null;
            if (jsonStringDraws != null && jsonStringDraws.length() > 0) {
                jsonGamePageObject = (JsonObject) parser.parse(jsonStringDraws);
            }

            if (jsonGamePageObject == null) {
                jsonGamePageObject = new JsonObject();
                root = new JsonArray();
                jsonGamePageObject.add(gamePage, root);
            } else {
                root = jsonGamePageObject.getAsJsonArray(gamePage);

                // A newly created array is attached to the object only by the remove-and-add
                // below.
                if (root == null) {
                    root = new JsonArray();
                }
            }

            persistDraw(fileToPersist, image);

            for (Iterator<JsonElement> iterator = root.iterator(); iterator.hasNext();) {

                JsonObject draw = (JsonObject) iterator.next();

                // Every matching element is removed, not just the first, so duplicates of one
                // overlay are all cleared along with their files.
                if (draw.getAsJsonPrimitive("overlay").getAsInt() == overlay) {
                    File toReset = new File(draw.getAsJsonPrimitive("path").getAsString());
                    toReset.delete();

                    iterator.remove();
                }
            }

            JsonObject newDraw = new JsonObject();
            newDraw.addProperty("overlay", overlay);
            newDraw.addProperty("path", fileToPersist.getAbsolutePath());

            root.add(newDraw);

            jsonGamePageObject.remove(gamePage);
            jsonGamePageObject.add(gamePage, root);

            map.put(DRAWS, new Gson().toJson(jsonGamePageObject));

            _persistor.addEntry(ENTRY_KEY, map);

            // The image is written before the metadata, so a non-null return means both steps
            // finished.
            returnedFileAbsolutePath = fileToPersist.getAbsolutePath();

        } catch (Exception e) {
            Log.e("Persistance", "Couldn't save draws for " + gamePage);
            e.printStackTrace();
        }

        return returnedFileAbsolutePath;
    }

    // Stores "true" or "false" under QUICK_ACTION_BUTTONS, the exact text
    // isQuickActionButtonActivated parses back.
    public void setQuickActionButton(boolean to_set) {

        Map<String, String> map = _persistor.getEntry(ENTRY_KEY);

        if (map == null) {
            map = new HashMap<>();
        }

        map.put(QUICK_ACTION_BUTTONS, Boolean.toString(to_set));

        _persistor.addEntry(ENTRY_KEY, map);
    }
}
