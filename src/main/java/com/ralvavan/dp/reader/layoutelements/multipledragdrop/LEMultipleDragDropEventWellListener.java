/*
 * Touch handler for a multiple drag-and-drop element: a down on one of its items makes that item
 * the active drag item, scroll gestures move it, and a touch up checks it against drop zones.
 * beginGesture records the touch offset inside the item so that scrollHorizontal and
 * scrollVertical can place the item's origin under the finger. After each move they clamp the item
 * with setLegalBounds and test hover zones. The container's screen position is cached in
 * _containerPos and refreshed on the next beginGesture after setScaleDirty. setBlocKGesture makes
 * every gesture count as handled without effect, and setStopEdition stops items from being picked
 * up or dropped.
 */
package com.ralvavan.dp.reader.layoutelements.multipledragdrop;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;

public class LEMultipleDragDropEventWellListener extends LayoutElementEventWellListener<LEMultipleDragDrop> {

    private static final String LOG_TAG = "LEMDDEventWellListener";

    /**
     * Item currently being dragged; null after a touch up until the next down lands on an item.
     */
    private LayoutElement<?> _activeDragItem = null;
    private int[] _containerPos = new int[2]; //x,y
    /**
     * Distance from the item's origin to the touch point at pick-up, after removing the
     * container's screen position and padding.
     */
    private int[] _touchOffset = new int[2]; //x,y
    private boolean _blockGestures = false;
    // flag to recompute the container position on screen
    private boolean _scaleChanged = true;

    private boolean _stopEdition = false;

    public LEMultipleDragDropEventWellListener(LEMultipleDragDrop layoutElement) {
        super(layoutElement);
    }

    private void clearOffset() {
        _touchOffset[0] = _touchOffset[1] = 0;
    }

    /**
     * When a zone id is found for the given zone type, the element handles the collision;
     * otherwise the item is removed from the busy map.
     */
    private void handleCollisions(LEMultipleDragDropDescription.ZoneType zoneType) {
        String id = _layoutElement.getActionZoneCollided(_activeDragItem, zoneType);
        if (id != null) {
            _layoutElement.onCollisionDetection(_activeDragItem, id);
        } else {
            _layoutElement.removeInBusyMap(_activeDragItem);
        }
    }

    /**
     * Example: container at (100, 200) on screen, padding 10 on left and top, touch at (150, 260)
     * and item origin (20, 30) give offsets 150-100-10-20 = 20 and 260-200-10-30 = 20.
     */
    private void setOffset(Constants.Point touch) {
        if (_activeDragItem != null) {
            double xOffset = touch.x - _containerPos[0];
            xOffset -= _activeDragItem.getLayoutContainerParent().getPaddingLeft();
            double yOffset = touch.y - _containerPos[1];
            yOffset -= _activeDragItem.getLayoutContainerParent().getPaddingTop();
            _touchOffset[0] = (int) (xOffset - _activeDragItem.getBounds().origin.x);
            _touchOffset[1] = (int) (yOffset - _activeDragItem.getBounds().origin.y);
        }
    }


