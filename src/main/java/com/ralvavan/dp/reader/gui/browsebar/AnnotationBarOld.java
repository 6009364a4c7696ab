/*
 * Connects the legacy annotation view to a browse bar listener and lets outside listeners watch
 * the touches the panel intercepts. The public constructor builds the annotation implementation,
 * which forwards go-to-location requests to the listener. The private constructor binds that
 * implementation to the new view.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.glasspane.OldAnnotationBar;
import com.ralvavan.dp.reader.glasspane.OldAnnotationView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotations panel of the legacy bars: the old annotation view, navigating through a
 * BrowseBarListener. Listeners can watch the touches the panel receives.
 */
public class AnnotationBarOld extends OldAnnotationView
{
    private final List<View.OnTouchListener> _interceptTouchListeners = new ArrayList<View.OnTouchListener>();

    public AnnotationBarOld(ReaderActivity activity, AVEDocument document, final BrowseBar.BrowseBarListener browseBarListener)
    {
        this(activity, new OldAnnotationBar.AnnotationBarImpl(activity, document, activity.getReaderTheme())
        {
            @Override
            public void onGoToLocation(ReaderLocation location)
            {
                // Every location chosen in the panel is forwarded with the flag set to true.
                browseBarListener.goToLocation(location, true);
            }
        });
    }

    private AnnotationBarOld(Context context, OldAnnotationBar.AnnotationBarImpl impl)
    {
        super(context, impl);
        // Binding comes after the superclass constructor, once the view the implementation
        // attaches to exists.
        impl.bindView(this);
    }

    public void addOnInterceptTouchListener(View.OnTouchListener listener)
    {
        _interceptTouchListeners.add(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        for (View.OnTouchListener listener : _interceptTouchListeners)
        {
            // Listeners see every event before the normal interception runs. Their return values
            // are ignored, so they cannot consume the event or change the result.
            listener.onTouch(this, event);
        }
        return super.onInterceptTouchEvent(event);
    }
}
