package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Show a popup
 */
public class AveActionShowPopup extends AveActionDescription
{
    /** default version UID **/
    private static final long serialVersionUID = 1L;

    public static final int POPUP_TYPE_CLASSIC     = 0;
    public static final int POPUP_TYPE_POPUP_FULLSCREEN = 1;
    public static final int POPUP_TYPE_FULLSCREEN  = 2;
    public static final int POPUP_TYPE_BOTTOM = 2;
    public static final int POPUP_TYPE_SIDEPANEL         = 3;
    public static final int POPUP_TYPE_TOP       = 3;
    public static final int POPUP_SIDE_RIGHT        = 0;
    public static final int POPUP_SIDE_LEFT       = 1;

    /**
     * A new popup is classic and on the right until the setters change it. Neither setter checks
     * that its value is one of the constants above.
     */
    private int _popupType   = POPUP_TYPE_CLASSIC;
    private int _side = POPUP_SIDE_RIGHT;
    private LayoutElementDescription _content;

    public AveActionShowPopup(){
        super(805);
    }

    /**
     * @return the _content
     */
    public LayoutElementDescription getContent()
    {
        return _content;
    }

    /**
     * @return the _popupType
     */
    public int getPopupType()
    {
        return _popupType;
    }

    /**
     * @return the _side
     */
    public int getSide()
    {
        return _side;
    }

    /**
     * @param content the _content to set
     */
    public void setContent(LayoutElementDescription content)
    {
        // The content may be null. It is stored as given and not copied.
        this._content = content;
    }

    /**
     * @param type the _popupType to set
     */
    public void setPopupType(int type)
    {
        this._popupType = type;
    }

    /**
     * @param side the _side to set
     */
    public void setSide(int side)
    {
        this._side = side;
    }
}
