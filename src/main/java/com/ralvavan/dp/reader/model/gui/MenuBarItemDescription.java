package com.ralvavan.dp.reader.model.gui;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Describe the Item of the Menubar of a reader.
 *
 */
public class MenuBarItemDescription {

  /**
   * Specific type refering to the "Action" button
   */
  public static final int TYPE_ACTION = 10;

  /**
   * Specific type refering to the "Flexible Space" button
   */
  public static final int TYPE_FLEXIBLE_SPACE = 0;

  /**
   * Specific type refering to the "Close" button
   */
  public static final int TYPE_CLOSE = 1;

  /**
   * Specific type refering to the "Settings" button
   */
  public static final int TYPE_SETTINGS = 2;

  /**
   * Specific type refering to the "Help" button
   */
  public static final int TYPE_HELP = 3;

  /**
   * Specific type refering to the "Browser" button
   */
  public static final int TYPE_BROWSER = 4;

  /**
   * Specific type refering to the "Big A" button
   */
  public static final int TYPE_ABIG = 5;

  /**
   * Specific type refering to the "Small A" button
   */
  public static final int TYPE_ASMALL = 6;

  /**
   * Specific type refering to the "Summary" button
   */
  public static final int TYPE_SUMMARY = 7;

  /**
   * Specific type refering to the "Label" button
   */
  public static final int TYPE_LABEL = 8;

  /**
   * Specific type refering to the "Page label" button
   */
  public static final int TYPE_PAGE_LABEL = 9;

  /**
   * Specific type refering to the "Bookmark" button
   */
  public static final int TYPE_BOOKMARK = 11;

  /**
   * Specific type refering to the "Add note" button
   */
  public static final int TYPE_NOTE = 12;

  /**
   * Specific type refering to the "Show Bookmark Notes" button
   */
  public static final int TYPE_SHOW_BOOKMARKS_NOTES = 13;

  /**
   * Specific type refering to the "TYPE_SHOW_ALL_PAGES" button
   */
  public static final int TYPE_SHOW_ALL_PAGES = 14;

  /**
   * Specific type refering to the "Search" button
   */
  public static final int TYPE_SEARCH = 16;

  /**
   * Specific type refering to the "Screenshot" button
   */
  public static final int TYPE_SCREENSHOT = 24;

  /**
   * Specific type refering to the "GALLERY" button.
   */
  public static final int TYPE_GALLERY = 19;

  /**
   * Specific type refering to the "TOC" button.
   */
  public static final int TYPE_TOC = 20;

  /**
   * Specific type refering to the "zoom out text" button.
   */
  public static final int TYPE_ZOOM_OUT_TEXT = 22;

  /**
   * Specific type refering to the "zoom in text" button.
   */
  public static final int TYPE_ZOOM_IN_TEXT = 23;

  /**
   * Specific type refering to the "share" button.
   */
  public static final int TYPE_SHARE = 29;

  /**
   * Added by getDefaultMenubar only when the readers include reflow next-gen. Type values are
   * compared as plain ints, so each new constant must be unique.
   */
  public static final int TYPE_REFLOW_NEXTGEN = 30;

  /**
   * Specific type referring to the pagination button that will allow to swap with the previous page.
   */
  public static final int SPECIAL_TYPE_GOTO_PREVIOUS_PAGE = -1;

  /**
   * Specific type referring to the pagination button that will allow to swap with the next page.
   */
  public static final int SPECIAL_TYPE_GOTO_NEXT_PAGE = -2;

  /**
   * Neither getDefaultTitle nor either icon lookup handles this type. It gets an empty title with
   * a debug log, and -1 for icons.
   */
  public static final int SPECIAL_TYPE_MATRICE_VIEW = -10;

  /**
   * Specific type for debug action.
   */
  public static final int SPECIAL_TYPE_DEBUG = -1337;

  /**
   * Specific type for annotation action.
   */
  public static final int SPECIAL_TYPE_ANNOTATION = -1338;

