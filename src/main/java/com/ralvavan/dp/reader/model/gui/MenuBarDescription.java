package com.ralvavan.dp.reader.model.gui;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.util.ReaderNextgenUtil;
import com.ralvavan.framework.utils.annotations.EnumInt;
import com.ralvavan.framework.utils.annotations.EnumIntEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe the Menubar of a reader.
 *
 */
public class MenuBarDescription {

  /**
   * Constant indicating the standard Menubar style.
   */
  public static final int BAR_TYPE_STANDARD = 0;
  /**
   * Constant indicating the apple Menubar style.
   */
  public static final int BAR_TYPE_APPLE = 1;
  /**
   * Constant indicating no Menubar should be shown.
   */
  public static final int BAR_TYPE_NONE = 2;

  /**
   * Constant indicating the Menubar is located at the bottom of the screen.
   */
  public static final int POSITION_BOTTOM = 0;
  /**
   * Constant indicating the Menubar is located at the top of the screen.
   */
  public static final int POSITION_TOP = 1;

  /**
   * The menu bar height.
   */
  public static int sMenuBarHeight = 44;

  /**
   * Indicates the Menubar Style to use.
   * <br>{@link MenuBarDescription#BAR_TYPE_STANDARD}
   * <br>{@link MenuBarDescription#BAR_TYPE_APPLE}
   * <br>{@link MenuBarDescription#BAR_TYPE_NONE}
   */
  @EnumInt(entries = {
      @EnumIntEntry(name = "BAR_TYPE_STANDARD", value = BAR_TYPE_STANDARD),
      @EnumIntEntry(name = "BAR_TYPE_APPLE", value = BAR_TYPE_APPLE),
      @EnumIntEntry(name = "BAR_TYPE_NONE", value = BAR_TYPE_NONE)})
  private int _barType;

  /**
   * Indicates the position of the menu bar.
   * <br>{@link MenuBarDescription#POSITION_BOTTOM}
   * <br>{@link MenuBarDescription#POSITION_TOP}
   */
  @EnumInt(entries = {
      @EnumIntEntry(name = "POSITION_BOTTOM", value = POSITION_BOTTOM),
      @EnumIntEntry(name = "POSITION_TOP", value = POSITION_TOP)})
  private int _position;

  /**
   * Boolean value, whether the menu bar should fade out after some time, or stay visible.
   */
  private boolean _alwaysVisible;

  /**
   * Boolean to indicates if the user can interact with the bar.
   */
  private boolean _enable;

  // -----------------------------------------------------
  // Member variables
  // -----------------------------------------------------

  /**
   * Boolean value, should the background be translucent or not.
   */
  private boolean _translucent;
  /**
   * The color of the menu bar.
   */
  @ColorInt
  private int _color;

  /**
   * The height of the menu bar.
   */
  private int _height;

  /**
   * The background image file path of the menu bar.
   */
  private String _backgroundImageFilePath;

  /**
   * The list of all items of the menu
   */
  private List<MenuBarItemDescription> _items;

  // -----------------------------------------------------
  // Class life
  // -----------------------------------------------------

  /**
   * Constructor
   */
  public MenuBarDescription() {
    // Defaults differ from BrowseBarDescription: this bar starts at the top. The item list starts
    // empty, never null.
    _barType = BAR_TYPE_STANDARD;
    _position = POSITION_TOP;
    _alwaysVisible = false;
    _enable = true;
    _color = Color.rgb(50, 50, 50); //#FF323232
    _height = 44;
    _translucent = true;
    _backgroundImageFilePath = null;
    _items = new ArrayList<>();
  }

  // -----------------------------------------------------
  // Public methods
  // -----------------------------------------------------

  /**
   * Returns the default Menubar (standard style).
   *
   * The default menubar calls <code>getDefaultMenubar(context, document, null);</code>.
   *
   * @see MenuBarDescription#getDefaultMenubar(Context, AVEDocument, List)
   *
   * @param context the application context.
   * @param document the document opened in the reader.
   * @return the default Menubar.
   */
  public static MenuBarDescription getDefaultMenubar(Context context, AVEDocument document) {
    // Passes no reader list, so the reflow item depends only on how ReaderNextgenUtil treats a
    // null list.
    return getDefaultMenubar(context, document, null);
  }