    @Override
    public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point touch) {
        //some basic checkup
        boolean ret = super.beginGesture(type, direction, touch);
        // A gesture passes only when the base class accepts it and the element is visible.
        ret = ret && ((getLayoutElement().getVisibility() == android.view.View.VISIBLE));

        //blocked gestures are consumed
        if (_blockGestures) {
            // Checked before the position refresh, so a dirty scale stays pending while gestures
            // are blocked.
            return true;
        }

        //compute the current container position
        if (_scaleChanged) {
            // Fills _containerPos with the container's on-screen x and y, which setOffset and the
            // scroll handlers subtract.
            _layoutElement.getLayoutContainerParent().getLocationOnScreen(_containerPos);
            _scaleChanged = false;
        }

        // With edition stopped, an accepted gesture is still reported as handled, but the switch
        // below never runs, so nothing is picked up or dropped.
        if (!ret || _stopEdition) {
            return ret;
        }

        String uuid;
        switch (type) {
            case OnDown:
                uuid = getLayoutElement().findTouchedLE(touch);
                // A touch that hits no item returns false, so the gesture is not claimed.
                if (TextUtils.isEmpty(uuid)) {
                    ret = false;
                } else {
                    _activeDragItem = _layoutElement.getLEMap().get(uuid);
                    //re-add the LE to its parent container
                    if (_activeDragItem != null) {
                        FrameLayout cont = _activeDragItem.getLayoutContainerParent();
                        if (cont != null) {
                            cont.removeView(_activeDragItem);
                            // After the removal the child count is one less, so this index places
                            // the item just before the current last child.
                            cont.addView(_activeDragItem, cont.getChildCount() - 1);
                        }
                    }
                    setOffset(touch);
                    // Raises the active item above the idle ones in the element's container.
                    getLayoutElement().getLayoutContainerParent().bringChildToFront(_activeDragItem); //to put it over the idle ones
                }
                break;
            case TouchUp:
                // Dropping evaluates DROP zones and then forgets the item and its offset; the
                // touch up is still reported as unhandled.
                if (_activeDragItem != null) {
                    handleCollisions(LEMultipleDragDropDescription.ZoneType.DROP);
                    _activeDragItem = null;
                    clearOffset();
                }
                ret = false;
                break;
            case ScrollHorizontal:
                // Scrolls are claimed only while an item is being dragged, and are left to others
                // otherwise.
                if (_activeDragItem == null) {
                    ret = false;
                }
                break;
            case ScrollVertical:
                if (_activeDragItem == null) {
                    ret = false;
                }
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }

    @Override
    public boolean endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction) {
        // The listener never claims the end of a gesture.
        return false;
    }


    public boolean isBlockingGestures() {
        return _blockGestures;
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType scrollType, ITouchEventWell.GestureDirection direction) {
        return false;
    }

    @Override
    public ITouchEventWell.GestureReturn scrollHorizontal(MotionEvent e2, float distanceX) {
        //gestures are blocked
        if (_blockGestures) {
            return ITouchEventWell.GestureReturn.Handled;
        }
        if (_activeDragItem != null) {
            //compute current touch (container position is computed at begin)
            double xOffset = e2.getX() - _containerPos[0];
            xOffset -= _activeDragItem.getLayoutContainerParent().getPaddingLeft();
            // Subtracting the offset saved at the down keeps the grabbed point under the finger;
            // with the numbers from setOffset, a touch x of 180 moves the origin to 180-100-10-20
            // = 50.
            _activeDragItem.getBounds().origin.x = xOffset - _touchOffset[0];

            // The proposed origin is clamped to the legal area before the view is updated, and
            // hover zones are tested at the clamped position.
            _layoutElement.setLegalBounds(_activeDragItem);
            _activeDragItem.updateBounds();
            handleCollisions(LEMultipleDragDropDescription.ZoneType.HOOVER);
            return ITouchEventWell.GestureReturn.Handled;
        }

        return ITouchEventWell.GestureReturn.NotHandled;
    }

    @Override
    public ITouchEventWell.GestureReturn scrollVertical(MotionEvent e2, float distanceY) {
        //gestures are blocked
        if (_blockGestures) {
            return ITouchEventWell.GestureReturn.Handled;
        }
        if (_activeDragItem != null) {
            double yOffset = e2.getY() - _containerPos[1];
            yOffset -= _activeDragItem.getLayoutContainerParent().getPaddingTop();
            // Same as the horizontal case on the y axis, using the top padding and the y offset.
            _activeDragItem.getBounds().origin.y = yOffset - _touchOffset[1];

            _layoutElement.setLegalBounds(_activeDragItem);
            _activeDragItem.updateBounds();
            handleCollisions(LEMultipleDragDropDescription.ZoneType.HOOVER);
            return ITouchEventWell.GestureReturn.Handled;
        }

        return ITouchEventWell.GestureReturn.NotHandled;
    }

    public void setBlocKGesture(boolean block) {
        _blockGestures = block;
    }

    public void setScaleDirty() {
        // Marks the cached container position stale; it is recomputed at the next beginGesture
        // that is not blocked.
        _scaleChanged = true;
    }

    public void setStopEdition(boolean stop) {
        _stopEdition = stop;
    }

    public boolean stopEdition() {
        return _stopEdition;
    }


}
