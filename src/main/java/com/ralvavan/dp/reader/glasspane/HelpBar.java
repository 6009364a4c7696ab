/*
 * Builds a sliding gesture-help panel for the glasspane and keeps it themed. initView lazily
 * creates a SlidingView that wraps a ScrollView holding a TableLayout, and addItems fills that
 * table with five rows, each pairing a gesture icon with its caption. The panel is tagged as a
 * CONTENT child, so GlasspaneLayout sizes it to the space left between its top and bottom bars.
 * onApplyTheme rebuilds the rows and recolours the background, and setFeatureState slides the
 * panel in or out; both read _view, so initView must run first.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;

import java.util.List;

/**
 * {@link Glasspane.GlasspaneBar} implementation for displaying the Reader gesture help panel.
 */
public class HelpBar extends Glasspane.GlasspaneBar {

    /**
     * Created once by initView and null until then, so getView, getBarState, onApplyTheme and
     * setFeatureState must not run before it.
     */
    SlidingView _view;
    /**
     * The TableLayout inside the scroll view; addItems clears and refills it.
     */
    ViewGroup _container;

    public HelpBar(@NonNull Glasspane glasspane) {
        super(glasspane, 100, 0);
    }

    @NonNull
    @Override
    public View getView() {
        return _view;
    }

    @Override
    public boolean getBarState() {
        // isShown is true only while the view and every ancestor are visible and attached, so a
        // panel inside a hidden glasspane reports false.
        return _view.isShown();
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String issueId, @NonNull AVEDocument document, List<Reader> readers, @NonNull ReaderView readerView) {
        // Built only on the first call; later calls return the same view and ignore the new
        // context, document and reader arguments.
        if (_view == null) {
            _view = new SlidingView(context) {
                {
                    setLayoutParams(new GlasspaneLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT, GlasspaneLayout.LayoutParams.Position.CONTENT));
                    setSlidingSide(5);
                    setContentView(new ScrollView(getContext()) {
                        {
                            setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
                            // Stretches the table to the viewport height when the rows are shorter
                            // than the visible area.
                            setFillViewport(true);
                            setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            // The assignment inside the argument sets _container before addView
                            // runs, so the addItems call below finds it non-null.
                            addView(_container = new TableLayout(getContext()) {
                                {
                                    setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                }
                            });

                            addItems();
                        }
                    });
                }
            };
        }

        return _view;
    }

    @Override
    public void onApplyTheme(@NonNull @SuppressWarnings("unused") UserInterfaceService.Theme theme) {
        // Rows are rebuilt rather than recoloured because each row reads the theme's text colour
        // only when it is created.
        addItems();
        _view.getContentView().setBackgroundColor(getGlasspane().getReaderTheme().getUIBackgroundColor());
    }

    @Override
    public void setFeatureState(boolean state, boolean animated, Object extras) {
        super.setFeatureState(state, animated, extras);

        // Keeps the sliding view in step with the base class's feature state, animating only when
        // asked.
        _view.setState(state, animated);
    }

    private void addItems() {
        // Clearing first lets this run on every theme change without stacking duplicate rows.
        _container.removeAllViews();

        final Context context = _container.getContext();
        _container.addView(createItemView(context, R.drawable.af_gesture_click, R.string.afdpreader_glasspane_help_click));
        _container.addView(createItemView(context, R.drawable.af_gesture_scrollv, R.string.afdpreader_glasspane_help_scrollv));
        _container.addView(createItemView(context, R.drawable.af_gesture_pinch, R.string.afdpreader_glasspane_help_pinch));
        _container.addView(createItemView(context, R.drawable.af_gesture_dclick, R.string.afdpreader_glasspane_help_dclick));
        _container.addView(createItemView(context, R.drawable.af_gesture_drag, R.string.afdpreader_glasspane_help_drag));
    }

    private View createItemView(@NonNull final Context ctx, @DrawableRes final int drawable, @StringRes final int stringRes) {
        return new TableRow(ctx) {
            {
                addView(new ImageView(ctx) {
                    {
                        setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                TableRow.LayoutParams.WRAP_CONTENT, 0f));
                        setColorFilter(getGlasspane().getReaderTheme().getTextPrimaryColor());
                        setImageResource(drawable);
                    }
                });
				addView(new TextView(ctx) {
					{
						setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                TableRow.LayoutParams.MATCH_PARENT, 1f));
                        setTextColor(getGlasspane().getReaderTheme().getTextPrimaryColor());
						setGravity(Gravity.CENTER);
						setText(stringRes);
					}
				});
			}
		};
	}
}
