/*
 * Shows a list of image descriptions in a scrolling pager whose pages pan but do not zoom, and
 * keeps a caption TextView and a GalleryWebView supplied from outside in step with the visible
 * page. An EventWellLayout is laid over the pager and passes touches to the pager's own event well
 * and to the event well of the current page item. isAtIndex moves that second registration to the
 * new item on each page change, then updates the caption, the description and the GalleryControler
 * position. setImageCaption and setViewDescription need to be called before the first page change,
 * because isAtIndex writes to both views.
 */
package com.ralvavan.dp.reader.gallery.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.imagescollection.ImagesCollectionAdapter;
import com.ralvavan.dp.reader.layoutelements.imagescollection.ImagesCollectionItem;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.SafeHandler;

import java.util.List;

/**
 * This view is a frameLayout which includes the ImagePagerView and exchange of
 * information between the views<br />
 * This ImagePagerView displays images that can pan but cannot zoom
 */
@SuppressLint("ViewConstructor")
public class LEImageListPagerView extends FrameLayout implements OnPagerChangeListener {

    // Layout Element ImageDescriptions List
    private List<LEImageDescription> _layoutElementImageDesc;

    // The Gallery
    private AVEGallery _gallery;

    // The Image View Caption
    private TextView _imageCaption;

    // The Pager
    private Pager _pager;

    // The GalleryWebView Description of the Image
    private GalleryWebView _viewDescription;

    // The Pager Adapter
    private ImagesCollectionAdapter _pagerAdapter;

    // The ImagesColItem of the Current Page
    private ImagesCollectionItem _currentImagesColItem;

    // The Event Well
    private EventWellLayout _eventWell;

    /**
     * Constructor with Context and Gallery
     *
     * @param context : the Context
     * @param aveGallery : the Gallery to display
     */
    public LEImageListPagerView(Context context, AVEGallery aveGallery) {
        super(context);
        _gallery = aveGallery;

        // The handler is created before buildUI, and setPosition uses it later to post navigation;
        // the field itself is declared further down, next to setPosition.
        _handler = SafeHandler.getInstance().createHandler();

        // The adapter's pages and the list lookups in isAtIndex both use this list, so a pager
        // index is also an index into it.
        _layoutElementImageDesc = aveGallery.getImageCollection();

        buildUI();
    }

    /**
     * Constructor with Context and List of LEImageDescription
     *
     * @param context : the Context
     * @param layoutElementImageDesc
     */
    public LEImageListPagerView(Context context, List<LEImageDescription> layoutElementImageDesc) {
        super(context);
        _handler = SafeHandler.getInstance().createHandler();
        _layoutElementImageDesc = layoutElementImageDesc;
        // This constructor leaves _gallery null, so buildUI and initBackground fall back to a gray
        // background.
        buildUI();
    }

    /**
     * Create the View
     */
    private void buildUI() {
        _eventWell = new EventWellLayout(getContext());
        _eventWell.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        _pager = new Pager(getContext(), AVEDocument.NavigationModeType.SCROLL);
        _pager.addEffect(EffectDecorator.EffectType.ELLASTIC);
        _pager.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // With a gallery, the frame and the pager both take its full-screen background color, so
        // no gap shows a different color.
        if (_gallery != null) {
            setBackgroundColor(_gallery.getGalleryDescription().getFullScreenBackgroundColor());
            _pager.setBackgroundColor(_gallery.getGalleryDescription().getFullScreenBackgroundColor());
        }
        else{
            setBackgroundColor(Color.GRAY);
            _pager.setBackgroundColor(Color.GRAY);
        }
        // Registering here is what makes isAtIndex run on each page change.
        _pager.addOnPagerChangeListener(this);
        _pager.showScrollBars(false);

        // Each page is built as a PanCannotZoom image, which gives this view its pan-only
        // behaviour.
        _pagerAdapter = new ImagesCollectionAdapter(getContext(), _layoutElementImageDesc,
                LEImage.LEImageType.PanCannotZoom, false);
        _pagerAdapter.setItemShadowDisplay(true);
        _pagerAdapter.setPrefixCacheName("Gallery");
        _pagerAdapter.setOffsetForCaption(-1);
        // The padding is 20 pixels on every side, so each image sits inset from the page edges,
        // with room for the item shadow turned on above.
        _pagerAdapter.setItemPadding(new Rect(20, 20, 20, 20));

        _pager.getCurrentPage();
        _pager.setAdapter(_pagerAdapter, false);

        // Only the pager's well is registered at this point; the well of the current image item is
        // added in isAtIndex once a page is reported.
        _eventWell.addViewToReceiveEvents(_pager.getPagerLayoutEventWell());

        // The event well is added after the pager, so in this FrameLayout it lies on top and gets
        // touches first, then passes them to the registered wells.
        addView(_pager);
        addView(_eventWell);
    }

