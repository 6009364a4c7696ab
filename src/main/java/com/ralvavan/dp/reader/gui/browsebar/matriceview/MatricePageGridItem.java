/*
 * Grid cell that shows one page or spread: a thumbnail, a page label, and bookmark and note
 * markers for the left and right page, with a progression overlay on top. updateModel resets the
 * cell. It cancels any previous load, shows a placeholder with the page's aspect ratio, and posts
 * resumeImageView after 500 ms. resumeImageView runs LoadThumbnailAsyncTask, whose onPostExecute
 * sets the thumbnail and fits the overlay over it. The static SELECTED_ITEM is shared by every
 * cell and decides which one gets the highlighted background. The three static decorators are also
 * shared and are created by the first cell constructed.
 */
package com.ralvavan.dp.reader.gui.browsebar.matriceview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.navigation.overlay.PageProgressionOverlayView;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.widgets.imageview.AQImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the generic item interface so that it receives its PageView through updateModel.
 */
public class MatricePageGridItem extends FrameLayout implements AFIGenItem<MatriceViewActivity.PageView>
{
    /** Shadow padding used to compute margins of the PageProgressionOverlayView. */
    private static int SHADOW_PADDING = 12;
    /** The current article selected in the document. */
    public static String SELECTED_ITEM = "";
    /** Models. */
    private MatriceViewActivity.PageView _model;
    /** Async task to load thumbnails. */
    private LoadThumbnailAsyncTask _loadThumbnailAsyncTask;
    /** View elements. */
    protected LinearLayout _rootLayout;
    /**
     * Shows the placeholder from createBitmapWait first, then the loaded, shadowed thumbnail.
     */
    protected AQImageView _thumbImageView;
    private PageProgressionOverlayView _pageProgressionOverlayView;
    protected TextView _numPagesTextView;
    protected View _bookmarkedIconLeft;
    protected View _bookmarkedIconRight;
    protected TextView _notesCounterLeft;
    protected TextView _notesCounterRight;
    protected View _numberOfNotesIconLeft;
    protected View _numberOfNotesIconRight;
    protected ProgressBar _progress;
    /** Handler used to delay the thumbnail loading. */
    protected Handler _handler = SafeHandler.getInstance().createHandler();
    /**
     * Pixel paddings from 12 dp and 6 dp, used for the root layout and reused as the overlay's
     * base margins.
     */
    private int _paddingLR, _paddingTB;
    
    private BookmarksImageDecorator _bookmarksImageDecorator;
    /**
     * Shared by every cell and created only while still null.
     */
    private static BookmarksImageDecorator sBookmark;
    private static BookmarksImageDecorator sNote;
    private static BookmarksImageDecorator sBookmarkAndNote;
    
    /**
     *
     * @param context
     */
    public MatricePageGridItem(Context context)
    {
        super(context);

        // Decorators are prepared before buildUI creates the views.
        createBookmarksImageDecorator();
        
        buildUI();
    }

    /**
     * Drops only the thumbnail bitmap; _model is kept so bindAllResources can rebuild the cell.
     */
    public void unbindAllResources()
    {
        _thumbImageView.setImageBitmap(null);
    }

    /**
     * Reruns updateModel with the last model; does nothing if no model was ever set.
     */
    public void bindAllResources()
    {
        if (_model != null)
        {
            updateModel(_model);
        }
    }

