package com.ralvavan.dp.reader.gallery.fullscreen;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.dp.reader.gallery.GalleryNavigationBar;
import com.ralvavan.dp.reader.gallery.GalleryNavigationBarListener;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.imagescollection.ImagesCollectionAdapter;
import com.ralvavan.dp.reader.layoutelements.imagescollection.ImagesCollectionItem;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.exception.AQReportableActivity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display a Gallery Fullscreen
 */
public class LEImageListFullScreenActivity extends AQReportableActivity implements OnPagerChangeListener,
        PropertyChangeListener, GalleryNavigationBarListener {

    /** The intent's extra id to define the index of the current image in fullscreen */
    public static final String EXTRA_CURRENT_IMAGE = "ExtraDiaporamaIndex";

    /** The intent's extra id to define the showed gallery */
    public static final String EXTRA_GALLERY = "ExtraGalleryDescription";

    /** The intent's extra id to define the index of the current image in gallery */
    public static final String EXTRA_GALLERY_POSITION = "ExtraGalleryPosition";

    // The Gallery
    private AVEGallery _aveGallery;

    // Layout Element ImageDescriptions List
    private List<LEImageDescription> _layoutElementImageDesc;

    // The current Image position in the Gallery
    private int _extraImagesCollectionIndex;

    /**
     * The image identifier last read from ExtraDiaporamaIndex. The controller resolves it to a
     * collection index.
     */
    private String _imageDisplay;

    /**
     * Set only in the onCreate branch that reads the gallery from the intent.
     */
    private int _actionPosition;

    private Handler _handler;

    // The Acivity Pager
    private Pager _pager;

    // The Pager Adapter
    private ImagesCollectionAdapter _pagerAdapter;

    // The current ImageCollectionItem
    private ImagesCollectionItem _currentImagesColItem;

    // The event Well
    private EventWellLayout _eventWell;

    /**
     * Counts the first Loaded event seen by propertyChange. The counter never goes past 1.
     */
    private int _countLayoutElementLoaded = 0;

    /**
     * Check if the Action Intent is different that the current Action In the
     * activity.<br/>
     * If the Action was Updated, then set the data.
     */
    private boolean testIntentAction() {
        // The controller is used without a null check, so it must exist whenever the intent
        // carries ExtraDiaporamaIndex. This runs after the onCreate branches, so a new identifier
        // overrides the index chosen there.
        Intent intent = getIntent();
        // si c'est différents des actions précédentes faire les affectations.
        // si ce n'est pas le cas ne rien faire.
        if (intent.getStringExtra("ExtraDiaporamaIndex") != null
                && _imageDisplay != intent.getStringExtra("ExtraDiaporamaIndex")) {
            _imageDisplay = intent.getStringExtra("ExtraDiaporamaIndex");
            _extraImagesCollectionIndex = GalleryControler.getInstance().getPositionOf(_imageDisplay);
            GalleryControler.getInstance().setItemPosition(_extraImagesCollectionIndex);
            return true;
        }
        return false;
    }

    /**
     * Create the UI
     */
    protected void buildUI() {
        FrameLayout contentView = new FrameLayout(this);
        // Transparent window and content background
        Drawable colorTheme = new ColorDrawable(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(colorTheme);

        contentView.setBackgroundColor(Color.TRANSPARENT);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        _eventWell = new EventWellLayout(this);
        _eventWell.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        _pager = new Pager(this, AVEDocument.NavigationModeType.SCROLL);
        _pager.addEffect(EffectDecorator.EffectType.ELLASTIC);
        _pager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        _pager.addOnPagerChangeListener(this);
        // A double tap behaves like the gallery button. A single tap toggles the navigation bar.
        _pager.setActionOnDoubleClick(_finishActivityRunnable);
        _pager.setActionOnClick(changeNavigationBarVisibility);
        // _aveGallery is non-null here: buildUI runs only with a non-empty list, and every branch
        // that fills the list reads it from _aveGallery.
        _pager.setBackgroundColor(_aveGallery.getGalleryDescription().getFullScreenBackgroundColor());

        _pagerAdapter = new ImagesCollectionAdapter(this, _layoutElementImageDesc,
                LEImage.LEImageType.PanZoom, true);
        _pagerAdapter.setOffsetForCaption(-1);
        // The start image is shown without the adapter's first animation. The jump to it is posted
        // at the end of onCreate.
        _pagerAdapter.setDisableFirstAnimation(_extraImagesCollectionIndex);
        _pager.setAdapter(_pagerAdapter, false);

        _eventWell.addViewToReceiveEvents(_pager.getPagerLayoutEventWell());

        _navigationBar = new GalleryNavigationBar(this, _aveGallery, 1);
        // The bar starts hidden, which matches _isVisible starting false.
        _navigationBar.setVisibility(View.INVISIBLE);
        _navigationBar.setListener(this);

        contentView.addView(_pager);
        contentView.addView(_eventWell);
        // The bar is added last, so it is drawn and touched above the pager and the event well.
        contentView.addView(_navigationBar);

        setContentView(contentView);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation becomes a fade-out. This applies to every finish, including those
        // from the quit and gallery buttons.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Callback when the current image change in the pager
     */
    @Override
    public void isAtIndex(Pager pager, int index, ITouchEventWell touchEventWell) {
        if (_currentImagesColItem != null && _currentImagesColItem.getLEImage() != null) {
            _eventWell.removeViewToReceiveEvents(_currentImagesColItem.getPanZoomImageViewEventWell());
        }

        // Update current pager position
        _currentImagesColItem = (ImagesCollectionItem) pager.getCurrentLayoutPager();

        if (_currentImagesColItem != null) {
            _eventWell.addViewToReceiveEvents(_currentImagesColItem.getPanZoomImageViewEventWell());
            GalleryControler.getInstance().setItemPosition(_currentImagesColItem.getPagerIndex());
        }
    }

    @Override
    public void onBackPressed() {
        // quit the gallery after a back button
        GalleryControler.getInstance().quitGallery();
        overridePendingTransition(0, android.R.anim.fade_out);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _layoutElementImageDesc = new ArrayList<LEImageDescription>();

        _handler = SafeHandler.getInstance().createHandler();

        // get if available the intent of the activity
        Intent intent = getIntent();

        if (GalleryControler.getInstance() != null) {
            _aveGallery = GalleryControler.getInstance().getGallery();
            // A missing EXTRA_GALLERY_POSITION reads as -1 and falls back to the controller's
            // stored position. For the same reason, an explicit -1 cannot be requested.
            _extraImagesCollectionIndex = intent.getIntExtra(EXTRA_GALLERY_POSITION, -1) == -1 ? GalleryControler
                    .getInstance().getItemPosition() : intent.getIntExtra(EXTRA_GALLERY_POSITION, -1);
            _layoutElementImageDesc.addAll(_aveGallery.getImageCollection());
        } else if (intent != null && intent.getExtras() != null) {
            _aveGallery = (AVEGallery) intent.getSerializableExtra(EXTRA_GALLERY);
            if (_aveGallery != null) {
                _imageDisplay = intent.getStringExtra(EXTRA_CURRENT_IMAGE);
                // This branch runs only when the no-argument getInstance returned null, so the
                // controller is obtained with this gallery.
                _actionPosition = (GalleryControler.getInstance(this, _aveGallery)).getPositionOf(_imageDisplay);
                _layoutElementImageDesc.addAll(_aveGallery.getImageCollection());
                _extraImagesCollectionIndex = _actionPosition;
                // The collection is sorted by the first sort type the controller offers.
                GalleryControler.getInstance(this, _aveGallery).sortBy(
                        GalleryControler.getInstance(this, _aveGallery).getSortType()[0]);
            }
        }

        // test if there is an Action Intent for the Gallery
        testIntentAction();

        // if there is no images to show quit the Gallery activity
        if (_layoutElementImageDesc.size() == 0) {
            // When the collection is empty, the screen quits before buildUI. The return also skips
            // the status lookup and the posted jump, both of which index the list. Otherwise
            // _extraImagesCollectionIndex must lie within the list.
            if (GalleryControler.getInstance() != null) {
                GalleryControler.getInstance().quitGallery();
            }
            finish();
            return;
        } else {
            // create the UI
            buildUI();
        }

        // request the status of the image displayed
        _layoutElementImageDesc.get(_extraImagesCollectionIndex).getStatus().addPropertyChangeListener(this);

        // post a task to set up the position of the gallery
        _handler.post(new Runnable() {

            @Override
            public void run() {
                // The jump is posted so it runs after onCreate returns and the content view has
                // been set.
                _pager.goToArticle(_extraImagesCollectionIndex, false);
            }
        });

    }

    @Override
    protected void onDestroy() {
        if (_pager != null) {
            // The pager exists only when onCreate went on to add this listener to the gallery's image.
            _layoutElementImageDesc.get(_extraImagesCollectionIndex).getStatus().removePropertyChangeListener(this);

            // Each ImagesCollectionItem still attached to the pager is destroyed before the
            // activity is torn down. Other child views are left as they are.
            for (int i = 0, size = _pager.getChildCount(); i < size; i++) {
                View view = _pager.getChildAt(i);
                if (view instanceof ImagesCollectionItem) {
                    ImagesCollectionItem item = (ImagesCollectionItem) view;
                    item.destroy();
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public void onDetailButtonPressed() {
        // The detail screen opens with a fade-in. The controller is told the gallery is not being
        // quit, so leaving here does not end it.
        startActivityForResult(new Intent(this, GalleryDetailActivity.class), 1);
        overridePendingTransition(android.R.anim.fade_in, 0);
        // just out of the gallery
        GalleryControler.getInstance().notQuitGallery();
    }

    @Override
    public void onFullscreenButtonPressed() {
        // Nothing to do
    }

    @Override
    public void onGalleryButtonPressed() {
        // If the gallery activity is not running, it is started with the resume flag and marked as
        // running. Otherwise this screen only finishes.
        if (!GalleryControler.getInstance().isGalleryActivityRun()) {
            // resume the gallery activity previous
            GalleryActivity._sResumeFromActivity = true;
            startActivity(new Intent(this, GalleryActivity.class));
            GalleryControler.getInstance().galleryActivityRun();
        } else {
            GalleryControler.getInstance().notQuitGallery();
            // finish the activity
            overridePendingTransition(android.R.anim.fade_in, 0);
            finish();
        }
    }

    /**
     * quit the Gallery activity
     */
    @Override
    public void onQuitButtonPressed() {
        GalleryControler.getInstance().quitGallery();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        _navigationBar.setVisibility(View.INVISIBLE);
        _isVisible = false;

    }

    /**
     * Special Background for the Activity when the image is loaded
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the second and later Loaded events apply the colour. For example, the first event
        // moves the counter from 0 to 1 and changes nothing, and the second event sets the pager
        // background.
        if (evt.getNewValue() == Status.LoadState.Loaded) {
            if (_countLayoutElementLoaded > 0) {
                _pager.setBackgroundColor(_aveGallery.getGalleryDescription().getFullScreenBackgroundColor());
            } else {
                _countLayoutElementLoaded++;
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every activity started from here opens with a fade-in and no exit animation for this
        // one.
        overridePendingTransition(android.R.anim.fade_in, 0);
    }

    private boolean _isVisible = false;

    /** The navigation bar */
    private GalleryNavigationBar _navigationBar;

    /**
     * This runnable finish the current activity
     */
    private Runnable _finishActivityRunnable = new Runnable() {

        @Override
        public void run() {
            onGalleryButtonPressed();
        }
    };

    /**
     * This runnable change the visibility of the navigation bar
     */
    private Runnable changeNavigationBarVisibility = new Runnable() {

        @Override
        public void run() {
            // Flips the bar between visible and invisible, keeping _isVisible equal to the state
            // just set.
            if (_isVisible) {
                _navigationBar.setVisibility(View.INVISIBLE);
                _isVisible = false;
            } else {
                _navigationBar.setVisibility(View.VISIBLE);
                _isVisible = true;
            }
        }
    };
}
