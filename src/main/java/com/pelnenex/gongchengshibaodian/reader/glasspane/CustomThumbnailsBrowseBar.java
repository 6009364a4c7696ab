/*
 * Extends the document thumbnails browser bar so that its content view puts the document title
 * above the thumbnails and sizes the panel from the screen height. initView stores the document
 * before delegating to the superclass, and the inner view's buildUI reads that document to make
 * the title label. inflateContentView returns the inner subclass so that its buildUI and
 * computeHeight overrides are the ones that run.
 */
package com.pelnenex.gongchengshibaodian.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.DocumentThumbnailsBrowserBar;
import com.ralvavan.dp.reader.glasspane.DocumentThumbnailsBrowserView;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;

import java.util.List;

public class CustomThumbnailsBrowseBar extends DocumentThumbnailsBrowserBar {
    /**
     * Set from getImplementation() each time the inner view builds its UI.
     */
    DocumentThumbnailsBrowserImplementation implementation;
    DocumentThumbnailsBrowserView browserView;
    AVEDocument document;

    public CustomThumbnailsBrowseBar(Glasspane glasspane) {
        super(glasspane);
    }

    @Override
    public DocumentThumbnailsBrowserView inflateContentView(Context context) {
        // Returning the custom subclass is what makes the buildUI and computeHeight overrides
        // below take effect; the reference is also kept in browserView.
        browserView = new ThumbnailsBrowserView(context);
        return browserView;
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, String url, @NonNull AVEDocument document, List<Reader> list, @NonNull ReaderView readerView) {
        // Assigned before delegating because buildUI reads document.getDocTitle(), and it would
        // fail on a null field if the UI were built first.
        this.document = document;
        return super.initView(context, url, document, list, readerView);
    }

    class ThumbnailsBrowserView extends DocumentThumbnailsBrowserView {

        public ThumbnailsBrowserView(Context context) {
            super(context);
        }

        @Override
        protected void buildUI() {
            super.buildUI();

            // Taken after super.buildUI() so the superclass has finished setting up its
            // implementation.
            implementation = getImplementation();

            TextView textView = new TextView(getContext());
            textView.setText(document.getDocTitle());
            textView.setTextColor(getGlasspane().getReaderTheme().getAccentColor());
            // setTextSize(float) takes scaled pixels, so the title scales with the user's font
            // size setting.
            textView.setTextSize(19);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;

            ViewGroup container = (ViewGroup) getContentView();
            // Index 0 puts the title before every child the superclass added, so it sits above the
            // thumbnails.
            container.addView(textView, 0, layoutParams);
        }

        @Override
        protected void computeHeight() {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Takes 70% of the screen height in pixels; for example, heightPixels 1920 gives (int)
            // 1344.0 = 1344.
            _meanHeight = (int) (displayMetrics.heightPixels * 0.7);
            _meanWidth = 200;
        }
    }
}
