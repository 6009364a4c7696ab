/*
 * Shows an article full screen: a picture strip on the left third and its HTML text in a WebView,
 * with a tappable full-screen picture overlay that can be brought above them. setArticle fills
 * both parts, and showHide fades the viewer in; when a fade-in ends while the viewer is not yet
 * ready to close, the player is moved to the article's next scene and the viewer becomes ready to
 * close. attemptToClose then runs the try-to-close callback or fades the viewer out, and the end
 * of that fade hides the viewer, runs onClose and removes it from its parent. While a picture is
 * shown, sensor orientation changes swap between the upright bitmap and a rotated copy that is
 * made once and cached.
 */
package com.ralvavan.playeranime.textmode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.playeranime.MainPlayerGL;
import com.ralvavan.playeranime.imageviewer.AFAveImageViewer;
import com.ralvavan.xml.zave.AFAveArticle;
import com.ralvavan.xml.zave.AFAveDevice;

public class AFAveArticleViewer extends FrameLayout
{
	private static int ORIENTATION_VERTICAL = 0;
	private static int ORIENTATION_HORIZONTAL = 1;
	/**
	 * Which bitmap the overlay currently shows; reset to horizontal whenever the picture is
	 * hidden.
	 */
	private int _imageOrientation = ORIENTATION_HORIZONTAL;

	private AFAveArticle _articleData = null;
	private Runnable _onClose;
    /**
     * Receives the constructor's getOnClose argument; when set, attemptToClose runs it instead of
     * fading out.
     */
    private Runnable _onTryToClose;
    
    private String _contentHTML = ""; 
   
	private AFAveImageViewer _imageViewer = null;
	private WebView _webView = null;
	private ImageView _imageView;
	/**
	 * Screen-fitted copy shown in the overlay, with _toShowVertical as its rotated copy;
	 * hidePicture recycles and clears both.
	 */
	private Bitmap _toShowHorizontal = null;
	private Bitmap _toShowVertical = null;
	
	private OrientationEventListener _orientationListener;	
	 
	/**
	 * Set when a fade-in ends and cleared by onClose; attemptToClose does nothing while it is
	 * false.
	 */
	private boolean _readyToClose = false;
	
	private AlphaAnimation _AnimAppear;
	private AlphaAnimation _AnimDisappear;
	
	/**
	 * Touch position of the last ACTION_DOWN on the web view, used to tell vertical gestures from
	 * horizontal ones.
	 */
	private int lastEventY;
	private int lastEventX;

