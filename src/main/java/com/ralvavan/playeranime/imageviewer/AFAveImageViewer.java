/*
 * Shows a series of picture shots as a swipeable strip, laying out only the previous, current and
 * next picture side by side (or stacked when vertical) and sliding them by a shared pixel offset.
 * setGlobalLayoutParams gives the size and setPictures gives the shots. When both are present,
 * setViews decodes and scales every shot into an ImageView, resetTrio picks the neighbours of
 * _currentIndex and display places them with padding. Drags change _translate directly. Keys,
 * flings and finger release start an AFAveImageViewerAnimation, which moves _translate from a
 * background thread and posts each frame through _myHandler. When a slide ends, next or previous
 * shifts the index and zeroes _translate.
 */
package com.ralvavan.playeranime.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.playeranime.AFAveRunnablePictureLoader;
import com.ralvavan.playeranime.AFAveWorkQueue;
import com.ralvavan.playeranime.MainPlayerGL;
import com.ralvavan.playeranime.textmode.AFAveArticleViewer;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.xml.zave.AFAveImageShot;

import java.util.Vector;

/**
 * The Class AFAveImageViewer.
 */
public class AFAveImageViewer extends FrameLayout {

    /** The _context. */
    Context _context = null;

    /** The orientation. */
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;
    /**
     * HORIZONTAL lays the three slots out left to right and slides on X. VERTICAL stacks them and
     * slides on Y. display, animNext and animPrevious treat any value other than VERTICAL as
     * horizontal.
     */
    int _orientation = HORIZONTAL;

    /** The align. */
    public static final int PREVIOUS = 0;
    public static final int CENTER = 1;
    public static final int NEXT = 2;
    /**
     * Places a picture inside its slot. PREVIOUS puts it at the slot start, NEXT at the slot end
     * and CENTER midway. display applies this to the current and next slots only.
     */
    int _align = CENTER;

    /** The _viewer h. */
    int _viewerHeight = 0;

    /** The _viewer w. */
    int _viewerWidth = 0;

    /** The space between pict. */
    int _spaceBetweenPict = 10;

    /** The _data. */
    private Vector<AFAveImageShot> _data = null;

    /** The current index. */
    int _currentIndex = 0;

    /** The my handler. */
    Handler _myHandler;

    /** The current animation. */
    AFAveImageViewerAnimation _currentAnimation = null;

    /** The translate. */
    int _translate = 0;

    /** The previous translate. */
    int _previousTranslate = 0;

    /** The background color. */
    int _backgroundColor = 0;

    /** The trio. */
    ImageView[] _trio = null;

    /**
     * A fling whose vertical drift exceeds this many pixels is not treated as a swipe.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    /**
     * Not final, because setOrientation sets it to 80 for vertical and 120 for horizontal. Being
     * static, the value is shared by every viewer instance.
     */
    private static int SWIPE_MIN_DISTANCE = 120;
    /**
     * Minimum horizontal fling velocity, in pixels per second, for onFling to start a slide.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Set whenever an animation starts. The next display call then draws nothing and only clears
     * the flag.
     */
    private boolean hasToIgnoreFrame = false;

    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

    /**
     * Copy of the last ACTION_DOWN, used on ACTION_UP to tell a tap from a drag. onScroll nulls
     * it, so any drag stops the release from counting as a tap.
     */
    private MotionEvent _downEvent = null;

    String userLogin;
    boolean drm;

