package com.ralvavan.dp.reader.model.layoutelements;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Describes a web view layout element: its content source, display flags, action lists keyed by
 * origin element id, and scrollable zones.
 */
public class LEWebViewDescription extends LayoutElementDescription {
    /**
     * Serial.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A rectangle in element coordinates with the directions in which it may scroll, built from
     * one parsed XML element.
     */
    public static class ScrollableZone {
        /**
         * One flag per edge. VERTICAL sets top and bottom, HORIZONTAL sets left and right.
         */
        public static class Dir {
            public static final Dir BOTH = new Dir(true, true, true, true);
            public static final Dir VERTICAL = new Dir(false, true, false, true);
            public static final Dir HORIZONTAL = new Dir(true, false, true, false);
            public static final Dir NONE = new Dir(false, false, false, false);

            public boolean _left;
            public boolean _top;
            public boolean _right;
            public boolean _bottom;

            public Dir(boolean left, boolean top, boolean right, boolean bottom) {
                _left = left;
                _top = top;
                _right = right;
                _bottom = bottom;
            }

            /**
             * Compares by value, so a Dir built with the same four flags equals the matching
             * constant.
             */
            @Override
            public boolean equals(Object o) {
                return o != null && o instanceof Dir &&
                        _left == ((Dir)o)._left &&
                        _top == ((Dir)o)._top &&
                        _right == ((Dir)o)._right &&
                        _bottom == ((Dir)o)._bottom;
            }

            @Override
            public String toString() {
                return "DIR{" +
                        "l: " + _left +
                        ", t: " + _top +
                        ", r: " + _right +
                        ", b: " + _bottom +
                        '}';
            }
        }

        public String elementId;
        public String parentId;
        public float x1, y1, x2, y2;
        public Dir dir;

        /**
         * The scrollable attribute is required: when it is absent, getValue returns null and the
         * comparisons below throw NullPointerException.
         */
        public static ScrollableZone createFromAttributes(Attributes attributes) {
            ScrollableZone ret = new ScrollableZone();

            ret.elementId = attributes.getValue("id");

            // Accept both spellings of the parent id attribute
            String s = attributes.getValue("idParent");
            if (s == null) {
                s = attributes.getValue("idparent");
            }
            ret.parentId = s;

            ret.x1 = Constants.parseFloat(attributes.getValue("x"));
            ret.y1 = Constants.parseFloat(attributes.getValue("y"));
            // x2 and y2 are end coordinates, not sizes: x=10 and width=30 give x1=10 and x2=40.
            ret.x2 = ret.x1 + Constants.parseFloat(attributes.getValue("width"));
            ret.y2 = ret.y1 + Constants.parseFloat(attributes.getValue("height"));

            String scrolable = attributes.getValue("scrollable");
            // Matching ignores case. Any other value, including an empty one, gives NONE.
            ret.dir =
                    scrolable.equalsIgnoreCase("VERTICAL") ? Dir.VERTICAL :
                    scrolable.equalsIgnoreCase("HORIZONTAL") ? Dir.HORIZONTAL :
                    scrolable.equalsIgnoreCase("BOTH") ? Dir.BOTH :
                    Dir.NONE;

            return ret;
        }
    };

    private Constants.Rect _srcRect;

    private Constants.Rect _srcRectRelative;

    private FileSource _fileSource = null;

    private LEImageDescription _alternateImageDescription = null;

    private String _htmlContent;

    private boolean _contentOnline;

    /**
     * Defaults for a new description: scrolling and scaling on, background transparent, content
     * scrolling and preload off.
     */
    private boolean _canScroll = true;
    private boolean _canScrollContents = false;
    private boolean _canScale = true;
    private boolean _backgroundTransparent = true;
    private boolean _preload = false;

    private Map<String, List<AveActionDescription>> _webActionLists;
    private List<ScrollableZone> _scrollableZones;

    public LEWebViewDescription() {
        _webActionLists = new HashMap<String, List<AveActionDescription>>();
        _scrollableZones = new ArrayList<>();
    }

    /**
     * Shallow copy. Rects, file source, alternate image, zones and action lists are shared with
     * the source. Only the zone list and the action map are new containers.
     */
    public LEWebViewDescription(LEWebViewDescription pLEWebView) {
        super(pLEWebView);

        // copy data
        _srcRect = pLEWebView.getSrcRect();
        // The no-argument overload reads the relative rect.
        _srcRectRelative = pLEWebView.setSrcRectRelative();
        _fileSource = pLEWebView.getFileSource();
        _alternateImageDescription = pLEWebView.getAlternateImageDescription();
        _htmlContent = pLEWebView.getHtmlContent();
        _contentOnline = pLEWebView.isContentOnline();
        _canScroll = pLEWebView.canScroll();
        _canScrollContents = pLEWebView.canScrollContent();
        _preload = pLEWebView.hasRequestedPreload();
        _canScale = pLEWebView.canScale();
        _backgroundTransparent = pLEWebView.isBackgroundTransparent();

        // A new list, so zones added to the copy later do not appear in the source.
        _scrollableZones = new ArrayList<>();
        _scrollableZones.addAll(pLEWebView.getScrollableZones());

        // A new map, so ids added or removed here do not affect the source. The lists inside are
        // shared.
        _webActionLists = new HashMap<String, List<AveActionDescription>>();
        _webActionLists.putAll(pLEWebView.getAveActionsLists());
    }

    /**
     * Replaces any list already stored under this id. The caller's list is stored as is, not
     * copied.
     */
    public void addAveActionsList(String pOriginElementId, List<AveActionDescription> pAveActionsList) {

        _webActionLists.put(pOriginElementId, pAveActionsList);
    }