	public AFAveArticleViewer(Context _context, Runnable getOnClose, boolean modeimageViewer, String transitionType){

		super(_context);
		Log.d("PlayerAnime", "Image ArticleViewer instanciation.");

		this.setVisibility(View.GONE);
		this.setLayoutParams(new LinearLayout.LayoutParams(AFAveDevice.screenWidth, AFAveDevice.screenHeight));
		
		LinearLayout articleViewerLayout= new LinearLayout(_context);
		articleViewerLayout.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
		articleViewerLayout.setOrientation(LinearLayout.HORIZONTAL);
		     
		_onTryToClose = getOnClose;
		
		_imageViewer = new AFAveImageViewer(_context, modeimageViewer, transitionType);
		
		lastEventY = 0;
		lastEventX = 0;
		
		_webView = new WebView(_context);
		// Weight 1 lets the web view take the width that the picture strip leaves.
		_webView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setBackgroundColor(Color.WHITE);
		
		_webView.setOnTouchListener(new OnTouchListener() 
         {             
         	public boolean onTouch(View v, MotionEvent event) 
         	{
         		// Returning false lets the web view handle every event itself as well. An
         		// ACTION_DOWN has no offset from itself, so it is always forwarded; an ACTION_UP
         		// 10 px right of and 40 px below the down point is not, since 40 > 10.
         		if (event.getAction() == MotionEvent.ACTION_DOWN) {
         			lastEventY = (int) event.getY();
         			lastEventX = (int) event.getX();
         		}
         		// forward moves and mostly horizontal gestures to the player
         		if (event.getAction() == MotionEvent.ACTION_MOVE ||
         		      !(Math.abs(event.getY() - lastEventY) >
         		      Math.abs(event.getX() - lastEventX))) {
         			((MainPlayerGL)v.getContext()).onTouchEvent(event);
         		}
         		return false;
         	}
		 });
		 
		articleViewerLayout.addView(_imageViewer);
		articleViewerLayout.addView(_webView);
		
		_imageView = new ImageView(_context);
		_imageView.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
		_imageView.setVisibility(View.GONE);
		_imageView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(v.isShown()){
					// The overlay is a direct child of this viewer, so its parent is the viewer
					// itself.
					AFAveArticleViewer pictureViewer = (AFAveArticleViewer)v.getParent();
					pictureViewer.hidePicture();
				}
			}
		});
		
		// Added before the article layout, so it starts underneath it; showPicture brings it to
		// the front.
		this.addView(_imageView);
		
		this.addView(articleViewerLayout);
		
		_AnimAppear = new AlphaAnimation(0, 1);
		_AnimAppear.setStartOffset(0);
		_AnimAppear.setDuration(400);
		_AnimAppear.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{		
	
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{	
	
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Only the first fade-in after construction or onClose posts the scene jump; later
				// ones find _readyToClose already true.
				if(!_readyToClose){
					MainPlayerGL._myHandler.post(new Runnable(){
						@Override
						public void run(){
							initSceneInBackground(_articleData.getIdNextScene());
						}
					});
					_readyToClose = true;
				}
			}
		});		
		
		_AnimDisappear = new AlphaAnimation(1, 0);
		_AnimDisappear.setStartOffset(0);
		_AnimDisappear.setDuration(400);
		// Holds alpha 0 after the fade, so the viewer does not flash back before it is hidden.
		_AnimDisappear.setFillAfter(true);
		_AnimDisappear.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{		
	
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{	
	
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{ 
				setVisibility(View.GONE);
				onClose();
				
				// Removal is posted rather than done inside the animation callback; the cast needs
				// the viewer to still have a parent when the post runs.
				MainPlayerGL._myHandler.post(new Runnable(){
					@Override
				public void run(){
						((ViewGroup)AFAveArticleViewer.this.getParent()).removeView(AFAveArticleViewer.this);
					}});
			}
		});
		
		this.setAnimation(_AnimAppear);
		
		 final Context c = _context;
	      _orientationListener = new OrientationEventListener(c) {
	          @Override
	          public void onOrientationChanged(int orientation) {

	              if (_imageOrientation == ORIENTATION_VERTICAL) {

	                  // Degrees from the sensor. 91 to 304 switch to horizontal. Above 305 or
	                  // 0 to 89 switch to vertical. Exactly 90 or 305, or unknown, switch nothing.
	                  if (orientation < 305 && orientation > 90) {

	                      updatePict(ORIENTATION_HORIZONTAL);

	                  }

	              }

	              if (_imageOrientation == ORIENTATION_HORIZONTAL) {

	                  if (orientation > 305 || (orientation != ORIENTATION_UNKNOWN && orientation < 90)) {

	                      updatePict(ORIENTATION_VERTICAL);

	                  }

	              }

	          }
	      };

	      // Enabled here as well as on attach, and disabled only on detach.
	      _orientationListener.enable();
	}	
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		_orientationListener.enable();
	}

	@Override
	protected void onDetachedFromWindow(){
		_orientationListener.disable();
		super.onDetachedFromWindow();
	}
	
	public void attemptToClose(){
		
		// Ignored until a fade-in has finished and the scene jump has been posted.
		if(_readyToClose){
			
			if(_onTryToClose != null){
				_onTryToClose.run();
			} else {
				showHide();
			}
		}
	}
	

	public boolean back(){
		// Back first closes an open picture; false tells the caller that nothing was handled here.
		if(_imageView.isShown()){
			hidePicture();
			return true;
		}
		return false;
	}
	
	public AFAveArticle getArticleData(){
		return _articleData;
	}
	
	/**
	 *   getter / setter for onClose and onTryToClose
	 */
	public Runnable getOnClose() 
	{
    	return _onClose;
    }

    public void setOnClose(Runnable onClose) 
    {
    	_onClose = onClose;
    }

    public Runnable getOnTryToClose()
    {
    	return _onTryToClose;
    }
    
    public void setOnTryToClose(Runnable onTryToClose) 
    {
    	_onTryToClose = onTryToClose;
    }
	
	public int[] getScenePage(){
		if( _articleData == null ){
			return null;
		}
		
		Context _context = this.getContext();
		
		// Asks the cinematic for the position of the article's first scene.
		return ((MainPlayerGL)_context)._cinematic.pageScenePosition(_articleData.getIdFirstScene());
	}
	
	public void gotoScenePage(int scene, int page){
		// Only starts the fade-out; its end listener hides the viewer, runs onClose and detaches
		// the viewer.
		startAnimation(this._AnimDisappear);
	}
	
	public void hidePicture(){
		_imageView.setVisibility(View.GONE);
		_imageOrientation = ORIENTATION_HORIZONTAL;
		
		bringChildToFront(_webView);
		bringChildToFront(_imageViewer);
		
		// Needs a picture to be shown, since the horizontal bitmap is used without a null check;
		// both callers first check that the overlay is shown.
		_toShowHorizontal.recycle();
		_toShowHorizontal = null;
		
		if( _toShowVertical != null ){
			_toShowVertical.recycle();
			_toShowVertical = null;
		}
	}
	
	public void initSceneInBackground( String sceneID ){
		int[] scene = ((MainPlayerGL)getContext())._cinematic.pageScenePosition(sceneID);
		
		// A position of 0, 0 leaves the current scene and page as they are; otherwise they become
		// the player's current scene and page and goToBarEvent is raised. A render and a pause
		// follow in both cases.
		if( scene[0] != 0 || scene[1] != 0 ){
			((MainPlayerGL)getContext()).playerController.currentSceneNumber = scene[0];
			((MainPlayerGL)getContext()).playerController.currentPageNumber = scene[1];
		
			((MainPlayerGL)getContext()).playerController.goToBarEvent = true;
		}
		
		((MainPlayerGL)getContext())._GLSurfaceView.requestRender();
		((MainPlayerGL)getContext()).playerController.pause = true;
	}
	
	public boolean isShown(AFAveArticle article){
		// Compares by reference, so an equal but different article object gives false.
		return this.isShown() && article != null && this._articleData == article;
	}
	
	
	protected void onClose() 
	{
		// The close callback runs before the picture strip is reset and the viewer is made ready
		// for another fade-in.
		if(_onClose != null){
			_onClose.run();
		}
		_imageViewer.reset();
		
		_readyToClose = false;
		((MainPlayerGL)getContext())._GLSurfaceView.requestRender();
	}
	
	
	public void setArticle(AFAveArticle articleData){
		
		if(articleData == null){
			Log.e("", "trying to display an article = null");
			return;
		}
		
		// Resets the picture strip only when it already held an earlier article.
		if(_articleData != null){
			
			_imageViewer.reset();
			
		} 
		
		// The override below ignores the argument; this gives a white frame behind a transparent
		// web view.
		setBackgroundColor(Color.WHITE); 
		
	
		
		setArticleData(articleData);
		
	    _imageViewer.setPictures(_articleData.getImages());
		_imageViewer.setOrientation(2);
		// The picture strip takes a third of the screen width at full screen height.
		_imageViewer.setGlobalLayoutParams(new LinearLayout.LayoutParams(AFAveDevice.screenWidth/3, AFAveDevice.screenHeight));
		_imageViewer.setBackgroundColor(Color.WHITE);
        
		// Text parts are concatenated in order into one HTML string; an empty list falls back to a
		// fixed message.
		if (!_articleData.getTextContent().isEmpty()) {
			_contentHTML = "";
			for (int i = 0; i < _articleData.getTextContent().size(); i++) {
				String content = _articleData.getTextContent().get(i).getText();
				_contentHTML = _contentHTML.concat(content);
			}
		} else { 
			Log.e("setArticle","pkoi y a rien la ?");
			_contentHTML = "<P ALIGN=\"LEFT\"><FONT FACE=\"Arial\" SIZE=\"4\" COLOR=\"#000000\" LETTERSPACING=\"0\" KERNING=\"0\">No text to be display.</FONT></P>";
		}
		
		// The same string serves as base URL and history URL for the loaded HTML.
		_webView.loadDataWithBaseURL("fake://this/is/not/real",  _contentHTML, "text/html","utf-8","fake://this/is/not/real");
		
		// Clears the touch point left over from the previous article.
		lastEventY = 0;
		lastEventX = 0;
	}
	
	   
    public void setArticleData(AFAveArticle articleData) 
    {
    	_articleData = articleData;
    }
    
    @Override
    public void setBackgroundColor(int color) 
    {
    	// Always white for the frame, whatever color is passed, with the web view transparent so
    	// the white shows through.
    	super.setBackgroundColor(Color.WHITE);
    	_webView.setBackgroundColor(Color.TRANSPARENT);
    }
    
    public void showHide() 
	{
		// GONE means closed, so the viewer fades in; any other visibility makes it fade out.
		if(this.getVisibility() == View.GONE){
			
			this.setVisibility(View.VISIBLE);
			this.startAnimation(_AnimAppear);
		} else {
			this.startAnimation(_AnimDisappear);
		}		
	}
    
	   public void showPicture(Bitmap toShow){
				_toShowHorizontal = toShow;
	   
			
				// Both ratios are compared as floats. A 1500x1000 picture gives 1.5 and a 1280x800
				// screen gives 1.6, so it takes the fit-to-height branch.
				if(((float)_toShowHorizontal.getWidth() / _toShowHorizontal.getHeight()) >= 
						((float)AFAveDevice.screenWidth / AFAveDevice.screenHeight)){
					
					// Fit to width: for a 2000x1000 picture on a 1280x800 screen, newHeightInPx is
					// 1280 * 0.5 = 640, and the top and bottom padding are each (800 - 640) / 2 =
					// 80.
					int newHeightInPx = (int)(AFAveDevice.screenWidth * ((1.0f*_toShowHorizontal.getHeight())/_toShowHorizontal.getWidth()));
					_toShowHorizontal = Bitmap.createScaledBitmap(toShow, AFAveDevice.screenWidth, newHeightInPx, true);

					_imageView.setPadding(0, (AFAveDevice.screenHeight - newHeightInPx) / 2, 0, (AFAveDevice.screenHeight - newHeightInPx) / 2);
				
				} else {

					// Fit to height: a 1500x1000 picture on 1280x800 gets a width of 800 * 1.5 =
					// 1200 and side padding of 40 px each.
					int newWidthInPx = (int)(AFAveDevice.screenHeight * ((1.0f*_toShowHorizontal.getWidth())/(_toShowHorizontal.getHeight())));
					_toShowHorizontal = Bitmap.createScaledBitmap(toShow, newWidthInPx, AFAveDevice.screenHeight, true);
					_imageView.setPadding((AFAveDevice.screenWidth - newWidthInPx)/2, 0, (AFAveDevice.screenWidth - newWidthInPx)/2, 0 );
		
				}
				_imageView.setImageBitmap(_toShowHorizontal);
				_imageView.setVisibility(View.VISIBLE);
				// Translucent grey fills the padding around the picture.
				_imageView.setBackgroundColor(0xcc555555);
				bringChildToFront(_imageView);			
	    }
	    
	   
	  
	   public void updatePict(int targetOrientation){
		   // Does nothing unless a picture overlay is open.
		   if ((_imageView.getVisibility() == View.VISIBLE) && (_toShowHorizontal != null)) {
			   if (targetOrientation == ORIENTATION_VERTICAL) {
				   // The rotated bitmap is built once per picture and reused until hidePicture
				   // clears it.
				   if (_toShowVertical == null) {
					   Matrix matrix = new Matrix();
					   matrix.postRotate(-90);
					   int newDimension;
					   // Both branches scale evenly after the quarter turn: by screenHeight /
					   // width when the picture is wide enough, otherwise by screenWidth / height.
					   // A 2000x1000 picture on 1280x800 has a ratio of 2, which is at least
					   // 0.625, so the factor is 800 / 2000 = 0.4 and the rotated bitmap is 400
					   // wide and 800 tall.
					   if(((float)_toShowHorizontal.getWidth() / _toShowHorizontal.getHeight()) >= 
						((float)AFAveDevice.screenHeight / AFAveDevice.screenWidth)){
						   newDimension = (int)(AFAveDevice.screenHeight * ((1.0f*_toShowHorizontal.getHeight())/_toShowHorizontal.getWidth()));
							   _imageView.setPadding(0, 0, 0, 0);
							    matrix.postScale(AFAveDevice.screenHeight / (float)_toShowHorizontal.getWidth(), newDimension / (float)_toShowHorizontal.getHeight()); 
						} else {
							newDimension = (int)(AFAveDevice.screenWidth * ((1.0f*_toShowHorizontal.getWidth())/_toShowHorizontal.getHeight()));
							_imageView.setPadding(0, 0, 0, 0);
							 matrix.postScale(newDimension / (float)_toShowHorizontal.getWidth(), 
									AFAveDevice.screenWidth / (float)_toShowHorizontal.getHeight());
							}
						_toShowVertical = Bitmap.createBitmap(_toShowHorizontal, 0, 0, _toShowHorizontal.getWidth(), _toShowHorizontal.getHeight(), matrix, true);
				   }
				   _imageView.setImageBitmap(_toShowVertical);
				   _imageOrientation = ORIENTATION_VERTICAL;
			   } else {
				   // The horizontal bitmap is shown again, and the vertical copy stays cached.
				   _imageOrientation = ORIENTATION_HORIZONTAL;
				   _imageView.setImageBitmap(_toShowHorizontal);
			   }
		   }	      
	      
	   }
}
