/*
 * Lazily created singleton that maps each of nine transition types to one transformer instance,
 * built once in initialize.
 */
package com.ralvavan.dp.reader.widget.pager.pagetransformer;

import com.ralvavan.dp.reader.model.PageTransition;

import java.util.HashMap;
import java.util.Map;

/**
 * Relative PageTransformers manager.
 */
public class PageTransformerManager {

    private static PageTransformerManager _INSTANCE = null;

    /**
     * Creates the instance on first call, without locking.
     */
    public static PageTransformerManager getInstance() {
        if (_INSTANCE == null) {
            _INSTANCE = new PageTransformerManager();
        }
        return _INSTANCE;
    }

    private Map<PageTransition.TransitionType, AdjustablePageTransformer> _transformerMap;

    private PageTransformerManager(){
        initialize();
    }

    private void initialize() {
        _transformerMap = new HashMap<PageTransition.TransitionType, AdjustablePageTransformer>();
        // One instance per type is shared by every caller, so setOrientation or setUseFade on a
        // returned transformer changes it for all of its users.
        _transformerMap.put(PageTransition.TransitionType.PUSH, new PushPageTransformer());
        _transformerMap.put(PageTransition.TransitionType.REVEAL, new RevealPageTransformer());
        _transformerMap.put(PageTransition.TransitionType.MOVE_IN, new MoveInPageTransformer());
        _transformerMap.put(PageTransition.TransitionType.DISSOLVE, new DissolvePageTransformer());

        _transformerMap.put(PageTransition.TransitionType.CROSSFADE, new CrossfadePageTransformer());
        _transformerMap.put(PageTransition.TransitionType.FADE_THROUGH_BLACK, new FadeThroughBlackPageTransformer());

        _transformerMap.put(PageTransition.TransitionType.PAGE_CURL, new PageCurlPageTransformer());
        _transformerMap.put(PageTransition.TransitionType.PAGE_CURL_REVERSE, new PageCurlReversePageTransformer());

        _transformerMap.put(PageTransition.TransitionType.FLIP, new FlipPageTransformer());
    }

    /**
     * Returns the correct implementation of IAdjustablePageTransformer corresponding to TransitionType.
     *
     * See {@link PageTransition}
     *
     * @param type TransitionType
     * @return the correct implementation of IAdjustablePageTransformer.
     */
    public AdjustablePageTransformer getRelativePageTransformer(PageTransition.TransitionType type) {
        if (_transformerMap == null) {
            initialize();
        }
        // Types without an entry, and a null type, which HashMap accepts as a key, return null.
        return _transformerMap.get(type);
    }
}