  // -----------------------------------------------------
  // Member variables
  // -----------------------------------------------------

  /**
   * The {@link Collection} of {@link AveActionDescription}
   */
  private Collection<AveActionDescription> _aveActions;

  /**
   * The title of the item.
   */
  private String _title;

  /**
   * The type of the item.
   * <br>{@link MenuBarItemDescription#TYPE_FLEXIBLE_SPACE}
   * <br>{@link MenuBarItemDescription#TYPE_CLOSE}
   * <br>{@link MenuBarItemDescription#TYPE_SETTINGS}
   * <br>{@link MenuBarItemDescription#TYPE_HELP}
   * <br>{@link MenuBarItemDescription#TYPE_BROWSER}
   * <br>{@link MenuBarItemDescription#TYPE_ABIG}
   * <br>{@link MenuBarItemDescription#TYPE_ASMALL}
   * <br>{@link MenuBarItemDescription#TYPE_SUMMARY}
   * <br>{@link MenuBarItemDescription#TYPE_LABEL}
   * <br>{@link MenuBarItemDescription#TYPE_PAGE_LABEL}
   * <br>{@link MenuBarItemDescription#TYPE_BOOKMARK}
   * <br>{@link MenuBarItemDescription#TYPE_NOTE}
   * <br>{@link MenuBarItemDescription#TYPE_SHOW_BOOKMARKS_NOTES}
   * <br>{@link MenuBarItemDescription#TYPE_SEARCH}
   * <br>{@link MenuBarItemDescription#TYPE_SCREENSHOT}
   * <br>{@link MenuBarItemDescription#TYPE_GALLERY}
   * <br>{@link MenuBarItemDescription#TYPE_TOC}
   * <br>{@link MenuBarItemDescription#TYPE_ZOOM_OUT_TEXT}
   * <br>{@link MenuBarItemDescription#TYPE_ZOOM_IN_TEXT}
   * <br>{@link MenuBarItemDescription#SPECIAL_TYPE_GOTO_PREVIOUS_PAGE}
   * <br>{@link MenuBarItemDescription#SPECIAL_TYPE_GOTO_NEXT_PAGE}
   * <br>{@link MenuBarItemDescription#SPECIAL_TYPE_DEBUG}
   * <br>{@link MenuBarItemDescription#TYPE_SHARE}
   * <br>{@link MenuBarItemDescription#SPECIAL_TYPE_ANNOTATION}
   */
  private int _type;

  /**
   * Background file path of the item button.
   */
  private String _backgroundFilePath;

  /**
   * Image file path of the item button.
   */
  private String _imageFilePath;

  /**
   * Image file path of the selected item button.
   */
  private String _selectedImageFilePath;

  /**
   * Text color of the menu bar item
   */
  private int _textColor;

    /**
     * Optional {@link SpreadScreenViewDescription} if the action need to display a view.
     */
  private SpreadScreenViewDescription _spreadScreenViewDescription = null;

  /**
   * Resource icon of the menu bar item
   */
  @DrawableRes
  private int _materialResId;

  // -----------------------------------------------------
  // Class life
  // -----------------------------------------------------

  /**
   * Default constructor
   */
  public MenuBarItemDescription() {
    // An item without setType acts as a flexible space. The title stays null. A _materialResId of
    // -1 means no custom icon, so getMaterialResID uses the type default.
    _aveActions = new ArrayList<>(1);
    _type = TYPE_FLEXIBLE_SPACE;
    _textColor = Color.LTGRAY;
    _spreadScreenViewDescription = null;
    _materialResId = -1;
  }

  // -----------------------------------------------------
  // Public methods
  // -----------------------------------------------------

    /**
     * Add the {@link AveActionDescription} passed in parameter to the item.
     *
     * _aveActions is a {@link Collection} of {@link AveActionDescription}.
     *
     * @see MenuBarItemDescription#addAveActions(Collection)
     * @see MenuBarItemDescription#getAveActions()
     *
     * @param aveAction the {@link AveActionDescription} to add
     */
  public void addAveAction(AveActionDescription aveAction) {
    // No null check; the value is added as given.
    this._aveActions.add(aveAction);
  }

