/*
 * Extends a scene shot with text, a background colour string and a parent article; the text starts
 * empty.
 */
package com.ralvavan.xml.zave;

public class AFAveTextShot extends AFAveSceneShot
{
    private String _text = "";
    private String _backgroundColor;
    private AFAveArticle _parent;


    public AFAveArticle getParent() {
        return _parent;
    }

    public void setParent(AFAveArticle parent) {
        this._parent = parent;
    }

    public String getBackgroundColor() {
        return _backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this._backgroundColor = backgroundColor;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        this._text = text;
    }

    /**
     * The background defaults to the string "0" and the parent to null.
     */
    public AFAveTextShot()
    {
        super();
        this._parent = null;
        this._backgroundColor = "0";
    }

    /**
     * Copies the other shot's timing, easing, transition, alignment and rectangle; the parent is
     * left null and the text empty.
     */
    public AFAveTextShot(AFAveSceneShot otherShot, String backgroundColor)
    {
        super(otherShot);
        this._backgroundColor = backgroundColor;
    }

}