    /**
     * Adds the {@link AveActionDescription} lists
     *
     * @param pActionsLists the {@link AveActionDescription}s to be added
     */
    public void addAveActionsLists(Map<String, List<AveActionDescription>> pActionsLists) {

        // Entries whose id is already present replace the existing list.
        _webActionLists.putAll(pActionsLists);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDebugExtras(Map<String, Object> extras) {
        super.addDebugExtras(extras);
        // A file source must be set first. With none, this throws NullPointerException.
        extras.put("url", _fileSource.getRelativePath());
    }

    /**
     * Add a new scrollable zone
     */
    public void addScrollableZone(ScrollableZone scrollableZone) {
        _scrollableZones.add(scrollableZone);
    }


    /**
     * Getter for the scaling state
     *
     * @return a boolean indicating whether the element is scalable or not
     */
    public boolean canScale() {
        return _canScale;
    }

    /**
     * Getter for the scrollable state
     *
     * @return a boolean indicating whether the element is scrollable or not
     */
    public boolean canScroll() {
        return _canScroll;
    }

    /**
     * Getter for the content scrollable state
     *
     * @return a boolean indicating whether the content is scrollable or not
     */
    public boolean canScrollContent() {
        return _canScrollContents;
    }

    /**
     * Setter for the content scrollable state
     *
     * @param enableScrollContent a boolean representing the new content scrollable state
     */
    public void enableScrollContent(boolean enableScrollContent) {
        this._canScrollContents = enableScrollContent;
    }

    /**
     * Getter for the alternate image description
     *
     * @return an LEImageDescription
     */
    public LEImageDescription getAlternateImageDescription() {
        return _alternateImageDescription;
    }

    /**
     * Getter for the actions lists
     *
     * @param id id of the element which owns the list
     * @return the Actions' list
     */
    public List<AveActionDescription> getAveActionsList(String id) {

        // Null when no list is stored for this id.
        return _webActionLists.get(id);
    }

    /**
     * Getter for the actions lists
     *
     * @return a map linking the lists of actions to the ids of their owners
     */
    public Map<String, List<AveActionDescription>> getAveActionsLists() {

        // The live map. Changes made through it change this description.
        return _webActionLists;
    }

    public FileSource getFileSource() {
        return _fileSource;
    }

    /**
     * Getter for the html content
     *
     * @return the content
     */
    public String getHtmlContent() {
        return _htmlContent;
    }

    /**
     * Returns the list of scrollable zones.
     *
     * @return A not-{@code null} list.
     */
    @NonNull
    public List<ScrollableZone> getScrollableZones() {
        // The live list. Zones added to it belong to this description.
        return _scrollableZones;
    }

    public Constants.Rect getSrcRect() {
        return _srcRect;
    }

    /**
     * Getter for the preload flag
     *
     * @return flag indicating whether the element should be preloaded
     */
    public boolean hasRequestedPreload() {
        return _preload;
    }

    /**
     * Tells whether an alternate image is provided.
     *
     * @return true if an alternate image is provided, false otherwise.
     */
    public boolean isAlternativeImageEnabled() {

        // Derived only from whether an alternate image description has been set.
        return (this._alternateImageDescription != null);
    }

    /**
     * Getter for the transparent background state
     *
     * @return a boolean indicating whether the element background is transparent or not
     */
    public boolean isBackgroundTransparent() {
        return _backgroundTransparent;
    }

    /**
     * Getter for the online content flag
     *
     * @return whether the content is online
     */
    public boolean isContentOnline() {
        return _contentOnline;
    }

    /**
     * Remove the action list linked to the widget ID
     *
     * @param pOriginId the owner's ID
     */
    public void removeActionList(String pOriginId) {

        _webActionLists.remove(pOriginId);
    }

    /**
     * Setter for the alternate image description
     *
     * @param alternateImageDescription the alternate image description
     */
    public void setAlternateImageDescription(LEImageDescription alternateImageDescription) {
        this._alternateImageDescription = alternateImageDescription;
    }

    /**
     * Setter for the background transparency
     *
     * @param backgroundTransparent the new transparency state
     */
    public void setBackgroundTransparent(boolean backgroundTransparent) {
        _backgroundTransparent = backgroundTransparent;
    }

    /**
     * Setter for the scalable state
     *
     * @param pCanScale the new state
     */
    public void setCanScale(boolean pCanScale) {

        _canScale = pCanScale;
    }

    /**
     * Setter for the scrollable state
     *
     * @param pCanScroll the new state
     */
    public void setCanScroll(boolean pCanScroll) {

        _canScroll = pCanScroll;
    }

    /**
     * Setter for the online content flag
     *
     * @param pContentOnline the new flag value
     */
    public void setContentOnline(boolean pContentOnline) {
        this._contentOnline = pContentOnline;
    }

    public void setFileSource(FileSource fileSource) {
        this._fileSource = fileSource;
    }

    /**
     * Setter for the html content
     *
     * @param pHtmlContent the html content
     */
    public void setHtmlContent(String pHtmlContent) {
        _htmlContent = pHtmlContent;
    }

    /**
     * Setter for the preload flag
     */
    public void setRequestedPreload(boolean preload) {
        _preload = preload;
    }

    public void setSrcRect(Constants.Rect srcRect) {
        this._srcRect = srcRect;
    }

    // Returns the relative source rect despite its setter-like name
    public Constants.Rect setSrcRectRelative() {
        return _srcRectRelative;
    }

    public void setSrcRectRelative(Constants.Rect pSrcRectRelative) {
        this._srcRectRelative = pSrcRectRelative;
    }
}
