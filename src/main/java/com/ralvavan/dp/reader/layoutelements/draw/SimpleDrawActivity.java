/*
 * Full-screen drawing activity: it unpacks a serialized simple-draw action from the launching
 * intent, fills in default colors if the action has none, builds a brush-only draw description and
 * hosts an LEDraw view beside a vertical color picker. The draw view is started only once it has
 * been laid out, and each picker tap both highlights a cell and pushes that color to the drawer on
 * a private channel. If the action carries a model image, it is loaded in the background, and the
 * "show model" button opens it in a popup only after a successful load.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.exception.AQReportableActivity;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.ArrowPopup;

import java.util.ArrayList;
import java.util.List;

public class SimpleDrawActivity extends AQReportableActivity implements BitmapWrapper.BitmapWrapperListener {

	/**
	 * Width of the picker column in dips. It is static and mutable, so once it is lowered to 60 on
	 * a phone it stays 60 for every later instance in the same process.
	 */
	public static int PICKER_SIZE = 80;
	/**
	 * Channel id shared by the description and the color-change calls, so picker taps reach this
	 * activity's own drawer.
	 */
	public static final int INTERNAL_CHANNEL = -1337;
	public static final String EXTRA_ACTION = "leDescription";
	private EventWellLayout _eventWell;

	private List<ColorPickerCell> _colors;
	private ListView _colorPicker;
	private ImageView _model;
	private ArrowPopup _modelPopup;
	private ImageView _showModel;
	private AFGenAdapter<ColorPickerCell> _colorAdapter;
	private LEDraw _leDraw;
	private LinearLayout _contents;

	private LEDrawDescription _leDescription;

	/**
	 * Guards the one-time preload/load/start sequence, because the global-layout callback fires on
	 * every layout pass.
	 */
	private boolean _leStarted = false;

	private AveActionSimpleDraw _action;

	/**
	 * Index of the highlighted picker cell. It starts at 0, so the first selectColorPickerCell(0)
	 * clears and then sets the same cell.
	 */
	private int _curColor = 0;
	private BitmapWrapper _modelWrapper = null;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the default exit animation with a fade-out.
		overridePendingTransition(0, android.R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DeviceUtils.getDeviceType(this) == DeviceUtils.DeviceType.PHONE)
			PICKER_SIZE = 60;

		// Fetch data from extras
		_action = (AveActionSimpleDraw) getIntent().getExtras().getSerializable(EXTRA_ACTION);

		// Order matters: the colors must exist before the description reads the first one, and the
		// adapter built in buildUI must exist before a cell is selected.
		buildColors();
		buildDescription();
		buildUI();
		selectColorPickerCell(0);
		// With no model, _modelWrapper stays null and the show-model button never gets a click
		// listener.
		if (_action.getModel() != null) {
			_modelWrapper = new BitmapWrapper(this, _action.getModel().getAbsoluteFilePath(), this);
			_modelWrapper.load();
		}
	}

	private void buildColors() {

		// add default colors
		if (_action.getColors().isEmpty()) {
			// This adds directly to the action's own list, so the action passed in ends up holding
			// these seven defaults, and the list is never empty afterwards.
			_action.getColors().add(Color.WHITE);
			_action.getColors().add(Color.BLACK);
			_action.getColors().add(Color.RED);
			_action.getColors().add(Color.BLUE);
			_action.getColors().add(Color.GREEN);
			_action.getColors().add(Color.YELLOW);
			_action.getColors().add(Color.rgb(255, 127, 0));
		}

		_colors = new ArrayList<ColorPickerCell>();

		// Cells are created in the same order as _action.getColors(), so a picker position maps
		// straight to a color index.
		for (Integer color : _action.getColors())
			_colors.add(new ColorPickerCell(color));
	}

	private void buildDescription() {
		_leDescription = new LEDrawDescription(INTERNAL_CHANNEL, true, false, LEDrawDescription.Tool.BRUSH.getRawValue());
		// Uses the first color so the drawer's starting color matches cell 0, which onCreate
		// selects.
		_leDescription.setDefaultColor(_action.getColors().get(0));
		_leDescription.setPersistent(false);
		_leDescription.setUserInteractionEnable(true);

		if (_action.getOverlay() != null) {
			LEDrawDescription.Overlay overlay = _leDescription.new Overlay("__HI__", 50);
			overlay.setImage(_action.getOverlay());
			_leDescription.addOverlay(overlay);
		}

		// A plain brush: size 32, step 5, full opacity and no angle, size or position scatter.
		LEDrawDescription.Brush brush = _leDescription.new Brush();
		brush.setAngle(0);
		brush.setAngleScatter(0);
		brush.setAngleTracked(false);
		brush.setAssisted(false);
		brush.setOpacity(1);
		brush.setOpacityScatter(0);
		brush.setScatteringRadius(0);
		brush.setSize(32);
		brush.setSizeScatter(0);
		brush.setStep(5);

		_leDescription.setBrush(brush);
	}

	private void buildUI() {

		_contents = new LinearLayout(this);
		_contents.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// -1 is the packed ARGB int for opaque white, the same value as Color.WHITE.
		_contents.setBackgroundColor(-1);

		_eventWell = new EventWellLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// With weight 1, the draw area takes all horizontal space the fixed-width picker column
		// leaves.
		layoutParams.weight = 1;
		_eventWell.setLayoutParams(layoutParams);

		_leDraw = new LEDraw(this);
		_leDraw.setLayoutElementDescription(_leDescription);
		_leDraw.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Copies the view's real position and size into the element's bounds after each layout,
		// since the element has no size until then.
		_leDraw.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Constants.Rect bounds = _leDraw.getBounds();
				bounds.origin.x = _leDraw.getLeft();
				bounds.origin.y = _leDraw.getTop();
				bounds.size.width = _leDraw.getWidth();
				bounds.size.height = _leDraw.getHeight();

				if (!_leStarted) {
					_leDraw.forceBrushRes(R.drawable.afdpreaderengine_simpledraw_brush);

					_leDraw.onPreload();
					_leDraw.onLoad();
					_leDraw.onStart();
					_leStarted = true;
				}
			}
		});

		// Gives the drawer's touch listener to the event well, which hosts the draw view.
		_eventWell.addViewToReceiveEvents(_leDraw.getEventWellListener());

		LinearLayout pickerAndContainer = new LinearLayout(this);
		pickerAndContainer.setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(PICKER_SIZE), ViewGroup.LayoutParams.MATCH_PARENT));
		pickerAndContainer.setOrientation(LinearLayout.VERTICAL);

		_showModel = new ImageView(this);
		FrameLayout.LayoutParams layoutP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Pixels.convertDipsToPixels(60));
		// Places the show-model button at the top-right of the draw area, 60dp tall and inset 20dp
		// from both edges.
		layoutP.gravity = Gravity.RIGHT | Gravity.TOP;
		layoutP.rightMargin = Pixels.convertDipsToPixels(20);
		layoutP.topMargin = Pixels.convertDipsToPixels(20);
		_showModel.setLayoutParams(layoutP);
		_showModel.setImageResource(R.drawable.afdpreaderengine_simpledraw_showmodel);
		_model = new ImageView(this);

		_modelPopup = new ArrowPopup(this);
		_modelPopup.setContentView(_model);

		_colorPicker = new ListView(this);
		_colorPicker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		_colorAdapter = new AFGenAdapter<ColorPickerCell>(this, _colors, ColorPickerCellItem.class);
		_colorPicker.setAdapter(_colorAdapter);
		_colorPicker.setSelector(android.R.color.transparent);
		_colorPicker.setDivider(null);
		_colorPicker.setDividerHeight(0);
		_colorPicker.setFadingEdgeLength(25);
		_colorPicker.setVerticalFadingEdgeEnabled(true);
		_colorPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectColorPickerCell(position);
				// Uses the same position for the color list because the cells were built from it
				// in order.
				_leDraw.onColorChannelModified(INTERNAL_CHANNEL, _action.getColors().get(position));
			}
		});

		_eventWell.addView(_leDraw);
		_eventWell.addView(_showModel);

		pickerAndContainer.addView(_colorPicker);
		_contents.addView(_eventWell);
		_contents.addView(pickerAndContainer);

		setContentView(_contents);
	}

	private void selectColorPickerCell(int index) {

		// Clears the old highlight before setting the new one, then refreshes the list so both
		// cells redraw.
		ColorPickerCell prev = (ColorPickerCell) _colorAdapter.getItem(_curColor);
		prev.setSelected(false);
		ColorPickerCell cur = (ColorPickerCell) _colorAdapter.getItem(index);
		cur.setSelected(true);

		_curColor = index;
		_colorAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		// Unloads and destroys the drawer before the activity goes away, and releases the model
		// bitmap only when one was requested.
		_leDraw.onUnload();
		_leDraw.onDestroy();
		if (_modelWrapper != null) {
			_modelWrapper.destroy();
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onValidBitmap(BitmapWrapper bitmapWrapper, Bitmap bitmap) {
		_model.setImageBitmap(bitmap);
		// The button becomes active only once the model bitmap is valid.
		_showModel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_modelPopup.show(_showModel);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onInvalidBitmap(BitmapWrapper bitmapWrapper, Throwable error) {
		Log.d("SimpleDrawActivity", "Unable to load/unloaded model, showModel is disabled");
		// Clears the popup image and removes the click listener, so a failed or released model
		// cannot be shown.
		_model.setImageResource(android.R.color.transparent);
		_showModel.setOnClickListener(null);
	}
}
