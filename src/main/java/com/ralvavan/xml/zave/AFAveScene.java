package com.ralvavan.xml.zave;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.ralvavan.playeranime.AFAvePlayerRenderer;

import java.util.Enumeration;
import java.util.Vector;

public class AFAveScene {
	
	public String _sceneId;
	public String _fileName;
	public String _pageId;
	
	// ordered array scene's shots
	public Vector<AFAveSceneShot> shots;
	
	public RectF _sceneRect;

	private float[]	_backgroundColor = null;
	
	public String nextSceneId;
	
	/**
	 * Default reader type unless setReaderType is called.
	 */
	private int _readerType = 710;
	
	public boolean isTextScene = false;
	private int fileWidth = 0;
	private int fileHeight = 0;
	private float absoluteWidth = 0f;
	private float absoluteHeight = 0f;
	public String textTransition = "";
	
	public AFAveScene(String sceneId) {
		_sceneId = sceneId;
		_pageId = null;
		this.shots = new Vector<AFAveSceneShot>();
	}
	
	/**
	 * This constructor also creates the shots vector.
	 */
	public AFAveScene(String sceneId,
			String fileName,
			String pageId,
			RectF sceneRect) {
		_sceneId = sceneId;
		_fileName = fileName;
		_pageId = pageId;
		_sceneRect = sceneRect;
		this.shots = new Vector<AFAveSceneShot>();
	}
	
	
	public void addShot(AFAveSceneShot s) {
		if (s == null) {
			return;
		}
		shots.add(s);
	}
	
	
	public AFAveSceneShot firstShot() {
		return shots.size() > 0 ? shots.get(0) : null;
	}
	
	
	public float getAbsoluteHeight() {
		return absoluteHeight;
	}


	public float getAbsoluteWidth() {
		return absoluteWidth;
	}
	
	
	public float[] getBackgroundColor() {
		return _backgroundColor;
	}
	

	public int getFileHeight() {
		return fileHeight;
	}



	public String getFileName() {
		return _fileName;
	}

	

	public int getFileWidth() {
		return fileWidth;
	}



	public String getPageId() {
		return _pageId;
	}
	
	

	public int getReaderType() {
		return _readerType;
	}

	public String getSceneId() {
		return _sceneId;
	}

