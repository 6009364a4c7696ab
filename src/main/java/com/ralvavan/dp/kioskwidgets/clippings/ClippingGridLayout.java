/*
 * Shows the files of one clipping directory in a transparent grid, with a centred help text behind
 * it and a translucent header strip on top. The view is built in a fixed order: create child
 * views, create layout params, configure them, attach listeners, then add them. Single taps are
 * passed to OnClippingGridLayoutListener as either a clip or a folder. Long presses start a modal
 * multi-choice action bar for deleting, selecting all, creating a folder or moving clips. Storage
 * changes go through ClippingBrowserController, and the adapter and help text are refreshed
 * afterwards.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavan.dp.kioskwidgets.clippings.ClippingFile.ClippingFileType;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;

import java.util.ArrayList;
import java.util.List;

public class ClippingGridLayout extends RelativeLayout implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener{

    /**
     * Callbacks from the grid to its host, all on the UI thread; a null listener makes taps and
     * menu creation do nothing beyond the grid's own handling.
     */
    public interface OnClippingGridLayoutListener {

        public void onShowFolder (ClippingDirectory clippingDirectory);
        public void onShowClipping (ClippingClip clippingClip);

        /**
         * Called after the default icons are set, so the host can change or override items of the
         * contextual menu.
         */
        public void onCreateClippingMenu(ActionMode mode);
    }

    protected OnClippingGridLayoutListener _onClippingGridLayoutListener;

    /**
     * One resource and color pair is used for the main directory and the other for subfolders;
     * updateTextsVisibility picks between them each time it runs.
     */
    protected int _mainDirectoryTextHelperResource = R.string.afdpkw_clipping_had_not_created_clip;
    protected int _directoryTextHelperResource = R.string.afdpkw_clipping_had_no_clip;

    protected int _mainDirectoryTextHelperColor = Color.BLACK;
    protected int _directoryTextHelperColor = Color.BLACK;

    protected RelativeLayout.LayoutParams _clippingGridLayoutParams;
    protected RelativeLayout.LayoutParams _helpViewLayoutParams;
    protected RelativeLayout.LayoutParams _headerViewLayoutParams;

    protected GridView _documentsGridView;
    protected ClippingAdapter _documentsAdapter;

    /**
     * Performs the actual storage work: removing, moving and creating files, and supplying the
     * main directory used as the move target for the parent.
     */
    protected ClippingBrowserController _clippingControler;

    protected TextView _helpView;
    protected TextView _headerView;

    /**
     * Directory whose files feed the adapter; grid positions are used directly as indexes into its
     * getFiles() list, so both must stay in the same order. It stays null for the constructors
     * that take no directory until setClippingDirectory is called.
     */
    protected ClippingDirectory _clippingDirectory;

    /**
     * The call order matters: the child views must exist before the layout params and
     * configuration use them, and the listeners need the grid.
     */
    public ClippingGridLayout(Context context, ClippingDirectory clippingDirectory, ClippingBrowserController clippingControler) {

        super(context);

        _clippingControler = clippingControler;

        _clippingDirectory = clippingDirectory;

        createInternalComponents();
        createInternalLayoutParams();

        initInternalComponents();

        addInternalListeners();

        addInternalComponents();
    }

    /**
     * Leaves _clippingDirectory null; setClippingDirectory must come before the help-text setters,
     * because they call updateTextsVisibility, which reads the directory.
     */
    public ClippingGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        createInternalComponents();
        createInternalLayoutParams();

        initInternalComponents();

        addInternalListeners();

        addInternalComponents();
    }

    public ClippingGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        createInternalComponents();
        createInternalLayoutParams();

        initInternalComponents();

        addInternalListeners();

        addInternalComponents();
    }

    public ClippingGridLayout(Context context) {
        super(context);

        createInternalComponents();
        createInternalLayoutParams();

        initInternalComponents();

        addInternalListeners();

        addInternalComponents();
    }

    @SuppressLint("NewApi")
    private void addInternalListeners() {
        _documentsGridView.setOnItemClickListener(this);

        // Drives the contextual action bar (CAB) shown while grid items are checked in modal
        // multi-choice mode.
        AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Here you can do something when items are selected/de-selected,
                // such as update the title in the CAB
                int selectCount = _documentsGridView.getCheckedItemCount();
                String subTitle;
                // With 3 items checked, the subtitle comes from the plural resource with quantity
                // 3 and argument 3; zero has its own string.
                switch (selectCount) {
                    case 0:
                        subTitle = getContext().getString(R.string.afdpkw_clipping_menu_selected_zero);
                        break;
                    default:
                        subTitle = getContext().getResources().getQuantityString(R.plurals.afdpkw_clipping_menu_selected, selectCount, selectCount);
                        break;
                }
                mode.setSubtitle(subTitle);

                SparseBooleanArray checkedSparseArray = _documentsGridView.getCheckedItemPositions();

                // isFoldersSelected returns true only when no checked item is a directory, so
                // creating a folder is offered in the main directory only with clips selected, and
                // moving is offered only for clips.
                mode.getMenu().findItem(R.id.clipping_item_create_folder).setVisible(isFoldersSelected(checkedSparseArray) && _clippingDirectory.isMainDirectory());
                mode.getMenu().findItem(R.id.clipping_item_move_to_folder).setVisible(isFoldersSelected(checkedSparseArray));

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.afdpkw_clipping_menu_items, menu);

                mode.setTitle(getContext().getString(R.string.afdpkw_clipping_menu_title));
                // At creation nothing is checked yet, so only the directory kind decides whether
                // create folder is shown.
                menu.findItem(R.id.clipping_item_create_folder).setVisible(_clippingDirectory.isMainDirectory());

                // The icons and the host callback are applied here, once per action mode.
                initClippingActionBarIcons(mode);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                SparseBooleanArray checkedSparseArray = _documentsGridView.getCheckedItemPositions();
                if(item.getItemId() == R.id.clipping_item_delete){

                    // getCheckedItemPositions can keep unchecked positions with a false value, so
                    // only the true entries are collected.
                    List<Integer> listToDelete = new ArrayList<Integer>();
                    for (int i = 0; i < checkedSparseArray.size(); i++) {
                        if(checkedSparseArray.valueAt(i))
                            listToDelete.add(checkedSparseArray.keyAt(i));
                    }

                    deleteClippingFilesPosition(listToDelete);

                }
                else if(item.getItemId() == R.id.clipping_item_create_folder){
                    createFolder();
                }
                else if(item.getItemId() == R.id.clipping_item_select){

                    // Works as a toggle: if every item is already checked, all are unchecked;
                    // otherwise all are checked.
                    if(_documentsGridView.getCheckedItemCount() == _documentsAdapter.getCount()) {
                        for (int i = 0; i < _documentsAdapter.getCount(); i++) {
                            _documentsGridView.setItemChecked(i, false);
                        }
                    }
                    else {
                        for (int i = 0; i < _documentsAdapter.getCount(); i++) {
                            _documentsGridView.setItemChecked(i, true);
                        }
                    }
                    // Returns before mode.finish() so the CAB stays open with the new selection.
                    return true;
                }
                else if(item.getItemId() == R.id.clipping_item_move_to_folder){

                    // Names and directories are built as parallel lists, so a tapped row index in
                    // the move dialog selects the matching target directory.
                    List<String> listName = new ArrayList<>();
                    List<ClippingDirectory> listDirectories = new ArrayList<>();
                    for (int i = 0; i < _clippingDirectory.getDirectories().size(); i++) {
                        listName.add(_clippingDirectory.getDirectories().get(i).getFileName());
                        listDirectories.add(_clippingDirectory.getDirectories().get(i));
                    }

                    List<Integer> listToDelete = new ArrayList<Integer>();
                    for (int i = 0; i < checkedSparseArray.size(); i++) {
                        if(checkedSparseArray.valueAt(i))
                            listToDelete.add(checkedSparseArray.keyAt(i));
                    }

                    // In a subfolder the main directory is put first. For a subfolder with one
                    // child "B", the names become ["Parent Directory", "B"] and the targets become
                    // [main, B], so tapping row 0 moves to the main directory.
                    if(!_clippingDirectory.isMainDirectory()) {
                        listName.add(0, "Parent Directory");
                        listDirectories.add(0, _clippingControler.getMainDirectory());
                    }


                    moveFileToDirectory(listName, listDirectories, listToDelete);
                }
                else {
                    // Unknown action: keep the CAB open
                    return true;
                }

                // Delete, create folder and move all end selection mode; the dialogs they open
                // stay up on their own.
                mode.finish(); // Action picked, so close the CAB
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Here you can make any necessary updates to the activity when
                // the CAB is removed. By default, selected items are deselected/unchecked.
            }

        };

        // Modal mode starts the CAB on long press and routes checked-state changes to
        // multiChoiceListener.
        _documentsGridView.setChoiceMode(
                AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        _documentsGridView.setMultiChoiceModeListener(multiChoiceListener);
    }

    @SuppressLint("NewApi")
    protected void initClippingActionBarIcons(ActionMode mode){
            // Each lookup assumes afdpkw_clipping_menu_items defines all four ids, or findItem
            // returns null.
            mode.getMenu().findItem(R.id.clipping_item_delete).setIcon(R.drawable.afdpkw_actionbar_ic_clipping_trash_normal);
            mode.getMenu().findItem(R.id.clipping_item_create_folder).setIcon(R.drawable.afdpkw_actionbar_ic_clipping_addfolder_normal);
            mode.getMenu().findItem(R.id.clipping_item_move_to_folder).setIcon(R.drawable.afdptek_actionbar_ic_clipping_moveto_normal);
            mode.getMenu().findItem(R.id.clipping_item_select).setIcon(R.drawable.afdpkw_actionbar_ic_clipping_selectall_normal);

        if(_onClippingGridLayoutListener != null)
            _onClippingGridLayoutListener.onCreateClippingMenu(mode);
    }

    /**
     * Called from every constructor, so _clippingDirectory may be null here; each access to it is
     * guarded.
     */
    private void initInternalComponents(){

        int marginGrid = Pixels.convertDipsToPixels(4);

        // A subfolder reserves 40dp at the top of the grid for the header strip, which has the
        // same height as _headerViewLayoutParams.
        int headerMarge = 0;
        if(_clippingDirectory != null && !_clippingDirectory.isMainDirectory())
            headerMarge = Pixels.convertDipsToPixels(40);

        this.setBackgroundColor(0);

        // The adapter gets the directory's list before being attached, so the first layout already
        // shows the files.
        if(_clippingDirectory != null){
            //init data
            _documentsAdapter.updateData(_clippingDirectory.getFiles());
        }

        _documentsGridView.setNumColumns(GridView.AUTO_FIT);
        _documentsGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        _documentsGridView.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        _documentsGridView.setAdapter(_documentsAdapter);
        _documentsGridView.setClipToPadding(true);

        // Top padding is 4dp in the main directory and 44dp in a subfolder; the gaps between cells
        // are 8dp.
        _documentsGridView.setPadding(marginGrid, marginGrid + headerMarge, marginGrid, 0);
        _documentsGridView.setHorizontalSpacing(2 * marginGrid);
        _documentsGridView.setVerticalSpacing(2 * marginGrid);

        _documentsGridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

        _documentsGridView.setLongClickable(true);

        // This later call replaces the earlier setClipToPadding(true), so items scroll into the
        // padding under the header and fade over an 8dp edge.
        _documentsGridView.setClipToPadding(false);
        _documentsGridView.setFadingEdgeLength(2 * marginGrid);
        _documentsGridView.setVerticalFadingEdgeEnabled(true);

        _helpView.setGravity(Gravity.CENTER);
        _helpView.setTextSize(16);
        _helpView.setTypeface(null, Typeface.BOLD);
        _helpView.setText(_directoryTextHelperResource);
        // Without a directory the help text stays at the subfolder resource and its default color
        // until setClippingDirectory runs.
        if(_clippingDirectory != null)
            updateTextsVisibility();

        _headerView.setGravity(Gravity.CENTER);
        _headerView.setTextSize(16);
        _headerView.setTextColor(getResources().getColor(R.color.afdpkw_clipping_grid_header_text_color));
        int headerTextBack = getResources().getColor(R.color.afdpkw_clipping_grid_header_background_color);
        // Keeps the resource's red, green and blue values but forces alpha to 150 of 255, about 59
        // percent opaque; for example 0xFF336699 becomes 0x96336699.
        int headerColorReal = Color.argb(150, Color.red(headerTextBack), Color.green(headerTextBack), Color.blue(headerTextBack));
        _headerView.setBackgroundColor(headerColorReal);
        _headerView.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Must run before createInternalLayoutParams and initInternalComponents, which configure these
     * objects.
     */
    public void createInternalComponents(){
        _documentsGridView = new GridView(getContext());
        _helpView = new TextView(getContext());
        _headerView= new TextView(getContext());

        _documentsAdapter = new ClippingAdapter(getContext(), FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Children added later draw on top: the help text sits beneath the grid, and the header covers
     * the grid's top padding.
     */
    public void addInternalComponents() {
        addView(_helpView, _helpViewLayoutParams);
        addView(_documentsGridView, _clippingGridLayoutParams);
        addView(_headerView, _headerViewLayoutParams);
    }

    /**
     * The grid and help text fill the layout; the header is a 40dp strip at the top, since no
     * alignment rule is added.
     */
    public void createInternalLayoutParams(){
        int headerHeight = Pixels.convertDipsToPixels(40);

        _clippingGridLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _helpViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        _headerViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
    }

    /**
     * Each of these setters redraws the help text right away and therefore needs
     * _clippingDirectory to be set.
     */
    public void setDirectoryTextHelperRessource(int directoryTextHelperRessource) {
        this._directoryTextHelperResource = directoryTextHelperRessource;
        updateTextsVisibility();
    }

    public void setMainDirectoryTextHelperRessource(int mainDirectoryTextHelperRessource) {
        this._mainDirectoryTextHelperResource = mainDirectoryTextHelperRessource;
        updateTextsVisibility();
    }

    public void setDirectoryTextHelperColor(int directoryTextHelperColor) {
        this._directoryTextHelperColor = directoryTextHelperColor;
        updateTextsVisibility();
    }

    public void setMainDirectoryTextHelperColor(int mainDirectoryTextHelperColor) {
        this._mainDirectoryTextHelperColor = mainDirectoryTextHelperColor;
        updateTextsVisibility();
    }

    public void setOnClippingGridLayoutListener(OnClippingGridLayoutListener onClippingGridLayoutListener) {
        this._onClippingGridLayoutListener = onClippingGridLayoutListener;
    }

    /**
     * Fixes both the grid column width and each item's width in the adapter to the same value.
     */
    public void setGridItemWidth(int gridItemWidth) {
        this._documentsGridView.setColumnWidth(gridItemWidth);
        this._documentsAdapter.setWidth(gridItemWidth);
    }

    public void setGridItemHeight(int gridItemHeight) {
        this._documentsAdapter.setHeight(gridItemHeight);
    }

    /**
     * Sets only the column width and lets each item wrap its content inside the column.
     */
    public void setBestGridItemWidth(int gridItemWidth) {
        this._documentsGridView.setColumnWidth(gridItemWidth);
        this._documentsAdapter.setWidth(FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        return false;
    }

    /**
     * Finds the tapped file by the same position in the directory's list; only clip and directory
     * types reach the listener, and any other type is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(_onClippingGridLayoutListener != null){

            _clippingDirectory.getFiles().get(position);

            if(_clippingDirectory.getFiles().get(position).getFileType() == ClippingFileType.FILETYPE_CLIP){
                _onClippingGridLayoutListener.onShowClipping((ClippingClip) _clippingDirectory.getFiles().get(position));
            }
            else if(_clippingDirectory.getFiles().get(position).getFileType() == ClippingFileType.FILETYPE_DIRECTORY){
                _onClippingGridLayoutListener.onShowFolder((ClippingDirectory) _clippingDirectory.getFiles().get(position));
            }
        }
    }

    public void setOnInitClippingItemListener(ClippingAdapter.OnInitClippingItemListener onInitClippingItemListener){

        _documentsAdapter.setOnInitClippingItemListener(onInitClippingItemListener);
    }

    /**
     * Replaces the shown directory and reloads the adapter from its files; a null argument throws
     * at getFiles().
     */
    public void setClippingDirectory(ClippingDirectory clippingDirectory){
        _clippingDirectory = clippingDirectory;
        _documentsAdapter.updateData(clippingDirectory.getFiles());

        updateTextsVisibility();
    }

    public void setHeaderTextColor(int color){
        _headerView.setTextColor(color);
    }

    /**
     * Chooses the header, help text and top padding from the directory kind, then shows the help
     * text only when the adapter is empty; _clippingDirectory must be non-null.
     */
    public void updateTextsVisibility(){

        int marginGrid = Pixels.convertDipsToPixels(4);

        int headerMarge = 0;

        if(_clippingDirectory.isMainDirectory()){
            _headerView.setVisibility(View.INVISIBLE);
            // The header is invisible in the main directory, so this title is set but not shown.
            _headerView.setText("Clipping");
            _helpView.setText(_mainDirectoryTextHelperResource);
            _helpView.setTextColor(_mainDirectoryTextHelperColor);
        }
        else {
            headerMarge = Pixels.convertDipsToPixels(40);

            _headerView.setVisibility(View.VISIBLE);
            _headerView.setText(_clippingDirectory.getFileName());

            _helpView.setText(_directoryTextHelperResource);
            _helpView.setTextColor(_directoryTextHelperColor);
        }

        _documentsGridView.setPadding(marginGrid, marginGrid + headerMarge, marginGrid, 0);

        // Runs after the adapter data is updated, so the count reflects any removals or additions
        // just made.
        if(_documentsAdapter.getCount() == 0)
            _helpView.setVisibility(View.VISIBLE);
        else
            _helpView.setVisibility(View.INVISIBLE);
    }

    /**
     * Each file is removed through the controller from the current directory, then the adapter is
     * notified once and the help text is refreshed, which shows it if the grid is now empty.
     */
    public void deleteClippingFiles(List<ClippingFile> filesToDelete){

        for (ClippingFile clippingFileToDelete : filesToDelete) {

            _clippingControler.removeFile(clippingFileToDelete, _clippingDirectory, false);
        }

        _documentsAdapter.notifyDataSetChanged();

        updateTextsVisibility();
    }

    /**
     * The adapter first removes the checked positions and returns the matching files, which are
     * then deleted in storage by deleteClippingFiles.
     */
    public void deleteClippingFilesPosition(List<Integer> posFilesToDelete){
        List<ClippingFile> filesToDelete = _documentsAdapter.removeRange(posFilesToDelete, false);

        deleteClippingFiles(filesToDelete);
    }

    /**
     * Asks for a name in a dialog and creates the folder through the controller when OK is
     * pressed; Cancel does nothing.
     */
    public void createFolder(){

        // Folders can only be created in the main directory, which matches when the menu item is
        // shown.
        if(!_clippingDirectory.isMainDirectory())
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle("Create Folder");

        // Set an EditText view to get user input
        final EditText input = new EditText(getContext());
        // The visible-password variation shows the typed characters unmasked.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        alert.setView(input);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String nameFolder = input.getText().toString();
                // The controller returns null on failure; the name is passed as typed, including
                // an empty string.
                ClippingDirectory createdDirectory = _clippingControler.createDirectory(_clippingDirectory, nameFolder);

                InputMethodManager inputManager = (InputMethodManager)
                        input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                // The keyboard is hidden whether or not creation succeeded.
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);

                if(createdDirectory != null){
                    // Reloads from the directory's list so the new folder appears in the grid.
                    _documentsAdapter.updateData(_clippingDirectory.getFiles());
                    updateTextsVisibility();
                }
                else{
                    Toast.makeText(getContext(), getContext().getString(com.ralvavan.kiosk.R.string.an_error_occurred), Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Shows the target names in a list; tapping one removes the checked items from the grid and
     * moves them through the controller to the matching entry in listDirectories.
     */
    public void moveFileToDirectory(List<String> listNameDirectory, final List<ClippingDirectory> listDirectories, final List<Integer> posFilesToDelete){

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle("Move To Folder");

        ListView folderListView = new ListView(getContext());
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, listNameDirectory);
        folderListView.setAdapter(arrayAdapter);
        alert.setView(folderListView);

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // The item listener is set after show() so it can close the AlertDialog that show()
        // returns.
        final AlertDialog moveToDialog = alert.show();

        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // posFilesToDelete was captured when the CAB action was picked, so it still holds
                // the positions checked at that moment.
                List<ClippingFile> filesToDelete = _documentsAdapter.removeRange(posFilesToDelete, false);
                _documentsAdapter.notifyDataSetChanged();
                updateTextsVisibility();

                for (ClippingFile clippingFileToDelete : filesToDelete) {

                    // Only clips are moved; the menu offers moving only when no directory is
                    // checked, so the removed files are normally all clips.
                    if(clippingFileToDelete.getFileType().equals(ClippingFileType.FILETYPE_CLIP))
                        _clippingControler.moveFileTo(clippingFileToDelete, _clippingDirectory, listDirectories.get(position));
                }

                moveToDialog.dismiss();
            }
        });
    }

    /**
     * Returns false as soon as any checked position holds a directory, and true when none do,
     * including when nothing is checked.
     */
    public boolean isFoldersSelected(SparseBooleanArray positionsSparseBooleanArray){

        List<ClippingFile> listFileSelected = _clippingDirectory.getFiles();
        for (int i = 0; i < positionsSparseBooleanArray.size(); i++) {
            // keyAt gives the grid position, used here as an index into the directory's file list,
            // which assumes the adapter order matches it.
            if(positionsSparseBooleanArray.valueAt(i) && listFileSelected.get(positionsSparseBooleanArray.keyAt(i)).getFileType().equals(ClippingFileType.FILETYPE_DIRECTORY))
                return false;
        }

        return true;
    }
}
