package com.ralvavan.dp.reader.model.gui;

/**
 * Adds popup, arrow and paint settings to a browse bar. The popup is kept off whenever the
 * position is top.
 */
public class SpreadBarDescription extends BrowseBarDescription {

  /* STATIC FIELDS */
  //paint modes
  public static final int PAINT_MODE_MINI_THUMB = 0;
  public static final int PAINT_MODE_PAGENUMBERS = 1;

  /* FIELDS */
  //spread view
  private SpreadScreenViewDescription _spreadScreenViewDescription;
  //popup
  private boolean _usePopup;
  //arrows
  private boolean _useArrows;
  //use content background
  private boolean _useContentBackground;
  //paint mode
  private int _paintMode;
  //popup size
  private int _popUpSize;
  //can use full screen
  private boolean _canUseFullScreen;

  /* CONSTRUCTORS*/

  /**
   * Constructor
   */
  public SpreadBarDescription() {
    // The parent constructor assigns the bottom position directly, without calling the overridden
    // setPosition, so the popup stays enabled by default.
    super();
    _usePopup = true;
    _useArrows = false;
    _useContentBackground = false;
    _paintMode = PAINT_MODE_PAGENUMBERS;
    _popUpSize = 160;
    _canUseFullScreen = false;
  }

  /* ACCESSORS */

  /**
   *
   * @return true if the bar can use full screen.
   */
  public boolean canUseFullScreen() {
    return _canUseFullScreen;
  }

  /**
   *
   * @return paint mode.
   */
  public int getPaintMode() {
    return _paintMode;
  }

  /**
   *
   * @return pop up size.
   */
  public int getPopUpSize() {
    return _popUpSize;
  }

  public SpreadScreenViewDescription getSpreadScreenViewDescription() {
    return _spreadScreenViewDescription;
  }

  /**
   *
   * @param value whether the bar can use full screen
   */
  public void setCanUseFullScreen(boolean value) {
    _canUseFullScreen = value;
  }

  /**
   *
   * @param paintMode the paint mode
   */
  public void setPaintMode(int paintMode) {
    this._paintMode = paintMode;
  }

  /**
   *
   * @param _popUpSize the pop up size
   */
  public void setPopUpSize(int _popUpSize) {
    this._popUpSize = _popUpSize;
  }

  @Override
  public void setPosition(int position) {
    super.setPosition(position);
    // Moving to the top turns the popup off, but moving back to the bottom does not turn it on
    // again. Call setUsePopup(true) after changing the position.
    if (position == POSITION_TOP) {
      this._usePopup = false;
    }
  }
  
  public void setSpreadScreenViewDescription(SpreadScreenViewDescription description) {
      _spreadScreenViewDescription = description;
  }
  

  /**
   *
   * @param useArrows whether arrows are used
   */
  public void setUseArrows(boolean useArrows) {
    this._useArrows = useArrows;
  }

  /**
   * 
   * @param useDefaultBackground whether the content background is used
   */
  public void setUseDefaultBackground(boolean useDefaultBackground) {
    this._useContentBackground = useDefaultBackground;
  }

  /**
   * Popup is always disabled when the bar is at the top.
   *
   * @param usePopup whether the popup is used
   */
  public void setUsePopup(boolean usePopup) {
    // The value is stored first, then forced to false when the bar is at the top, so the popup can
    // only be enabled at the bottom.
    this._usePopup = usePopup;
    if (getPosition() == POSITION_TOP) {
      this._usePopup = false;
    }
  }

  /**
   * 
   * @return true if arrows are used
   */
  public boolean useArrows() {
    return _useArrows;
  }

  /**
   * 
   * @return true if the content background is used
   */
  public boolean useDefaultBackground() {
    return _useContentBackground;
  }

  /**
   * 
   * @return true if the popup is used
   */
  public boolean usePopup() {
    return _usePopup;
  }
}
