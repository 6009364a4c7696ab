/*
 * Popup that edits reader settings through five content-mode image buttons, a snap toggle, a
 * maximum-zoom seek bar and a read-menu toggle, each writing directly into the shared
 * ReaderSettings object. The layout is inflated and listeners attached first, then the settings
 * are stored and their current values pushed into the widgets. Snap can only be changed while a
 * smart content mode is selected; otherwise it is shown disabled.
 */
package com.ralvavan.dp.reader.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.utils.widgets.ArrowPopup;

public class SettingsPopupView extends ArrowPopup implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{

    private ImageView _defautCMButton = null;
    private ImageView _fillCMButton = null;
    private ImageView _fitCMButton = null;
    private ImageView _smartCenterCMButton = null;
    private ImageView _smartCMButton = null;

    private TextView _snapTextView = null;
    private ToggleButton _snapToggleButton = null;

    private SeekBar _zoomSeekBar = null;
    private ToggleButton _showRMMenuToggleButton = null;

    private ReaderSettings _readerSettings = null;


    /**
     * Construct the reader settings popup from the settings layout resource
     * 
     * @param context
     *            The parent context
     */
    public SettingsPopupView(Context context, ReaderSettings readerSettings)
    {
        super(context, 500);

        View layout = buildView();
        _containerLayout.addView(layout);

        // Assigned after buildView, but the handlers registered there read this field, and
        // loadInitialValues both reads it and may trigger those handlers.
        _readerSettings = readerSettings;

        loadInitialValues();
    }

    private View buildView()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.afdpreader_settings_layout, null);


        _defautCMButton = (ImageView) layout.findViewById(R.id.afdpreaderContentModeDefaultButton);
        _defautCMButton.setOnClickListener(this);
        // Each content-mode button carries its PageDisplay as its tag; onClick and the mode
        // selectors identify the mode through this tag.
        _defautCMButton.setTag(Constants.PageDisplay.PageDisplayDefault);

        _fillCMButton = (ImageView) layout.findViewById(R.id.afdpreaderFillButton);
        _fillCMButton.setOnClickListener(this);
        _fillCMButton.setTag(Constants.PageDisplay.PageDisplayFill);

        _fitCMButton = (ImageView) layout.findViewById(R.id.afdpreaderFitButton);
        _fitCMButton.setOnClickListener(this);
        _fitCMButton.setTag(Constants.PageDisplay.PageDisplayFit);

        _smartCenterCMButton = (ImageView) layout.findViewById(R.id.afdpreaderSmartFitCenterButton);
        _smartCenterCMButton.setOnClickListener(this);
        _smartCenterCMButton.setTag(Constants.PageDisplay.PageDisplaySmartFitCenter);

        _smartCMButton = (ImageView) layout.findViewById(R.id.afdpreaderSmartFitButton);
        _smartCMButton.setOnClickListener(this);
        _smartCMButton.setTag(Constants.PageDisplay.PageDisplaySmartFit);

        _snapTextView = (TextView) layout.findViewById(R.id.afdpreaderSnapTextView);

        _snapToggleButton = (ToggleButton) layout.findViewById(R.id.afdpreaderSnapOnOff);
        _snapToggleButton.setOnCheckedChangeListener(this);

        _zoomSeekBar = (SeekBar) layout.findViewById(R.id.afdpreaderZoomMaxSeek);
        // Progress is the zoom maximum times 100, so 800 allows up to 8.0.
        _zoomSeekBar.setMax(800);
        _zoomSeekBar.setOnSeekBarChangeListener(this);

        _showRMMenuToggleButton = (ToggleButton) layout.findViewById(R.id.afdpreaderShowReadMenuOnOff);
        _showRMMenuToggleButton.setOnCheckedChangeListener(this);

        return layout;
    }

    private void enableSnapSetting(boolean enable)
    {
        // Enabled state is set before checked state, so unchecking a disabled toggle is ignored by
        // onCheckedChanged and the stored snap preference survives.
        _snapToggleButton.setEnabled(enable);
        _snapToggleButton.setChecked(enable ? _readerSettings.isSnapActivated() : false);
        int color = enable ? Color.WHITE : Color.rgb(55, 55, 55);
        _snapTextView.setTextColor(color);
    }

    private void loadInitialValues()
    {
        setContentModeSelected(_readerSettings.getPageDisplay());
        // In a non-smart mode the toggle is already disabled here, so it shows the stored value
        // while onCheckedChanged ignores the change.
        _snapToggleButton.setChecked(_readerSettings.isSnapActivated());
        // Converts zoom to seek-bar units with rounding: 2.5 becomes 250.5, truncated to 250.
        // Listeners are already attached, so any setter here that changes a widget calls back into
        // the handlers, which write the rounded value back into the settings.
        int zoomMax = (int) (_readerSettings.getZoomMax() * 100 + .5f);
        _zoomSeekBar.setProgress(zoomMax);
        _showRMMenuToggleButton.setChecked(_readerSettings.isRMDetectorActivated());

    }

    private void setContentModeSelected(ImageView listener)
    {
        _defautCMButton.setSelected(listener == _defautCMButton);
        _fillCMButton.setSelected(listener == _fillCMButton);
        _fitCMButton.setSelected(listener == _fitCMButton);
        _smartCenterCMButton.setSelected(listener == _smartCenterCMButton);
        _smartCMButton.setSelected(listener == _smartCMButton);

        // Snap is enabled only for smart modes, judged from the clicked button's tag.
        enableSnapSetting(Constants.PageDisplay.isSmart((Constants.PageDisplay) listener.getTag()));
    }

    private void setContentModeSelected(Constants.PageDisplay checkMode)
    {
        // Buttons are matched by comparing the mode with each tag by reference; a mode that
        // matches no tag leaves every button unselected.
        _defautCMButton.setSelected(checkMode == _defautCMButton.getTag());
        _fillCMButton.setSelected(checkMode == _fillCMButton.getTag());
        _fitCMButton.setSelected(checkMode == _fitCMButton.getTag());
        _smartCenterCMButton.setSelected(checkMode == _smartCenterCMButton.getTag());
        _smartCMButton.setSelected(checkMode == _smartCMButton.getTag());

        enableSnapSetting(Constants.PageDisplay.isSmart(checkMode));
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Snap changes are saved only while the toggle is enabled, that is, in a smart content
        // mode.
        if (buttonView == _snapToggleButton && _snapToggleButton.isEnabled())
        {
            _readerSettings.setSnapActivated(isChecked);
        }
        else if (buttonView == _showRMMenuToggleButton)
        {
            _readerSettings.setRMDetectorActivated(isChecked);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the five tagged mode buttons pass this check; the button is highlighted before the
        // mode is saved.
        if (v instanceof ImageView && v.getTag() instanceof Constants.PageDisplay)
        {
            setContentModeSelected((ImageView) v);
            _readerSettings.setPageDisplay((Constants.PageDisplay) v.getTag());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Converts back from seek-bar units, so progress 250 stores 2.5; it runs for user drags
        // and programmatic changes alike.
        _readerSettings.setZoomMax((progress * 1f) / 100);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void show(@NonNull View anchor)
    {
        // Values are loaded only once, in the constructor, so showing the popup again does not
        // reload them from the settings.
        super.show(anchor);
    }
}
