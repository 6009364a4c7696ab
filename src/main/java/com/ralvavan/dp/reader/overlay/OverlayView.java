package com.ralvavan.dp.reader.overlay;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.glasspane.GlasspaneLayout;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Class used to keep displaying all layers needed to add to the AVEReaderView
 */
public class OverlayView extends FrameLayout implements GlasspaneLayout.InsetsListener, UserInterfaceService.Themeable {

    /**
     * Filled in the order of the factory class names; insets, theme and finish are dispatched in
     * that same order.
     */
    private List<OverlayController> _controllers = new ArrayList();

    // default factory
    public static final String[] defaultFactories = new String[] {
            ActionButtonOverlayViewFactory.class.getName() };

    /**
     * Each entry must name an OverlayController with a public no-argument constructor. Views are
     * added in list order, so later overlays draw above earlier ones.
     */
    public OverlayView(AVEReaderContext readercontext, String[] factoryClassnames) {
        super(readercontext);

        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        OverlayController controller = null;
        String name;
        for (String holder : factoryClassnames) {
            try {
                name = holder;
                // Reset on each pass so the catch below never removes the controller of an
                // earlier, successful entry.
                controller = null;
                Class factory = Class.forName(name);
                Constructor builder = factory.getConstructor();
                controller = (OverlayController) builder.newInstance();
                // Added before onCreateView so that a controller whose view creation throws is
                // removed again in the catch.
                _controllers.add(controller);

                View contents = controller.onCreateView(readercontext, this);
                addView(contents);
            } catch (Exception e) {
                // A failing entry is logged and skipped; the remaining factories still load.
                if (null != controller)
                    _controllers.remove(controller);
                e.printStackTrace();
            }
        }
    }

    public void dispatchFinish() {
        for (OverlayController controller : _controllers) {
            controller.onReaderFinish();
        }
    }

    /**
     * interface definition for extensions requiring lifecycle methods, UI theme management and event notification the same way they should
     * be managed within the composite patterns of {@link ViewGroup} subclasses.
     * <p/>
     * Simply attach the Class implementing {@link OverlayView.OverlayController} reference to your {@link OverlayView}
     * instance.
     * </p>
     */
    public interface OverlayController extends GlasspaneLayout.InsetsListener, UserInterfaceService.Themeable {
        /**
         * Return the reference View to be added to your {@link OverlayView}'s {@link ViewGroup}.
         * <p/>
         * Here you should also create the contained subviews, and perform event / UI bindings. Or delegate this to
         * an external Controller class.
         * </p>
         * 
         * @param readercontext
         *            the actual ReaderContext instance to your extension
         * @param container
         *            the actual container of your content. To be used for further reflective inflating internal ui
         *            subviews with.
         * 
         * @return reference view to be directly attached to your {@link android.view.ViewGroup} holder.
         */
        @NonNull
        View onCreateView(AVEReaderContext readercontext, ViewGroup container);

        /**
         * Perform cleanup and event disposal here.
         */
        void onReaderFinish();

    }

    @Override
    public void onApplyReaderInsets(Rect r) {
        for (OverlayController controller : _controllers) {
            controller.onApplyReaderInsets(r);
        }
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
        for (OverlayController controller : _controllers) {
            controller.onApplyTheme(theme);
        }
    }

    /**
     * Debug DebugOverlayViewFactory
     */
    public static class DebugOverlayViewFactory implements OverlayController {

        private View _content;

        @Override
        public void onApplyReaderInsets(Rect r) {
            // Positioning must be managed manually here
            LayoutParams lp = (LayoutParams) _content.getLayoutParams();
            // The cast holds only after _content has been added to the OverlayView, which gives it
            // FrameLayout parameters. Insets become margins so the text stays inside the reader
            // area.
            lp.setMargins(r.left, r.top, r.right, r.bottom);
            _content.requestLayout();

        }

        @Override
        public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
            theme.apply(_content);
        }

        @Override
        public @NonNull
        View onCreateView(AVEReaderContext readercontext, ViewGroup container) {

            // An instance initializer in an anonymous subclass sets the text at construction.
            _content = new TextView(readercontext) {
                {
                    setText("HELLO OVERLAYED WORLD");
                }
            };
            return _content;
        }

        @Override
        public void onReaderFinish() {
        }
    }

}