    /**
     * Adds all the {@link AveActionDescription} passed in parameter to the item.
     *
     * _aveActions is a {@link Collection} of {@link AveActionDescription}.
     *
     * @see MenuBarItemDescription#addAveAction(AveActionDescription)
     * @see MenuBarItemDescription#getAveActions()
     *
     * @param aveActions the Collection of {@link AveActionDescription}
     */
  public void addAveActions(Collection<AveActionDescription> aveActions){
    // Throws NullPointerException if aveActions is null.
    this._aveActions.addAll(aveActions);
  }

    /**
     * Returns a {@link Collection} of {@link AveActionDescription}.
     *
     * @return a {@link Collection} of {@link AveActionDescription}.
     */
  public Collection<AveActionDescription> getAveActions() {
    // Returns the live collection, so callers can add to or remove from the item's actions.
    return _aveActions;
  }

  /**
   * Returns always {@link Menu#NONE}
   *
   * @return 0
   */
  public int getGroupID() {
    // Menu.NONE is 0, so all items share the same group.
    return Menu.NONE;
  }

  /**
   * Returns always 0
   *
   * @return 0
   */
  public int getOrder() {
    return 0;
  }

    /**
     * Returns the background file path attributed to the item
     *
     * @return the background file path
     */
  public String getBackgroundFilePath() {
    return _backgroundFilePath;
  }

    /**
     * Returns the image file path attributed to the item
     *
     * @return the image file path
     */
  public String getImageFilePath() {
    return _imageFilePath;
  }

    /**
     * Returns the image file path attributed to the selected item
     *
     * @return the image file path
     */
  public String getSelectImageFilePath() {
    return _selectedImageFilePath;
  }

    /**
     * Returns optional parameter for the item.
     *
     * @see SpreadScreenViewDescription
     *
     * @return the {@link SpreadScreenViewDescription}
     */
  public SpreadScreenViewDescription getSpreadScreenViewDescription() {
    return _spreadScreenViewDescription;
  }

    /**
     * Returns the text color of the item
     *
     * @return the text color
     */
  public int getTextColor() {
    return _textColor;
  }

    /**
     * Returns the title attributed to the item
     *
     * @return the title
     */
  public String getTitle() {
    return _title;
  }

    /**
     *  Returns the default title of the item (based on its type)
     *
     * @param context the current context
     * @return the default title
     */
  public String getDefaultTitle(Context context) {
    // Types without a case here log at debug level and return an empty string. That includes
    // TYPE_FLEXIBLE_SPACE, TYPE_LABEL, TYPE_SHOW_ALL_PAGES and the page navigation types.
    // TYPE_PAGE_LABEL returns an empty string without logging.
    switch (_type) {
      case TYPE_CLOSE:
        return context.getString(R.string.afdpreadermodel_menubar_item_close);
      case TYPE_SETTINGS:
        return context.getString(R.string.afdpreadermodel_menubar_item_settings);
      case TYPE_HELP:
        return context.getString(R.string.afdpreadermodel_menubar_item_help);
      case TYPE_BROWSER:
        return context.getString(R.string.afdpreadermodel_menubar_item_browser);
      case TYPE_ABIG:
        return context.getString(R.string.afdpreadermodel_menubar_item_abig);
      case TYPE_ASMALL:
        return context.getString(R.string.afdpreadermodel_menubar_item_asmall);
      case TYPE_SUMMARY:
        return context.getString(R.string.afdpreadermodel_menubar_item_summary);
      case TYPE_PAGE_LABEL:
        return "";
      case TYPE_BOOKMARK:
        return context.getString(R.string.afdpreadermodel_menubar_item_addbookmark);
      case TYPE_NOTE:
        return context.getString(R.string.afdpreadermodel_menubar_item_addnote);
      case TYPE_SHOW_BOOKMARKS_NOTES:
        return context.getString(R.string.afdpreadermodel_menubar_item_showbookmarks);
      case TYPE_SEARCH:
        return context.getString(R.string.afdpreadermodel_menubar_item_search);
      case TYPE_SCREENSHOT:
        return context.getString(R.string.afdpreadermodel_menubar_item_screenshot);
      case TYPE_GALLERY:
        return context.getString(R.string.afdpreadermodel_menubar_item_gallery);
      case TYPE_TOC:
        return context.getString(R.string.afdpreadermodel_menubar_item_show_toc);
      case TYPE_ZOOM_OUT_TEXT:
        return context.getString(R.string.afdpreadermodel_menubar_item_zoom_out_text);
      case TYPE_ZOOM_IN_TEXT:
        return context.getString(R.string.afdpreadermodel_menubar_item_zoom_in_text);
      // The debug and action titles are fixed literals, not resource strings, so they are never
      // localized.
      case SPECIAL_TYPE_DEBUG:
        return "Debug";
      case SPECIAL_TYPE_ANNOTATION:
        return context.getString(R.string.afdpreadermodel_menubar_item_annotations);
      case TYPE_ACTION:
        return "Action";
      case TYPE_SHARE:
        return context.getString(R.string.afdpreadermodel_menubar_item_share);
      case TYPE_REFLOW_NEXTGEN:
        return context.getString(R.string.afdpreadermodel_menubar_item_reflow_nextgen);
      default:
        Log.d("MenuBarItemDescription", "Requesting a default title for an unknown item type: " + _type);
        return "";
    }
  }

