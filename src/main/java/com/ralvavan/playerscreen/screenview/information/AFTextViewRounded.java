/*
 * Text view that paints a translucent grey rounded rectangle, corner radius 3, behind its text,
 * sized to the whole view.
 */
package com.ralvavan.playerscreen.screenview.information;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.TextView;

public class AFTextViewRounded extends TextView {
	
	private RectF				_backgroundBounds;
	private Paint				_backgroundPaint;

	public AFTextViewRounded(Context context) {
		super(context);
		
		initialiaze();
	}
	
	public void initialiaze(){
		_backgroundBounds = new RectF();
		_backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_backgroundPaint.setColor(Color.argb(192, 68, 68, 68));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// Painted before the text so the text lands on top; until the first size change the bounds
		// are empty and no background shows.
		canvas.drawRoundRect(_backgroundBounds, 3, 3, _backgroundPaint);
		
		super.onDraw(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		_backgroundBounds = new RectF(0, 0, w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
