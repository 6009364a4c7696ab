/*
 * Shows one bookmark as a row with a preview image, a page label and a delete button. Tapping
 * delete asks for confirmation. On a positive answer the row first tells its own
 * OnDeleteAnnotationItem listener, if one is set, and then dispatches an
 * OnAnnotationOperationRequest event carrying the annotation through DispatchListenersManager.
 * updateModel must have run before delete is tapped, because both steps read the stored model.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.adapter.AFItem;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class BookmarkItemView extends AFItem<AnnotationItem>
{

    /**
     * Last model passed to updateModel; both delete steps read it.
     */
    private AnnotationItem _model = null;
    private OnDeleteAnnotationItem _deleteClickListener = null;
    private View _root;
    private SimpleDraweeView _previewLeft;
    private TextView _textView;
    private ImageView _deleteButton;

    public BookmarkItemView(Context context)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against this view without attaching it lets the root take its layout
        // parameters from the layout file before addView attaches it.
        _root = inflater.inflate(R.layout.afdpreader_bookmarks_item_view, this, false);
        addView(_root);

        _previewLeft = (SimpleDraweeView) _root.findViewById(R.id.afdpreaderengine_annotations_item_view_preview_left);
        _textView = (TextView) _root.findViewById(R.id.afdpreaderengine_annotations_item_view_text);
        _deleteButton = (ImageView) _root.findViewById(R.id.afdpreaderengine_annotations_item_view_delete);

        _deleteButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Only a positive response deletes anything; cancelling the dialog does nothing.
                DialogUtils.showSimpleQuestionDial(getContext(),
                        -1,
                        getResources().getString(R.string.dialog_confirm_removal),
                        getResources().getString(R.string.dialog_confirm_removal_description_bookmark),
                        getResources().getString(R.string.dialog_confirm_removal_confirmation),
                        getResources().getString(R.string.dialog_confirm_removal_cancel),
                        new DialogUtils.SimpleQuestionListener()
                        {
                            @Override
                            public void dialogCancelled(Object object)
                            {
                            }

                            @Override
                            public void dialogResponse(boolean isPositive, Object object)
                            {
                                if (isPositive)
                                {
                                    // The row's own listener is told before the global event is
                                    // sent; the listener gets the whole item and the event gets
                                    // its annotation.
                                    performDeleteAnnotationItem();
                                    DispatchListenersManager.getInstance().perform(new DispatchEvent<OnAnnotationOperationRequest>(OnAnnotationOperationRequest.class)
                                    {

                                        @Override
                                        public void dispatch(OnAnnotationOperationRequest listener)
                                        {
                                            listener.onDeleteAnnotation(_model.getAnnotation());
                                        }
                                    });
                                }
                            }
                        });
            }
        });
    }

    private void performDeleteAnnotationItem()
    {
        if (_deleteClickListener != null)
        {
            _deleteClickListener.onDelete(_model);
        }
    }

    public void setColors(@ColorInt int primaryColor, @ColorInt int secondaryColor)
    {
        _textView.setTextColor(primaryColor);
        _deleteButton.setColorFilter(primaryColor);
    }

    public void setOnDeleteButtonClickListener(OnDeleteAnnotationItem deleteClickListener)
    {
        _deleteClickListener = deleteClickListener;
    }

    @Override
    public void updateModel(AnnotationItem model)
    {
        _model = model;

        _previewLeft.setImageURI(Uri.fromFile(new File(_model.getPreviewPath())));

        // With the label "Page" and page number 7, the text reads "Page 7".
        String prefix = getResources().getString(R.string.afdpreadermodel_menubar_label_page) + " ";
        _textView.setText(prefix + model.getPageNumber());
    }

    /**
     * Row-level callback that receives the whole item; each view gets it through
     * setOnDeleteButtonClickListener.
     */
    public interface OnDeleteAnnotationItem
    {
        void onDelete(AnnotationItem annotation);
    }

    /**
     * Receives the annotation whose deletion was confirmed from a bookmark row.
     */
    public interface OnAnnotationOperationRequest
    {
        void onDeleteAnnotation(IAnnotation annotation);
    }
}