  /**
   * Returns the title attributed to the item if exist, else returns the default title attributed to the item, based on its type.
   *
   * @param context the current context
   * @return the title attributed to the item if exist, else returns the default title attributed to the item, based on its type.
   */
  public String getTitleOrDefault(Context context) {
    // TextUtils.isEmpty treats null and "" alike, so an explicitly empty title also falls back to
    // the default.
    if (TextUtils.isEmpty(_title)) {
      return getDefaultTitle(context);
    }
    return _title;
  }

    /**
     * Returns the type of the item:
     * <br>{@link MenuBarItemDescription#TYPE_FLEXIBLE_SPACE}
     * <br>{@link MenuBarItemDescription#TYPE_CLOSE}
     * <br>{@link MenuBarItemDescription#TYPE_SETTINGS}
     * <br>{@link MenuBarItemDescription#TYPE_HELP}
     * <br>{@link MenuBarItemDescription#TYPE_BROWSER}
     * <br>{@link MenuBarItemDescription#TYPE_ABIG}
     * <br>{@link MenuBarItemDescription#TYPE_ASMALL}
     * <br>{@link MenuBarItemDescription#TYPE_SUMMARY}
     * <br>{@link MenuBarItemDescription#TYPE_LABEL}
     * <br>{@link MenuBarItemDescription#TYPE_PAGE_LABEL}
     * <br>{@link MenuBarItemDescription#TYPE_BOOKMARK}
     * <br>{@link MenuBarItemDescription#TYPE_NOTE}
     * <br>{@link MenuBarItemDescription#TYPE_SHOW_BOOKMARKS_NOTES}
     * <br>{@link MenuBarItemDescription#TYPE_SEARCH}
     * <br>{@link MenuBarItemDescription#TYPE_GALLERY}
     * <br>{@link MenuBarItemDescription#TYPE_TOC}
     * <br>{@link MenuBarItemDescription#TYPE_ZOOM_OUT_TEXT}
     * <br>{@link MenuBarItemDescription#TYPE_ZOOM_IN_TEXT}
     * <br>{@link MenuBarItemDescription#SPECIAL_TYPE_GOTO_PREVIOUS_PAGE}
     * <br>{@link MenuBarItemDescription#SPECIAL_TYPE_GOTO_NEXT_PAGE}
     * <br>{@link MenuBarItemDescription#SPECIAL_TYPE_DEBUG}
     * <br>{@link MenuBarItemDescription#TYPE_SHARE}
     * <br>{@link MenuBarItemDescription#SPECIAL_TYPE_ANNOTATION}
     *
     * @return the type of the item
     */
  public int getType() {
    return _type;
  }

