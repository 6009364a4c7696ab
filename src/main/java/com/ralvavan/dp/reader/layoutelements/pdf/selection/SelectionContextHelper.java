/*
 * Maps a screen point to one of the reader's layout element views and describes that view as a
 * DisplayContext: position and size for any view, plus page index, file path, file name and scale
 * when the view is a PDF element with a PDF description. The reader view and activity are held
 * only through weak references, so the accessors can return null once either has been collected.
 * getContextFor(Point) and isViewPDFAt both resolve the point through getViewAt first.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.AbsLEPDF;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

import java.lang.ref.WeakReference;

public class SelectionContextHelper implements ContextHelper
{

    /**
     * Read through get() each time; once the view is collected, getViewAt and
     * getApplicationContext return null.
     */
    private WeakReference<ReaderView> _readerViewRef;
    private WeakReference<AppCompatActivity> _readerActivity;

    public SelectionContextHelper(ReaderView readerView, AppCompatActivity readerActivity) {
        this._readerViewRef = new WeakReference<ReaderView>(readerView);
        this._readerActivity = new WeakReference<AppCompatActivity>(readerActivity);
    }

    private boolean isViewPDF(View view)
    {
        return view != null && view instanceof AbsLEPDF;
    }

    public AppCompatActivity getActivity()
    {
        return _readerActivity.get();
    }

    public Context getApplicationContext()
    {
        ReaderView readerView = _readerViewRef.get();
        return readerView == null ? null : readerView.getContext().getApplicationContext();
    }

    /**
     * When no element contains the point, getViewAt yields null and the View overload then returns
     * null.
     */
    public DisplayContext getContextFor(Point pt)
    {
        View targetView = getViewAt(pt);
        return getContextFor(targetView);
    }

    /**
     * Gets the DisplayContext associated to a view
     * @param view the view
     * @return the DisplayContext associated to the view
     */
    public DisplayContext getContextFor(View view)
    {
        if (view == null)
        {
            return null;
        }
        if (isViewPDF(view))
        {
            AbsLEPDF pdfView = (AbsLEPDF)view;
            DisplayContext context;
            // Any other description type falls through to the generic context with page -1 and a
            // false flag.
            if (pdfView.getLayoutElementDescription() instanceof LEPDFDescription)
            {
                LEPDFDescription pdfDescription = (LEPDFDescription)pdfView.getLayoutElementDescription();
                // Same geometry as the fallback below, but with the description's page index and
                // true where the fallback passes -1 and false.
                context = new DisplayContext(view.getWidth(), view.getHeight(), view.getLeft(), view.getTop(), 0, pdfDescription.getPageIndex(), true);
                context.setPdfPath(pdfDescription.getFileSource().getAbsoluteFilePath());
                context.setPdfName(pdfDescription.getFileSource().getRelativePath());
                // The parent scale is a single value, so both axes get the same factor.
                context.setScaleX((float)pdfView.getParentScale());
                context.setScaleY((float)pdfView.getParentScale());
                return context;
            }
        }
        return new DisplayContext(view.getWidth(), view.getHeight(), view.getLeft(), view.getTop(), 0, -1, false);
    }

    @Override
    public View getViewAt(Point point)
    {
        ReaderView readerView = _readerViewRef.get();
        if (readerView == null)
        {
            return null;
        }
        readerView.getCurrentLayoutContainer().getLayoutElements();
        LayoutElement targetView = null;
        // The first element in container order that contains the point wins, so an overlapping
        // element later in the list is never returned.
        for (LayoutElement view : readerView.getCurrentLayoutContainer().getLayoutElements())
        {
            int locations[] = new int[2];
            view.getLocationOnScreen(locations);
            // Subtracts the element's on-screen origin to get element-local coordinates: point
            // (300,500) over an element at (100,200) gives (200,300), a hit if the bounds are at
            // least 200 wide and 300 high; both edges count as inside.
            Point pointOnScreen = new Point(point.x - locations[0], point.y - locations[1]);
            if (pointOnScreen.x >= 0 && pointOnScreen.x <= view.getBounds().size.width && pointOnScreen.y >= 0 && pointOnScreen.y <= view.getBounds().size.height)
            {
                targetView = view;
                break;
            }
        }
        return targetView;
    }

    @Override
    public View getViewById(String viewId) {
        // Always null; lookup by id is not supported here.
        return null;
    }

    @Override
    public boolean isViewPDFAt(Point point)
    {
        // False both when no element is under the point and when the element is not a PDF view.
        View view = getViewAt(point);
        return isViewPDF(view);
    }
}
