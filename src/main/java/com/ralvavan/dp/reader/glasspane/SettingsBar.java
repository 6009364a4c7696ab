/*
 * A glasspane bar that builds, only once, a sliding panel with two rows of settings: a spinner for
 * the page display mode and a seek bar for maximum zoom. Both controls write straight into the
 * document's ReaderSettings, which is held through a weak reference taken when the view is built.
 * initView must run before getBarState, getView, onApplyTheme or setFeatureState, because all of
 * them use _view. Opening and closing go through setFeatureState, which passes the state to the
 * sliding view.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;

import java.lang.ref.WeakReference;
import java.util.List;

public class SettingsBar extends Glasspane.GlasspaneBar
{

    /**
     * Parallel to modeValues: spinner position i shows label i and selects value i, so both arrays
     * must keep the same length and order.
     */
    @StringRes
    public static final int[] modeLabels = new int[]
            {
                    R.string.afdpreader_glasspane_settings_mode_fit,
                    R.string.afdpreader_glasspane_settings_mode_fit_spread,
                    R.string.afdpreader_glasspane_settings_mode_fill
            };
    @StringRes
    public static final Constants.PageDisplay[] modeValues = new Constants.PageDisplay[]
            {
                    Constants.PageDisplay.PageDisplayDefault,
                    Constants.PageDisplay.PageDisplayFit,
                    Constants.PageDisplay.PageDisplayFill
            };

    Spinner _pageMode;
    SeekBar _maxZoom;

    /**
     * Dereferenced with get() by the spinner and seek bar code below.
     */
    WeakReference<ReaderSettings> _settings;

    SlidingView _view;

    public SettingsBar(@NonNull Glasspane glasspane)
    {
        super(glasspane, 101, 0);
    }

    @Override
    public boolean getBarState()
    {
        // View.isShown is true only when the view is attached and it and all its ancestors are
        // visible.
        return _view.isShown();
    }

    @NonNull
    @Override
    public View getView()
    {
        return _view;
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String overlayLayout, @NonNull AVEDocument doc, List<Reader> readers, @NonNull ReaderView readerView)
    {
        // The view is built only on the first call. Later calls return the same view and ignore
        // their arguments, including a different document.
        if (_view == null)
        {
            // The 8dp padding is converted to pixels once and shared by every cell.
            final int dp8px = Pixels.convertDipsToPixels(8);
            _settings = new WeakReference<>(doc.getReaderSettings());
            // Each widget is configured in the instance initializer of an anonymous subclass, so
            // the fields are assigned as the tree is built.
            _view = new SlidingView(context){{
                setLayoutParams(new GlasspaneLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, GlasspaneLayout.LayoutParams.Position.CONTENT));
                setSlidingSide(5);
                setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
                setContentView(new TableLayout(getContext()) {{
                    setGravity(Gravity.CENTER_VERTICAL);
                    addView(new TableRow(getContext()) {{
                        addView(new TextView(getContext()) {{
                            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.f));
                            setText(getContext().getString(R.string.afdpreader_glasspane_settings_mode) + ":");
                            setPadding(dp8px, dp8px, dp8px, dp8px);
                            setGravity(Gravity.CENTER);
                        }});
                        addView(_pageMode = new Spinner(getContext()){{
                            setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.f));
                            setAdapter(new BaseAdapter(){

                                @Override
                                public int getCount() { return modeValues.length; }

                                @Override
                                public Object getItem(int position) { return modeValues[position]; }

                                @Override
                                public long getItemId(int position) { return position; }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    // A recycled TextView is reused; a new one is made only when
                                    // none is supplied.
                                    TextView view = (TextView) convertView;
                                    if (convertView == null)
                                        view = new TextView(getContext()) {{
                                            setPadding(dp8px, dp8px, dp8px, dp8px);
                                        }};
                                    view.setText(modeLabels[position]);
                                    return view;
                                }
                            });
                            // The stored display mode is matched by identity, as enum constants
                            // are. If nothing matches, the first entry is selected and also
                            // written back to the settings.
                            boolean modeSet = false;
                            for (int i = 0; i < getAdapter().getCount(); i++) {
                                if (getAdapter().getItem(i) == _settings.get().getPageDisplay()) {
                                    setSelection(i);
                                    modeSet = true;
                                    break;
                                }
                            }
                            if (modeSet == false) {
                                setSelection(0);
                                _settings.get().setPageDisplay(modeValues[0]);
                            }
                            // The listener is attached after the initial selection. It writes
                            // modeValues at the chosen position, keeping the settings equal to the
                            // spinner.
                            setOnItemSelectedListener(new OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    _settings.get().setPageDisplay(modeValues[position]);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) { }
                            });
                        }});
                    }});
                    addView(new TableRow(getContext()) {{
                        addView(new TextView(getContext()) {{
                            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.f));
                            setText(getContext().getString(R.string.afdpreader_glasspane_settings_zoom) + ":");
                            setPadding(dp8px, dp8px, dp8px, dp8px);
                            setGravity(Gravity.CENTER_VERTICAL);
                        }});
                        addView(_maxZoom = new SeekBar(getContext()){{
                            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.f));
                            // Progress 0 to 800 maps to zoom 0.0 to 8.0 in steps of 0.01. For
                            // example, zoomMax 2.5 gives progress 250, and the listener divides by
                            // 100 to give back 2.5.
                            setMax(800);
                            // The cast truncates, so 2.555 becomes 255. SeekBar clamps any value
                            // above 800 to the maximum.
                            setProgress((int) (_settings.get().getZoomMax() * 100));
                            setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // fromUser is not checked, so changes made from code are
                                    // written to the settings too.
                                    _settings.get().setZoomMax(progress / 100.0f);
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }
                            });
                        }});
                    }});
                }});
            }};
        }
        return _view;
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme)
    {
        // The reader theme's background is set first, then the UI theme is applied to the same
        // content view.
        this._view.getContentView().setBackgroundColor(getGlasspane().getReaderTheme().getUIBackgroundColor());
        theme.apply(this._view.getContentView());
    }

    @Override
    public void setFeatureState(boolean state, boolean onlyCoherent, Object object)
    {
        // The base bar is updated first, then the panel slides to the new state.
        super.setFeatureState(state, onlyCoherent, object);
        _view.setState(state, onlyCoherent);
    }
}