    /**
     * Sets the background file path of the item
     *
     * @param backgroundFilePath the background file path
     */
  public void setBackgroundFilePath(String backgroundFilePath) {
    this._backgroundFilePath = backgroundFilePath;
  }

    /**
     * Sets the file path of the item
     *
     * @param imageFilePath the file path
     */
  public void setImageFilePath(String imageFilePath) {
    this._imageFilePath = imageFilePath;
  }

    /**
     * Set the optional parameter for the item.
     *
     * @see SpreadScreenViewDescription
     *
     * @param spreadScreenViewDescription the {@link SpreadScreenViewDescription} to set.
     */
  public void setSpreadScreenViewDescription(SpreadScreenViewDescription spreadScreenViewDescription) {
    this._spreadScreenViewDescription = spreadScreenViewDescription;
  }

    /**
     * Set the file path of the selected item
     *
     * @param selectImageFilePath the file path
     */
  public void setSelectImageFilePath(String selectImageFilePath) {
    this._selectedImageFilePath = selectImageFilePath;
  }

    /**
     * Set the text color of the item
     *
     * @param textColor the text color
     */
  public void setTextColor(int textColor) {
    this._textColor = textColor;
  }

    /**
     * Set the title of the item
     *
     * @param title the title
     */
  public void setTitle(String title) {
    this._title = title;
  }

    /**
     * Set the type of the item:
     * <br>{@link MenuBarItemDescription#TYPE_FLEXIBLE_SPACE}
     * <br>{@link MenuBarItemDescription#TYPE_CLOSE}
     * <br>{@link MenuBarItemDescription#TYPE_SETTINGS}
     * <br>{@link MenuBarItemDescription#TYPE_HELP}
     * <br>{@link MenuBarItemDescription#TYPE_BROWSER}
     * <br>{@link MenuBarItemDescription#TYPE_ABIG}
     * <br>{@link MenuBarItemDescription#TYPE_ASMALL}
     * <br>{@link MenuBarItemDescription#TYPE_SUMMARY}
     * <br>{@link MenuBarItemDescription#TYPE_LABEL}
     * <br>{@link MenuBarItemDescription#TYPE_PAGE_LABEL}
     * <br>{@link MenuBarItemDescription#TYPE_BOOKMARK}
     * <br>{@link MenuBarItemDescription#TYPE_NOTE}
     * <br>{@link MenuBarItemDescription#TYPE_SHOW_BOOKMARKS_NOTES}
     * <br>{@link MenuBarItemDescription#TYPE_SEARCH}
     * <br>{@link MenuBarItemDescription#TYPE_SCREENSHOT}
     * <br>{@link MenuBarItemDescription#TYPE_GALLERY}
     * <br>{@link MenuBarItemDescription#TYPE_TOC}
     * <br>{@link MenuBarItemDescription#TYPE_ZOOM_OUT_TEXT}
     * <br>{@link MenuBarItemDescription#TYPE_ZOOM_IN_TEXT}
     * <br>{@link MenuBarItemDescription#SPECIAL_TYPE_GOTO_PREVIOUS_PAGE}
     * <br>{@link MenuBarItemDescription#SPECIAL_TYPE_GOTO_NEXT_PAGE}
     * <br>{@link MenuBarItemDescription#SPECIAL_TYPE_DEBUG}
     * <br>{@link MenuBarItemDescription#TYPE_SHARE}
     *
     * @param type the item type
     */
  public void setType(int type) {
    this._type = type;
  }

