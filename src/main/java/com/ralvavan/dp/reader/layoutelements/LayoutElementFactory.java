/*
 * Maps each layout element description class to the element class that displays it, in a table
 * built on first use and dropped by releaseInstance. getLayoutElement looks up the exact runtime
 * class of a description. It then creates the element by reflection through a constructor that
 * takes only a Context, and hands the element its description. Any failure along the way returns
 * null instead of throwing, from an unregistered description to a constructor that throws, so
 * callers must check the result.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.*;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the layout element of a description: each description type XDescription has its element
 * type X.
 */
public class LayoutElementFactory {

    private static final String LOG_TAG = "LayoutElementFactory";

    /**
     * Null until the first getElements call, and null again after releaseInstance; it is filled
     * only inside getElements.
     */
    private static Map<Class<?>, Class<? extends LayoutElement<?>>> _elements;

    /**
     * The element class is cast without a check, so a class that is not a LayoutElement is only
     * caught later, when getLayoutElement casts the new instance. Registering a description class
     * that is already present replaces its earlier element class.
     */
    @SuppressWarnings("unchecked")
    private static void register(Class<?> descriptionClass, Class<?> elementClass) {
        _elements.put(descriptionClass, (Class<? extends LayoutElement<?>>) elementClass);
    }

    /**
     * Synchronized so that concurrent first calls build a single table. A new element type needs
     * an entry here, and its class needs a public constructor that takes a Context.
     */
    private static synchronized Map<Class<?>, Class<? extends LayoutElement<?>>> getElements() {
        if (_elements == null) {
            _elements = new HashMap<Class<?>, Class<? extends LayoutElement<?>>>();
            register(LEActionConcentratorDescription.class, com.ralvavan.dp.reader.layoutelements.actionconcentrator.LEActionConcentrator.class);
            register(LEAnimatedImageDescription.class, com.ralvavan.dp.reader.layoutelements.animatedimage.LEAnimatedImage.class);
            register(LEBackgroundPDFDescription.class, com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF.class);
            register(LEBubbleBackgroundDescription.class, com.ralvavan.dp.reader.layoutelements.translation.LEBubbleBackground.class);
            register(LEColorPickerDescription.class, com.ralvavan.dp.reader.layoutelements.draw.LEColorPicker.class);
            register(LEDrawDescription.class, com.ralvavan.dp.reader.layoutelements.draw.LEDraw.class);
            register(LEElementQuizzDescription.class, com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz.class);
            register(LEFrameDescription.class, com.ralvavan.dp.reader.layoutelements.frame.LEFrame.class);
            register(LEHideAndSeekDescription.class, com.ralvavan.dp.reader.layoutelements.hideandseek.LEHideAndSeek.class);
            register(LEHighlightDescription.class, com.ralvavan.dp.reader.layoutelements.karaoke.LEHighlight.class);
            register(LEImageComicsDescription.class, com.ralvavan.dp.reader.layoutelements.translation.LEImageComics.class);
            register(LEImageCollectionDescription.class, com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection.class);
            register(LEImageComparatorDescription.class, com.ralvavan.dp.reader.layoutelements.imagecomparator.LEImageComparator.class);
            register(LEImageDescription.class, com.ralvavan.dp.reader.layoutelements.image.LEImage.class);
            register(LEKaraokeDescription.class, com.ralvavan.dp.reader.layoutelements.karaoke.LEKaraoke.class);
            // This description and the specific ones further down live in subpackages, so they are
            // written with their full names.
            register(com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription.class, com.ralvavan.dp.reader.layoutelements.map.LEMap.class);
            register(com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription.class, com.ralvavan.dp.reader.layoutelements.specific.LEDefinition.class);
            register(LEMarkerDescription.class, com.ralvavan.dp.reader.layoutelements.marker.LEMarker.class);
            register(LEMotionComposerDescription.class, com.ralvavan.dp.reader.layoutelements.motioncomposer.LEMotionComposer.class);
            register(LEMultiTriggerDescription.class, com.ralvavan.dp.reader.layoutelements.multitrigger.LEMultiTrigger.class);
            register(LEMultipleDragDropDescription.class, com.ralvavan.dp.reader.layoutelements.multipledragdrop.LEMultipleDragDrop.class);
            register(LEPDFDescription.class, com.ralvavan.dp.reader.layoutelements.pdf.LEPDF.class);
            register(LEPhysicsLightDescription.class, com.ralvavan.dp.reader.layoutelements.physicslight.LEPhysicsLight.class);
            register(LEQuizzDescription.class, com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz.class);
            register(LESliceDescription.class, com.ralvavan.dp.reader.layoutelements.slice.LESlice.class);
            register(LESoundDescription.class, com.ralvavan.dp.reader.layoutelements.sound.LESound.class);
            register(LESubLayoutDescription.class, com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout.class);
            register(LETextDescription.class, com.ralvavan.dp.reader.layoutelements.text.LEText.class);
            register(LEToggleButtonDescription.class, com.ralvavan.dp.reader.layoutelements.togglebutton.LEToggleButton.class);
            register(LETranslationDescription.class, com.ralvavan.dp.reader.layoutelements.translation.LETranslation.class);
            register(LEVideoDescription.class, com.ralvavan.dp.reader.layoutelements.video.LEVideo.class);
            register(LEWebViewDescription.class, com.ralvavan.dp.reader.layoutelements.webview.LEWebView.class);
            register(LEActionFrameDescription.class, com.ralvavan.dp.reader.layoutelements.actions.LEActionFrame.class);
            register(LEPageActionsDescription.class, com.ralvavan.dp.reader.layoutelements.actions.LEPageActions.class);
            register(LESpotDifferencesDescription.class, com.ralvavan.dp.reader.layoutelements.spotdifferences.LESpotDifferences.class);
            register(LETextResizableDescription.class, com.ralvavan.dp.reader.layoutelements.webview.LETextResizable.class);
            register(com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription.class, com.ralvavan.dp.reader.layoutelements.specific.LEDefinition.class);
            register(com.ralvavan.dp.reader.model.layoutelements.specific.LEMenuDescription.class, com.ralvavan.dp.reader.layoutelements.specific.LEMenu.class);
            register(com.ralvavan.dp.reader.model.layoutelements.specific.LEScrollDescription.class, com.ralvavan.dp.reader.layoutelements.specific.LEScroll.class);
        }
        return _elements;
    }

    /**
     * @return a new element showing the description, or null for a description no element shows
     */
    public static LayoutElement<? extends LayoutElementDescription> getLayoutElement(LayoutElementDescription description, Context context) {
        // The lookup uses the exact class, so a subclass of a registered description finds no
        // element; a null description also gives null.
        Class<? extends LayoutElement<?>> elementClass = description != null ? getElements().get(description.getClass()) : null;
        if (elementClass == null) {
            return null;
        }
        try {
            // The element is built with the context alone and gets its description only
            // afterwards, so its constructor cannot rely on it. getConstructor finds only a public
            // constructor whose single parameter is exactly Context.
            LayoutElement<? extends LayoutElementDescription> element = elementClass.getConstructor(Context.class).newInstance(context);
            element.setLayoutElementDescription(description);
            return element;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Couldn't create the element of " + description.getClass().getSimpleName() + " : " + e);
            return null;
        }
    }

    /**
     * Drops the description-to-element table; it is built again on next use.
     */
    public static synchronized void releaseInstance() {
        // Elements created earlier are unaffected, and the next lookup rebuilds the table from the
        // same registrations.
        _elements = null;
    }
}
