/*
 * Shows a PDF page through a PDFTileView. The description arrives either through
 * setLayoutElementDescription or from initWithoutDescription, which builds one from a relative
 * frame alone. onStart hands the description to the tile view on the long-task executor and only
 * then runs initBounds. onUnload clears the pending task so a late completion does nothing, and
 * scale changes are forwarded to the tile view.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PDFTileView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.utils.os.Task;

import java.util.concurrent.atomic.AtomicBoolean;

public class LEPDF extends AbsLEPDF<LEPDFDescription>  {

    private Bitmap _previewLaoded;

    protected boolean _onlyWhenScaled = false; // flag to know how to load the page
    private volatile Task<LayoutElementDescription, Object> _dataSourceTask;
    private final AtomicBoolean _generatePreviewWasCanceled = new AtomicBoolean(false);

    public LEPDF(Context context) {
        super(context, new PDFTileView(context));
        // Keeps the tile view drawn above the preview image view that the parent constructor also
        // adds.
        _pdfView.bringToFront();
    }


    public void highlightText(String text) {
        _pdfView.highlightText(text);
    }

    @Override
    public void initWithoutDescription(Constants.Rect relativeFrame, Constants.Size relativeOriginalSize) {
        //fake initialization of LE PDF

        LEPDFDescription description = new LEPDFDescription();
        // The new description is stored before its frame is set and before the tile view receives
        // it, so the tile view gets the configured instance.
        _layoutElementDescription = description;
        description.setRelativeFrame(relativeFrame, relativeOriginalSize);

        _pdfView.setDataSource(_layoutElementDescription);

        // Width 0, height 0 and gravity 0, with all margins cleared.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, 0);
        params.setMargins(0, 0, 0, 0);
        setLayoutParams(params);
    }

    @Override
    protected long onComputeMemorySize() {
        return _pdfView.computeMemorySize();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();

        // The data source is set on the long-task executor and skipped if the task was cancelled or replaced.
        // initBounds runs in postExecute, only after the data source is set.
        _dataSourceTask = new Task<LayoutElementDescription, Object>(null) {
            @Override
            public Object doInBackground() {
                // The identity check makes an older task skip its work once a newer onStart has
                // replaced it, or once onUnload has cleared the field.
                if (!isCancelled() && _dataSourceTask == this) {
                    _pdfView.setDataSource(_layoutElementDescription);
                }
                return null;
            }



            @Override
            public void postExecute(Object result) {
                // Checked again because onUnload or another onStart may have run while the
                // background work was in progress.
                if (_dataSourceTask == this) {
                    initBounds();
                }
            }
        };
        _dataSourceTask.executeOnExecutor(Executors.getLongTaskExecutor());


    }

    @Override
    public void onUnload() {
        super.onUnload();
        // Clearing the field makes both identity checks of any pending task fail.
        _dataSourceTask = null;

    }

    @Override
    public void setFactorScale(double scale) {
        super.setFactorScale(scale);
        // The tile view gets the combined scale and the parent scale; for example, a parent scale
        // of 2 and a layout scale of 1.5 give 3.0 and 2.0.
        _pdfView.setCurrentScale((float)(_parentScale * _layoutScale), (float)_parentScale);
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        super.setLayoutElementDescription(layoutElementDescription);
        // The description must be an LEPDFDescription, or this cast throws. The visible rect is
        // then recomputed from the current bounds.
        _pdfView.setDataSource((LEPDFDescription)layoutElementDescription);
        defaultVisibleRect();
    }


}
