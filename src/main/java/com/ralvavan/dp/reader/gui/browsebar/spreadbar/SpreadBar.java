/*
 * Implements a horizontal navigation bar that lets the reader drag a seek bar across the articles
 * of an AVEDocument. While the user drags, it shows a popup above the bar with a thumbnail, a page
 * label, bookmark and note indicators, and a progression overlay. Each progress change runs a
 * background size lookup, then a bitmap load that updates or shows the popup. Releasing the bar
 * navigates through the BrowseBarListener and dismisses the popup. When right-to-left reading is
 * enabled, every index passed between the seek bar and the listener is mirrored as max minus
 * progress.
 */
package com.ralvavan.dp.reader.gui.browsebar.spreadbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.engine.navigation.overlay.PageProgressionOverlayView;
import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.os.Task;

import java.util.List;

/**
 * A bar to navigate in an AVEDocument
 *
 */
public class SpreadBar extends BrowseBar implements SeekBar.OnSeekBarChangeListener,
        SpreadSeekBar.ThumbnailDataSource {

    /**
     * Created as a SpreadSeekBar but held as a SeekBar, so the subclass methods need casts. Its
     * progress runs in screen order, so in right-to-left mode article i sits at progress max - i.
     */
    private SeekBar _seekBar;

    /**
     * Takes two arguments, the formatted page label and the page count. A non-empty display format
     * from the listener replaces it the next time the label is refreshed.
     */
    private String _formatText;

    private FrameLayout _contentLayout;

    private TextView _infoNavTextView;

    private ImageView _bookmarkViewLeft;

    private ImageView _bookmarkViewRight;

    private View _notesContainerViewLeft;

    private View _notesContainerViewRight;

    private TextView _numberOfNotesTextViewLeft;

    private TextView _numberOfNotesTextViewRight;

    private PageProgressionOverlayView _pageProgressionOverlayView;

    private ImageView _thumbPopupImageView;

    private SpreadBarDescription _spreadBarDescription;

    private SpreadThumbPopup _spreadThumbPopup;

    /**
     * When true, article indices are mirrored and the previous and next arrow actions are swapped.
     */
    private boolean _RTL;

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so a bitmap load that
     * finishes outside a drag never opens the popup.
     */
    private boolean _popupShowable;

    private AVEDocument _document;

    private LinearLayout _content;

    /**
     * Width and height of the last thumbnail accepted by ThumbLoadingTask; it starts at 1x1.
     * updateOrShowThumbPopupPosition compares its ratio with the new thumbnail to decide whether
     * the open popup can be refilled in place.
     */
    private Constants.Size _lastThumbnailSize;
    /**
     * Progress value of the latest ThumbLoadingTask request, with -1 before any request. Results
     * for any other id are thrown away.
     */
    private int currentImgId=-1;

    /**
     * Pending thumbnail-size lookup; each progress change cancels it and starts a new one, and it
     * is reset to null once its result has been applied.
     */
    Task<Object, Constants.Size> _loadTumbSize = null;

    /**
     * Pending bitmap load that may open the popup; it is reset to null when its result has been
     * applied.
     */
    Task<Object, Bitmap> _loadThumbBitmap = null;

    /**
     * Instantiates a new spread bar.
     *
     * @param context             the context
     * @param spreadBarDescription the spread bar description
     */
    public SpreadBar(Context context, AVEDocument document, SpreadBarDescription spreadBarDescription, boolean rightToLeftReading) {
        super(context);
        _document = document;
        _RTL = rightToLeftReading;
        // initWithSpreadBarDescription runs before _formatText is set, so nothing during setup can
        // format the label.
        initWithSpreadBarDescription(spreadBarDescription);
        // The doubled percent signs survive the first format as positional placeholders, giving
        // "%1$s <page-of text> %2$d". For example, with label "12-13" and 40 pages, the label
        // reads "12-13", the page-of text, then "40".
        _formatText = String.format("%%1$s %s %%2$d",
                getResources().getString(R.string.afdpreadermodel_menubar_label_page_of));
    }

    /**
     * Inits the with spread bar description.
     *
     * @param spreadBarDescription the new spread bar description
     */
    private void initWithSpreadBarDescription(SpreadBarDescription spreadBarDescription) {
        setBackgroundColor(Color.BLACK);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Returning true consumes every touch that reaches the bar itself, so taps on its empty
        // areas do not fall through to the views behind it.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        _spreadBarDescription = spreadBarDescription;

        // A 1x1 ratio placeholder until ThumbLoadingTask records a real thumbnail size.
        _lastThumbnailSize = new Constants.Size(1,1);

        LinearLayout menubarPopup = new LinearLayout(getContext());
        menubarPopup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        menubarPopup.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        View menubarPopupInfos = inflater.inflate(R.layout.afdpreader_matrice_grid_item, null);

        _infoNavTextView = (TextView) menubarPopupInfos.findViewById(R.id.textview_nb_pages);
        _bookmarkViewLeft = (ImageView) menubarPopupInfos.findViewById(R.id.icon_bookmarked_left);
        _notesContainerViewLeft = menubarPopupInfos.findViewById(R.id.icon_nb_notes_left);
        _numberOfNotesTextViewLeft = (TextView) menubarPopupInfos.findViewById(R.id.notes_counter_left);
        _bookmarkViewRight = (ImageView) menubarPopupInfos.findViewById(R.id.icon_bookmarked_right);
        _notesContainerViewRight = menubarPopupInfos.findViewById(R.id.icon_nb_notes_right);
        _numberOfNotesTextViewRight = (TextView) menubarPopupInfos.findViewById(R.id.notes_counter_right);

        _infoNavTextView.setBackgroundColor(Color.TRANSPARENT);
        _infoNavTextView.setTextColor(Color.WHITE);
        _infoNavTextView.setTextSize(14f);
        _infoNavTextView.setTypeface(Typeface.DEFAULT_BOLD);
        _infoNavTextView.setSingleLine();
        _infoNavTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        _contentLayout = new FrameLayout(getContext());
        _contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        _thumbPopupImageView = new ImageView(getContext());
        // The thumbnail height is fixed to the description's popup size; updateThumbPopupImageView
        // may later shrink it.
        _thumbPopupImageView.setLayoutParams(
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        _spreadBarDescription.getPopUpSize(), Gravity.NO_GRAVITY));
        _thumbPopupImageView.setScaleType(ScaleType.CENTER);
        _contentLayout.addView(_thumbPopupImageView);

        menubarPopup.addView(menubarPopupInfos);
        menubarPopup.addView(_contentLayout);

        _pageProgressionOverlayView = new PageProgressionOverlayView(getContext(), false);
        LinearLayout.LayoutParams pageProgressionOverlayViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _pageProgressionOverlayView.setLayoutParams(pageProgressionOverlayViewLayoutParams);

        _spreadThumbPopup = new SpreadThumbPopup(getContext(), _spreadBarDescription.getPopUpSize());
        _spreadThumbPopup.setContentView(menubarPopup);
        _spreadThumbPopup.setContentView(_pageProgressionOverlayView);

        _content = new LinearLayout(getContext());
        _content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The default background is applied to the inner content row. The outer bar gets its own
        // color from setBackgroundMenuColor further down.
        if (_spreadBarDescription.useDefaultBackground()) {
            _content.setBackgroundResource(R.drawable.afdpreader_bg_menu_bar_v2);
        }

        _seekBar = new SpreadSeekBar(getContext(), _RTL);
        _seekBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Centers an 18dp track vertically in the bar height, rounded to the nearest pixel. For
        // example, with a 50dp bar at density 2: (100 - 36) / 2 = 32, plus 0.5, truncated to 32px
        // above and below.
        int seekbarPadding = (int) (((Pixels.convertDipsToPixels(_spreadBarDescription.getHeight()) - Pixels
                .convertDipsToPixels(18)) / 2f) + 0.5);
        _seekBar.setPadding(0, seekbarPadding, 0, seekbarPadding);
        ((SpreadSeekBar) _seekBar).initWithDescription(_spreadBarDescription);
        ((SpreadSeekBar) _seekBar).setDataSource(this);
        _seekBar.setIndeterminate(false);
        _seekBar.setProgress(0);
        _seekBar.setOnSeekBarChangeListener(this);

        // Without arrows or a full-screen button, a 60dp blank view fills the left slot. The right
        // side gets a matching blank view when there are no arrows.
        if (!_spreadBarDescription.useArrows() && !_spreadBarDescription.canUseFullScreen()) {
            View emptyLeftView = new View(getContext());
            emptyLeftView.setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(60),
                    ViewGroup.LayoutParams.MATCH_PARENT));

            _content.addView(emptyLeftView);
        }

        if (_spreadBarDescription.useArrows()) {
            ImageView leftSpreadArrow = new ImageView(getContext());
            leftSpreadArrow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            leftSpreadArrow.setAdjustViewBounds(true);
            leftSpreadArrow.setScaleType(ScaleType.CENTER_INSIDE);
            leftSpreadArrow.setImageResource(R.drawable.afdpreader_spread_bar_previous_arrow);
            leftSpreadArrow.setOnTouchListener(ButtonUtils.getFilterTouchListener());
            // In right-to-left mode the left arrow points forward, so it sends the next action
            // instead of previous.
            leftSpreadArrow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SpreadBar.this._browseBarListener != null) {
                        // -1: previous, -2: next
                        SpreadBar.this._browseBarListener.onMenuAction(SpreadBar.this,
                                _RTL ? -2 : -1, null);
                    }
                }
            });

            _content.addView(leftSpreadArrow);
        }

        if (_spreadBarDescription.canUseFullScreen()) {
            ImageView fullScreenButton = new ImageView(getContext());
            fullScreenButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            fullScreenButton.setAdjustViewBounds(true);
            fullScreenButton.setScaleType(ScaleType.FIT_CENTER);
            fullScreenButton.setImageResource(R.drawable.afdpreader_matrice_view_ic);
            fullScreenButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
            // Action code -10 asks the listener for the full-screen view, alongside the -1 and -2
            // arrow codes.
            fullScreenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_browseBarListener != null) {
                        _browseBarListener.onMenuAction(SpreadBar.this, -10,
                                null);
                    }
                }
            });

            _content.addView(fullScreenButton);
        }

        _content.addView(_seekBar);

        View rightSpreadArrowOrEmptyView;

        // Mirror of the left arrow: next in left-to-right mode and previous in right-to-left mode.
        if (_spreadBarDescription.useArrows()) {
            ImageView rightSpreadArrow = new ImageView(getContext());
            rightSpreadArrowOrEmptyView = rightSpreadArrow;
            rightSpreadArrow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            rightSpreadArrow.setAdjustViewBounds(true);
            rightSpreadArrow.setScaleType(ScaleType.CENTER_INSIDE);
            rightSpreadArrow.setImageResource(R.drawable.afdpreader_spread_bar_next_arrow);
            rightSpreadArrow.setOnTouchListener(ButtonUtils.getFilterTouchListener());
            rightSpreadArrow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SpreadBar.this._browseBarListener != null) {
                        SpreadBar.this._browseBarListener.onMenuAction(SpreadBar.this,
                                _RTL ? -1 : -2, null);
                    }
                }
            });
        } else {
            rightSpreadArrowOrEmptyView = new View(getContext());
            rightSpreadArrowOrEmptyView.setLayoutParams(new LinearLayout.LayoutParams(
                    Pixels.convertDipsToPixels(60), ViewGroup.LayoutParams.MATCH_PARENT));
        }

        _content.addView(rightSpreadArrowOrEmptyView);

        // Only the RGB parts of the configured color are used; setBackgroundMenuColor chooses the
        // alpha from the translucency flag.
        int bgColor = _spreadBarDescription.getColor();
        setBackgroundMenuColor(Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));

        addView(_content);
    }

    /**
     * change the image that is at the top of the seek bar with designated page or article number.
     *
     * @param progress progression
     * @param size size of the newly loaded thumb
     */
    private void updateBookmarkBarView(int progress, Constants.Size size) {
        // Requires a listener and a page with at least one location. locations[0] drives the left
        // indicators and the optional locations[1] drives the right ones, which covers a two-page
        // spread. The size parameter is not read.
        final Page page = _browseBarListener.getPage(_RTL ? _seekBar.getMax() - progress : progress, 0);

        final ReaderLocation[] locations = page.getLocations();

        final Object bookmark = _document.getAnnotationsManager().getBookmark(locations[0]);
        if (bookmark != null) {
            _bookmarkViewLeft.setVisibility(View.VISIBLE);
        } else {
            // Bookmark icons become INVISIBLE and keep their space, while the note counters
            // further down become GONE and collapse.
            _bookmarkViewLeft.setVisibility(View.INVISIBLE);
        }

        final Object bookmarkRight = locations.length > 1 ? _document.getAnnotationsManager().getBookmark(locations[1]) : null;
        if (bookmarkRight != null) {
            _bookmarkViewRight.setVisibility(View.VISIBLE);
        } else {
            _bookmarkViewRight.setVisibility(View.INVISIBLE);
        }

        final List<IAnnotation> notesLeft = _document.getAnnotationsManager().getNotes(locations[0]);
        if (notesLeft != null && notesLeft.size() > 0) {
            _notesContainerViewLeft.setVisibility(View.VISIBLE);
            _numberOfNotesTextViewLeft.setText(Integer.toString(notesLeft.size()));
        } else {
            _notesContainerViewLeft.setVisibility(View.GONE);
        }

        final List<IAnnotation> notesRight = locations.length > 1 ? _document.getAnnotationsManager().getNotes(locations[1]) : null;
        if (notesRight != null && notesRight.size() > 0) {
            _notesContainerViewRight.setVisibility(View.VISIBLE);
            _numberOfNotesTextViewRight.setText(Integer.toString(notesRight.size()));
        } else {
            _notesContainerViewRight.setVisibility(View.GONE);
        }
    }

    /**
     * change the top text of the seek bar with designated page or article number.
     *
     * @param progress progression
     */
    private void updateInfoNavTextView(int progress) {
        // Mirrors the progress so the label names the article under the thumb, not its screen
        // position. For example, with max 9 in right-to-left mode, progress 2 labels article 7.
        String spped = _browseBarListener.getFormatedPageIndex(_RTL ? _seekBar.getMax() - progress : progress);

        String displayFormat = _browseBarListener.getDisplayFormat();
        // A non-empty format from the listener is kept in _formatText and stays in use even if a
        // later call returns an empty one.
        if (!TextUtils.isEmpty(displayFormat)) {
            _formatText = displayFormat;
        }

        int nbPages = _browseBarListener.getNumberOfPages();
        String.format(_formatText, spped, nbPages);

        _infoNavTextView.setText(String.format(_formatText, spped, nbPages));
    }


    /**
     * show the newly loaded thumb in the top image that is the seek bar with designated page or article number.
     *
     * @param seekBar the seek bar
     */
    private void updateOrShowThumbPopupPosition(final SeekBar seekBar, int idImg, final int maxSize, final Constants.Size size) {

        // No popup work is done while the bar is detached or its parent is hidden.
        if (getParent() == null || ((View) getParent()).getVisibility() != View.VISIBLE) {
            return;
        }
        // The open popup is refilled in place only when the new thumbnail has a ratio similar to
        // _lastThumbnailSize. Otherwise the bitmap is reloaded through the Task path below, which
        // may reopen the popup.
        if (_spreadThumbPopup.isShowing() && !(_lastThumbnailSize!=null&& !size.hasSimilarRatio(_lastThumbnailSize))){
            // Recording the id first lets ThumbLoadingTask drop any earlier request that finishes
            // later.
            currentImgId =idImg;
            new ThumbLoadingTask().execute(idImg);

            _spreadThumbPopup.updatePosition();
            return;
        }

        // Asks the previous bitmap load to cancel so that a slow earlier result does not overwrite
        // the newer one.
        if (_loadThumbBitmap != null) {
            _loadThumbBitmap.cancel();
        }

        _loadThumbBitmap = new Task<Object, Bitmap>(null) {
            @Override
            public Bitmap doInBackground() {
                // Reads the seek bar's progress when the background work runs, not the progress
                // that started it, so a fast drag loads the latest position.
                Bitmap imageBitmap = _browseBarListener.getThumbnailBitmap(_RTL ? seekBar.getMax()
                        - seekBar.getProgress() : seekBar.getProgress(), maxSize);

                return imageBitmap;
            }

            @Override
            public void postExecute(Bitmap result) {
                _thumbPopupImageView.setImageBitmap(result);

                // The popup opens only if it is closed, the parent is still visible and a drag is
                // in progress.
                if (!_spreadThumbPopup.isShowing() && getParent() != null
                        && ((View) getParent()).getVisibility() == View.VISIBLE) {

                    if (_popupShowable) {
                        _spreadThumbPopup.show(seekBar);
                    }
                }
                _spreadThumbPopup.updatePosition();

                _loadThumbBitmap = null;
            }
        }.executeOnExecutor(Executors.getShortTaskExecutor());
    }

    /**
     * show the page progression that is at the bottom of the seek bar with designated page or article number.
     *
     * @param width  the width
     * @param height the height
     * @param page   the page of the article used to update the progression indicator
     */
    private void updateProgressionOverlayView(int width, int height, Page page) {
        // Resizes the overlay to the given width and height after handing it the page model.
        _pageProgressionOverlayView.setModel(page);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) _pageProgressionOverlayView
                .getLayoutParams();

        layoutParams.width = width;
        layoutParams.height = height;
        _pageProgressionOverlayView.setLayoutParams(layoutParams);
    }

    /**
     * ajust to the maximal height or width the top image inside the seek bar depending on screen ration
     *
     * @param seekBar The seek bar
     * @param size    size of the newly loaded thumb
     */
    private void updateThumbPopupImageView(SeekBar seekBar, Constants.Size size) {
        // The vertical limit leaves room for four bar heights plus a 20px margin. For example, a
        // 1920px-high display with a 50dp bar at density 3 gives 1920 - 600 - 20 = 1300.
        final int heightLimit = DeviceUtils.getDisplaySize(getContext()).y
                - Pixels.convertDipsToPixels(_spreadBarDescription.getHeight()) * 4 - /*margin*/ 20;
        int widthLimit = DeviceUtils.getDisplaySize(getContext()).x - 20/*margin*/;
        // The popup size only ever shrinks here. It is clamped, and the image view's layout is
        // rebuilt so the new height takes effect.
        if (_spreadBarDescription.getPopUpSize() > heightLimit) {
            _spreadBarDescription.setPopUpSize(heightLimit);
            _thumbPopupImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    _spreadBarDescription.getPopUpSize(), Gravity.NO_GRAVITY));
        }
        if(size!=null){
            // A thumbnail wider than the screen minus 20px lowers the popup height, keeping its
            // aspect ratio. For example, a 1200x800 thumb on a 1080px-wide screen gives a limit of
            // 1060, coeff 1.5 and a height of (1060 / 1.5 + 0.5) = 707. Only the description
            // changes here, not the image view.
            if(size.width > widthLimit){
                double coeff = size.width * 1d/size.height;
                int newHieght = (int)((1d*widthLimit /coeff)+0.5);
                _spreadBarDescription.setPopUpSize(newHieght);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ralvavan.dp.reader.gui.browsebar.BrowseBar#dismissPopup()
     */
    @Override
    public void dismissPopup() {
        // Can be called before or after the popup exists; a popup that is missing or already
        // hidden is left alone.
        if (_spreadThumbPopup != null && _spreadThumbPopup.isShowing()) {
            _spreadThumbPopup.dismiss();
        }
    }

    /**
     * Gets the format text.
     *
     * @return the format text
     */
    public String getFormatText() {
        return _formatText;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadSeekBar.ThumbnailDataSource#getThumb(int, float)
     */
    @Override
    public Bitmap getThumb(int index, float maxSize) {
        // Returns null until a listener is set. Otherwise it returns the listener's bitmap for the
        // mirrored index.
        if (_browseBarListener != null) {
            return _browseBarListener.getThumbnailBitmap(_RTL ? _seekBar.getMax() - index : index, maxSize);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadSeekBar.ThumbnailDataSource#isAtArticle(int)
     */
    @Override
    public void isAtArticle(int index) {
        // The index is an article index, so it is mirrored back to a screen progress in
        // right-to-left mode.
        _seekBar.setProgress(_RTL ? _seekBar.getMax() - index : index);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Called for every progress change, whether from the user or from code, and requires a
        // listener to be set. The listener gets the mirrored article index at once, while the
        // popup update waits for the background size lookup.
        _browseBarListener.onSeekChanged(_RTL ? seekBar.getMax() - progress : progress);

        if (_loadTumbSize != null) {
            _loadTumbSize.cancel();
        }
        _loadTumbSize = new Task<Object, Constants.Size>(null) {
            @Override
            public Constants.Size doInBackground() {
                // A lookup cancelled before it starts skips the size query and yields null.
                if (!isCancelled()) {
                    Constants.Size imageSize = _browseBarListener.getThumbnailBitmapSize(_RTL ? seekBar.getMax()
                            - seekBar.getProgress() : seekBar.getProgress(), _spreadBarDescription.getPopUpSize());
                    return imageSize;
                } else {
                    return null;
                }
            }

            @Override
            public void postExecute(Constants.Size size) {
                // Any NullPointerException in this UI update is caught and printed, so a missing
                // view or result only skips the rest of the update.
                try {
                    updateThumbPopupImageView(seekBar, size);
                    // The label, indicators and popup change only for user drags and when the
                    // description enables the popup. Programmatic moves only clamp the popup size
                    // and may refresh the thumb.
                    if (fromUser && _spreadBarDescription.usePopup()) {
                        updateInfoNavTextView(progress);
                        if (size != null && !isCancelled()) {
                            Page page = _browseBarListener.getPage(_RTL ? seekBar.getMax() - progress : progress, 0);
                            updateBookmarkBarView(progress, size);
                            // The overlay covers the thumbnail plus the label height above it. For
                            // example, a 300x400 thumb under a 40px label gives 300x440.
                            updateProgressionOverlayView(
                                    (int) size.width,
                                    (int) size.height + _infoNavTextView.getMeasuredHeight(),
                                    page);
                            updateOrShowThumbPopupPosition(seekBar, progress,
                                    _spreadBarDescription.getPopUpSize(), size);
                        }
                    }
                    // In paint mode 0 the seek bar redraws its thumb after every change, including
                    // programmatic ones.
                    if (_spreadBarDescription.getPaintMode() == 0) {
                        ((SpreadSeekBar) _seekBar).updateThumb();
                    }
                    _loadTumbSize = null;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(Executors.getShortTaskExecutor());
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Opens the window in which a finished bitmap load may show the popup.
        _popupShowable = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (_browseBarListener != null) {
            // Navigation happens only when the finger lifts, using the final mirrored index.
            // During the drag the listener only receives onSeekChanged.
            _browseBarListener.goToArticle(_RTL ? seekBar.getMax() - seekBar.getProgress() : seekBar
                    .getProgress());
        }

        // The flag is cleared before dismissing, so a load that finishes afterwards cannot reopen
        // the popup. Any pending bitmap work is then cancelled.
        _popupShowable = false;
        _spreadThumbPopup.dismiss();

        if (_loadThumbBitmap != null) {
            _loadThumbBitmap.cancelAll();
        }

    }

    /**
     * Sets the background menu color.
     *
     * @param red   the red
     * @param green the green
     * @param blue  the blue
     */
    public void setBackgroundMenuColor(int red, int green, int blue) {
        // Translucent bars use alpha 192 of 255, about 75 percent opaque; other bars are fully
        // opaque.
        setBackgroundColor(Color.argb(_spreadBarDescription.isTranslucent() ? 192 : 255, red, green, blue));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ralvavan.dp.reader.gui.browsebar.BrowseBar#setBrowseBarListener (com.ralvavan.dp.reader.gui.browsebar.BrowseBar.BrowseBarListener)
     */
    @Override
    public void setBrowseBarListener(BrowseBarListener listener) {
        super.setBrowseBarListener(listener);

        // Progress runs from 0 to the article count minus 1; for example, 20 articles give
        // progress 0 to 19. The listener must not be null, since it is read right away.
        _seekBar.setMax(_browseBarListener.getNumberOfArticles() - 1);

        // Custom page names, when the listener provides them, replace the plain numeric labels
        // shown by the seek bar.
        if (listener.getPagesNames() == null) {
            ((SpreadSeekBar) _seekBar).setMaxDisplay(listener.getNumberOfPages());
        } else {
            ((SpreadSeekBar) _seekBar).setDisplayNames(_browseBarListener.getPagesNames());
        }
    }

    /**
     * Sets the format text.
     *
     * @param formatText the new format text
     */
    public void setFormatText(String formatText) {
        _formatText = formatText;
    }

    /**
     * Loads the thumbnail for one progress value off the UI thread, used to refresh an already
     * open popup. Its id is compared with currentImgId so that only the latest request updates the
     * image and _lastThumbnailSize.
     */
    public class ThumbLoadingTask extends AsyncTask<Integer, Void, Bitmap> {

        Integer imgId=-1;

        @Override
        protected Bitmap doInBackground(Integer... id) {
            // The popup size is read when the task runs, so it already includes any clamp from
            // updateThumbPopupImageView.
            int maxSize = _spreadBarDescription.getPopUpSize();
            imgId = id[0];
            return _browseBarListener.getThumbnailBitmap(_RTL ? _seekBar.getMax() - id[0] : id[0], maxSize);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The Integer is unboxed for this comparison, so equal progress values match.
            if (imgId == currentImgId) {
                _lastThumbnailSize.height = bitmap.getHeight();
                _lastThumbnailSize.width = bitmap.getWidth();
                _thumbPopupImageView.setImageBitmap(bitmap);
            } else {
                // A stale bitmap is recycled because this task is its only user.
                bitmap.recycle();
            }
            super.onPostExecute(bitmap);
        }
    }

}
