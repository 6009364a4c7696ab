package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.utils.exception.AQReportableActivity;

/**
 * Activity displaying a map layout element in full screen.
 */
public class LEMapFullScreenActivity extends AQReportableActivity {

	/** the description extra code */
	public static final String EXTRA_DESCRIPTION = "ExtraDescription";

	/** the camera position extra code */
	public static final String EXTRA_CAMERA_POSITION = "ExtraCameraPosition";

	/** the request code to pass into the startActivityForResult method */
	public static final int REQUEST_CODE_LEMAP = 6000;

	/** the description of the map layout element */
	private LEMapDescription _layoutElemMapDesc;

	/** the map view widget */
	private LEMap _leMap;

	/**
	 * Camera position passed by the caller. It stays null when the intent has no extras or lacks
	 * this key.
	 */
	private MapCameraPosition _mapCameraPosition;

	/**
	 * Sets the result.
	 */
	private void setResult() {
		// Sends back the description received in onCreate with the map's current camera position,
		// under the same extra keys used to launch this activity.
		Intent result = new Intent();
		result.putExtra(EXTRA_DESCRIPTION, _layoutElemMapDesc);
		result.putExtra(EXTRA_CAMERA_POSITION, _leMap.getCameraPosition());

		setResult(RESULT_OK, result);
	}

	@Override
	public void onBackPressed() {
		// send information to execute the action to the correct map.
		setResult();

		// setResult must run before super.onBackPressed finishes the activity. A result set
		// afterwards would not reach the caller.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Without extras, the description and camera position stay null, and the map is built with
		// a null description.
		if (intent != null && intent.getExtras() != null) {
			_layoutElemMapDesc = (LEMapDescription) intent.getSerializableExtra(EXTRA_DESCRIPTION);
			_mapCameraPosition = (MapCameraPosition) intent.getSerializableExtra(EXTRA_CAMERA_POSITION);
		}

		_leMap = new LEMap(this);
		_leMap.setLayoutElementDescription(_layoutElemMapDesc);
		_leMap.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_leMap.setFullScreenEnable(true);
		// savedInstanceState is null on first launch and is handed to the map as is.
		_leMap.setBundle(savedInstanceState);

        _leMap.loadManually();

		_leMap.getQuitFullScreenButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		setContentView(_leMap);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_leMap.destroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onPause() {
		super.onPause();
		_leMap.onActivityPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		_leMap.onActivityResume();
		// The camera position from the launching intent is reapplied on every resume, not only the
		// first one.
		if (_mapCameraPosition != null) {
			_leMap.updateMap(_mapCameraPosition);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
