/*
 * A bottom glasspane bar that steps through comics annotations held in a ComicsAnnotationData,
 * which arrives as setFeatureState's args. Its arrows swap meaning in right-to-left mode.
 * setFeatureState opens the feature by switching the glasspane to group 12 and remembering the
 * previous desired group. It closes the feature when the selection is cleared or repeated, then
 * restores that group or fades the bar out. Arrow clicks move the selection, refresh the view
 * through updateAnnotations and report the new id to the data's listener. disableFeature, also run
 * on any new document position, drops the data and reports null to any listener.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;

import java.util.ArrayList;
import java.util.List;

public class ComicsAnnotationBar extends Glasspane.GlasspaneBar implements ComicsAnnotationView.ComicsAnnotationViewListener {

    private ComicsAnnotationView _layoutBar;
    private ComicsAnnotationData _annotationData;
    private Animation _fadeOut;
    /**
     * Id shown at the last updateAnnotations. setFeatureState compares the incoming selection
     * against it to detect a repeated selection, which closes the bar.
     */
    private String _lastAnnotationIdSelected;
    /**
     * Desired group from before the bar switched the glasspane to group 12; -1 means none is
     * saved.
     */
    private int _lastDesiredGroupId = -1;
    
    public ComicsAnnotationBar(@NonNull Glasspane pGlasspane) {
        super(pGlasspane, 12, 12, getGroupCodesSupForBar());
    }

    private static List<Integer> getGroupCodesSupForBar() {
        List<Integer> result = new ArrayList<>();
        result.add(0);
        result.add(10);
        result.add(11);
        result.add(20);
        return result;
    }

    private void updateAnnotations() {
        // 1-based position of the selection: an id at index 2 gives 3, and an id missing from the
        // list gives 0.
        _annotationData.setSelectedAnnotationNumber(_annotationData.getAnnotations().indexOf(_annotationData.getSelectedAnnotationId())+1);
        _layoutBar.updateView(_annotationData);
        
        // In left-to-right mode the first annotation disables the left arrow; in right-to-left
        // mode the sides swap, so it disables the right one. The last annotation is handled the
        // same way below.
        if (_annotationData.isFirstAnnotation(_annotationData.getSelectedAnnotationId())){
            
            if (_annotationData.isRightToLeftMode()) {
                _layoutBar.enableRightArrow(false);
            } else {
               _layoutBar.enableLeftArrow(false);
            }
        } else {
            if (_annotationData.isRightToLeftMode()) {
                _layoutBar.enableRightArrow(true);
            } else {
                _layoutBar.enableLeftArrow(true);
            }
        }
        
        if (_annotationData.isLastAnnotation(_annotationData.getSelectedAnnotationId())){
            if (_annotationData.isRightToLeftMode()) {
                _layoutBar.enableLeftArrow(false);
            } else {
               _layoutBar.enableRightArrow(false);
            }
        } else {
            if (_annotationData.isRightToLeftMode()) {
                _layoutBar.enableLeftArrow(true);
            } else {
                _layoutBar.enableRightArrow(true);
            }
        }

        _lastAnnotationIdSelected = _annotationData.getSelectedAnnotationId();
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // Nothing to detach when initView never ran.
        if (_layoutBar != null) {
            _layoutBar.removeListener(this);
        }
    }

    @Override
    public void disableFeature() {
        super.disableFeature();

        // Acts only while data is held. It clears the selection and all saved state, then reports
        // null to the data's listener before dropping the data.
        if (_annotationData != null) {
            _annotationData.setSelectedAnnotationId(null);
            _featureActivated = false;
            _lastAnnotationIdSelected = null;
            _lastDesiredGroupId = -1;
            if (_annotationData.getListener() != null) {
                _annotationData.getListener().annotationChanged(null);
            }
            _annotationData = null;
        }
    }

    @NonNull
    @Override
    public View getView() {
        return _layoutBar;
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String featureKey, @NonNull AVEDocument document, List<Reader> readers, @NonNull ReaderView readerView) {
        // Inflated with readerView only for layout parameters. These are then replaced by
        // glasspane parameters that span the width and pin the bar to the bottom.
        _layoutBar = (ComicsAnnotationView) LayoutInflater.from(context).inflate(R.layout.afdpreader_comics_annotation_layout, readerView, false);
        _layoutBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, GlasspaneLayout.LayoutParams.Position.BOTTOM));
        _layoutBar.addListener(this);
        _featureActivated = false;
        
        // When the fade-out ends the bar becomes GONE, so a closed bar takes no space.
        _fadeOut = AnimationUtils.loadAnimation(context, R.anim.afdpreader_simple_fadeout);
        _fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _layoutBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        
        return _layoutBar;
    }

    @Override
    public void leftArrowClicked() {
        // Left means next in right-to-left mode and previous otherwise. A null result, at either
        // end or for an id not in the list, changes nothing and notifies no one.
        String newSelectedAnnotationId = null;
        if (_annotationData.isRightToLeftMode()) {
            if (!_annotationData.isLastAnnotation(_annotationData.getSelectedAnnotationId()) && _annotationData.getListener() != null) {
                newSelectedAnnotationId = _annotationData.nextAnnotationId();
            }
        } else {
            if (!_annotationData.isFirstAnnotation(_annotationData.getSelectedAnnotationId())) {
                newSelectedAnnotationId = _annotationData.previousAnnotationId();
            }
        }
        
        if (newSelectedAnnotationId != null) {
            _annotationData.setSelectedAnnotationId(newSelectedAnnotationId);
            updateAnnotations();
            _annotationData.getListener().annotationChanged(newSelectedAnnotationId);
        }
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {

    }

    @Override
    public void onChangeFeature(boolean featureActivated) {

    }

    @Override
    public void onFadeIn(boolean animated) {

    }

    @Override
    public void onFadeOut(boolean animated) {

    }

    @Override
    public void onNewDocumentPosition(int groupID, int layoutId, int pageId) {
        super.onNewDocumentPosition(groupID, layoutId, pageId);
        // Any move to a new document position closes the feature.
        disableFeature();
    }

    @Override
    public void rightArrowClicked() {
        String newSelectedAnnotationId = null;
        if (_annotationData.isRightToLeftMode()) {
            if (!_annotationData.isFirstAnnotation(_annotationData.getSelectedAnnotationId()) && _annotationData.getListener() != null) {
                newSelectedAnnotationId = _annotationData.previousAnnotationId();
            }
        } else {
            if (!_annotationData.isLastAnnotation(_annotationData.getSelectedAnnotationId())) {
                newSelectedAnnotationId = _annotationData.nextAnnotationId();
            }
        }
        
        if (newSelectedAnnotationId != null) {
            _annotationData.setSelectedAnnotationId(newSelectedAnnotationId);
            updateAnnotations();
            _annotationData.getListener().annotationChanged(newSelectedAnnotationId);
        }
    }

    @Override
    public void setFeatureState(boolean pActivated, boolean animated, @Nullable Object args) {
        super.setFeatureState(pActivated, animated, args);
        
        // With no data, only the base class handles the state change.
        if (args != null) {
            _annotationData = (ComicsAnnotationData) args;
            // Opening: the previous desired group is saved unless it is already 12, so switching
            // to 12 again never overwrites the group to return to.
            if (!_featureActivated && pActivated) {
                _lastAnnotationIdSelected = null;
                _featureActivated = true;
                if (getGlasspane().getDesiredGroupID() != 12) {
                    _lastDesiredGroupId = getGlasspane().getDesiredGroupID();
                }
                getGlasspane().setDesiredGroup(12);
            } else {
                // Closing: while active, a call whose selection is null or equals the one last
                // shown closes the bar. Example: a first call with id A opens and shows A; a
                // second call with A again closes it, while a call with B shows B instead.
                if (_featureActivated && (_annotationData.getSelectedAnnotationId() == null || (_lastAnnotationIdSelected != null && _lastAnnotationIdSelected.equals(_annotationData.getSelectedAnnotationId())))) {
                    _featureActivated = false;

                    // Returns the glasspane to the saved group when one exists and differs from
                    // the current group; otherwise it only fades the bar out.
                    if (_lastDesiredGroupId != getGlasspane().getCurrentGroup() && _lastDesiredGroupId != -1) {
                        getGlasspane().setDesiredGroup(_lastDesiredGroupId);
                    } else {
                        _layoutBar.startAnimation(_fadeOut);
                    }
                    _lastAnnotationIdSelected = null;
                    _lastDesiredGroupId = -1;
                    _annotationData = null;
                    return;
                }

                if (!pActivated) {
                    return;
                }
            }

            // Reached on opening, or while active with a new selection.
            updateAnnotations();
        }
    }

}
