/*
 * Represents a marker layout element: a view with a start, end and order position, coloured from
 * its description, that runs the description's actions when activated and its leave-marker actions
 * when deactivated. A trigger that arrives while the element is loaded but has no description is
 * remembered in a flag and replayed once setLayoutElementDescription supplies one, while a trigger
 * on an unloaded element is dropped. Markers sort by order position through compareTo.
 * onParentVisibleRectChange keeps a local rectangle of the marker's visible part, which
 * isVisibleFromParentRect reads.
 */
package com.ralvavan.dp.reader.layoutelements.marker;

import android.content.Context;
import android.graphics.Rect;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

public class LEMarker extends LayoutElement<LEMarkerDescription> implements Comparable<LEMarker>{

    /**
     * Order, start and end positions stay at -1 until their setters are called; compareTo uses
     * only the order position.
     */
    private int _orderPosition = -1;
    private int _startPosition = -1;
    private int _endPosition = -1;

    /**
     * Pending-trigger flags: set when a trigger arrives while loaded but without a description,
     * cleared once the actions actually run.
     */
    private boolean _shouldTriggerActivateAction = false;
    private boolean _shouldTriggerDeactivateAction = false;

    private boolean _leLoaded = false;

    private static final boolean DEBUG_TRIGGER = false;

    /**
     * Visible part of the marker in its own coordinates, rewritten on every parent visible-rect
     * change; it starts as an empty rect, so the marker counts as invisible until the first
     * change.
     */
    private Rect _currentVisibleRect;

    public LEMarker(Context context) {
        super(context);

        _currentVisibleRect = new Rect();
    }

    @Override
    public int compareTo(LEMarker another) {
        // Ascending by order position; two markers both left at -1 compare equal.
        return Integer.valueOf(_orderPosition).compareTo(another.getOrderPosition());
    }

    public int getEndPosition() {
        return _endPosition;
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }

    public int getOrderPosition() {
        return _orderPosition;
    }

    public int getStartPosition() {
        return _startPosition;
    }

    public boolean isVisibleFromParentRect() {
        return !_currentVisibleRect.isEmpty();
    }

    @Override
    protected long onComputeMemorySize() {
        return 0;
    }

    @Override
    public void onDestroy() {
        _layoutElementDescription = null;
    }

    @Override
    public void onLoad() {
        // The loaded flag gates both trigger methods; onUnload clears it again.
        _leLoaded = true;
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onParentVisibleRectChange(Constants.Rect parentRect, Constants.Rect parentVisibleRect) {
        super.onParentVisibleRectChange(parentRect, parentVisibleRect);

        // Clips the parent's visible window to the marker's bounds, in marker-local coordinates.
        // Example: parent origin x 300, marker x 250, visible width 400 and marker width 200 give
        // left 50 and right min(450, 200) = 200. A marker lying entirely to the right of the
        // window gets a negative right edge, which leaves the rect empty.
        int left = (int) (Math.max(0, parentRect.origin.x - _bounds.origin.x) + 0.5);
        int top = (int) (Math.max(0, parentRect.origin.y - _bounds.origin.y) + 0.5);
        int right = (int) (Math.min(parentRect.origin.x - _bounds.origin.x + parentVisibleRect.size.width, _bounds.size.width) + 0.5);
        int bottom = (int) (Math.min(parentRect.origin.y - _bounds.origin.y + parentVisibleRect.size.height, _bounds.size.height) + 0.5);

        _currentVisibleRect.set(left, top, right, bottom);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onPreload() {
        // Use the description's color
        setBackgroundColor(_layoutElementDescription.getColor());
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onUnload() {
        _leLoaded = false;
        setLoadContentState(Status.LoadState.None);
    }

    public void setEndPosition(int endPosition) {
        this._endPosition = endPosition;
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        // The description must be stored first so the replayed triggers below find it non-null;
        // when both are pending, activation is replayed before deactivation.
        super.setLayoutElementDescription(layoutElementDescription);

        // /!\ Important to call trigger functions after setLayoutElementDescription /!\
        if (_shouldTriggerActivateAction) {
            trigerActivatedMarker();
        }

        if (_shouldTriggerDeactivateAction) {
            trigerDeactivatedMarker();
        }
    }

    public void setOrderPosition(int orderPosition) {
        this._orderPosition = orderPosition;
    }

    public void setStartPosition(int startPosition) {
        this._startPosition = startPosition;
    }

    public void trigerActivatedMarker() {
        // An unloaded marker ignores the call entirely, without recording it as pending.
        if (!_leLoaded) {
            return;
        }

        // /!\ layoutElementDescription can be null here

        if (_layoutElementDescription != null) {
            _shouldTriggerActivateAction = false;

            // Activation runs every action from getAllAveActions, in list order.
            for (AveActionDescription activateMarker : _layoutElementDescription.getAllAveActions()) {
                performOnAveAction(activateMarker);
            }
        }
        else {
            // Deferred: setLayoutElementDescription replays this call when a description arrives,
            // for example after onDestroy has cleared it.
            _shouldTriggerActivateAction = true;
        }
    }

    public void trigerDeactivatedMarker() {
        if (!_leLoaded) {
            return;
        }

        // /!\ layoutElementDescription can be null here

        if (_layoutElementDescription != null) {
            _shouldTriggerDeactivateAction = false;

            // Deactivation runs only the description's leave-marker actions.
            for (AveActionDescription deactivateMarker : _layoutElementDescription.getOnLeaveMarkerActions()) {
                performOnAveAction(deactivateMarker);
            }
        }
        else {
            _shouldTriggerDeactivateAction = true;
        }
    }
}
