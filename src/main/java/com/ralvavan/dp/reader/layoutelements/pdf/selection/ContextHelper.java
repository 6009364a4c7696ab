package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Finds the reader's views (the PDF page views) under a screen point or by id.
 */
public interface ContextHelper {

    AppCompatActivity getActivity();

    Context getApplicationContext();

    View getViewAt(Point point);

    View getViewById(String viewId);

    boolean isViewPDFAt(Point point);
}
