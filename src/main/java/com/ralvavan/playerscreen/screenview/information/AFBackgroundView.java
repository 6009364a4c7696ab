/*
 * Paints two translucent dark side zones, each carrying a pale chevron, the left one pointing left
 * and the right one pointing right. Nothing is drawn until buildGraphics has received the zone
 * rectangles and built both arrow paths, which the _isReadyGraphics flag records; onDraw then
 * fills the zones first so the arrows sit on top of them.
 */
package com.ralvavan.playerscreen.screenview.information;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

public class AFBackgroundView extends View {
	
	private Paint		_paintZone;
	private Paint		_paintArrow;
	
	private Rect		_leftZoneClick;
	private Rect		_rightZoneClick;
	
	private boolean		_isReadyGraphics;
	
	private Path		_pathLeftArrow;
	private Path		_pathRightArrow;	
	
	public AFBackgroundView(Context context) {
		super(context);
		
		initialize();
	}
	
	private void initialize(){
		_paintZone = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paintZone.setColor(Color.argb(192, 68, 68, 68));
		
		_paintArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paintArrow.setColor(Color.argb(128, 255, 255, 255));
		
		_isReadyGraphics = false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// Keeps onDraw from using null rectangles and paths before buildGraphics has run.
		if(_isReadyGraphics){
			canvas.drawRect(_leftZoneClick, _paintZone);
			canvas.drawRect(_rightZoneClick, _paintZone);
						
			canvas.drawPath(_pathLeftArrow, _paintArrow);
			canvas.drawPath(_pathRightArrow, _paintArrow);
		}
	}
	
	 
	public void buildGraphics(Rect leftZoneClick, Rect rightZoneClick) {
		
		_leftZoneClick = leftZoneClick;
		_rightZoneClick = rightZoneClick;
		
		// Each arrow fits a 60 by 100 box centred on its zone: a zone 100 wide and 800 tall has
		// centre (50, 400), giving origin (20, 350), so the arrow spans x 20 to 80 and y 350 to
		// 450.
		int leftCenterX = (_leftZoneClick.centerX()-30);
		int leftCenterY = (_leftZoneClick.centerY()-50);
		
		int rightCenterX = (_rightZoneClick.centerX()-30);
		int rightCenterY = (_rightZoneClick.centerY()-50);
		
		_pathLeftArrow  = new Path();
		// The left chevron's tip sits on the box's left edge, with its inner notch 30 to the
		// right; the right chevron mirrors this with its tip on the right edge.
		_pathLeftArrow.moveTo(leftCenterX + 60, leftCenterY);
		_pathLeftArrow.lineTo(leftCenterX + 30, leftCenterY);
		_pathLeftArrow.lineTo(leftCenterX, leftCenterY + 50);
		_pathLeftArrow.lineTo(leftCenterX + 30, leftCenterY + 100);
		_pathLeftArrow.lineTo(leftCenterX + 60, leftCenterY + 100);
		_pathLeftArrow.lineTo(leftCenterX + 30, leftCenterY + 50);
		_pathLeftArrow.lineTo(leftCenterX + 60, leftCenterY);
		
		_pathRightArrow = new Path();
		_pathRightArrow.moveTo(rightCenterX, rightCenterY);
		_pathRightArrow.lineTo(rightCenterX + 30, rightCenterY);
		_pathRightArrow.lineTo(rightCenterX + 60, rightCenterY + 50);
		_pathRightArrow.lineTo(rightCenterX + 30, rightCenterY + 100);
		_pathRightArrow.lineTo(rightCenterX + 0, rightCenterY + 100);
		_pathRightArrow.lineTo(rightCenterX + 30, rightCenterY + 50);
		_pathRightArrow.lineTo(rightCenterX, rightCenterY);
		
		_isReadyGraphics = true;
	}

}
