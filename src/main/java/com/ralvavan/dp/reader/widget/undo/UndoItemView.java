/*
 * Base row view for swipe-to-undo lists. It inflates a layout with a content layer and an undo
 * layer, puts subclass content into the content layer, and sends taps on the validate and cancel
 * buttons to a SwipeUndoControllerInterface. The swipe touch listener requires the ids undo_layout
 * and content_layout, and this layout provides them. Subclasses override contentToSwipe and
 * updateView.
 */
package com.ralvavan.dp.reader.widget.undo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.widget.recyclerview.GenericItemView;

public abstract class UndoItemView<T> extends GenericItemView<T> {

    protected FrameLayout _rootView;

    protected FrameLayout _contentView;
    protected LinearLayout _undoView;

    protected LinearLayout _validate;
    protected LinearLayout _cancel;

    protected ImageView _validateIcon;
    protected ImageView _cancelIcon;

    protected SwipeUndoControllerInterface _undoController;

    public UndoItemView(Context context, SwipeUndoControllerInterface pUndoController) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // initView runs before the controller is stored; the controller is read only later, when a
        // button is clicked.
        initView();
        _undoController = pUndoController;

    }

    private void initView(){
        // The layout is inflated with attachToRoot false and added explicitly further down, so
        // _rootView is the inflated FrameLayout itself.
        _rootView = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.undo_item_view, this, false);
        _undoView = (LinearLayout) _rootView.findViewById(R.id.undo_layout);
        _validate = (LinearLayout)_rootView.findViewById(R.id.validate);
        _cancel = (LinearLayout)_rootView.findViewById(R.id.undo);
        _validateIcon = (ImageView)_rootView.findViewById(R.id.validate_icon);
        _cancelIcon = (ImageView) _rootView.findViewById(R.id.cancel_icon);

        _contentView = (FrameLayout)_rootView.findViewById(R.id.content_layout);
        // contentToSwipe is called during construction, before subclass fields are initialised; by
        // default it returns an empty LinearLayout.
        _contentView.addView(contentToSwipe());

        addView(_rootView);

        _validate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkUndoControllerNotNull()){
                    _undoController.deleteView(UndoItemView.this);
                }
            }
        });

        _cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkUndoControllerNotNull()){
                    _undoController.undoView(UndoItemView.this);
                }
            }
        });
    }

    /**
     * Throws AssertionError instead of returning false, so a click with no controller fails at
     * once; the true return only lets callers use it in an if.
     */
    protected boolean checkUndoControllerNotNull(){
        if(_undoController == null){
            throw new java.lang.AssertionError("We haven't set any 'AnnotationUndoControllerInterface' to this view");
        }
        return true;
    }

    protected View contentToSwipe(){
        LinearLayout linearLayout = new LinearLayout(getContext());
        return linearLayout;
    }

    @Override
    public void updateView(T data) {
        // Only stores the payload in the inherited _data field; a subclass that displays the data
        // refreshes its views in its own override.
        _data = data;
    }
}
