/*
 * Base list adapter for the reader's pagers: subclasses map a position to a Page, and the shared
 * methods here use that mapping to prepare a move between two positions. getPageTransformer reads
 * the transition stored on the destination page and asks the PageTransformerManager singleton for
 * a matching transformer. It then pushes the destination's parallax item into both pages through
 * onPagerLayoutParallaxInitialize, or a null item when no transformer was found.
 * resetExtraPagesParallax clears that state on both pages by sending a PARALLAX entry mapped to
 * null.
 */
package com.ralvavan.dp.reader.widget.pager.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.BaseAdapter;

import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.widget.pager.pagetransformer.AdjustablePageTransformer;
import com.ralvavan.dp.reader.widget.pager.pagetransformer.PageTransformerManager;

import java.util.HashMap;

public abstract class PagerAdapter extends BaseAdapter {

    /**
     * The tag comes from PagerAdapter.class in a static field, so every subclass logs as
     * PagerAdapter.
     */
    private static String LOG_TAG = PagerAdapter.class.getSimpleName();

    /**
     * Returns the Page at a position, or null; the methods of this class check both pages for null
     * before using them.
     */
    public abstract Page getPage(Context context, int position);

    /**
     * Returns null when either index is negative, when the destination page or its transition is
     * missing, or when the manager has no transformer for the type. The transition always comes
     * from the destination, so a move from position 2 to 3 uses the transition of page 3.
     */
    public AdjustablePageTransformer getPageTransformer(Context context, int fromPosition, int toPosition) {
        AdjustablePageTransformer result = null;

        if (fromPosition >= 0 && toPosition >= 0) {

            final Page current = getPage(context, fromPosition);
            final Page destination = getPage(context, toPosition);

            if (destination != null) {
                PageTransition pageTransition = destination.getTransition();

                if (pageTransition != null) {
                    final PageTransition.TransitionType transition = pageTransition.getType();
                    final PageTransition.ParallaxItem parallaxItem = pageTransition.getParallaxItem();

                    // A transition without a type falls back to the NONE transformer instead of
                    // leaving the result null.
                    if (transition != null) {
                        result = PageTransformerManager.getInstance().getRelativePageTransformer(transition);
                    }
                    else {
                        result = PageTransformerManager.getInstance().getRelativePageTransformer(PageTransition.TransitionType.NONE);
                    }

                    HashMap<Page.ExtraInfo, Object> extraInfo;

                    // One map is shared by both pages, so the outgoing and incoming page get the
                    // same parallax item; when no transformer was found both get null instead.
                    if (result != null) {
                        result.setUseFade(pageTransition.isUseFade());

                        extraInfo = new HashMap<Page.ExtraInfo, Object>();
                        extraInfo.put(Page.ExtraInfo.PARALLAX, parallaxItem);

                        destination.onPagerLayoutParallaxInitialize(extraInfo);

                        if (current != null) {
                            current.onPagerLayoutParallaxInitialize(extraInfo);
                        }
                        else {
                            Log.e(LOG_TAG, "Current page is null in adapter : impossible.");
                        }
                    }
                    else {
                        extraInfo = new HashMap<Page.ExtraInfo, Object>();
                        extraInfo.put(Page.ExtraInfo.PARALLAX, null);

                        destination.onPagerLayoutParallaxInitialize(extraInfo);

                        if (current != null) {
                            current.onPagerLayoutParallaxInitialize(extraInfo);
                        }
                        else {
                            Log.e(LOG_TAG, "Current page is null in adapter : impossible.");
                        }
                    }
                }
                else {
                    Log.v(LOG_TAG, "No transition found in getPageTransformer.");
                }
            }
            else {
                Log.v(LOG_TAG, "No transition found in getPageTransformer.");
            }
        }

        return result;
    }

    /**
     * Resolves both positions to pages and clears their parallax; a negative index only logs an
     * error and changes nothing.
     */
    public void resetExtraPagesParallax(Context context, int fromPosition, int toPosition) {
        if (fromPosition >= 0 && toPosition >= 0) {
            Page current = getPage(context, fromPosition);
            Page destination = getPage(context, toPosition);

            resetExtraPagesParallax(current, destination);
        }
        else {
            Log.e(LOG_TAG, "Invalid page index in getPageTransformer.");
        }
    }

    /**
     * Either page may be null and is then skipped without logging.
     */
    protected void resetExtraPagesParallax(Page current, Page destination) {
        HashMap<Page.ExtraInfo, Object> extraInfo = new HashMap<Page.ExtraInfo, Object>();
        extraInfo.put(Page.ExtraInfo.PARALLAX, null);

        if (destination != null) {
            destination.onPagerLayoutParallaxInitialize(extraInfo);
        }

        if (current != null) {
            current.onPagerLayoutParallaxInitialize(extraInfo);
        }
    }

}
