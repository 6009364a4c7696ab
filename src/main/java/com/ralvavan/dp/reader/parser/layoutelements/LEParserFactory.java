/*
 * Maps element names to layout element parser classes in a static table filled once at class load,
 * then builds a fresh parser by reflection on each lookup. Keys are stored and looked up
 * lower-cased, so letter case does not matter, and several names can point to one parser class.
 * Callers get null both for an unknown name and for a parser that could not be created.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gives the parser of a layout element from the name of its element in the document (the
 * parser's name without "LE" and "Parser": "image" for LEImageParser), letter case ignored.
 */
public class LEParserFactory {

    private static final String LOG_TAG = "LEParserFactory";

    /**
     * Must be declared above the static block: static initializers run in text order, so the map
     * exists before register fills it. Keys are unique, so registering a name twice keeps only the
     * later class.
     */
    private static final Map<String, Class<? extends LEParser<?>>> PARSERS = new HashMap<String, Class<? extends LEParser<?>>>();

    static {
        register("actionConsentrator", LEActionConsentratorParser.class);
        register("actionFrame", LEActionFrameParser.class);
        register("animatedImage", LEAnimatedImageParser.class);
        register("colorPicker", LEColorPickerParser.class);
        register("dragNDrop", LEDragNDropParser.class);
        register("draw", LEDrawParser.class);
        register("elementQuizz", LEElementQuizzParser.class);
        register("frame", LEFrameParser.class);
        register("hideAndSeek", LEHideAndSeekParser.class);
        register("highlight", LEHighlightParser.class);
        register("imageCollection", LEImageCollectionParser.class);
        register("imageComparator", LEImageComparatorParser.class);
        register("image", LEImageParser.class);
        register("karaoke", LEKaraokeParser.class);
        register("map", LEMapParser.class);
        register("marker", LEMarkerParser.class);
        register("mazePhysics", LEMazePhysicsParser.class);
        register("motionComposer", LEMotionComposerParser.class);
        register("multipleDragDrop", LEMultipleDragDropParser.class);
        // Stored as "pdfaudio", and "pDF" as "pdf"; lookup is an exact key match, so "pdf" never
        // finds the audio parser.
        register("pDFAudio", LEPDFAudioParser.class);
        register("pDF", LEPDFParser.class);
        register("pageActions", LEPageActionsParser.class);
        register("physicsLight", LEPhysicsLightParser.class);
        register("quizz", LEQuizzParser.class);
        register("slice", LESliceParser.class);
        register("sound", LESoundParser.class);
        register("spotDifferences", LESpotDifferencesParser.class);
        register("subLayout", LESubLayoutParser.class);
        register("text", LETextParser.class);
        register("textResizable", LETextResizableParser.class);
        register("toggleButton", LEToggleButtonParser.class);
        register("trigger", LETriggerParser.class);
        register("video", LEVideoParser.class);
        register("webView", LEWebViewParser.class);
        register("withHiddenThings", LEWithHiddenThingsParser.class);
        register("definition", com.ralvavan.dp.reader.parser.layoutelements.specific.LEDefinitionParser.class);
        register("menu", com.ralvavan.dp.reader.parser.layoutelements.specific.LEMenuParser.class);
        register("scroll", com.ralvavan.dp.reader.parser.layoutelements.specific.LEScrollParser.class);
        // Elements whose tag is not the parser's name stem (the tag the parser itself reads)
        register("menubayard", com.ralvavan.dp.reader.parser.layoutelements.specific.LEMenuParser.class);
        // Aliases put an existing parser class under a second key, such as "audio" for the sound
        // parser and "actionConcentrator" beside "actionConsentrator".
        register("audio", LESoundParser.class);
        register("actionConcentrator", LEActionConsentratorParser.class);
        register("multiTrigger", LETriggerParser.class);
    }

    @SuppressWarnings("unchecked")
    private static void register(String elementName, Class<?> parserClass) {
        // Locale.US keeps lower-casing independent of the device locale, where rules such as the
        // Turkish dotless i would change keys like "image". The cast is unchecked, so only
        // LEParser subclasses may be passed.
        PARSERS.put(elementName.toLowerCase(Locale.US), (Class<? extends LEParser<?>>) parserClass);
    }

    /**
     * @return a new parser for the element, or null for an element no parser reads
     */
    public static LEParser<?> getLayoutElementParser(AVEDocument aveDocument, String elementName) {
        // A null name skips the lookup; otherwise "ImageCollection" becomes "imagecollection" and
        // finds LEImageCollectionParser.
        Class<? extends LEParser<?>> parserClass = elementName != null ? PARSERS.get(elementName.toLowerCase(Locale.US)) : null;
        if (parserClass == null) {
            return null;
        }
        try {
            // Each registered class needs a public constructor taking only an AVEDocument, because
            // getConstructor finds public constructors only.
            return parserClass.getConstructor(AVEDocument.class).newInstance(aveDocument);
        } catch (Exception e) {
            // Covers a missing constructor and an exception thrown inside the constructor alike.
            Log.e(LOG_TAG, "Couldn't create the parser of " + elementName + " : " + e);
            return null;
        }
    }
}
