/*
 * Builds the white, vertically stacked content view for a map marker's info window, with a title
 * line and a subtitle below it. The constructor only creates the two TextViews; addInfoWindow
 * styles and adds them, title first, skipping any null string. Widths are capped at half the
 * display width and passed through Pixels.convertPixelsToDips before being applied. onDraw records
 * the wider of the two text widths, and onSizeChanged swaps in a bubble background when the bubble
 * is enabled.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.DeviceUtils;

public class MapMarkerInfoWindow extends LinearLayout {

	private int _infoWinWidth;
	private TextView _title;
	private TextView _subTitle;
	private Point _deviceSize;
	private boolean _enableBubble;

	public MapMarkerInfoWindow(Context context) {
		super(context);

		this.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.setBackgroundColor(Color.WHITE);
		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER);
		// The bubble is off until addInfoWindow enables it.
		_enableBubble = false;

		buildUI();

	}

	private void buildUI()
	{
		// The display size is read once and used only for the maximum widths.
		_deviceSize = DeviceUtils.getDisplaySize(this.getContext());

		_title = new TextView(this.getContext());
		_subTitle = new TextView(this.getContext());
	}

	private void setMarkerSubTitle(String subTitle)
	{
		_subTitle.setGravity(Gravity.LEFT);
		// The limit is half the display's x size; a display 1080 wide passes 540 to the
		// conversion.
		_subTitle.setMaxWidth(Pixels.convertPixelsToDips(_deviceSize.x / 2));
		// The title's width is its laid-out width, which is 0 if the title has not been laid out
		// yet.
		_subTitle.setMinWidth(Pixels.convertPixelsToDips(_title.getWidth()));
		_subTitle.setText(subTitle);
		_subTitle.setTextColor(Color.DKGRAY);
		_subTitle.setPadding(5, 5, 5, 5);

		addView(_subTitle, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


	}

	private void setMarkerTitle(String title)
	{
		Paint mockPaint = _title.getPaint();

		_title.setMaxLines(1);
		_title.setGravity(Gravity.CENTER);
		_title.setMaxWidth(Pixels.convertPixelsToDips(_deviceSize.x / 2));
		// The minimum is the measured text width plus 80; text measuring 120 gives 200 before
		// conversion. With one line at most, a longer title does not wrap.
		_title.setMinWidth(Pixels.convertPixelsToDips(((int)mockPaint.measureText(title) + 80)));
		_title.setText(title);
		_title.setTextColor(Color.BLACK);
		_title.setPadding(5, 5, 5, 5);

		this.addView(_title, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void addInfoWindow(String title, String subTitle, boolean enableBubble) {
		_enableBubble = enableBubble;
		// The extra padding, 5 at each side and 50 at the bottom, is applied only when the bubble
		// is on.
		if(_enableBubble)
			this.setPadding(5, 0, 5, 50);

		if (title != null) {
			this.setMarkerTitle(title);
		}

		if (subTitle != null) {
			this.setMarkerSubTitle(subTitle);
		}
	}

	public int getInfoWinWidth() {
		return _infoWinWidth;
	}

	public TextView getSubTitle() {
		return _subTitle;
	}

	public TextView getTitle() {
		return _title;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Updated on each draw, so it stays 0 until the first draw.
		_infoWinWidth = Math.max(_title.getWidth(), _subTitle.getWidth());

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		if (_enableBubble) {
			// Without the bubble the white background set in the constructor stays.
			this.setBackgroundResource(R.drawable.afdpreaderengine_info_window_bubble);
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