    /**
     * {@inheritDoc}
     * @see com.ralvavan.utils.adapter.AFIGenItem#updateModel(java.lang.Object)
     */
    @Override
    public void updateModel(MatriceViewActivity.PageView model)
    {
        _model = model;

        Page page = _model._page;

        // The thumbnail path may hold several file paths, one per page of a spread, which are
        // split into a list.
        List<String> imagesFilePath = SpreadHelper.splitString(page.getThumbnailFilePath());

        // In right-to-left mode the activity rotates the whole grid 180 degrees about Y. Rotating
        // the cell again shows its content unmirrored while the cell order stays reversed.
        if (_model._isRightToLeft)
        {
            setRotationY(180);
        }
        
        // Cancel previous async task if needed
        if (_loadThumbnailAsyncTask != null)
        {
            // setCancel only sets a flag. The running task still finishes, and its onPostExecute
            // then recycles the bitmap instead of showing it.
            _loadThumbnailAsyncTask.setCancel();
        }

        // Make the ProgressBar invisible to wait for a new picture.
        _pageProgressionOverlayView.setVisibility(View.INVISIBLE);

        // Schedule the loading of the thumbnail.
        _handler.removeCallbacks(resumeImageViewRunnable);
        // Removing the pending runnable before posting means that when a cell is rebound several
        // times within 500 ms, such as during a fast scroll, only the last model starts a load.
        _handler.postDelayed(resumeImageViewRunnable, 500);

        // The overlay gets its page now but stays hidden until initPageProgressionOverlayView
        // sizes and shows it.
        _pageProgressionOverlayView.setModel(page);
        _pageProgressionOverlayView.setVisibility(View.GONE);
        
        // Element 0 is read as width and element 1 as height by createBitmapWait.
        int[] decodeSizeBitmaps = SpreadHelper.decodeSizeBitmaps(imagesFilePath);
        
        // Show a wait bitmap until the thumbnail is loaded.
        _thumbImageView.setImageBitmap(createBitmapWait(getContext(), decodeSizeBitmaps));
            
        requestLayout();
        
        addBookmarksIcons();

        // Two page labels give a label such as "12 | 13", one gives that label alone, and any
        // other count leaves the text empty.
        List<String> pages = SpreadHelper.getPagesDisplay(page);
        String articleLabel = "";
        if (pages.size() == 2)
        {

            articleLabel = String.format("%s | %s", pages.toArray());

        }
        else if (pages.size() == 1)
        {
            articleLabel = pages.get(0);
        }
        _numPagesTextView.setText(articleLabel);

        // Replaces the fixed colours set in buildUI: the stroke colour while pressed, the item
        // text colour otherwise.
        ColorStateList textColors = new ColorStateList(new int[][]
            {
                    {
                    android.R.attr.state_pressed
                }, {}
            }, new int[]
            {
                    _model._viewDesc.getItemTextStrokeColor(), _model._viewDesc.getItemTextColor()
            });
        _numPagesTextView.setTextColor(textColors);

        int strokeColorValue = _model._viewDesc.getItemStrokeColor();
        // A stroke colour of -1 means none is configured. The selected cell gets a solid
        // background only when a colour exists. Otherwise, including a selected cell with -1, it
        // falls through to the state list or the default selector.
        if (SELECTED_ITEM.equals(page.getIndex()) && strokeColorValue != -1)
        {
            _rootLayout.setBackgroundColor(strokeColorValue);
        }
        else
        {
            if (_model._viewDesc.getItemStrokeColor() != -1)
            {
                StateListDrawable sld = new StateListDrawable();
                // A StateListDrawable uses the first state that matches, so the wildcard
                // transparent state must stay last.
                sld.addState(new int[]
                    {
                        android.R.attr.state_pressed
                    }, new ColorDrawable(strokeColorValue));
                sld.addState(new int[]
                    {
                        android.R.attr.state_selected
                    }, new ColorDrawable(strokeColorValue));
                sld.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));

                AQViewUtils.setBackgroundDrawable(_rootLayout, sld);
            }
            else
            {
                _rootLayout.setBackgroundResource(R.drawable.afdpreader_matrice_view_item_selector);
            }
        }

        
    }

    /**
     * Builds a FrameLayout holding a vertical root layout and, above it, the overlay. The root
     * layout contains the thumbnail and the inflated info bar. The row height comes from
     * MatriceViewActivity.WIDTH_GRID_ITEM, which must be set before any cell is built. The
     * thumbnail is 40 dp shorter to leave room for the info bar: 160 dp rows give a 120 dp
     * thumbnail.
     */
    protected void buildUI()
    {
        // RootLayout
        _rootLayout = new LinearLayout(getContext());
        _rootLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, MatriceViewActivity.WIDTH_GRID_ITEM));
        _rootLayout.setOrientation(LinearLayout.VERTICAL);
        _rootLayout.setBackgroundResource(R.drawable.afdpreader_matrice_view_item_selector);
        _paddingLR = Pixels.convertDipsToPixels(12);
        _paddingTB = Pixels.convertDipsToPixels(6);
        _rootLayout.setPadding(_paddingLR, _paddingTB, _paddingLR, _paddingTB);
        _rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // ImageView
        _thumbImageView = new AQImageView(getContext());
        _thumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams thumbLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MatriceViewActivity.WIDTH_GRID_ITEM - Pixels.convertDipsToPixels(40));
        thumbLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        _thumbImageView.setLayoutParams(thumbLayoutParams);

        // Bottom container
        RelativeLayout infosLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.afdpreader_matrice_grid_item, null);

        _numPagesTextView = (TextView) infosLayout.findViewById(R.id.textview_nb_pages);
        
        ColorStateList textColors = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{Color.LTGRAY, Color.WHITE});
        _numPagesTextView.setTextColor(textColors);
        
        _numPagesTextView.setTypeface(Typeface.DEFAULT_BOLD);
        
        // numberOfNotesIcon
        LinearLayout.LayoutParams notesLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(28));
        _numberOfNotesIconLeft = infosLayout.findViewById(R.id.icon_nb_notes_left);

        // bookmarkedIcon
        _bookmarkedIconLeft = infosLayout.findViewById(R.id.icon_bookmarked_left);
        
        _notesCounterLeft = (TextView) infosLayout.findViewById(R.id.notes_counter_left);
        
        _numberOfNotesIconRight = infosLayout.findViewById(R.id.icon_nb_notes_right);
        
        // bookmarkedIcon
        _bookmarkedIconRight = infosLayout.findViewById(R.id.icon_bookmarked_right);
        
        _notesCounterRight = (TextView) infosLayout.findViewById(R.id.notes_counter_right);

        _rootLayout.addView(_thumbImageView);
        _rootLayout.addView(infosLayout);
        
        // PageProgressionOverlayView
        _pageProgressionOverlayView = new PageProgressionOverlayView(getContext(), false);
        _pageProgressionOverlayView.setVisibility(View.INVISIBLE);
        _pageProgressionOverlayView.removeIndeterminateState();
        _pageProgressionOverlayView.resetProgressBar();
        // The starting margins put the overlay at the top-left of the padded content.
        // initPageProgressionOverlayView overwrites them once the thumbnail size is known.
        FrameLayout.LayoutParams overlayLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        overlayLayoutParams.setMargins(_paddingLR, _paddingTB, 0, 0);
        _pageProgressionOverlayView.setLayoutParams(overlayLayoutParams);

        addView(_rootLayout);
        // Added after the root layout so it draws on top of the thumbnail.
        addView(_pageProgressionOverlayView);
    }

    /**
     * Starts the loading of the thumbnail.
     */
    private Runnable resumeImageViewRunnable = new Runnable()
                                        {

                                            @Override
                                            public void run()
                                            {
                                                // The runnable is a single field instance so that
                                                // removeCallbacks in updateModel can find and drop a
                                                // pending load.
                                                resumeImageView();
                                            }
                                        };
    
    /**
     * Location 0 is the left page and location 1, when present, is the right page; at least one
     * location is required. With a single location the right markers are hidden. Bookmark icons
     * switch to INVISIBLE and keep their space, while note icons and counters switch to GONE.
     */
    private void addBookmarksIcons()
    {
        ReaderLocation[] locations = _model._page.getLocations();
        
        // show the bookmarkedIcon when it is bookmarked
        Object bookmark = _model._doc.getAnnotationsManager().getBookmark(locations[0]);
        if (bookmark != null)
        {
            _bookmarkedIconLeft.setVisibility(View.VISIBLE);
        }
        else
        {
            _bookmarkedIconLeft.setVisibility(View.INVISIBLE);
        }
        bookmark = locations.length > 1 ? _model._doc.getAnnotationsManager().getBookmark(locations[1]) : null;
        if (bookmark != null)
        {
            _bookmarkedIconRight.setVisibility(View.VISIBLE);
        }
        else
        {
            _bookmarkedIconRight.setVisibility(View.INVISIBLE);
        }
        
        // The counter shows the note count, for example "3" for three notes; a null or empty list
        // hides the marker.
        List<IAnnotation> notes = _model._doc.getAnnotationsManager().getNotes(locations[0]);
        // show the numberOfNotesIcon when there are notes
        if (notes != null && notes.size() > 0)
        {
            _numberOfNotesIconLeft.setVisibility(View.VISIBLE);
            _notesCounterLeft.setVisibility(View.VISIBLE);
            _notesCounterLeft.setText(Integer.toString(notes.size()));
        }
        else
        {
            _numberOfNotesIconLeft.setVisibility(View.GONE);
            _notesCounterLeft.setVisibility(View.GONE);
        }
        
        
        notes = locations.length > 1 ? _model._doc.getAnnotationsManager().getNotes(locations[1]) : null;
        // show the numberOfNotesIcon when there are notes
        if (notes != null && notes.size() > 0)
        {

            _numberOfNotesIconRight.setVisibility(View.VISIBLE);
            _notesCounterRight.setVisibility(View.VISIBLE);
            _notesCounterRight.setText(Integer.toString(notes.size()));
        }
        else
        {
            _notesCounterRight.setVisibility(View.GONE);
            _numberOfNotesIconRight.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the thumbnail of the current page asynchronously.
     */
    public void resumeImageView()
    {
        // Reads the current _model, so it loads whichever model was set last. It also replaces
        // _loadThumbnailAsyncTask, so the next updateModel cancels this task.
        List<String> imagesFilePath = SpreadHelper.splitString(_model._page.getThumbnailFilePath());

        // set the bitmap
        _loadThumbnailAsyncTask = new LoadThumbnailAsyncTask();
        // toArray yields an Object[], which is passed as the varargs parameters of
        // AsyncTask<Object, ...>.
        _loadThumbnailAsyncTask.execute(imagesFilePath.toArray());
    }

    /**
     * Inner class used to load thumbnails.
     */
    public class LoadThumbnailAsyncTask extends AsyncTask<Object, Void, Bitmap>
    {

        /**
         * Custom flag rather than AsyncTask cancellation. doInBackground ignores it, and it is
         * read only in onPostExecute.
         */
        private boolean _isCancelled = false;

        /**
         * {@inheritDoc}
         */
        @Override
        protected Bitmap doInBackground(Object... params)
        {
            // Each parameter is cast back to String; any other type throws ClassCastException.
            List<String> filesPath = new ArrayList<String>();
            for (int i = 0; i < params.length; i++)
            {
                filesPath.add((String) params[i]);
            }

            // Combines the page images into one bitmap limited to a height of 160 dp; a null
            // result leaves the placeholder in place.
            Bitmap concatBitmaps = SpreadHelper.concatBitmaps(filesPath, new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, Pixels.convertDipsToPixels(160), true));
            Bitmap result = null;
            if (concatBitmaps != null)
            {
                
                // Adds a SHADOW_PADDING shadow in black at alpha 192. Only the shadowed result is
                // returned, so the intermediate bitmap is recycled.
                result = BitmapUtils.addShadow(concatBitmaps, SHADOW_PADDING, Color.argb(192, 0, 0, 0));
                concatBitmaps.recycle();
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Bitmap currentBitmap)
        {
            // A task cancelled by a later updateModel must not overwrite the newer cell content,
            // so its bitmap is recycled instead.
            if (currentBitmap != null && !_isCancelled)
            {
                // Set the bitmap.
                _thumbImageView.setImageBitmap(currentBitmap);
                
                // Initialize the PageProgressionOverlayView
                initPageProgressionOverlayView(currentBitmap.getWidth(), currentBitmap.getHeight());
            }
            else if (currentBitmap != null)
            {
                // The task has been canceled so we release safety this bitmap.
                currentBitmap.recycle();
            }
        }

        /**
         * Set the canceled property to true.
         */
        public void setCancel()
        {
            _isCancelled = true;
        }
    };

    /**
     * Places the PageProgressionOverlayView over the displayed thumbnail, without its shadow, and shows it.
     * 
     * @param bmWidth
     * @param bmHeight
     */
    private void initPageProgressionOverlayView(float bmWidth, float bmHeight)
    {
        // w/h=bW/bH then w=bW/bH*h and h=bH/bW*w
        float imageViewWidth = _thumbImageView.getMeasuredWidth();
        float imageViewHeight = _thumbImageView.getMeasuredHeight();
        
        float widthWhenMatchHeight = bmWidth / bmHeight * imageViewHeight;
        float heightWhenMatchWidth = bmHeight / bmWidth * imageViewWidth;
        
        FrameLayout.LayoutParams layParams = (FrameLayout.LayoutParams) _pageProgressionOverlayView.getLayoutParams();
        
        if (heightWhenMatchWidth > imageViewHeight)
        {
            // height is matched
            float bmShadowPadding = SHADOW_PADDING * (widthWhenMatchHeight / bmWidth);
            
            layParams.width = (int) (widthWhenMatchHeight - bmShadowPadding + 1);
            layParams.height = (int) ((imageViewHeight - imageViewHeight / bmHeight * SHADOW_PADDING) + 1);
            layParams.topMargin = _paddingTB;
            layParams.leftMargin = (int) (_paddingLR + (imageViewWidth - widthWhenMatchHeight) / 2 + bmShadowPadding + 1);
        }
        else
        {
            // width is matched
            float bmShadowPadding = SHADOW_PADDING * (imageViewWidth / bmWidth);
            
            layParams.width = (int) (imageViewWidth - bmShadowPadding + 1);
            layParams.height = (int) ((heightWhenMatchWidth - heightWhenMatchWidth / bmHeight * SHADOW_PADDING) + 1);
            layParams.topMargin = (int) (_paddingTB + (imageViewHeight - heightWhenMatchWidth) / 2 + 1);
            layParams.leftMargin = (int) (_paddingLR + bmShadowPadding + 1);
        }

        _pageProgressionOverlayView.setLayoutParams(layParams);
        _pageProgressionOverlayView.requestLayout();
        _pageProgressionOverlayView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Makes a translucent dark placeholder 100 px wide with the page's aspect ratio: 600x800 gives
     * ratio 0.75 and height 133. Returns null when either dimension is not positive, which clears
     * the image view.
     */
    public static Bitmap createBitmapWait(Context context, int[] decodeBitmap)
    {
        Bitmap bitmapWait = null;
        
        if (decodeBitmap[0] > 0 && decodeBitmap[1] > 0)
        {
            float widthRatio = (float)decodeBitmap[0] / (float)decodeBitmap[1];
            int dstWidth = 100;
            int dstHeight = (int)(dstWidth / widthRatio);
            bitmapWait = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmapWait);
            canvas.drawColor(Color.argb(65, 16, 27, 35));
        }

        return bitmapWait;
    }

    /**
     * Each shared decorator is built only once, from the context of the first cell constructed.
     */
    private void createBookmarksImageDecorator()
    {
        if (sBookmark == null)
        {
            sBookmark = new BookmarksImageDecorator(getContext(), R.drawable.afdpreader_icon_bookmarked, R.drawable.afdpreader_icon_show_note, true, false);
        }
        if (sNote == null)
        {
            sNote = new BookmarksImageDecorator(getContext(), R.drawable.afdpreader_icon_bookmarked, R.drawable.afdpreader_icon_show_note, false, true);
        }
        if (sBookmarkAndNote == null)
        {
            sBookmarkAndNote = new BookmarksImageDecorator(getContext(), R.drawable.afdpreader_icon_bookmarked, R.drawable.afdpreader_icon_show_note, true, true);
        }
    }
    
    /**
     * Maps the two flags to one of the shared decorators; false and false returns null.
     */
    private BookmarksImageDecorator getBookmarksImageDecorator(boolean drawBookmark, boolean drawNote)
    {
        BookmarksImageDecorator bookmarksImageDecorator = null;
        if ((drawBookmark == true) && (drawNote == false))
        {
            bookmarksImageDecorator = sBookmark;
        }
        else if ((drawBookmark == false) && (drawNote == true))
        {
            bookmarksImageDecorator = sNote;
        }
        else if ((drawBookmark == true) && (drawNote == true))
        {
            bookmarksImageDecorator = sBookmarkAndNote;
        }
        
        return bookmarksImageDecorator;
    }
}