	public RectF getSceneRect() {
		return _sceneRect;
	}
	
	
	public boolean hasTextShot() {
		boolean bRes = false;
		for (int i = 0; bRes == false && i < shots.size(); i++) {
			if (shots.get(i) instanceof AFAveTextShot) {
				bRes = true;
			}
		}
		return bRes;
	}
	
	
	/**
	 * Returns the shot holding the point, else the shot with the nearest corner. Returns 0 when
	 * there are no shots. Modifies pt in place.
	 */
	public int indexOfShotWithPoint(PointF pt){
		
		RectF sceneFrame = this.getSceneRect();
		
		// The point pt is given in the scene coordinate (from a renderingView for instance).
		// Make it in the range [0,1]x[0,1] to simplify next tests
		pt.x = ( pt.x - sceneFrame.left ) * ( 1f/sceneFrame.width() );
		// Example: scene left 0.2, width 0.5 and pt.x 0.45 give (0.45-0.2)*2 = 0.5.
		pt.y = ( pt.y - sceneFrame.top ) * ( 1f/sceneFrame.height() );
		
		Vector<AFAveSceneShot> shots = this.shots();
		int shotIndex = 0;
		
		if ( shots != null && shots.size() > 0 ) {
			
			// the minimum shotDistance during iterations
			float minDistance = Float.MAX_VALUE;
			
			int shotCount = shots.size();
			for (int i=0;i<shotCount;i++) {
				
				AFAveSceneShot shot = shots.get(i);
				RectF shotFrame = shot.getShotRect();
				
				// Shots are tested in order, so among overlapping shots the earliest wins.
				if (shotFrame.contains(pt.x, pt.y)) {
					// the pt is inside frame, let's return this shot!
					return i;
				} else {
					// the pt is not inside frame.
					// We want to choose the shot which is the closest of the user.
					
					// We takes the 4 corners as "mirror points" of shotRect as its refer points.
					
					// From now, in the comments of next code, "closer" means minimum squared euclidian distance to one of these corners.
					
					// minimum shotDistance for this current iteration.
					float shotDistance;
					
					// cond is TRUE if the current corner is closer than the best one so far
					boolean cond;
					
					// top left mirror point of shotFrame
					PointF leftTopMirrorPoint = new PointF(shotFrame.left, shotFrame.top);
					float x = leftTopMirrorPoint.x - pt.x;
					float y = leftTopMirrorPoint.y - pt.y;
					shotDistance = x*x + y*y;

					// Strict comparison keeps the earlier shot on a tie.
					cond = shotDistance < minDistance;
					if ( cond ) {
						// the current shot is closer than previous shot, so let's keep it
						shotIndex = i;
						minDistance = shotDistance;
					}
					
					// top right mirror point of shotFrame
					PointF rightTopMirrorPoint = new PointF(shotFrame.right, shotFrame.top);
					x = rightTopMirrorPoint.x - pt.x;
					y = rightTopMirrorPoint.y - pt.y;
					// Example: pt (0.9,0.1) and corner (0.5,0.5) give 0.16+0.16 = 0.32.
					shotDistance = x*x + y*y;

					cond = shotDistance < minDistance;
					if ( cond ) {
						// the current shot is closer than previous shot, so let's keep it
						shotIndex = i;
						minDistance = shotDistance;
					}
					
					
					// bottom left mirror point of shotFrame
					PointF leftBottomMirrorPoint = new PointF(shotFrame.left, shotFrame.bottom);
					x = leftBottomMirrorPoint.x - pt.x;
					y = leftBottomMirrorPoint.y - pt.y;
					shotDistance = x*x + y*y;

					cond = shotDistance < minDistance;
					if ( cond ) {
						// the current shot is closer than previous shot, so let's keep it
						shotIndex = i;
						minDistance = shotDistance;
					}

					// bottom right mirror point of shotFrame
					PointF rightBottomMirrorPoint = new PointF(shotFrame.right, shotFrame.bottom);
					x = rightBottomMirrorPoint.x - pt.x;
					y = rightBottomMirrorPoint.y - pt.y;
					shotDistance = x*x + y*y;

					cond = shotDistance < minDistance;
					if ( cond ) {
						// the current shot is closer than previous shot, so let's keep it
						shotIndex = i;
						minDistance = shotDistance;
					}

				}
			}
		}
		
		// Logged at warn level on every call.
		Log.w("indexOfShotWithPoint","indexOfShotWithPoint, shot = "+shotIndex);
		
		return shotIndex;
	}
	
	
	public AFAveSceneShot lastShot(){
		return (this.shots.size() > 0) ? this.shots.lastElement() : null;
	}
	
	/**
	 * Vector.remove(-1) throws when there are no shots.
	 */
	public void replaceLastShot(AFAveSceneShot shot) {
		this.shots.remove(this.shots.size()-1);
		this.shots.add(shot);
	}
	
	
	public void setAbsoluteHeight(float absoluteHeight) {
		this.absoluteHeight = absoluteHeight;
	}


	public void setAbsoluteWidth(float absoluteWidth) {
		this.absoluteWidth = absoluteWidth;
	}

	public void setBackgroundColor(String hexaColor) {
		_backgroundColor = AFAvePlayerRenderer.hexaTofloatColor(hexaColor);
	}
	
	public void setBackgroundColor(float[] rgb) {
		_backgroundColor = rgb;
	}
		
	public void setFileHeight(int fileHeight) {
		this.fileHeight = fileHeight;
	}



	public void setFileName(String fileName) {
		this._fileName = fileName;
	}



	public void setFileWidth(int fileWidth) {
		this.fileWidth = fileWidth;
	}



	public void setPageId(String pageId) {
		this._pageId = pageId;
	}



	public void setReaderType(int readerType) {
		this._readerType = readerType;
	}



	public void setSceneId(String sceneId) {
		this._sceneId = sceneId;
	}



	public void setSceneRect(RectF sceneRect) {
		this._sceneRect = sceneRect;
	}
	
	
		
	public int shotCount() {
		return this.shots.size();
	}	
	
	
	/**
	 * Enumerates the live vector, unlike shots(), which returns a copy.
	 */
	public Enumeration<AFAveSceneShot> shotEnumerator() {
		return shots.elements();
	}
	
	
	public Vector<AFAveSceneShot> shots(){
		return new Vector<AFAveSceneShot>(shots);
	}

	@Override
	public String toString() {
		String s;
		s = "scene , File =" + this.getFileName() + " with " + this.shots.size() + " shots and rect: " + this._sceneRect.toString() + "\n" + this.shots.toString();
		return s;
	}
		
}
