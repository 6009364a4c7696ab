package com.ralvavan.dp.reader.model;

public class Anchor {
    /**
     * Type d'ancre.
     */
    public enum AnchorType {
        /**
         * ancré entre 2 pages
         */
        SimplePagePosition,

        /**
         * ancré sur un sublayout
         */
        SublayoutMarker,

        /**
         * ancré sur une collection d'image
         */
        ImgCollectionContentIndex
    }

    private String _name; // Nom de l'ancre DOIT ETRE UNIQUE
    private Constants.Rect _absoluteFrame;
    private Constants.Rect _relativeFrame;
    private AnchorType _anchorType = AnchorType.SimplePagePosition; // Type de l'ancre

    // 3 champs permettant de localiser l'ancre
    private int _articleIndex = -1;
    private int _pageIndex = -1;
    private String _layoutElementID = null;

    private int _indexInLayoutElement; // indice de l'element ou se trouve le champ d'ancrage

    /**
     * Classe utilisee pour stocker les informations relatives aux ancres.
     * 
     * @param name
     */
    public Anchor(String name) {
        this._name = name;
    }

    private void setAbsoluteFrame(Constants.Rect frame) {
        _absoluteFrame = frame;
    }

    private void setRelativeFrame(Constants.Rect frame) {
        _relativeFrame = frame;
    }

    public Constants.Rect getAbsoluteFrame() {
        return _absoluteFrame;
    }

    public AnchorType getAnchorType() {
        return _anchorType;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    /**
     * Retourne l'indice du layout element sur lequel est positionne l'ancre.
     * 
     * @return
     */
    public int getIndexInLayoutElement() {
        return _indexInLayoutElement;
    }

    /**
     * Identifiant du layoutelement sur lequel est positionne l'ancre.
     * 
     * @return
     */
    public String getLayoutElementID() {
        return _layoutElementID;
    }

    /**
     * Nom de l'ancre.
     * 
     * @return
     */
    public String getName() {
        return _name;
    }

    public int getPageIndexInArticle() {
        return _pageIndex;
    }

    public Constants.Rect getRelativeFrame() {
        return _relativeFrame;
    }

    public void setAnchorType(AnchorType anchorType) {
        _anchorType = anchorType;
    }

    public void setArticleIndex(int articleIndex) {
        _articleIndex = articleIndex;
    }

    public void setFrameInElement(Constants.Rect frameInElement) {
        if (frameInElement == null) {
            return;
        }

        if (frameInElement.isRelative()) {
            this.setRelativeFrame(frameInElement);
        } else {
            this.setAbsoluteFrame(frameInElement);
        }
    }

    public void setIndexInLayoutElement(int indexInLayoutElement) {
        _indexInLayoutElement = indexInLayoutElement;
    }

    public void setLayoutElementID(String layoutElementID) {
        _layoutElementID = layoutElementID;
    }

    public void setPageIndexInArticle(int pageIndex) {
        _pageIndex = pageIndex;
    }

    @Override
    public String toString() {
        return "Anchor: " + _name + " " + "Art:" + _articleIndex + ", P:" + _pageIndex + ", LE:" + _layoutElementID;
    }
}