    /**
     * Creates a new {@link MenuBarDescription} List of default {@link MenuBarItemDescription}.
     *
     * The List of {@link MenuBarItemDescription} contains the corresponding Action to a list of given {@link Reader}.
     *
     * @param context the application context.
     * @param document the document opened in the reader.
     * @param readers The list of Reader to consider.
     *
     * @return The new {@link MenuBarDescription}.
     */
    public static MenuBarDescription getDefaultMenubar(Context context, AVEDocument document, List<Reader> readers) {
    // Items appear in the order they are added. The result is close, summary, spacer, then page
    // label and spacer for PDF only, bookmark, note, bookmarks list, screenshot, browser (Mag
    // only), TOC, search, settings and help (PDF only), and reflow.
    MenuBarDescription menuDesc = new MenuBarDescription();

    /* Close button */
    MenuBarItemDescription closeItemDesc = new MenuBarItemDescription();
    closeItemDesc.setType(MenuBarItemDescription.TYPE_CLOSE);
    closeItemDesc.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_close));
    menuDesc.addItem(closeItemDesc);

    /* Summary Button */
    MenuBarItemDescription summaryItemDesc = new MenuBarItemDescription();
    summaryItemDesc.setType(MenuBarItemDescription.TYPE_SUMMARY);
    summaryItemDesc.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_summary));
    menuDesc.addItem(summaryItemDesc);

    /* Page label */
    MenuBarItemDescription pageLabelItemDesc = new MenuBarItemDescription();
    // No title is set. getTitleOrDefault returns an empty string for this type.
    pageLabelItemDesc.setType(MenuBarItemDescription.TYPE_PAGE_LABEL);

    // One spacer instance is added twice for PDF documents, so the list holds the same object at
    // two positions and a change to it shows in both.
    MenuBarItemDescription flexibleSpaceItemDesc = new MenuBarItemDescription();
    flexibleSpaceItemDesc.setType(MenuBarItemDescription.TYPE_FLEXIBLE_SPACE);

    Constants.AVEDocumentType documentType = document.getDocumentType();
    Constants.AVEDocumentType pdfType = Constants.AVEDocumentType.AVEDocumentTypePdf;

    // the page label, surrounded by flexible spaces, is only added for PDF documents
    menuDesc.addItem(flexibleSpaceItemDesc);
    if (documentType == pdfType) {
      menuDesc.addItem(pageLabelItemDesc);
      menuDesc.addItem(flexibleSpaceItemDesc);
    }


    /* BookMark Button */
    MenuBarItemDescription bookmarkItemDesc = new MenuBarItemDescription();
    bookmarkItemDesc.setType(MenuBarItemDescription.TYPE_BOOKMARK);
    bookmarkItemDesc.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_addbookmark));
    menuDesc.addItem(bookmarkItemDesc);

    /* AddAnnotation Button */
    MenuBarItemDescription addAnnotationItemDesc = new MenuBarItemDescription();
    addAnnotationItemDesc.setType(MenuBarItemDescription.TYPE_NOTE);
    addAnnotationItemDesc.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_addnote));
    menuDesc.addItem(addAnnotationItemDesc);

    /* ShowBookmarksNotes Button */
    MenuBarItemDescription showBookmarksNotesItemDesc = new MenuBarItemDescription();
    showBookmarksNotesItemDesc.setType(MenuBarItemDescription.TYPE_SHOW_BOOKMARKS_NOTES);
    showBookmarksNotesItemDesc.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_showbookmarks));
    menuDesc.addItem(showBookmarksNotesItemDesc);

    /* Add Screenshot */
      MenuBarItemDescription screenshotBtnDesc = new MenuBarItemDescription();
    screenshotBtnDesc.setType(MenuBarItemDescription.TYPE_SCREENSHOT);
    screenshotBtnDesc.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_screenshot));
    menuDesc.addItem(screenshotBtnDesc);

  /* Browser */
    if (document.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag) {
      MenuBarItemDescription browserBtnDesc = new MenuBarItemDescription();
      browserBtnDesc.setType(MenuBarItemDescription.TYPE_BROWSER);
      browserBtnDesc.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_browser));
      menuDesc.addItem(browserBtnDesc);

    }

    /* TOC */
    if (document.getTocContent() != null && document.getTocContent().getChildren().size() > 0){
      MenuBarItemDescription tocBtnDesc = new MenuBarItemDescription();
      tocBtnDesc.setType(MenuBarItemDescription.TYPE_TOC);
      tocBtnDesc.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_show_toc));
      menuDesc.addItem(tocBtnDesc);
    }

    /* Search Button */
    if (document.canSearch()) {
      MenuBarItemDescription searchItemDesc = new MenuBarItemDescription();
      searchItemDesc.setType(MenuBarItemDescription.TYPE_SEARCH);
      searchItemDesc.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_search));
      menuDesc.addItem(searchItemDesc);
    }

    /* Show Settings and Help */
    if (document.getDocumentType() == pdfType) {
      // Settings and help get no title here. getTitleOrDefault falls back to their default
      // strings.
      MenuBarItemDescription settingsItemDesc = new MenuBarItemDescription();
      settingsItemDesc.setType(MenuBarItemDescription.TYPE_SETTINGS);
      menuDesc.addItem(settingsItemDesc);

      MenuBarItemDescription hepItemDesc = new MenuBarItemDescription();
      hepItemDesc.setType(MenuBarItemDescription.TYPE_HELP);
      menuDesc.addItem(hepItemDesc);
    }

    // Add Reflow next-gen
    if (ReaderNextgenUtil.hasReflowNextGen(readers)) {
      MenuBarItemDescription reflowItem = new MenuBarItemDescription();
      reflowItem.setType(MenuBarItemDescription.TYPE_REFLOW_NEXTGEN);
      menuDesc.addItem(reflowItem);
    }

    return menuDesc;
  }

  /**
   * Add the given {@link MenuBarItemDescription} in the menu
   *
   * @param iteMbd the menu bar item
   */
  public void addItem(MenuBarItemDescription iteMbd) {
    this._items.add(iteMbd);
  }

  /**
   * Check if the menubar contains an item described by the given itemType
   *
   * @param itemTypeToCheck the item type
   * @return true if contains item, else false
   */
  public boolean containsItem(int itemTypeToCheck) {
    boolean result = false;

    // The !result test stops the loop at the first match.
    for (int i = 0; i < _items.size() && !result; i++) {
      if (itemTypeToCheck == _items.get(i).getType()) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Returns the background color (Pure color + translucency)
   *
   * @return the background color
   */
  public int getBackgroundColor() {
    // Same rule as BrowseBarDescription: the stored alpha is replaced by 0x90 when translucent,
    // otherwise by 0xFF, keeping the RGB.
    int color = _translucent ? 0x90000000 : 0xFF000000;
    color |= (getColor() & 0xFFFFFF);
    return color;
  }

  /**
   * Returns the background image file path of the menu bar
   *
   * @return the background image file path
   */
  public String getBackgroundImageFilePath() {
    return _backgroundImageFilePath;
  }

  /**
   * Returns the type of menubar
   * <br>{@link MenuBarDescription#BAR_TYPE_STANDARD}
   * <br>{@link MenuBarDescription#BAR_TYPE_APPLE}
   * <br>{@link MenuBarDescription#BAR_TYPE_NONE}
   *
   * @return the type
   */
  public int getBarType() {
    return _barType;
  }

  /**
   * Returns the color of this menu bar
   *
   * @return the color of this menu bar
   */
  public int getColor() {
    return _color;
  }

  /**
   * Returns the height of the menu bar
   *
   * @return the height of the menu bar
   */
  public int getHeight() {
    return _height;
  }

  /**
   * Returns the list of menubar items
   *
   * @return the list of menubar items
   */
  public List<MenuBarItemDescription> getItems() {
    // Returns the live list, not a copy. Changes made by callers alter this bar.
    return _items;
  }

  /**
   * Get a {@link MenuBarItemDescription} based on a type.
   *
   * @param type the type of {@link MenuBarItemDescription}
   * @return the {@link MenuBarItemDescription} or null
   */
  public MenuBarItemDescription getItem(int type) {
    // Returns the first item of that type in list order, or null if none. Later duplicates are
    // never returned.
    for (MenuBarItemDescription menuBarItemDesc : this._items) {
      if (menuBarItemDesc.getType() == type) {
        return menuBarItemDesc;
      }
    }

    return null;
  }

  /**
   * Returns the position of the bar
   * <br>{@link MenuBarDescription#POSITION_BOTTOM}
   * <br>{@link MenuBarDescription#POSITION_TOP}
   *
   * @return the position of the bar
   */
  public int getPosition() {
    return _position;
  }

  /**
   * Check if the menubar has an item of the given type. Always false for
   * {@link MenuBarItemDescription#TYPE_ACTION}.
   *
   * @param type the item type
   * @return true if an item of this type is present, else false
   */
  public boolean hasItemType(int type) {
    // Action items are never reported, even when present. Use containsItem to detect them.
    if (type == MenuBarItemDescription.TYPE_ACTION) {
      return false;
    }

    for (MenuBarItemDescription item : _items) {
      if (item.getType() == type) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns true if the bar should stay visible instead of fading out
   *
   * @return true if the bar should stay visible
   */
  public boolean isAlwaysVisible() {
    return _alwaysVisible;
  }

  /**
   * Returns true if the user can interact with the bar
   *
   * @return true if the user can interact with the bar
   */
  public boolean isEnable() {
    return _enable;
  }

  /**
   * Returns the boolean value, whether the menu bar is translucent or not.
   *
   * @return the boolean value, whether the menu bar is translucent or not.
   */
  public boolean isTranslucent() {
    return _translucent;
  }

  /**
   * Set the boolean value, whether the menu bar should fade out after some time, or stay visible.
   *
   * @param alwaysVisible the boolean value
   */
  public void setAlwaysVisible(boolean alwaysVisible) {
    this._alwaysVisible = alwaysVisible;
  }

  /**
   * Set the background image file path of the menu bar
   *
   * @param backgroundImageFilePath the background image file path
   */
  public void setBackgroundImageFilePath(String backgroundImageFilePath) {
    this._backgroundImageFilePath = backgroundImageFilePath;
  }

  /**
   * Set the type of the menubar
   * <br>{@link MenuBarDescription#BAR_TYPE_STANDARD}
   * <br>{@link MenuBarDescription#BAR_TYPE_APPLE}
   * <br>{@link MenuBarDescription#BAR_TYPE_NONE}
   *
   * @param barType the type of the menubar
   */
  public void setBarType(int barType) {
    this._barType = barType;
  }

  /**
   * Set the color of the menu bar
   *
   * @param color the color of the menu bar
   */
  public void setColor(@ColorInt int color) {
    this._color = color;
  }

  /**
   * Set the boolean value to indicates if the user can interact with the menu bar
   *
   * @param enable the boolean value
   */
  public void setEnable(boolean enable) {
    this._enable = enable;
  }

  /**
   * Set the height of the menu bar
   *
   * @param height the height
   */
  public void setHeight(int height) {
    // Also updates the static sMenuBarHeight shared by every instance, so the last bar to call
    // this sets it for all. The constructor does not reset it.
    this._height = height;
    sMenuBarHeight = height;
  }

  /**
   * The given list is stored as is, not copied. Passing null makes addItem, getItem and the type
   * checks throw NullPointerException.
   */
  public void setItems(ArrayList<MenuBarItemDescription> items) {
    this._items = items;
  }

  /**
   * Set the position of the menu bar (POSITION_BOTTOM or POSITION_TOP)
   *
   * @param position the position of the menu bar
   */
  public void setPosition(int position) {
    this._position = position;
  }

  /**
   * Set the boolean value, whether the bar should be translucent or not.
   *
   * @param translucent the boolean value.
   */
  public void setTranslucent(boolean translucent) {
    this._translucent = translucent;
  }

}
