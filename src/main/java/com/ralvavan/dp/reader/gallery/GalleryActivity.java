/*
 * Builds and drives a gallery browser screen: a horizontal strip of image cells, a group strip
 * laid over its bottom edge, and a bottom bar with a sort spinner and a slider, all below a
 * navigation bar. The shared GalleryControler singleton holds the state that this screen and its
 * child screens all read: the gallery, the current item position, grouping, sorting and the quit
 * flag. onCreate must build the image strip before the group strip, because the group strip is
 * linked to the image strip and placed inside its container. Opening an image animates a copy of
 * its bitmap from its cell to target bounds, then starts the detail or fullscreen activity for a
 * result. When that child returns, onActivityResult and onResume either restore and resynchronise
 * the strips, or finish this screen if the controller says the gallery was quit.
 */
package com.ralvavan.dp.reader.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryDescription;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.animation.ViewBoundsAnimation;
import com.ralvavan.utils.exception.AQReportableActivity;
import com.ralvavan.utils.widgets.SeekBarView;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * One instance listens to the sort spinner, the slider, the image strip's selection changes, the
 * image cells and the navigation bar, so all user input comes back into the methods below.
 */
public class GalleryActivity extends AQReportableActivity implements AdapterView.OnItemSelectedListener , SeekBar.OnSeekBarChangeListener, GalleryAbsSpinner.OnItemSelectedChangeListener , GalleryItemListener , GalleryNavigationBarListener{

    /**
     * Intent key for a serialized AVEGallery, read in onCreate only when
     * GalleryControler.getInstance() returns null.
     */
    public static final String EXTRA_GALLERY = "ExtraGallery";
    /**
     * Intent key for an image path string that testIntentAction turns into a controller position.
     */
    public static final String EXTRA_CURRENT_IMAGE = "ExtraCurrentImage";

    // true si la dernière activité demandée est la GalleryDetailActivity, false pour la Fullscreen
    private boolean _detailActivityIsLastOpen = false;
    // Layouts
    private LinearLayout _subContentLayout, _imageLayout ,_typeSortContainer;
    private RelativeLayout _bottomBarContainer;
    private FrameLayout _contentLayout,_listViewContainer;

    // HorizontalListView des groupes et des images
    private GalleryAbsSpinner _groupHorizontalListView, _imagesHorizontalListView;

    // Les adapter pour les listes
    private AFGenAdapter<String> _groupHLVAdapter;
    private GalleryImageAdapter _horizontalLVAdapter;
    private SeekBarView _slider;
    private GalleryNavigationBar _navigationBar;
    private ImageView _imageAnimated;
    /**
     * Passed to both strips as their fling deceleration coefficient, so the two lists slow down
     * alike while they dispatch scroll to each other.
     */
    private static final float VELOCITY_COEF = 0.7f;
    /**
     * _progressPrec is the last slider value applied, so a user drag scrolls by the difference
     * from it; _positionSpinner is the last sort index applied and starts at 0.
     */
    private int _progressPrec, _positionSpinner;
    /**
     * Last path taken from EXTRA_CURRENT_IMAGE by testIntentAction.
     */
    private String _imageDisplay;
    private AVEGallery _gallery;
    private AVEGalleryDescription _galleryDescription;
    private Spinner _spinnerSort;
    /**
     * Position of that path in the controller's list, also pushed to the controller as its item
     * position.
     */
    private int _actionPosition;
    /**
     * Screen size in pixels, refreshed by initDisplaySizes; these are static, so every instance of
     * this activity reads the same values.
     */
    private static int _swidthDisplay = 0;
    private static int _sheightDisplay = 0;
    /**
     * Set when an open animation starts and cleared only in onActivityResult; while set, it blocks
     * a second open and stops selection changes from moving the slider.
     */
    private boolean _isActivityChangeAnimationRun;
    /**
     * Public static flag set by onActivityResult when this screen comes back from a child screen;
     * the next onResume reads it to reselect the current image, then clears it.
     */
    public static boolean _sResumeFromActivity = false;