  /**
   * Get the default drawableResId
   *
   * @return the drawableResId
   */
  public int getDefautImageResourceId() {
    // -1 means no drawable. SPECIAL_TYPE_ANNOTATION falls through to the search drawable. Every
    // type not listed also returns -1.
    switch (_type) {
      case TYPE_CLOSE:
        return R.drawable.afdpreadermodel_button_close;
      case SPECIAL_TYPE_ANNOTATION:
      case TYPE_SEARCH:
        return R.drawable.afdpreadermodel_button_search;
      case TYPE_SETTINGS:
        return R.drawable.afdpreadermodel_button_settings;
      case TYPE_HELP:
        return R.drawable.afdpreadermodel_button_help;
      case TYPE_ACTION:
        return -1;
      case TYPE_SHARE:
        return R.drawable.ic_share_white_24dp;
      case TYPE_REFLOW_NEXTGEN:
        return R.drawable.ic_list_white_24dp;
      default:
        return -1;
    }
  }

  /**
   * Get the saved materialDrawableResId or the default one if not set
   *
   * @return the materialDrawableResId
   */
  @DrawableRes
  public int getMaterialResID() {
    // A custom id set through setMaterialResId takes priority. Setting -1 restores the type
    // default.
    if (_materialResId != -1){
      return _materialResId;
    }

    switch (_type) {
      case TYPE_CLOSE:
      // Close and action items have no default material icon.
      case TYPE_ACTION:
        return -1;
      case TYPE_SEARCH:
        return R.drawable.ic_search_white_24dp;
      case TYPE_SETTINGS:
        return R.drawable.ic_settings_white_24dp;
      case TYPE_HELP:
        return R.drawable.ic_help_outline_white_24dp;
      case TYPE_SUMMARY:
        return R.drawable.ic_fast_rewind_white_24dp;
      case TYPE_BROWSER:
        return R.drawable.ic_view_module_white_24dp;
      case TYPE_ABIG:
        return R.drawable.ic_zoom_in_white_24dp;
      case TYPE_ASMALL:
        return R.drawable.ic_zoom_out_white_24dp;
      case TYPE_BOOKMARK:
        return R.drawable.ic_bookmark_white_24dp;
      case TYPE_NOTE:
        return R.drawable.ic_insert_comment_white_24dp;
      case TYPE_GALLERY:
        return R.drawable.ic_crop_original_white_24dp;
      case TYPE_TOC:
        return R.drawable.ic_list_white_24dp;
      case TYPE_SHOW_ALL_PAGES:
        return R.drawable.ic_view_module_white_24dp;
      case TYPE_SHOW_BOOKMARKS_NOTES:
        return R.drawable.ic_book_white_24dp;
      case TYPE_ZOOM_OUT_TEXT:
        return R.drawable.ic_zoom_out_white_24dp;
      case TYPE_ZOOM_IN_TEXT:
        return R.drawable.ic_zoom_in_white_24dp;
      case TYPE_SCREENSHOT:
        return R.drawable.ic_crop_white_24dp;
      case TYPE_SHARE:
        return R.drawable.ic_share_white_24dp;
      case TYPE_REFLOW_NEXTGEN:
        return R.drawable.ic_list_white_24dp;
      default:
        return -1;
    }
  }

  /**
   * Set the materialDrawableResID for graphic icon
   *
   * @param materialResId the drawable res int
   */
  public void setMaterialResId(@DrawableRes int materialResId){
    _materialResId = materialResId;
  }

  /**
   * Get the show as action policy
   * <br>{@link MenuItem#SHOW_AS_ACTION_ALWAYS}
   * <br>{@link MenuItem#SHOW_AS_ACTION_IF_ROOM}
   * <br>{@link MenuItem#SHOW_AS_ACTION_NEVER}
   *
   * @return the show as action policy
   */
  public int getShowAsActionPolicy() {
    // An order below 100 always shows the item as an action. Otherwise an icon allows if-room
    // placement, and an item without an icon goes to the overflow menu.
    if (getOrder() < 100)
      return MenuItem.SHOW_AS_ACTION_ALWAYS;
    if (getMaterialResID() != -1){
      return MenuItem.SHOW_AS_ACTION_IF_ROOM;
    }
    return MenuItem.SHOW_AS_ACTION_NEVER;

  }

}