    /**
     * @return the index of the current image
     */
    public int getCurrentImage() {
        // Before any page has been reported this returns 0, so callers see the first image.
        if (_currentImagesColItem != null) {
            return _currentImagesColItem.getPagerIndex();
        } else {
            return 0;
        }
    }

    /**
     * @return the Caption View
     */
    public TextView getImageCaption() {
        return _imageCaption;
    }

    /**
     * @return the GalleryWebView Description View of the Image
     */
    public GalleryWebView getViewDescription() {
        return _viewDescription;
    }

    /**
     * The width and height of the current layout params are used as the bitmap size, so params
     * with concrete pixel sizes must already be set. Constants such as MATCH_PARENT (-1) or
     * WRAP_CONTENT (-2) are not pixel sizes.
     */
    public void initBackground() {
        View background = new View(getContext());

        final Bitmap backgroundBitmap = BitmapUtils.createBitmapWithShadowInside(getLayoutParams().width,
                getLayoutParams().height, new Rect(12, 12, 12, 12), Color.BLACK);

        if (_gallery != null) {
            setBackgroundColor(_gallery.getGalleryDescription().getFullScreenBackgroundColor());
            _pager.setBackgroundColor(_gallery.getGalleryDescription().getFullScreenBackgroundColor());
        }
        else{
            setBackgroundColor(Color.GRAY);
            _pager.setBackgroundColor(Color.GRAY);
        }

        // The shadow bitmap becomes the background of a plain view, which is drawn as a 12-pixel
        // inner black shadow frame.
        AQViewUtils.setBackgroundDrawable(background, new BitmapDrawable(getResources(), backgroundBitmap));

        background.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // This view is added last, so it is drawn above the pager and the event well.
        addView(background);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener#
     * isAtIndex(com
     * .ralvavan.dp.reader.engine.navigation.Pager, int,
     * com.ralvavan.dp.reader
     * .engine.ITouchEventWell)
     */
    @Override
    public void isAtIndex(Pager pager, int index, ITouchEventWell source) {
        // The previous item's well is taken out first, so only the visible image receives pan
        // gestures.
        if (_currentImagesColItem != null && _currentImagesColItem.getLEImage() != null) {
            _eventWell.removeViewToReceiveEvents(_currentImagesColItem.getPanZoomImageViewEventWell());
        }

        // mettre le nouveau dans l'eventwell
        _currentImagesColItem = (ImagesCollectionItem) pager.getCurrentLayoutPager();

        _eventWell.addViewToReceiveEvents(_currentImagesColItem.getPanZoomImageViewEventWell());

        // The index of the new page selects the entry for the caption and the description; for
        // example, landing on pager index 3 shows the caption of element 3 of the list.
        _imageCaption.setText(_layoutElementImageDesc.get(getCurrentImage()).getCaption());
        _viewDescription.updateModel(_layoutElementImageDesc.get(getCurrentImage()));

        // getInstance can return null here, for example when this view was built from a bare list
        // with no gallery, so the position is only stored when a controller exists.
        if (GalleryControler.getInstance() != null) {
            GalleryControler.getInstance().setItemPosition(getCurrentImage());
        }
    }

    /**
     * Set the Caption View
     *
     * @param imageCaption
     */
    public void setImageCaption(TextView imageCaption) {
        _imageCaption = imageCaption;
    }

    private Handler _handler;
    /**
     * Set the Position on the Pager
     *
     * @param position
     */
    public void setPosition(final int position) {
        // The adapter is told which position is the target before navigating, so that page can
        // skip its first animation. The goToArticle call itself is posted to the handler instead
        // of being run inside the caller.
        _pagerAdapter.setDisableFirstAnimation(position);
        _handler.post(new Runnable() {

            @Override
            public void run() {
                _pager.goToArticle(position, false);
            }
        });
    }

    /**
     * Set the GalleryWebView Description View
     *
     * @param viewDescription
     */
    public void setViewDescription(GalleryWebView viewDescription) {
        _viewDescription = viewDescription;
    }
}