    /**
     * Instantiates a new AFAve image viewer.
     * @param context
     *            the context
     */
    public AFAveImageViewer(Context context, boolean drm, String userLogin) {
        super(context);

        Log.d("PlayerAnime", "ImageViewer instanciation.");

        this._context = context;
        this.userLogin = userLogin;
        this.drm = drm;
        // Created on the constructing thread, which is the thread that receives the frames the
        // animation thread posts and the updates onScroll posts.
        this._myHandler = new Handler();

        _data = new Vector<AFAveImageShot>();

        // Gesture detection
        gestureDetector = new GestureDetector(new MyGestureDetector());
        // This listener runs before onTouchEvent and hands every event to the detector first.
        // onTouchEvent only sees the events the detector does not consume.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Anim release.
     */
    private void animRelease() {
        // Snaps the strip back to offset 0 without changing the index. It is used when a release
        // or fling is too short to change picture. Stopping the running animation first keeps two
        // threads from writing _translate at the same time.
        _previousTranslate = 0;
        if (_currentAnimation != null) {
            _currentAnimation.stopAnimation();
        }

        // Slides from wherever the drag left _translate back to 0 at the default step.
        _currentAnimation = new AFAveImageViewerAnimation(this, _translate, 0, AFAveImageViewerAnimation.DEFAULT_SPEED);
        hasToIgnoreFrame = true;

        _currentAnimation.setOnAnimationEnd(new Runnable() {
            @Override
            public void run() {
                _currentAnimation = null;
            }
        });

        _currentAnimation.startAnimation();
    }

    /**
     * Sets the views.
     */
    private void setViews() {

        // Each picture is fetched synchronously: the loader is run on this thread, then its bytes
        // are read from the shared work queue's files map, keyed by the shot's image path. The
        // context must be a MainPlayerGL for the cast below.
        if (_data == null) {
            Log.e("AFAveViewer", " pictures aren't set  !");
            return;
        } else if (_data.isEmpty()) {
            return;
        }
        if (this.getChildCount() != 0) {
            removeAllViews();
        }

        for (int i = 0; i < _data.size(); i++) {
            ImageView imgV = new ImageView(_context);

            AFAveRunnablePictureLoader imgLoader = new AFAveRunnablePictureLoader(_context,
                                                        _data.get(i).getImagePath(), drm, userLogin);
            //The one who calls this loader should set the right avepath
            imgLoader.avePath = ((MainPlayerGL)_context).avePath;

            // run() is called directly rather than on a worker thread, so the bytes must be in the
            // map before the lookup on the next line.
            imgLoader.run();

            byte[] encodedImage = AFAveWorkQueue.getInstance().files.get(_data.get(i).getImagePath());

            // Decode the image
            Bitmap bmp = BitmapFactory.decodeByteArray(encodedImage, 0, encodedImage.length);

            Bitmap bigPicture = null;
            if (bmp != null) {
                // Fits the bitmap inside the viewer, keeping its proportions. With a 300x200
                // viewer (ratio 1.5), a 600x300 image (ratio 2.0) is limited by width and becomes
                // 300x150. A 400x400 image (ratio 1.0) is limited by height and becomes 200x200.
                if ((bmp.getWidth() * 1.f / bmp.getHeight()) >= (_viewerWidth * 1.f / _viewerHeight)) {
                    bigPicture = BitmapUtils.createScaledBitmapNRecycle(bmp, _viewerWidth, (int) (_viewerWidth * (bmp.getHeight() * 1.f / bmp.getWidth())), true);

                } else {
                    bigPicture = Bitmap.createScaledBitmap(bmp,
                            (int) (_viewerHeight * (bmp.getWidth() * 1.f) / bmp.getHeight()), _viewerHeight, true);
                }
                imgV.setImageBitmap(bigPicture);
            }

            LayoutParams lparams = new LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
            imgV.setLayoutParams(lparams);
            imgV.setBackgroundColor(_backgroundColor);
            // Each shot keeps its own view, and resetTrio later reads the views back from the
            // shots. The id equals the shot's index.
            _data.get(i).setImageView(imgV);
            imgV.setId(i);
            addView(imgV);
        }
    }

    /**
     * Anim next.
     * @param speed
     *            the speed
     */
    public void animNext(float speed) {
        // A speed of zero or less, as onKeyDown passes, means the default step. The speed is how
        // much normalised time the animation advances per 25 ms tick, so 0.1 takes about eleven
        // ticks.
        if (speed <= 0) {
            speed = AFAveImageViewerAnimation.DEFAULT_SPEED;
        }
        boolean isLeftRight = (_orientation != VERTICAL);

        int marge = 0;
        if (isLeftRight) {
            marge = _viewerWidth;
        } else {
            marge = _viewerHeight;
        }
        _previousTranslate = 0;
        if (_currentAnimation != null) {
            _currentAnimation.stopAnimation();
        }
        // The target is minus one slot (viewer size plus gap). For example, with a width of 300
        // and a gap of 10, the strip slides to -310, so the next picture ends exactly where the
        // current one sits.
        _currentAnimation = new AFAveImageViewerAnimation(this, _translate, -marge - _spaceBetweenPict, speed);

        _currentAnimation.setOnAnimationEnd(new Runnable() {
            @Override
            public void run() {
                _currentAnimation = null;
                // next() zeroes _translate while making the former next picture the current one.
                // Both put that picture in the same place, so the switch does not jump.
                next();
            }
        });
        hasToIgnoreFrame = true;
        _currentAnimation.startAnimation();

    }

    /**
     * Anim previous.
     * @param speed
     *            the speed
     */
    public void animPrevious(float speed) {
        if (speed <= 0) {
            speed = AFAveImageViewerAnimation.DEFAULT_SPEED;
        }
        boolean isLeftRight = (_orientation != VERTICAL);

        int marge = 0;
        if (isLeftRight) {
            marge = _viewerWidth;
        } else {
            marge = _viewerHeight;
        }

        _previousTranslate = 0;
        if (_currentAnimation != null) {
            _currentAnimation.stopAnimation();
        }
        // Mirror of animNext: the strip slides one slot forward (+310 in the same example), and
        // previous() is called when the slide ends.
        _currentAnimation = new AFAveImageViewerAnimation(this, _translate, marge + _spaceBetweenPict, speed);

        _currentAnimation.setOnAnimationEnd(new Runnable() {
            @Override
            public void run() {
                _currentAnimation = null;
                previous();
            }
        });
        hasToIgnoreFrame = true;
        _currentAnimation.startAnimation();
    }

    /**
     * Display.
     */
    public void display() {
        // Positions are set through padding inside a frame that is three slots long. Slot 0 starts
        // at _translate, slot 1 at one slot plus _translate, and slot 2 at two slots plus
        // _translate, each shifted by its alignment offset. The children are brought to front in
        // the order next, current, previous.
        if (!hasToIgnoreFrame && !_data.isEmpty()) {
            boolean isLeftRight = (_orientation != VERTICAL);
            int offX = 0;
            int offY = 0;
            if (isLeftRight) {
                if (_trio[2] != null) {
                    bringChildToFront(_trio[2]);
                    switch (_align) {
                    case CENTER:
                        // Subtracting the current left padding from getWidth gives the picture's
                        // own width. For example, with a viewer width of 300 and a 200-wide
                        // bitmap, the centred offset is 50.
                        offX = (_viewerWidth - (_trio[2].getWidth() - _trio[2].getPaddingLeft())) / 2;
                        break;
                    case NEXT:
                        offX = _viewerWidth - (_trio[2].getWidth() - _trio[2].getPaddingLeft());
                        break;
                    case PREVIOUS:
                        offX = 0;
                        break;
                    default:
                        offX = 0;
                        break;
                    }
                    _trio[2].setPadding(offX + _viewerWidth * 2 + _spaceBetweenPict * 2 + _translate, 0, 0, 0);
                }

                bringChildToFront(_trio[1]);

                switch (_align) {
                case CENTER:
                    offX = (_viewerWidth - (_trio[1].getWidth() - _trio[1].getPaddingLeft())) / 2;
                    break;
                case NEXT:
                    offX = _viewerWidth - (_trio[1].getWidth() - _trio[1].getPaddingLeft());
                    break;
                case PREVIOUS:
                    offX = 0;
                    break;
                default:
                    offX = 0;
                    break;
                }
                // With the example values (offset 50, width 300, gap 10, no drag), the padding is
                // 360. The frame's -310 margin leaves the picture 50 pixels inside the visible
                // area.
                _trio[1].setPadding(offX + _viewerWidth + _spaceBetweenPict + _translate, 0, 0, 0);

                if (_trio[0] != null) {
                    switch (_align) {
                    case CENTER:
                        offX = (_viewerWidth - (_trio[0].getWidth() - _trio[0].getPaddingLeft())) / 2;
                        break;
                    case NEXT:
                        _trio[0].getWidth();
                        _trio[0].getPaddingLeft();
                        break;
                    case PREVIOUS:
                        break;
                    default:
                        break;
                    }
                    bringChildToFront(_trio[0]);
                    _trio[0].setPadding(_translate, 0, 0, 0);
                }

            } else {
                if (_trio[2] != null) {
                    bringChildToFront(_trio[2]);
                    switch (_align) {
                    case CENTER:
                        offY = (_viewerHeight - (_trio[2].getHeight() - _trio[2].getPaddingTop())) / 2;
                        break;
                    case NEXT:
                        offY = _viewerHeight - (_trio[2].getHeight() - _trio[2].getPaddingTop());
                        break;
                    case PREVIOUS:
                        offY = 0;
                        break;
                    default:
                        offY = 0;
                        break;
                    }
                    _trio[2].setPadding(0, offY + _viewerHeight * 2 + _spaceBetweenPict * 2 + _translate, 0, 0);
                }

                bringChildToFront(_trio[1]);

                switch (_align) {
                case CENTER:
                    offY = (_viewerHeight - (_trio[1].getHeight() - _trio[1].getPaddingTop())) / 2;
                    if (offY == _viewerHeight / 2) {
                        offY = 59;
                    }
                    break;
                case NEXT:
                    offY = _viewerHeight - (_trio[1].getHeight() - _trio[1].getPaddingTop());
                    break;
                case PREVIOUS:
                    offY = 0;
                    break;
                default:
                    offY = 0;
                    break;
                }
                _trio[1].setPadding(0, offY + _viewerHeight + _spaceBetweenPict + _translate, 0, 0);

                if (_trio[0] != null) {
                    switch (_align) {
                    case CENTER:
                        offY = (_viewerHeight - (_trio[0].getHeight() - _trio[0].getPaddingTop())) / 2;
                        break;
                    case NEXT:
                        _trio[0].getHeight();
                        _trio[0].getPaddingTop();
                        break;
                    case PREVIOUS:
                        break;
                    default:
                        break;
                    }

                    bringChildToFront(_trio[0]);
                    _trio[0].setPadding(0, _translate, 0, 0);
                }

            }
        } else {
            // This skips exactly one frame after an animation starts, then clears the flag.
            hasToIgnoreFrame = false;
        }
    }

    /**
     * Next.
     */
    public void next() {
        // Does nothing at the last picture. Otherwise it rebuilds the trio around the new index
        // and redraws from offset 0.
        if (_currentIndex < _data.size() - 1) {
            _currentIndex++;
            resetTrio();
            _translate = 0;
            _previousTranslate = 0;
            display();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the arrow keys along the current orientation act, and only when a neighbour exists
        // in that direction. The method always returns true, so every key reaching this view is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && _orientation == HORIZONTAL) {
            if (_currentIndex != _data.size() - 1) {
                animNext(0);
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && _orientation == HORIZONTAL) {
            if (_currentIndex != 0) {
                animPrevious(0);
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && _orientation == VERTICAL) {
            if (_currentIndex != _data.size() - 1) {
                animNext(0);
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && _orientation == VERTICAL) {
            if (_currentIndex != 0) {
                animPrevious(0);
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN is kept and accepted so that the remaining events of the gesture are
        // delivered to this view.
        if (!isShown()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this._downEvent = MotionEvent.obtain(event);
            return true;
        }

        // The detector gets a second chance here for events the touch listener did not consume.
        if (gestureDetector.onTouchEvent(event)) { return true; }

        if (event.getAction() == MotionEvent.ACTION_UP) {

            // A release within 5 pixels of the press, on both axes, counts as a tap. The current
            // picture is then reloaded at full size and decoded. Note that the tap uses the
            // original bitmap, not the scaled copy held by the ImageView, and hands it to the
            // grandparent, which must be an AFAveArticleViewer.
            if (_downEvent != null && Math.abs(event.getX() - _downEvent.getX()) < 5
                    && Math.abs(event.getY() - _downEvent.getY()) < 5) {
                // A tap shows the current picture full screen
                AFAveRunnablePictureLoader imgLoader = new AFAveRunnablePictureLoader(_context,
                        _data.get(_currentIndex).getImagePath(), drm, userLogin);
                imgLoader.avePath = ((MainPlayerGL) this.getContext()).avePath;

                imgLoader.run();

                byte[] encodedImage = AFAveWorkQueue.getInstance().files.get(_data.get(_currentIndex).getImagePath());
                // Decode the image
                Bitmap bmp = BitmapFactory.decodeByteArray(encodedImage, 0, encodedImage.length);

                ((AFAveArticleViewer) getParent().getParent()).showPicture(bmp);

                return true;

            } else {
                // A negative offset means the pictures were dragged toward the start, so the next
                // picture is revealed. With a threshold of 120, a drag to -130 slides on while a
                // drag to -100 falls through to animRelease. This also happens at either end of
                // the list.
                if (_translate < -SWIPE_MIN_DISTANCE) {
                    if (_currentIndex < _data.size() - 1) {
                        animNext(0);
                        return true;
                    }
                } else if (_translate > SWIPE_MIN_DISTANCE) {
                    if (_currentIndex > 0) {
                        animPrevious(0);
                        return true;
                    }
                }
                animRelease();
                return true;
            }
        }
        return false;
    }

    /**
     * Previous.
     */
    public void previous() {
        // Does nothing at the first picture, mirroring next.
        if (_currentIndex > 0) {
            _currentIndex--;
            resetTrio();
            _translate = 0;
            _previousTranslate = 0;
            display();
        }
    }

    /**
     * Reset.
     */
    public void reset() {
        // Restores the same defaults the field initialisers give. It does not remove child views
        // or rebuild the trio.
        _data.removeAllElements();
        _orientation = HORIZONTAL;
        _align = CENTER;
        _viewerHeight = 0;
        _viewerWidth = 0;
        _spaceBetweenPict = 10;
        _currentIndex = 0;
        _currentAnimation = null;
        _translate = 0;
        _previousTranslate = 0;
        _backgroundColor = 0;
    }

    /**
     * Reset trio.
     */
    public void resetTrio() {
        // Slot 1 is the current picture, slot 0 the one before it and slot 2 the one after it. At
        // either end of the list the missing neighbour is null, which display checks before using
        // slot 0 or slot 2.
        if (_data.isEmpty()) { return; }
        ImageView[] trio = new ImageView[3];

        trio[1] = _data.get(_currentIndex).getImageView();
        if (_currentIndex > 0) {
            trio[0] = _data.get(_currentIndex - 1).getImageView();
        } else {
            trio[0] = null;
        }
        if (_currentIndex < _data.size() - 1) {
            trio[2] = _data.get(_currentIndex + 1).getImageView();
        } else {
            trio[2] = null;
        }

        _trio = trio;
    }

    /**
     * Sets the align.
     * @param align
     *            the new align
     */
    public void setAlign(int align) {
        _align = align;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#setBackgroundColor(int)
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
        // Kept so that ImageViews built later by setViews get the same background.
        _backgroundColor = backgroundColor;
    }

    /**
     * Sets the global layout params.
     * @param activityParams
     *            the new global layout params
     */
    public void setGlobalLayoutParams(LinearLayout.LayoutParams activityParams) {
        LinearLayout.LayoutParams params = null;
        if (activityParams != null) {
            // Passing null keeps the size already stored, which setOrientation relies on.
            _viewerWidth = activityParams.width;
            _viewerHeight = activityParams.height;
        }
        // With no pictures the viewer collapses to 0x0 and forgets its size. Pictures added
        // afterwards are not laid out until a size is supplied again.
        if (_data.isEmpty()) {// Ignore
            _viewerWidth = 0;
            _viewerHeight = 0;
            params = new LinearLayout.LayoutParams(0, 0);
            super.setLayoutParams(params);
            return;
        }

        if (_orientation != VERTICAL) {
            // The frame is three slots plus two gaps long. Negative margins of one slot on each
            // side pull it back so the middle slot covers the visible area. For example, with a
            // width of 300 and a gap of 10, the frame is 920 wide with margins of -310.
            MarginLayoutParams valueX = new MarginLayoutParams(_viewerWidth * 3 + _spaceBetweenPict * 2, _viewerHeight);
            valueX.setMargins(-(_viewerWidth + _spaceBetweenPict), 0, -(_viewerWidth + _spaceBetweenPict), 0);
            params = new LinearLayout.LayoutParams(valueX);

        } else {
            MarginLayoutParams valueY = new MarginLayoutParams(_viewerWidth, _viewerHeight * 3 + _spaceBetweenPict * 2);
            valueY.setMargins(0, -(_viewerHeight + _spaceBetweenPict), 0, -(_viewerHeight + _spaceBetweenPict));
            params = new LinearLayout.LayoutParams(valueY);
        }

        super.setLayoutParams(params);
        // Views are only rebuilt when a new size is given. A null call from setOrientation changes
        // the layout params only.
        if (activityParams != null && _data != null) {
            setViews();
            resetTrio();
            display();
        }
    }

    /**
     * Sets the orientation.
     * @param or
     *            the new orientation
     */

    public void setOrientation(int or) {

        // Vertical drags use the smaller 80-pixel threshold before a release turns into a slide.
        SWIPE_MIN_DISTANCE = (or == VERTICAL) ? 80 : 120;

        if (or != _orientation) {
            _orientation = or;
            // Re-applies the stored size so the frame length and negative margins switch to the
            // new axis.
            setGlobalLayoutParams(null);
        }
    }

    /**
     * Sets the pictures.
     * @param pictures
     *            the new pictures
     */
    public void setPictures(Vector<AFAveImageShot> pictures) {
        // Shots are appended to those already held, so repeated calls grow the strip. If no size
        // is known yet, setGlobalLayoutParams builds the views later.
        _data.addAll(pictures);
        // Views are built here only when both dimensions are non-zero. setViews uses them to
        // compute scale ratios.
        if (_viewerHeight != 0 && _viewerWidth != 0) {
            setViews();
            resetTrio();
            display();
        }
    }

    /**
     * Turns flings into slides whose speed follows the finger's velocity. It turns scrolls into
     * direct offset changes.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Only horizontal displacement and velocity are tested here, whatever the orientation.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) { return false; }
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                if (_currentIndex < _data.size() - 1) {
                    // left

                    float speed = 0.f;
                    // Maps velocity to animation step. Velocities from 200 to 900 give steps from
                    // 0.02 to 0.1; for example, 550 gives 0.06. Above 900 the step grows from 0.1
                    // and reaches 0.5 at 4000; for example, 2450 gives 0.3. Beyond 4000 it keeps
                    // rising linearly.
                    if (Math.abs(velocityX) <= 900) {
                        speed = (Math.abs(velocityX) - 200)
                                / (900 - 200.f)
                                * 0.08f + 0.02f;
                    } else {
                        speed = (Math.abs(velocityX) - 900)
                                / (4000 - 900.f)
                                * 0.4f + 0.1f;
                    }

                    animNext(speed);

                    return true;
                }
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (_currentIndex > 0) {
                    // right
                    float speed = 0.f;
                    if (Math.abs(velocityX) <= 900) {
                        speed = (Math.abs(velocityX) - 200)
                                / (900 - 200.f)
                                * 0.08f + 0.02f;
                    } else {
                        speed = (Math.abs(velocityX) - 900)
                                / (4000 - 900.f)
                                * 0.4f + 0.1f;
                    }

                    animPrevious(speed);
                    return true;
                }
            }
            // A fling that is too short, too slow, or at the end of the list springs back.
            // Returning false lets the event reach onTouchEvent.
            animRelease();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Any scroll rules out a tap on release.
            _downEvent = null;
            final int x = (int) distanceX;
            final int y = (int) distanceY;
            // The detector reports distance as the old position minus the new one, so the posted
            // update subtracts it. Dragging 15 pixels toward the end gives a distance of -15 and
            // adds 15 to the offset.
            _myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the component along the current orientation moves the strip. The other
                    // axis is ignored.
                    if (_orientation == HORIZONTAL) {
                        // horizontal
                        _translate = _previousTranslate - x;
                    } else {
                        // vertical
                        _translate = _previousTranslate - y;
                    }
                    // The offset accumulates across scroll events until a slide, release or index
                    // change sets it back.
                    _previousTranslate = _translate;
                    display();
                }
            });
            return true;
        }
    }

}