    /**
     * Creates the group strip and lays it over the bottom of _listViewContainer; it uses
     * _listViewContainer and _imagesHorizontalListView from buildHorizontalListView, so it must
     * run after that method.
     */
    private void buildGroupHorizontalListView(){

        initDisplaySizes();

        // Initiate the group listView
        _groupHorizontalListView = new GalleryAbsSpinner(this);
        // Set the animation class for the group list
        _groupHorizontalListView.setAnimationClass(GalleryItemGroupAnimation.class);
        // Set the listView layout parameters
        FrameLayout.LayoutParams groupLVlayoutParams = new FrameLayout.LayoutParams(_swidthDisplay, _gallery.getGalleryDescription().getGroupsHeight());
        // The top margin puts the strip's bottom edge at the bottom of the container: container
        // height (screen minus 40 dp and 60 dp) minus the strip height. With a 1200 px screen, 40
        // dp = 80 px, 60 dp = 120 px and a groups height of 100, the margin is 1200 - 200 - 100 =
        // 900.
        groupLVlayoutParams.setMargins(0, _sheightDisplay - ( Pixels.convertDipsToPixels(40) + Pixels.convertDipsToPixels(60) ) - _gallery.getGalleryDescription().getGroupsHeight() , 0, 0);
        groupLVlayoutParams.gravity = Gravity.NO_GRAVITY;
        _groupHorizontalListView.setLayoutParams(groupLVlayoutParams);
        // Spacing between items is 0 in a group list
        _groupHorizontalListView.setSpacing(0);
        // Nothing to scroll / Nothing to center item
        _groupHorizontalListView.setAutoScrollActivate(false);
        // This is a horizontal list view
        _groupHorizontalListView.setGalleryType(GalleryAbsSpinner.HORIZONTAL_LIST_VIEW);
        // The Adapter and the item's class for a group list
        _groupHLVAdapter = new AFGenAdapter<String>(this, GalleryControler.getInstance().getGroups(), GroupGalleryItem.class);
        // Set the adapter
        _groupHorizontalListView.setAdapter(_groupHLVAdapter);
        // Center title in a group list
        _groupHorizontalListView.setGravity(Gravity.CENTER_VERTICAL);
        // For a group list this boolean must be set to false
        _groupHorizontalListView.setCenterItemSelected(false);
        _groupHorizontalListView.setFadingEdgeLength(0);
        // Dispatch the image list scroll to the group list
        _imagesHorizontalListView.addViewToDispatchScroll(_groupHorizontalListView);
        // Dispatch the group list scroll to the image list
        _groupHorizontalListView.addViewToDispatchScroll(_imagesHorizontalListView);
        // Velocity slow down
        _groupHorizontalListView.setVelocityDecelerationCoeficiant(VELOCITY_COEF);
        // Only simple tap
        _groupHorizontalListView.setDoubleTapListenerEnable(false);

        // Added after _imageLayout, so in this FrameLayout the group strip draws on top of the
        // image strip wherever they overlap.
        _listViewContainer.addView(_groupHorizontalListView);
        // Traitements onCreate
        // On récupère la valeur du group à scroller
        int currentImagePosition = GalleryControler.getInstance().getItemPosition();
        // The group holding the current image, plus the offset into that group, lets the group
        // strip start where the image selected in buildHorizontalListView sits.
        int groupPositionToScroll = GalleryControler.getInstance().getGroupPosition(currentImagePosition);
        // On scroll à la position du group
        _groupHorizontalListView.setSelection(groupPositionToScroll,
                // On calcul la distance qu'il faut scroller pour arriver à la valeur currentImage
                GalleryControler.getInstance().getDistanceToSroll(groupPositionToScroll, currentImagePosition),
                true);
    }
    /**
     * Creates _listViewContainer and the image strip inside _imageLayout, backs the strip with the
     * gallery's images with this activity as cell listener, and selects the controller's current
     * item.
     */
    private void buildHorizontalListView(){
        // Set the activity background to the fullscreen background color
        ColorDrawable black = new ColorDrawable(_gallery.getGalleryDescription().getFullScreenBackgroundColor());
        // The window behind every view takes the fullscreen background color, which shows wherever
        // _subContentLayout is faded out.
        getWindow().setBackgroundDrawable(black);

        // The listView container
        initDisplaySizes();

        _listViewContainer = new FrameLayout(this);
        // Height is the screen minus 40 dp and 60 dp; the 60 dp equals the bottom bar height set
        // in buildSpinner.
        _listViewContainer.setLayoutParams(new ViewGroup.LayoutParams(_swidthDisplay,(_sheightDisplay-(Pixels.convertDipsToPixels(40) + Pixels.convertDipsToPixels(60)))));

        // Linear layout that contain image lv
        _imageLayout = new LinearLayout(this);
        _imageLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        _imageLayout.setGravity(Gravity.TOP);
        ((FrameLayout.LayoutParams)_imageLayout.getLayoutParams()).setMargins(0,Pixels.convertDipsToPixels(7), 0, 0);

        // ImageListView
        _imagesHorizontalListView = new GalleryAbsSpinner(this);
        // Height is the container height plus twice the cell shadow, minus the group strip height
        // and a plain 7, so the strip ends where the group overlay begins. For a 1000 px
        // container, a shadow of 10 and groups of 100: 1000 + 20 - 100 - 7 = 913.
        _imagesHorizontalListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(_sheightDisplay-(Pixels.convertDipsToPixels(40) + Pixels.convertDipsToPixels(60)))  + ImageGalleryItem.ITEM_SHADOW_SIZE*2 - _gallery.getGalleryDescription().getGroupsHeight() - 7));
        // Spacing between item
        _imagesHorizontalListView.setSpacing(100);
        // Align items at the bottom
        _imagesHorizontalListView.setGravity(Gravity.BOTTOM);
        // This is a horizontal list view
        _imagesHorizontalListView.setGalleryType(GalleryAbsSpinner.HORIZONTAL_LIST_VIEW);
        // Item's class of this list and adapter initialisation
        _horizontalLVAdapter = new GalleryImageAdapter(this, _gallery.getImageCollection(), ImageGalleryItem.class);
        // Listener for the cell
        _horizontalLVAdapter.addGalleryItemListener(this);
        //add adapter
        _imagesHorizontalListView.setAdapter(_horizontalLVAdapter);
        // center item in the y axis in the list
        _imagesHorizontalListView.setGravity(Gravity.CENTER_VERTICAL);
        // item is not centered in the middle of the screen
        _imagesHorizontalListView.setCenterItemSelected(false);
        // no fadingEdge for the item
        _imagesHorizontalListView.setFadingEdgeLength(0);
        // Velocity slow down
        _imagesHorizontalListView.setVelocityDecelerationCoeficiant(VELOCITY_COEF);
        // Double tap listener not enabled
        _imagesHorizontalListView.setDoubleTapListenerEnable(false);
        // Listen to item selection changes
        _imagesHorizontalListView.addItemSelectedListener(this);

        // Traitement onCreate
        int currentImagePosition = GalleryControler.getInstance().getItemPosition();
        // On selectionne l'item correspondant :
        _imagesHorizontalListView.setSelection(currentImagePosition);
        // add ListView to his layout
        _imageLayout.addView(_imagesHorizontalListView);
        // add ListView layout to the listView container
        _listViewContainer.addView(_imageLayout);
    }

    /**
     * Builds the bottom bar: a sort spinner over the controller's sort types and a slider, inside
     * a 60 dp RelativeLayout appended to _subContentLayout. It must run after the navigation bar
     * and list container are added, so that the bar lands below them.
     */
    private void buildSpinner(){
        // spinner , a layout for the spinner and a layout for the layout spinnerSort and slider
        _spinnerSort = new Spinner(this);
        // Set the adapter for the spinner

        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(this, R.layout.afdpreaderengine_gallery_spinner_button, GalleryControler.getInstance().getSortType());
        adapterSpinner.setDropDownViewResource(R.layout.afdpreaderengine_gallery_spinner_item);

        Drawable drawableSpinner = this.getResources().getDrawable(R.drawable.afdpreaderengine_gallery_spinner);
        AQViewUtils.setBackgroundDrawable(_spinnerSort, drawableSpinner);
        _spinnerSort.setAdapter(adapterSpinner);
        // Spinner click listener
        _spinnerSort.setOnItemSelectedListener(this);


        SeekBarView temp;
        File fileRight = new File(_gallery.getGalleryDescription().getSliderImageRight());
        File fileLeft = new File(_gallery.getGalleryDescription().getSliderImageLeft());
        File fileCursor = new File(_gallery.getGalleryDescription().getSliderImageCursor());


        // SeekBarView slider for the first and the last item display
        if(fileRight.exists() && fileLeft.exists() && fileCursor.exists()) {
            temp = new SeekBarView(this, _gallery.getGalleryDescription().getSliderImageCursor(), _gallery.getGalleryDescription().getSliderImageLeft(), null, _gallery.getGalleryDescription().getSliderImageRight());
        }
        else {
            temp = new SeekBarView(this);
        }
        _slider = temp;
        // The width comes from the description in dp and is converted to pixels; the second size
        // argument is passed as 0.
        _slider.setSeekBarSize(Pixels.convertDipsToPixels(_gallery.getGalleryDescription().getSliderWidth()), 0);
        // Listener for the slider
        _slider.setSeekBarChangeListener(this);




        // Layout such as linear layout that contain spinnerSort
        _typeSortContainer = new LinearLayout(this);
        _typeSortContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        _typeSortContainer.setGravity(Gravity.CENTER);
        _typeSortContainer.addView(_spinnerSort);

        // Layout for the _typeSortContainer and slider
        _bottomBarContainer = new RelativeLayout(this);
        // These 60 dp match the 60 dp subtracted from the screen height for the list container and
        // the group strip margin.
        _bottomBarContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(60)));
        _bottomBarContainer.addView(_typeSortContainer);
        _bottomBarContainer.addView(_slider);
        _subContentLayout.addView(_bottomBarContainer);

    }


    /**
     * Reads the current screen size into the static fields. It is called before each layout
     * computation and on configuration change, so the formulas use the rotated size.
     */
    private void initDisplaySizes(){
        Point screenSize = DeviceUtils.getDisplaySize(this);
        _sheightDisplay = screenSize.y;
        _swidthDisplay = screenSize.x;
    }

    private boolean testIntentAction(){
        Intent startIntent = getIntent();
        String path;
        // Applies the extra only when it exists and is not the same String object as the last one
        // applied. The path is mapped to a position and made the controller's current item, so the
        // strips follow it. Returns whether a path was applied.
        if (startIntent.getStringExtra(EXTRA_CURRENT_IMAGE) != null && _imageDisplay != startIntent.getStringExtra(EXTRA_CURRENT_IMAGE) ) {
            path = startIntent.getStringExtra(EXTRA_CURRENT_IMAGE);
            _imageDisplay = path;
            // Get the position of the image
            _actionPosition = GalleryControler.getInstance().getPositionOf(path);
            GalleryControler.getInstance().setItemPosition(_actionPosition);

            return true;
        }else{
            return false;
        }
    }
    /**
     * Overlays a copy of the chosen bitmap on _contentLayout at bounds from and moves it to bounds
     * to in 700 ms, while the rest of the screen fades out. The FrameLayout parent lets the copy
     * float above the strips.
     */
    public void animateViewToPosition(final Bitmap image,final Rect from, final Rect to){

        _imageAnimated = new ImageView(GalleryActivity.this);
        FrameLayout.LayoutParams view_Params = new FrameLayout.LayoutParams(from.width(), from.height());
        // Left and top margins with NO_GRAVITY place the view at exact pixel coordinates inside
        // the FrameLayout.
        view_Params.setMargins(from.left,from.top, 0, 0);
        view_Params.gravity = Gravity.NO_GRAVITY;
        _imageAnimated.setLayoutParams(view_Params);
        _imageAnimated.setImageBitmap(image);
        _contentLayout.addView(_imageAnimated);
        Animation animation = new ViewBoundsAnimation(from, to);
        Animation.AnimationListener listenerAnim = new Animation.AnimationListener(){

            @Override
            public void onAnimationEnd(Animation animation) {

                // on lance une activité d'après le booleen
                Intent activityRun;
                String extra;
                int value;
                // Intent pour la GalleryDetailActivity ou Activity pour la LEImageListFullScreenActivity
                if(!_detailActivityIsLastOpen) {
                    activityRun = new Intent(GalleryActivity.this, LEImageListFullScreenActivity.class);
                    extra = "ExtraGalleryPosition";
                    value = GalleryControler.getInstance().getItemPosition();
                } else {
                    activityRun = new Intent(GalleryActivity.this, GalleryDetailActivity.class);
                    extra = "ExtraDiaporamaIndex";
                    value = GalleryControler.getInstance().getItemPosition();
                }
                activityRun.putExtra(extra, value);
                // Started for a result with request code 1, so onActivityResult runs on return and
                // can either restore this screen or close it.
                startActivityForResult(activityRun , 1);
                GalleryActivity.this.overridePendingTransition(android.R.anim.fade_in,0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Fades _subContentLayout from opaque to invisible over 500 ms, ending before the
                // 700 ms move. Fill-after keeps it hidden until onActivityResult clears the
                // animation.
                AlphaAnimation animationFade = new AlphaAnimation( 1f , 0f);
                animationFade.setInterpolator(new AccelerateInterpolator());
                animationFade.setDuration(500);
                animationFade.setFillAfter(true);
                _subContentLayout.setAnimation(animationFade);

            }
        };
        animation.setDuration(700);
        // Fill-after keeps the bitmap at the target bounds after the move ends, until
        // onActivityResult removes the view.
        animation.setFillAfter(true);
        animation.setAnimationListener(listenerAnim);
        // setAnimation only attaches the animation; it starts when the newly added view is next
        // drawn.
        _imageAnimated.setAnimation(animation);
    }
    /**
     * Each explicit finish of this activity fades it out instead of playing the default close
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (!GalleryControler.getInstance().isGalleryQuitted()) {
            _isActivityChangeAnimationRun = false;

            _contentLayout.removeView(_imageAnimated);
            _contentLayout.clearAnimation();
            _subContentLayout.clearAnimation();

            _sResumeFromActivity = true;
        } else {
            // on dis que l'activité gallery va finalement etre quitté
            GalleryControler.getInstance().galleryActivityFinish();
            finish();
        }

    }
    @Override
    public void onBackPressed() {
        GalleryControler.getInstance().quitGallery();
        GalleryActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
        super.onBackPressed();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        initDisplaySizes();


        // Each param type follows its parent: the container and the image strip sit in
        // LinearLayouts, while the group strip sits in the FrameLayout container.
        LinearLayout.LayoutParams listViewParams;
        FrameLayout.LayoutParams groupLVlayoutParams;
        LinearLayout.LayoutParams imageListViewParams;

        switch (newConfig.orientation) {

            case Configuration.ORIENTATION_LANDSCAPE:

                // listViewContainer
                listViewParams = new LinearLayout.LayoutParams(_swidthDisplay, _sheightDisplay - ( Pixels.convertDipsToPixels(40) + Pixels.convertDipsToPixels(60)));
                _listViewContainer.setLayoutParams(listViewParams);
                // groupListView
                groupLVlayoutParams = new FrameLayout.LayoutParams(_swidthDisplay, _gallery.getGalleryDescription().getGroupsHeight());
                groupLVlayoutParams.setMargins(0, _sheightDisplay - ( Pixels.convertDipsToPixels(40) + Pixels.convertDipsToPixels(60) ) - _gallery.getGalleryDescription().getGroupsHeight() , 0, 0);
                groupLVlayoutParams.gravity = Gravity.NO_GRAVITY;
                // imageLayout
                _imageLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
                _imageLayout.setGravity(Gravity.TOP);
                ((FrameLayout.LayoutParams)_imageLayout.getLayoutParams()).setMargins(0,Pixels.convertDipsToPixels(7), 0, 0);
                // ImageListView
                imageListViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(_sheightDisplay-(Pixels.convertDipsToPixels(40) + Pixels.convertDipsToPixels(60)))  + ImageGalleryItem.ITEM_SHADOW_SIZE*2 - _gallery.getGalleryDescription().getGroupsHeight() - 7);
                break;
            case Configuration.ORIENTATION_PORTRAIT:

                // listViewContainer
                listViewParams = new LinearLayout.LayoutParams(_swidthDisplay, _sheightDisplay -  ( Pixels.convertDipsToPixels(40) + Pixels.convertDipsToPixels(60) ));
                _listViewContainer.setLayoutParams(listViewParams);
                // groupListView
                groupLVlayoutParams = new FrameLayout.LayoutParams(_swidthDisplay, _gallery.getGalleryDescription().getGroupsHeight());
                groupLVlayoutParams.setMargins(0, _sheightDisplay - ( Pixels.convertDipsToPixels(40) + Pixels.convertDipsToPixels(60) ) - _gallery.getGalleryDescription().getGroupsHeight(), 0, 0 );
                groupLVlayoutParams.gravity = Gravity.NO_GRAVITY;
                // imageLayout
                _imageLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
                _imageLayout.setGravity(Gravity.CENTER_VERTICAL);
                // ImageListView
                imageListViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(_sheightDisplay-(Pixels.convertDipsToPixels(40) + Pixels.convertDipsToPixels(60)))  + ImageGalleryItem.ITEM_SHADOW_SIZE*2 - _gallery.getGalleryDescription().getGroupsHeight() - 7);
                break;
            default:
                return;
        }
        // Applied after the switch, since both handled cases build these two params and the
        // default case has already returned.
        _imagesHorizontalListView.setLayoutParams(imageListViewParams);
        _groupHorizontalListView.setLayoutParams(groupLVlayoutParams);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent callGallery = getIntent();

        // An existing controller supplies the gallery. Only without one is the gallery read from
        // the intent, a controller created with it through getInstance(this, gallery), and the
        // list sorted by the first sort type.
        if(GalleryControler.getInstance() != null) {
            _gallery = GalleryControler.getInstance().getGallery();
        } else if(callGallery != null && callGallery.getExtras() != null) {
            _gallery =  (AVEGallery) callGallery.getSerializableExtra(EXTRA_GALLERY);
            GalleryControler.getInstance(this, _gallery).sortBy(GalleryControler.getInstance(this, _gallery).getSortType()[0]);
        }
        // Applies EXTRA_CURRENT_IMAGE to the controller before the strips are built, so they open
        // at that image.
        testIntentAction();
        // init content layout and initialization
        _contentLayout = new FrameLayout(this);
        _contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        _subContentLayout = new LinearLayout(this);
        _subContentLayout.setOrientation(LinearLayout.VERTICAL);
        _subContentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        _galleryDescription = _gallery.getGalleryDescription();


        _navigationBar = new GalleryNavigationBar(this, _gallery, 0);
        _navigationBar.setListener(this);

        buildHorizontalListView();
        buildGroupHorizontalListView();

        _subContentLayout.addView(_navigationBar);
        _subContentLayout.addView(_listViewContainer);

        buildSpinner();


        // sets the blackgound color and image
        _subContentLayout.setBackgroundColor(_galleryDescription.getBackgroundColor());
        // An optional background image file is decoded over the background color. A missing file
        // leaves the color in place, and an IOException is only printed. The stream is closed in
        // finally even when decoding fails.
        if (_galleryDescription.getBackgroundImage() != null)
        {
            try
            {
                File ff = new File(_galleryDescription.getBackgroundImage());
                File backgroundBitmapFile = ff;
                if (ff.exists()) {
                    FileInputStream inputStream = new FileInputStream(backgroundBitmapFile);
                    try {
                        BitmapDrawable drawable =  new BitmapDrawable(this.getResources(), BitmapFactory.decodeStream(inputStream));
                        AQViewUtils.setBackgroundDrawable(_subContentLayout, drawable);
                    } finally {
                        inputStream.close();
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        _contentLayout.addView(_subContentLayout);
        setContentView(_contentLayout);

        // Tells the controller this screen is running; galleryActivityFinish in onActivityResult
        // is its counterpart.
        GalleryControler.getInstance().galleryActivityRun();

    }

    /**
     * Both navigation buttons go through the run methods below, which pick the target screen and
     * then reuse the double-tap open animation.
     */
    @Override
    public void onDetailButtonPressed() {
        runDetailActivity();
    }
    @Override
    public void onFullscreenButtonPressed() {
        runFullScreenActivity();
    }


    @Override
    public void onGalleryButtonPressed() {

    }

    /**
     * Starts the open animation from the tapped cell's image bounds to the bounds where the next
     * screen shows the image. The flag blocks a second start until onActivityResult clears it.
     */
    @Override
    public void onGalleryItemDoubleTapPressed(
            ImageGalleryItem galleryItem) {
        if(!_isActivityChangeAnimationRun) {
            _isActivityChangeAnimationRun = true;

            // Source bounds come from the cell's image margins and size; the float values are
            // truncated to int.
            Rect from = new Rect();
            from.bottom = (int) (galleryItem.getImageHeight() + galleryItem.getImageMarginTop());
            from.top = (int) galleryItem.getImageMarginTop();
            from.left = (int) galleryItem.getImageMarginLeft();
            from.right = (int) (galleryItem.getImageWidth() + galleryItem.getImageMarginLeft());


            Rect to = new Rect();
            // The fullscreen target is the whole screen; the detail target depends on orientation.
            if (!_detailActivityIsLastOpen) {
                to.bottom = _sheightDisplay;
                to.top = 0;
                to.left = 0;
                to.right = _swidthDisplay;
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape detail target, below the navigation bar on the right of the
                    // screen. For 1920x1080 with a 100 px bar: bottom = 720 + 54 - 25 + 100 = 849,
                    // top = 54 + 20 + 100 + 5 = 179, left = 640 + 25 = 665, right = 1895.
                    to.bottom = ((_sheightDisplay * 2 / 3) + (_sheightDisplay / 20)) - 25 + _navigationBar.getHeight();
                    to.top = (_sheightDisplay / 20) + 20 + _navigationBar.getHeight() + 5;
                    to.left = _swidthDisplay / 3 + 20 + 5;
                    to.right = _swidthDisplay - 25;
                } else {
                    // Portrait detail target, spanning the width less 25 px on each side. For
                    // 1080x1920 with a 100 px bar: bottom = 768 + 96 - 25 + 100 = 939, top = 96 +
                    // 25 + 100 = 221, left = 25, right = 1055.
                    to.bottom = ((_sheightDisplay * 2 / 5) + (_sheightDisplay / 20)) - 25 + _navigationBar.getHeight();
                    to.top = (_sheightDisplay / 20) + 20 + 5 + _navigationBar.getHeight();
                    to.left = 25;
                    to.right = _swidthDisplay - 25;
                }
            }
            this.animateViewToPosition(galleryItem.getImageBitmap(), from, to);

        }


    }
    /**
     * Spinner callback for a sort choice. A Spinner also reports its initial selection; since
     * _positionSpinner starts at 0, that first report of position 0 does not re-sort. A new choice
     * re-sorts through the controller, refreshes both adapters and returns both strips to the
     * start, with a 500 ms fade-in on the whole content.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        if(_positionSpinner != position){

            AlphaAnimation fad = new AlphaAnimation(0f,1f);
            fad.setInterpolator(new AccelerateInterpolator());
            fad.setDuration(500);

            AnimationSet as = new AnimationSet(false);
            as.addAnimation(fad);
            _contentLayout.setAnimation(as);
            GalleryControler.getInstance().sortBy((String) parent.getItemAtPosition(position));

            try {
                // Blocks the UI thread for 100 ms between sorting and refreshing the adapters; an
                // interruption is only printed.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // notify que l'adapter as changé
            _horizontalLVAdapter.notifyDataSetChanged();
            _groupHLVAdapter.notifyDataSetChanged();
            // set selection sur la premiere position
            _groupHorizontalListView.setSelection(0);
            _imagesHorizontalListView.setSelection(0);
            // on set la position courant avec l'index de la position actuel
            _positionSpinner = position;
        }

    }
    /**
     * Keeps the slider in step with the image strip and stores the new position in the controller;
     * it does nothing while an open animation runs.
     */
    @Override
    public void onItemSelectedChange(int position) {
        if(!_isActivityChangeAnimationRun) {
            // Progress is one past the selected item's count, capped at the list size, taken as a
            // percentage. With 10 images, position 0 gives 2*100/10 = 20, position 8 gives 100,
            // and position 9 also gives 10*100/10 = 100 because 11 exceeds 10.
            int percent = ((position + 2) > GalleryControler.getInstance().getGallery().getImageCollection().size() ? position + 1 : position + 2) * 100 / GalleryControler.getInstance().getGallery().getImageCollection().size();
            percent = percent < 0 ? 0 : percent;
            percent = percent > 100 ? 100 : percent;
            _slider.setSeekBarProgress(percent);
            // Stored so that the next user drag in onProgressChanged scrolls only by the
            // difference from this value.
            _progressPrec = percent;
            GalleryControler.getInstance().setItemPosition(position);
        }

    }
    /**
     * Called as the image strip lays out a new selection. It scrolls the group strip to the group
     * that holds the selected image, with the offset into that group, and does nothing when the
     * controller returns -1 for no group.
     */
    @Override
    public void onItemSelectedChangeInLayout(int position) {
        int group = GalleryControler.getInstance().getGroupPosition(position);
        if(group != -1){
            _groupHorizontalListView.setSelection(group, GalleryControler.getInstance().getDistanceToSroll(group, position),false);
        }

    }
    @Override
    public void onItemValidated(int position) {

    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Called when nothing is selected of the spinner

    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Only changes flagged as coming from the user scroll the strips.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Permet de gérer la vitesse de déplacement du slider
            int temp = progress - _progressPrec;
            // Permet de lier le déplacement du slider et l'image a l'écran
            int positionImage = (int) ((GalleryControler.getInstance().getGallery().getImageCollection().size()) * (progress / 100.0f));
            positionImage = positionImage < 0 ? 0 : positionImage;
            positionImage = positionImage > GalleryControler.getInstance().getGallery().getImageCollection().size() - 1 ? GalleryControler.getInstance().getGallery().getImageCollection().size() - 1 : positionImage;

            // Scroll de l'imagelistview et group lv en fonction du slider
            _imagesHorizontalListView.scrollByPixel(-(((GalleryControler.getInstance().getSizeMaxOfScroll() - _swidthDisplay) * temp) / 100));
            _groupHorizontalListView.scrollByPixel(-(((GalleryControler.getInstance().getSizeMaxOfScroll() - _swidthDisplay) * temp) / 100));

            _progressPrec = progress;


        }
    }
    /**
     * Quit marks the gallery as quit in the controller, then closes this screen with the fade-out
     * from finish.
     */
    @Override
    public void onQuitButtonPressed() {

        // On indique qu'on quit la gallery (fermer toutes le activité)
        GalleryControler.getInstance().quitGallery();
        // On finish l'activité
        finish();
    }
    /**
     * After a child screen returns (flag set by onActivityResult), the intent path is reapplied,
     * the image strip reselected at the controller's position and the group strip scrolled with
     * false as its third argument; the flag is then cleared. On the first resume only the group
     * strip is placed, with true, since buildHorizontalListView already selected the image.
     */
    @Override
    public void onResume(){
        super.onResume();

        // Si la gallery resume
        if (_sResumeFromActivity) {
            // Permet de récuperer la position de l'objet de la liste cliqué
            testIntentAction();
            int currentImagePosition = GalleryControler.getInstance().getItemPosition();
            _imagesHorizontalListView.setSelection(currentImagePosition);

            int groupPositionToScroll = GalleryControler.getInstance().getGroupPosition(currentImagePosition);
            // -1 means the controller found no group for this position, so the group strip is left
            // as it is.
            if (groupPositionToScroll != -1) {
                _groupHorizontalListView.setSelection(groupPositionToScroll, GalleryControler.getInstance().getDistanceToSroll(groupPositionToScroll, currentImagePosition), false);
            }

            _sResumeFromActivity = false;
        }
        else //on vient à peine d'arriver
        {
            int currentImagePosition = GalleryControler.getInstance().getItemPosition();
            int groupPositionToScroll = GalleryControler.getInstance().getGroupPosition(currentImagePosition);
            if (groupPositionToScroll != -1) {
                _groupHorizontalListView.setSelection(groupPositionToScroll, GalleryControler.getInstance().getDistanceToSroll(groupPositionToScroll, currentImagePosition), true);
            }
        }

    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // No action

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // No action

    }

    /**
     * Makes the detail screen the target, then opens the image currently selected in the strip
     * through the double-tap path.
     */
    public void runDetailActivity(){
        _detailActivityIsLastOpen = true;
        onGalleryItemDoubleTapPressed((ImageGalleryItem) _imagesHorizontalListView.getItemSelected());
    }

    /**
     * Makes the fullscreen list the target, then opens the currently selected image through the
     * same double-tap path.
     */
    public void runFullScreenActivity(){
        _detailActivityIsLastOpen = false;
        onGalleryItemDoubleTapPressed((ImageGalleryItem) _imagesHorizontalListView.getItemSelected());
    }
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }
}
