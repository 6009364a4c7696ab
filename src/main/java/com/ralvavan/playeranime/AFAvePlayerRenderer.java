/*
 * Plays a comic on an OpenGL ES 1.x surface. It walks a cinematic of pages, scenes and shots,
 * moves the camera between shots, blends or slides between scenes, and shows a strip of pages in
 * page mode. The inner TexturesManager thread queues picture loads, and decoded bytes wait in
 * AFAveWorkQueue.files until onDrawFrame turns them into textures on the GL thread through
 * createBitmap and bindTexture. stopWaitingPictures removes the loading spinner once every scene
 * texture is ready. Touch and navigation input arrives as flags and events on
 * AFAvePlayerControlLayout, which onDrawFrame reads and mostly clears. The renderer keeps two
 * sliding windows of renderers, four scenes and five pages around the current position, and shifts
 * them as the reader moves.
 */
package com.ralvavan.playeranime;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.playeranime.globalization.AFLocalizedStrings;
import com.ralvavan.utils.transition.BDTransitionEasing;
import com.ralvavan.xml.zave.AFAveArticle;
import com.ralvavan.xml.zave.AFAveCinematic;
import com.ralvavan.xml.zave.AFAveComic;
import com.ralvavan.xml.zave.AFAveDevice;
import com.ralvavan.xml.zave.AFAvePage;
import com.ralvavan.xml.zave.AFAveScene;
import com.ralvavan.xml.zave.AFAveSceneTransition;
import com.ralvavan.xml.zave.AFAveSceneTransitionGroup;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * State is shared with the UI thread through _playerController and with the TexturesManager thread
 * through the manager's collections. The locks in use are the manager's monitor, the
 * _toBindDictionary list and this renderer's monitor, which waitTime and stopWaiting use to pause
 * and wake the GL thread.
 */
public class AFAvePlayerRenderer implements GLSurfaceView.Renderer
{

	private static final boolean DEBUG_MODE = false;

	/**
	 * Background loader plus texture bookkeeping. addPictureToQueue and endLoadingPicture feed
	 * _toLoad from any thread, and run() drains it through loadPicture. createBitmap, bindTexture,
	 * clearAllTextures and eraseTexture call _gl, so they must run on the GL thread; onDrawFrame
	 * is where createBitmap is called.
	 */
	public class TexturesManager extends Thread
	{
		
		public static final int PICTURE_DEF_LOW = 1<<10;
		
		public static final int PICTURE_DEF_HIGH = 1<<11;
		
		public int currentDefinition = PICTURE_DEF_LOW;
		
		/**
		 * textures already bound into gl, by file name
		 */
		Dictionary<String, Integer> _ids = null; // Dico : clé(Filename) -> valeur(texture ID)
		
		/**
		 * all the pictures that needs to be loaded
		 */
		Vector <AFAveSceneRenderer> _toLoad = null;
		
		/**
		 * pictures that are currently being loaded
		 */
		Vector <AFAveSceneRenderer> _loadingPictures = null;
		
		/**
		 * bitmaps decoded and supposed to be "gl bound" when texture thread next loop is running
		 */
		ArrayList <AFAveSceneRenderer> _toBindDictionary = null;
		
		private boolean threadRunning = true;
		
		/**
		 * Texture names waiting for the next eraseTexture, which deletes them in one
		 * glDeleteTextures call and then empties this list.
		 */
		ArrayList<Integer> textIDToErase;

		public TexturesManager()
		{
			_ids = new Hashtable<String, Integer>(3);
			_toLoad = new Vector <AFAveSceneRenderer>(2);
			_loadingPictures = new Vector <AFAveSceneRenderer>(2);
			_toBindDictionary = new ArrayList <AFAveSceneRenderer>(4);
			textIDToErase = new ArrayList<Integer>(2);
			
		}

		/*
		 * uses wait() / notify() in order NOT to constantly "spin" on the processor
		 */
		@Override
		public void run()
		{

			// The thread was built without a Runnable, so Thread.run does nothing here; the real
			// work is the loop below.
			super.run();
			while (threadRunning)
			{
				// The emptiness test is repeated inside the lock because addPictureToQueue adds
				// and notifies while holding this same monitor. If an add lands between the two
				// tests, the second test sees it and the thread does not sleep with work queued.
				if (_toLoad.isEmpty())
				{
					synchronized (this)
					{
						try
						{
							if (_toLoad.isEmpty() && threadRunning)
								this.wait();	
							
						} catch (InterruptedException e)
						{
							// An interrupt is only printed and the loop goes on, so the thread
							// ends through stopLoading and not through interrupt.
							e.printStackTrace();
						}
					}
				} else
				{
					// Loads start one at a time on this thread, in queue order; the decoding
					// itself may run on the work queue.
					loadPicture(_toLoad.remove(0));
				}
			}
			
		}
		
		/**
		 * Ends run(): a sleeping thread wakes, a loading one stops after its current picture.
		 */
		public synchronized void stopLoading()
		{
			threadRunning = false;
			this.notify();
		}

		/**
		 * send pictures to loading queue 
		 * pictures will be loaded quicker is "urgent" is set to true
		 * @param picture
		 * @param urgent
		 */
		public synchronized void addPictureToQueue(AFAveSceneRenderer picture, boolean urgent)
		{
			// Null renderers and renderers without a file name are ignored, so callers can pass an
			// empty window slot, as the step-back code in onDrawFrame does with slot 0.
			if (picture != null && picture._fileName != null)
			{
				// A picture is queued when no texture exists for its file yet, or when the texture
				// it has is only a thumbnail and the full picture is wanted. Otherwise the
				// existing texture is handed over at once.
				if(picture.hasThumbnailLoaded || _ids.get(picture._fileName)==null)
				{
					// First request for this renderer while no other renderer for the same file is
					// being loaded: queue it and start tracking it.
					if (!_loadingPictures.contains(picture) && !urgent && !isPictureLoading(picture._fileName))
					{
						_toLoad.add(picture);
						_loadingPictures.add(picture);
					}
					else if (!_loadingPictures.contains(picture) && !urgent && isPictureLoading(picture._fileName))
					{
						// Another renderer for the same file is being tracked. The newer one
						// replaces it in _loadingPictures, so bindTexture's removal and
						// endLoadingPicture find this renderer. The older one leaves tracking but
						// may still sit in _toLoad.
						_loadingPictures.remove(loadingPictForFilename(picture._fileName));
						_toLoad.add(picture);
						_loadingPictures.add(picture);
						return;
					}
					else
						if (urgent)
						{
							// An urgent add, such as endLoadingPicture makes, queues a renderer
							// that is already tracked, without touching _loadingPictures;
							// loadPicture then looks for its bytes again.
							_toLoad.add(picture);
						}
				}
				
				else
				{
					// A texture is already bound for this file, so the renderer reuses it.
					// Readiness is checked again because this may have been the last scene texture
					// that was missing.
					picture.setTextureId(_mytextManager, _ids.get(picture._fileName));
					stopWaitingPictures(false);
				}
				
				// Wakes run() if it is waiting on this monitor for work.
				this.notify();
			}
		}
		/**
		 * tells if a picture is currently loaded into loading queue
		 * @param filename
		 * @return
		 */
		private boolean isPictureLoading(String filename)
		{
			boolean found = false;
			for (int i=0 ;i<_loadingPictures.size() ; i++)
			{
				if (_loadingPictures.get(i)._fileName.equals(filename))
					found=true;
			}
			return found;
		}
		
		/***
		 * the filename should correspond to a picture that has been sent to the loading queue 
		 * @param filename
		 */
		public void endLoadingPicture(String filename)
		{
			// If several tracked renderers have the name, the last match wins, although
			// addPictureToQueue keeps only one per name. The renderer is added again as urgent, so
			// loadPicture runs a second time; once its bytes are in AFAveWorkQueue.files it moves
			// to _toBindDictionary. An unknown name does nothing.
			AFAveSceneRenderer foundPict = null;
			// search into dictionary
			for (int i=0 ;i<_loadingPictures.size() ; i++)
			{
				if (_loadingPictures.get(i)._fileName.equals(filename))
					foundPict = _loadingPictures.get(i);
			}
			// picture found, send to new loading queue
			if (foundPict!=null)
			{
				addPictureToQueue(foundPict, true);
			}
		}
		
		/**
		 * retrieve loading picture renderer object from filename. 
		 * If not found, null returned;
		 * @param filename
		 */
		private AFAveSceneRenderer loadingPictForFilename(String filename)
		{
			// Returns the last tracked renderer with this file name, or null when none matches.
			AFAveSceneRenderer returnedPic=null;
			for (int i=0 ;i<_loadingPictures.size() ; i++)
			{
				if (_loadingPictures.get(i)._fileName.equals(filename))
					returnedPic=_loadingPictures.get(i);
			}
			return returnedPic;
		}

		/**
		 * actual loading of the picture into memory
		 * @param picture
		 */
		private void loadPicture(AFAveSceneRenderer picture)
		{

			// The method serves two stages. On the first call for a file no bytes are stored yet,
			// so an AFAveRunnablePictureLoader is started on the work queue. On a later call, with
			// bytes stored under the file name, the renderer is scheduled for texture creation on
			// the GL thread.
			AFAveWorkQueue wq = AFAveWorkQueue.getInstance();
			if (wq.files.get(picture._fileName)!=null)
			{
				synchronized (_toBindDictionary)
				{
					// Removing before adding moves the renderer to the end and keeps one entry per
					// renderer in the list.
					if (_toBindDictionary.contains(picture))
					{
						_toBindDictionary.remove(picture);
					}
					_toBindDictionary.add(picture);
				}
			}
			else 
			{
				// The loader gets the comic's DRM flag, the user login and the file name, and the
				// activity's avePath. mContext must be a MainPlayerGL, or the cast throws
				// ClassCastException.
				AFAveRunnablePictureLoader _task = new AFAveRunnablePictureLoader(mContext, picture._fileName, _playerController.zaveIsDRMised, userLogin);
				_task.avePath = ((MainPlayerGL)mContext).avePath;
				wq.execute(_task);
			}

			// A render request makes onDrawFrame run, which drains _toBindDictionary. The catch
			// covers the view becoming unusable between the null test and the call.
			if (((MainPlayerGL)mContext)._GLSurfaceView != null)
			{
				try{
					((MainPlayerGL)mContext)._GLSurfaceView.requestRender();
				}catch(NullPointerException e){
					Log.w("loadingPictures", "GLSurfaceView not ready yet");
				}
			}
		}

		/**
		 * create bitmap into memory and loaded it into gl texture manager
		 */
		public void createBitmap(AFAveSceneRenderer picture)
		{
			// Runs on the GL thread, called from onDrawFrame. It decodes the stored bytes, copies
			// them into a black square bitmap whose side is a power of two, as OpenGL ES 1.x
			// textures must be, and passes that bitmap to bindTexture for upload.
			Bitmap bitmap = null;
			AFAveWorkQueue wq = AFAveWorkQueue.getInstance();
			
			boolean infoLoaded = false;
			float factor;
			
			try
			{

				BitmapFactory.Options options = new BitmapFactory.Options();
				// A 512-byte scratch buffer for the decoder.
				options.inTempStorage = new byte[1 << 9];
				options.inSampleSize = 1;
				// RGB_565 takes two bytes per pixel, half the memory of ARGB_8888, and has no
				// alpha channel.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				
				byte[] buffer = wq.files.get(picture._fileName);
				// If no bytes are stored under the name, buffer is null and buffer.length throws.
				// The catch below then marks the renderer as having no texture and queues it
				// again.
				bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
				
			} catch (Throwable e)
			{
				Log.e("", "  error creating bitmap : " + picture._fileName + ", " + e.toString());
				e.printStackTrace();
				// A texture id of -1 means no texture; checkPages, checkScenes and
				// areSceneTexturesReady treat such a renderer as still to load.
				picture.setTextureId(_mytextManager, -1);
				addPictureToQueue(picture, false);
				return;
			}
			if (bitmap == null)
			{
				picture.setTextureId(_mytextManager, -1);
				addPictureToQueue(picture, false);
				return;
			}
			
			Bitmap dest = null;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			try
			{
				// The larger side picks the canvas. For example, 700x900 goes into a 1024 square
				// at scale 1. 1600x1200 goes into a 2048 square when
				// MainPlayerGL.CURRENT_RESOLUTION is 3; otherwise it goes into 1024 scaled by
				// 1024/1600 = 0.64 and fills 1024x768 in the top-left corner.
				if (width <= 1<<9 && height <= 1<<9)
				{
					dest = Bitmap.createBitmap(1 << 9, 1 << 9, Bitmap.Config.RGB_565);
					factor = 1;
				} 
				else if (width <= 1<<10 && height <= 1<<10)
				{
					dest = Bitmap.createBitmap(1 << 10, 1 << 10, Bitmap.Config.RGB_565);
					factor = 1;
				} 
				else if (MainPlayerGL.CURRENT_RESOLUTION == 3)
				{
					dest = Bitmap.createBitmap(1 << 11, 1 << 11, Bitmap.Config.RGB_565);
					factor = 1;
				}
				else 
				{
					factor = computeScale(width, height, 1<<10);
					dest = Bitmap.createBitmap(1 << 10, 1 << 10, Bitmap.Config.RGB_565);
				}
				// the decoded data is no longer needed
				wq.files.remove(picture._fileName);
			} catch (Throwable e)
			{
				// Creating the canvas threw, for example an OutOfMemoryError as the log text
				// assumes. infoLoaded marks the result as a thumbnail. The bytes stay in wq.files,
				// because the remove above was skipped, so a later reload of the full picture can
				// start from them.
				infoLoaded = true;
				// A picture that already shows a thumbnail is not reduced again; it keeps its
				// current texture.
				if (picture.hasThumbnailLoaded)
				{
					Log.w("", "thumb loaded and real pict can't be display ( out of memory warning ) ");
					return;
				}

				Log.w("", " MEMORY WARNING => loading thumbnail.");
				// Both branches fit the picture into 512. For example, 1600x1200 gives 512/1600 =
				// 0.32 and is drawn as 512x384.
				if ( width<= 1<<10 && height<= 1<<10)
				{
					factor = computeScale(width, height, 1<<9);
					Log.w("", "create Bitmap 512x512 SCALED x" + factor);
				}
				else
				{
					factor = computeScale(width, height, 1<<9);
					Log.w("", "create Bitmap 512x512 SCALED x" + factor);
				}
				dest = Bitmap.createBitmap( 1<<9, 1<<9, Bitmap.Config.RGB_565);
				picture.hasThumbnailLoaded =true;
			}
			
			if (dest == null)
				return;
				
			
			Canvas canvas = new Canvas(dest);
			// The picture is drawn at the origin, so the rest of the square stays black.
			dest.eraseColor(Color.BLACK);
			canvas.scale(factor, factor);
			canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
			// The decoded bitmap is recycled right after the copy, so only the square stays in
			// memory until the upload.
			bitmap.recycle();
			System.gc();
			// bindTexture recycles dest after the upload, so neither bitmap outlives this call.
			bindTexture(picture, dest);

			// a picture loaded as thumbnail stays flagged so that it is reloaded later
			picture.hasThumbnailLoaded = infoLoaded;
		}

		/**
		 * compute & return the scale factor for a bitmap to resize its size into newSize size
		 * @param width
		 * @param height
		 * @param newSize
		 * @return
		 */
		public float computeScale(int width, int height, int newSize)
		{
			// Fits the longer side to newSize. For example, 2000x1500 with 1024 gives 1024/2000 =
			// 0.512; a square picture takes the height branch. The result is below 1 when the
			// picture shrinks.
			if (width > height)
				return newSize * 1.0f / width;
			else
				return newSize * 1.0f / height;
		}
		
		
		public void bindTexture(AFAveSceneRenderer picture, Bitmap bitmap)
		{
			// Without a bitmap the renderer goes back to the load queue instead of being bound.
			if (bitmap == null)
			{
				addPictureToQueue(picture, false);
				return;
			}
				
			int _id[] = new int[1];
			// Must run on the thread that owns the GL context; _gl is stored by onSurfaceCreated.
			// A returned name of 0 is only logged, and binding goes on with it.
			_gl.glGenTextures(1, _id, 0);
			if (_id[0] == 0)
				Log.e("bindTexture", "returns 0 !");
			
			_gl.glBindTexture(GL10.GL_TEXTURE_2D, _id[0]);
			
			// Nearest filtering when the picture shrinks and linear filtering when it grows.
			// Clamping to the edge stops sampling at one border from wrapping to the opposite
			// side.
			_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
			_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);
			_gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			// Only level 0 is uploaded, so there are no mipmaps. This fits the GL_NEAREST
			// minification filter, which does not need them.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
			System.gc();
			
			// The id is stored on the renderer and in _ids under the file name, so
			// addPictureToQueue gives later requests for this file the same texture.
			picture.setTextureId(_mytextManager ,_id[0]);
			_ids.put(picture._fileName, _id[0]);
			
			_toBindDictionary.remove(picture._fileName);
			_loadingPictures.remove(picture);
			
			// Readiness is checked after each bind, so the spinner disappears as soon as the last
			// scene texture arrives.
			stopWaitingPictures(false);
			if (((MainPlayerGL)mContext)._GLSurfaceView!= null)
			{
				((MainPlayerGL)mContext)._GLSurfaceView.requestRender();
			}
		}
		
		public void clearAllTextures()
		{
			// Moves every id in _ids to the erase list and deletes them all in one call; it must
			// run on the GL thread.
			Enumeration<Integer> textureIds = _ids.elements();
			while (textureIds.hasMoreElements())
				textIDToErase.add(textureIds.nextElement());
			
			eraseTexture(null);
		}

		public void keepTextIDToRecycle(AFAveSceneRenderer scenerend)
		{
			
			// Only records the id. The texture is deleted by the next eraseTexture, which runs on
			// the GL thread.
			textIDToErase.add(scenerend.getTextureId());
					
		}

		public void eraseTexture(AFAveSceneRenderer scenerend) 
		{
			// Given a renderer, its file's texture is removed from _ids and queued for deletion.
			// Ids queued earlier by keepTextIDToRecycle or clearAllTextures are deleted in the
			// same call. With null, the queue is only flushed.
			if(scenerend!=null && scenerend._fileName!=null && _ids!=null && _ids.get(scenerend._fileName)!=null)
				textIDToErase.add(_ids.remove(scenerend._fileName));
			
			
			// The ids are copied into an int array because glDeleteTextures takes a primitive
			// array. The list is cleared before the call, so each queued id is deleted once.
			int textIds[] = new int[textIDToErase.size()];
			for (int i = 0; i < textIDToErase.size(); i++)
				textIds[i]= textIDToErase.get(i);
			
			
			textIDToErase.clear();
			
			
			if(textIds.length>0)
				_gl.glDeleteTextures(textIds.length, textIds, 0);
		}

		/**
		 * Debug output to the log: bound textures by file, renderers waiting to be bound, and
		 * files whose bytes are still waiting in the work queue.
		 */
		public void report()
		{
			@SuppressWarnings("rawtypes")
			Enumeration e = null;
			AFAveWorkQueue wq = AFAveWorkQueue.getInstance();
			
			e = _ids.keys();
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				Log.d("mytextureManager.report", key + " : " + _ids.get(key));
				
			}

			for (int i=0 ; i<_toBindDictionary.size() ; i++)
			{
				Log.d("mytextureManager.report", "to bind : " + _toBindDictionary.get(i)._fileName);
			}
				

			e = wq.files.keys();
			while (e.hasMoreElements())
			{
				Log.d("mytextureManager.report", "to decode into bitmap : " + (String) e.nextElement());
			}
		}
		
		public void checkPages(){
			for (int i=0 ; i<_pageRends.length ; i++)
			{
				// A page is queued again when it has no texture, or when the texture recorded for
				// its file differs from the one it holds, for example after a newer bind for that
				// file replaced the entry in _ids.
				if (_pageRends[i]!=null && (_pageRends[i].getTextureId()==-1 || (_ids.get(_pageRends[i]._fileName)!=null && _pageRends[i].getTextureId() != _ids.get(_pageRends[i]._fileName))))
				{
					addPictureToQueue(_pageRends[i], false);
				}
			}
		}
		
		public void checkScenes(){
			for (int i=0 ; i<_SceneRends.length ; i++)
			{
				// The same test as checkPages, applied to the four scene slots.
				if (_SceneRends[i]!=null && (_SceneRends[i].getTextureId()==-1 || (_ids.get(_SceneRends[i]._fileName)!=null && _SceneRends[i].getTextureId() != _ids.get(_SceneRends[i]._fileName))))
				{
					addPictureToQueue(_SceneRends[i], false);
				}
			}
		}
	}

	/**
	 * Set by initScene when the last scene of the last page is passed. It stops shot and
	 * transition animation in onDrawFrame until a previous event or previousPage clears it.
	 */
	public boolean _endReached = false;

	// _____________________CLASS MEMBERS_____________________________________

	private Context mContext;

	/**
	 * Set in onSurfaceCreated. Every texture call in TexturesManager uses it, so textures can only
	 * be created once the surface exists.
	 */
	private GL11 _gl = null;

	private AFAvePlayerControlLayout _playerController;

	private AFAveComic _comic = null;
	
	private AFAveCinematic _currentCinematic = null;
	
	/**
	 * Progress of the zoom from page view into a shot in animSceneView, rising from 0 to 1 in
	 * steps of 0.03.
	 */
	public float count = 0.0f;

	/**
	 * Lets initTransition use a group keyed by a single scene id only for the first transition of
	 * the session.
	 */
	boolean _firstTransition = true;

	/**
	 * Reading position: page, scene within the page, and shot within the scene. The page and scene
	 * are copied into _playerController.currentPageNumber and currentSceneNumber so that the
	 * controls follow them.
	 */
	private int _currentPageIndex = 0;

	private int _currentSceneIndex = 0;

	private int _currentShotIndex = 0;

	/**
	 * Passed to every picture loader together with the DRM flag.
	 */
	private String userLogin = "";

	TexturesManager _mytextManager;

	/**
	 * textures for current scenes displayed
	 */
	private AFAveSceneRenderer _SceneRends[];

	/**
	 * textures for current pages displayed
	 */
	private AFAveSceneRenderer _pageRends[];

	/**
	 * Cached objects for the current indices. Code that changes the indices also refreshes these,
	 * as initScene, reInit and the step-back code do.
	 */
	private AFAvePage _currentPage = null;

	private AFAveScene _currentScene = null;

	/*****
	 * translation for scenes & pages & page turning
	 */
	private AFAveCamCoord _sceneTranslate;
	/**
	 * _sceneTranslate offsets the outgoing scene during a transition and holds the reader's pan
	 * and pinch in manual mode. _sceneTranslate2 offsets the incoming scene. drawScenes applies
	 * both as model translations before drawing.
	 */
	private AFAveCamCoord _sceneTranslate2;

	/**
	 * for _animTransition
	 */
	private String _transition1ID = "";
	/**
	 * Scene ids of the previous and current scenes. Joined with ';', they are the key for looking
	 * up the transition group of the pair.
	 */
	private String _transition2ID = "";

	// ////////TIMER VARiable
	private long _previous_frame_tick = 0;

	/**
	 * Starts at construction time, so the first frame's _elapsedTime covers the delay before that
	 * frame.
	 */
	private long _current_frame_tick = System.currentTimeMillis();

	/**
	 * Milliseconds since the previous frame. Counters lose elapsed / duration each frame, so
	 * animation speed follows real time rather than frame rate.
	 */
	private float _elapsedTime = 0.0f; // time between two frames

	private float _zoomTime = 0.0f; // time to zoom

	private float _moveTime = 0.0f; // time to move

	private float _moveTime2 = 0.0f; // time to move 2

	/**
	 * Pause after a shot in ms; waitTime divides it by AFAvePlayerControlLayout.readingSpeed.
	 */
	private float _waitTime = 0.0f; // time to wait before go to next shot

	// ///////////Transition Scene Variables
	private boolean _previousEventOccurs = false;

	/**
	 * Set by a next event during a scene transition. animTransition jumps to its end branch on
	 * that frame and clears the flag.
	 */
	private boolean _nextEventOccurs = false;

	/**
	 * Camera position of the current shot. Shot animations ease toward it and snap to it at the
	 * end. During a scene transition these fields hold the scenes' rest offsets instead.
	 */
	private float _currentX = 0.0f;

	private float _currentY = 0.0f;

	private float _currentZ = 0.0f;

	private float _currentX2 = 0.0f;

	private float _currentY2 = 0.0f;

	/**
	 * Camera position passed to gluLookAt. The eye is at (x, y, z) looking at (x, y, 0), so z is
	 * the distance to the page plane, and a larger z shows more of the picture.
	 */
	private float _translateX = 0.0f;

	private float _translateY = 0.0f;

	private float _translateZ = 0.0f;

	/**
	 * Offsets taken at touch down, so a drag is applied relative to where it started.
	 */
	private float _previousTransX;

	private float _previousTransY;

	private float _previousTransZ;

	/**
	 * Signed distance the running animation covers on each axis.
	 */
	private float _totalZ = 0.0f;

	private float _totalX = 0.0f;

	private float _totalY = 0.0f;

	private float _totalX2 = 0.0f;

	private float _totalY2 = 0.0f;

	/**
	 * Progress shared by several animations. Shot, scene-transition, back-to-shot and page-release
	 * animations count it down from 1; bounce and page change count it up from 0.
	 */
	private float _moveCount = 1.0f;

	/**
	 * Progress of the incoming scene's animation, counted down from 1.
	 */
	private float _moveCount2;

	/**
	 * Zoom progress of a shot, counted down from 1 by animShotTransition.
	 */
	private float _zoomCount = 1.0f;

	/**
	 * Makes the next frame draw the current view once without advancing any animation; set by
	 * stopWaitingPictures.
	 */
	private boolean _onlyRedraw = false;

	/**
	 * Armed by the first waitTime call. While it is set, the next onDrawFrame blocks in waitTime
	 * for the shot's pause before doing anything else.
	 */
	private boolean _waitOnNextFrame;

	/**
	 * Camera of the current shot, computed from the scene rectangle and the page.
	 */
	private AFAveCamCoord _camCoord;

	/**
	 * False means the current shot still needs initShot. Every change of reading position clears
	 * it.
	 */
	private boolean _flagInit = false;

	/**
	 * True once initTransition has prepared the running scene transition; animTransition clears it
	 * at the end.
	 */
	private boolean _initTransition = false;

	private boolean _animSceneTransition = true; // on commence avec une animation de transition

	private boolean _animPageChange = false;

	/**
	 * Background colors as r, g, b in 0..1. A scene transition blends _currentColor from
	 * _previousColor to _nextColor, and onDrawFrame passes _currentColor to glClearColor.
	 */
	private float[] _previousColor = new float[3];

	private float[] _currentColor = new float[3];

	private float[] _nextColor = new float[3];

	private AFAveSceneTransition _currentTrans = null;
	
	private AFAveSceneTransition _currentTrans2 = null;

	private AFAveSceneTransitionGroup _currentTransGroup;

	/**
	 * Opacity of the outgoing scene during a transition; _Alpha2 is the opacity of the incoming
	 * scene.
	 */
	private float _Alpha = 1.0f;

	private float _Alpha2= 1.0f;

	float _backgroundAlpha = 1f;
    
	/**
	 * True once pageViewInit has set the page-mode camera; every scene-mode frame clears it.
	 */
	private boolean _pageViewInit = false;

	private boolean _initSceneView = false;

	/**
	 * While true, each frame calls waitForPictures. The constructor and reInit set it;
	 * stopWaitingPictures clears it.
	 */
	public boolean _hasToWaitPictures;

	/**
	 * -1, 0 or 1: the page, relative to the current one, that holds the shot chosen by a tap in
	 * page mode. animSceneView adds it to the page index when the zoom ends.
	 */
	private int _onAnOtherPage = 0;

	/**
	 * Set once the outgoing scene has finished in a sequential transition, so drawScenes stops
	 * drawing it.
	 */
	private boolean _scene1gotToDisappear = false;

	private boolean _bounceEffect = false;

	private boolean _backToShotEffect = false;

	/**
	 * Limits onDrawFrame to one immediate nested pass per call when ignoreFrame is set.
	 */
	private boolean _canIgnoreNextFrame = true;

	private boolean _animPageRelease = false;

	/**
	 * -1 means no dezoom. Any other value makes the bounce also zoom fully out and restart at the
	 * first shot.
	 */
	private float _hasToDezoomTo = -1;

	/**
	 * A Handler built with no arguments is bound to the looper of the thread that creates the
	 * renderer.
	 */
	public Handler _myHandler = new Handler();

	/**
	 * When true, onDrawFrame clears the screen, sets the camera and binds pending textures, but
	 * draws nothing.
	 */
	public boolean _videoMode = false;

	private Runnable onComicEndRunnable=null;

	/**
	 * article shown for the current scene
	 */
	AFAveArticle _currentArticle;

	// -____________________-METHODS
	// ____________________________________________________

	public AFAvePlayerRenderer(Context context, AFAveComic comic, AFAvePlayerControlLayout controller, String deviceType, String userLogin)
	{
		// The context must be the MainPlayerGL activity; many methods cast it to reach the surface
		// view and the spinner.
		mContext = context;
		_playerController = controller;
		_comic = comic;
		// The cinematic chosen for the device type drives all page and scene lookups. The comic
		// supplies page sizes and the renderers.
		_currentCinematic = comic.cinematicForDevice(deviceType);
		this.userLogin = userLogin;

		_mytextManager = new TexturesManager();
		// Priority 4 is just below Thread.NORM_PRIORITY, which is 5.
		_mytextManager.setPriority(4);
		// Loaders hand finished pictures to the activity's renderer, so it is this one from the start.
		((MainPlayerGL) mContext)._myRenderer = this;
		_mytextManager.start();

		// Slot 0 holds the scene before the current one, slot 1 the current scene, slots 2 and 3
		// the next two. A slot is null where no such scene exists.
		_SceneRends = new AFAveSceneRenderer[4];
		_currentPageIndex = _playerController.currentPageNumber;
		_currentSceneIndex = _playerController.currentSceneNumber;
		_currentShotIndex = 0;
		// Resuming anywhere other than the very start steps the scene index back by one. For
		// example, page 3 scene 4 starts from scene index 3.
		if (_currentPageIndex != 0 || _currentSceneIndex != 0)
			_currentSceneIndex--;

		_currentPage = _currentCinematic.pageAtIndex(_currentPageIndex);
		// The number of scenes for the current page can be out of range
		while ((_currentPage == null) || (_currentPage.sceneCount() == 0))
		{
			_currentPageIndex++;
			_currentPage = _currentCinematic.pageAtIndex(_currentPageIndex);
		}

		// may happen if user goes to a scene out of range in the slider bar
		_currentScene = _currentPage.sceneAtIndex(_currentSceneIndex);
		if (_currentScene == null)
		{
			_currentSceneIndex = 0;
			_playerController.currentSceneNumber = 0;
			_currentScene = _currentPage.sceneAtIndex(_currentSceneIndex);
		}

		// The three color fields start as the same array, so nothing is blended until initScene
		// sets a different _nextColor.
		if (_currentScene != null)
			_currentColor = _currentScene.getBackgroundColor();
		else
		{
			_currentColor[0] = 0f;
			_currentColor[1] = 0f;
			_currentColor[2] = 0f;
		}
		_previousColor = _currentColor;
		_nextColor = _currentColor;

		/**
		 * create the scene renderers around the current scene : the previous scene is loaded only if it exists
		 */
		if (_currentSceneIndex - 1 >= 0)
		{
			_SceneRends[0] = new AFAveSceneRenderer(comic, _currentPageIndex, _currentSceneIndex - 1);
			_mytextManager.addPictureToQueue(_SceneRends[0], false);
		}
		else if (_currentPageIndex-1 < 0) 
		{
			_SceneRends[0] = null;
		}
		else // preload last scene of the previous page
		{
			// Starting on the first scene of a later page puts the last scene of the previous page
			// into slot 0, so going back does not have to wait for a load.
			_SceneRends[0] = new AFAveSceneRenderer(comic, _currentPageIndex-1, _currentCinematic.pageAtIndex(_currentPageIndex-1).sceneCount()-1);
			_mytextManager.addPictureToQueue(_SceneRends[0], false);
		}
		_SceneRends[1] = new AFAveSceneRenderer(comic, _currentPageIndex, _currentSceneIndex);
		_mytextManager.addPictureToQueue(_SceneRends[1], false);
		// isValid decides whether the next two scenes exist. Invalid renderers are replaced by
		// null, and later code tests for that null.
		_SceneRends[2] = new AFAveSceneRenderer(comic, _currentPageIndex, _currentSceneIndex + 1);
		
		if (_SceneRends[2].isValid())
		{
			_mytextManager.addPictureToQueue(_SceneRends[2], false);
		} 
		else
		{
			_SceneRends[2] = null;
		}
		_SceneRends[3] = new AFAveSceneRenderer(comic, _currentPageIndex, _currentSceneIndex + 2);
		if (_SceneRends[3].isValid())
		{
			_mytextManager.addPictureToQueue(_SceneRends[3], false);
		} 
		else
		{
			_SceneRends[3] = null;
		}
		

		_sceneTranslate = new AFAveCamCoord(0, 0, 0);
		_sceneTranslate2 = new AFAveCamCoord(0, 0, 0);

		/**
		 * pages and scenes
		 */
		_pageRends = new AFAveSceneRenderer[5];
		// Page slots mirror the scene slots: index 2 is the current page, 0 and 1 are the two
		// before it, and 3 and 4 the two after it.
		_pageRends[2] = new AFAveSceneRenderer(comic, _currentPageIndex);
		_mytextManager.addPictureToQueue(_pageRends[2], false);
		if (_currentPageIndex - 2 >= 0) 
		{
			_pageRends[0] = new AFAveSceneRenderer(comic, _currentPageIndex - 2);
			_mytextManager.addPictureToQueue(_pageRends[0], false);
		}
		else 
		{
			_pageRends[0] = null;    
		}
		if (_currentPageIndex - 1 >= 0)
		{
			_pageRends[1] = new AFAveSceneRenderer(comic, _currentPageIndex - 1);
			_mytextManager.addPictureToQueue(_pageRends[1], false);
		}
		else
		{
			_pageRends[1] = null;
		}

		// Here the comic's page count bounds the look-ahead, while page navigation elsewhere uses
		// the cinematic's pageCount.
		if (_comic.getPages().size() > _currentPageIndex + 1)
		{
			_pageRends[3] = new AFAveSceneRenderer(_comic, _currentPageIndex + 1);
			_mytextManager.addPictureToQueue(_pageRends[3], false);
		}
		else
		{
			_pageRends[3] = null;
		}

		if (_comic.getPages().size() > _currentPageIndex + 2)
		{
			_pageRends[4] = new AFAveSceneRenderer(_comic, _currentPageIndex + 2);
			_mytextManager.addPictureToQueue(_pageRends[4], false);
		}
		else
		{
			_pageRends[4] = null;
		}

		// The first frame checks texture readiness and shows the spinner until the scene pictures
		// are loaded.
		_hasToWaitPictures = true;

	}

	// ____________TRANS FOLDER_________________________
	private void animBackToShot()
	{
		// Eases the manual-mode offset in _sceneTranslate back to zero over about ten frames,
		// _moveCount falling by 0.1 from 1, and then leaves manual mode.
		if (!_backToShotEffect)
			initBackToShot();

		if (_moveCount > 0)
		{
			_sceneTranslate.setX(BDTransitionEasing.easeInOutSine(_moveCount, 0, _totalX, 1));
			_sceneTranslate.setY(BDTransitionEasing.easeInOutSine(_moveCount, 0, _totalY, 1));
			_sceneTranslate.setZ(BDTransitionEasing.easeInOutSine(_moveCount, 0, _totalZ, 1));
			_moveCount -= .1f;
			_Alpha = _moveCount;
		} else
		{
			_sceneTranslate.setZ(0);
			_sceneTranslate.setX(0);
			_sceneTranslate.setY(0);
			_Alpha = 1;
			_backToShotEffect = false;

			// When it finishes, reading resumes at once if the reader asked to go back to
			// automatic reading. Otherwise the controller's manual mode is switched off on the UI
			// thread.
			_playerController.modeManuel = false;
			if (_playerController.backToReadAuto)
			{
				_playerController.pause = false;
				((MainPlayerGL) mContext).wakeLockScreen();
			} else if (MainPlayerGL._myHandler != null)
			{
				// Changes to the controller are posted to the activity's handler so that they run
				// on the UI thread.
				MainPlayerGL._myHandler.post(new Runnable()
				{
					public void run()
					{
						_playerController.modeManuelOFF();
					}
				});
			}
		}
		if (((MainPlayerGL) mContext)._GLSurfaceView != null)
			((MainPlayerGL) mContext)._GLSurfaceView.requestRender();
	}

	private void animBounceEffect()
	{
		
		// Moves a panned scene back inside its bounds. For each axis where the camera position,
		// _sceneTranslate plus _translateX, lies outside -width/2 plus or minus getMaxX(z), the
		// offset eases from its start value in _totalX to the nearer edge, over ten steps of 0.1.
		if (!_bounceEffect)
			initBounceEffect();

		if (_moveCount < 1)
		{
			// Move X ------------------------------------------------------------------------------------------------------------------------------------
			if (_sceneTranslate.getX() + _translateX > -_SceneRends[1].getWidth() / 2 + _SceneRends[1].getMaxX(_sceneTranslate.getZ() + _translateZ))
			{
				// The change argument is the edge offset minus the start, so the camera ends on
				// the edge. For example, with width 100, maxX 30 and _translateX 0, the right edge
				// is -50 + 30 = -20, so an offset of -5 moves back to -20.
				_sceneTranslate.setX(BDTransitionEasing.easeOutExpo(_moveCount, _totalX, -_SceneRends[1].getWidth() / 2 + _SceneRends[1].getMaxX(_sceneTranslate.getZ()
						+ _translateZ)
						- _translateX - _totalX, 1));
			} 
			else if (_sceneTranslate.getX() + _translateX < -_SceneRends[1].getWidth() / 2 - _SceneRends[1].getMaxX(_sceneTranslate.getZ() + _translateZ))
			{
				_sceneTranslate.setX(BDTransitionEasing.easeOutExpo(_moveCount, _totalX, -_SceneRends[1].getWidth() / 2 - _SceneRends[1].getMaxX(_sceneTranslate.getZ()
						+ _translateZ)
						- _translateX - _totalX, 1));
			}
			// Move Y ------------------------------------------------------------------------------------------------------------------------------------
			if (_sceneTranslate.getY() + _translateY > -_SceneRends[1].getHeight() / 2 + _SceneRends[1].getMaxY(_sceneTranslate.getZ() + _translateZ))
			{
				_sceneTranslate.setY(BDTransitionEasing.easeOutExpo(_moveCount, _totalY, -_SceneRends[1].getHeight() / 2 + _SceneRends[1].getMaxY(_sceneTranslate.getZ()
						+ _translateZ)
						- _translateY - _totalY, 1));
			} 
			else if (_sceneTranslate.getY() + _translateY < -_SceneRends[1].getHeight() / 2 - _SceneRends[1].getMaxY(_sceneTranslate.getZ() + _translateZ))
			{
				_sceneTranslate.setY(BDTransitionEasing.easeOutExpo(_moveCount, _totalY, -_SceneRends[1].getHeight() / 2 - _SceneRends[1].getMaxY(_sceneTranslate.getZ()
						+ _translateZ)
						- _translateY - _totalY, 1));
			}
			// Move Z ------------------------------------------------------------------------------------------------------------------------------------
			_moveCount += .1f;
			// The z offset only moves when a dezoom has been requested.
			if (_hasToDezoomTo != -1)
			{
				_sceneTranslate.setZ(BDTransitionEasing.easeOutExpo(_moveCount, _totalZ, _currentZ, 1));
			}
		} else
		{
			_bounceEffect = false;

			// After a dezoom, playback restarts at the first shot with the camera at the scene
			// centre, -width/2 and -height/2, and at the full getMaxZ distance.
			if (_hasToDezoomTo != -1)
			{
				_currentShotIndex = 0;
				_camCoord = _currentScene.firstShot().getCamCoord(_currentScene.getSceneRect(), _comic.getPages().get("" + _currentPageIndex));
				_currentX = _camCoord.getX();
				_currentY = _camCoord.getY();
				_currentZ = _camCoord.getZ();
				_translateX = _currentX;
				_translateY = _currentY;
				_translateZ = _currentZ;
				_sceneTranslate.setZ(-_SceneRends[1].getMaxZ() - _translateZ);
				_sceneTranslate.setX(-_SceneRends[1].getWidth() / 2 - _translateX);
				_sceneTranslate.setY(-_SceneRends[1].getHeight() / 2 - _translateY);
				_hasToDezoomTo = -1;
				_playerController.ignoreFrame = true;
			}
		}
		if (((MainPlayerGL) mContext)._GLSurfaceView != null)
			((MainPlayerGL) mContext)._GLSurfaceView.requestRender();
	}

	private void animSceneView()
	{
		if (!_initSceneView)
			sceneViewInit();
		
		// Runs for 34 eased frames, because count rises by 0.03 from 0 and reaches 1.02 on the
		// 34th step, then takes one final frame.
		if (count < 1)
		{
			count += 0.03f;
			_translateX = BDTransitionEasing.easeInOutQuart(count, 0, _totalX, 1);
			_translateY = BDTransitionEasing.easeInOutQuart(count, 0, _totalY, 1);
			_translateZ = _currentZ + BDTransitionEasing.easeInOutQuart(count, 0, _totalZ, 1);
		} else
		{
			// On arrival the reader leaves page mode. The page index takes the tapped page's
			// offset, the scene textures are checked again, and _previousEventOccurs makes the
			// first shot appear without its own movement. _backFromPageMode makes the next frame
			// rebuild the scene window.
			count = 1;
			_initSceneView = false;
			_translateX = _totalX;
			_translateY = _totalY;
			_translateZ = _totalZ;
			_playerController.pageMode = false;
			_playerController._backFromPageMode = true;
			_currentPageIndex += _onAnOtherPage;
			_onAnOtherPage = 0;
			_mytextManager.checkScenes();
			_flagInit = false;
			_previousEventOccurs = true; // anim scene transitionning
			_playerController.pause = false;

			((MainPlayerGL) mContext).wakeLockScreen();
			if (MainPlayerGL._myHandler != null)
			{
				MainPlayerGL._myHandler.post(new Runnable()
				{
					public void run()
					{
						_playerController.confirmSceneMode();
					}
				});
			}
		}
		if (((MainPlayerGL) mContext)._GLSurfaceView != null)
			((MainPlayerGL) mContext)._GLSurfaceView.requestRender();
	}

	/**
	 * AnimTransition between Scenes
	 */
	public void animTransition()
	{
		// startColor keeps the color at entry; the sequential case uses it as the starting color
		// of the appear half.
		float[] startColor = _currentColor;
		// Three cases. A group for the previous;current pair with both scenes moving together; the
		// same group with one scene after the other, for orders 302 and 303; or no group, where a
		// single transition runs.
		if (_currentCinematic.transitionGroupForTargets(_transition1ID + ";" + _transition2ID)!=null)
		{
			// Case 1 : both scenes are animated together -------------------------------------------------------------------------
			if (_currentTransGroup.getOrder() != 302 && _currentTransGroup.getOrder() != 303)
			{
				// Both counters lose elapsed / duration each frame. For example, a 500 ms
				// transition at 20 ms per frame loses 0.04 a frame and ends after 25 frames. A
				// next event sends the code straight to the end branch.
				if (Math.max(_moveCount, _moveCount2) > 0 && !_nextEventOccurs)
				{

					_moveCount -= (float) (_elapsedTime * 1.0 / _moveTime);
					_moveCount2 -= (float) (_elapsedTime * 1.0 / _moveTime2);
					if (_moveCount < 0)
						_moveCount = 0;
					if (_moveCount2 < 0)
						_moveCount2 = 0;
					
					// a rises from 0 to 1 as _moveCount falls, which gives the easing a
					// forward-running time.
					float a = 1 - _moveCount; // for easing function range
					
					// ********DISAPPEAR HEAD
					if (_currentTrans.getType().equals("disappear") || _currentTrans.getType().equals("appear"))
					{
						// 'appear' and 'disappear' have no animation: the counter is zeroed, and
						// ignoreFrame makes onDrawFrame run again at once.
						_moveCount = 0;
						_playerController.ignoreFrame = true;
					} 
					else if (_currentTrans.getType().contains("_") && _currentTrans.getType().contains("_") && _currentTrans.getType().substring(0, _currentTrans.getType().indexOf("_")).equals("move")) 
					{
						// Types of the form move_... slide the outgoing scene; the text before the
						// first underscore selects this branch.
						_sceneTranslate.setX(BDTransitionEasing.getEquationResultforCode(_currentTrans.getEasing(), a, _currentX, -_totalX, 1));
						_sceneTranslate.setY(BDTransitionEasing.getEquationResultforCode(_currentTrans.getEasing(), a, _currentY, -_totalY, 1));
					}
					// ********Fade Head
					else
					{
						// Any other type fades the outgoing scene, with _Alpha following the eased
						// counter.
						_Alpha = BDTransitionEasing.getEquationResultforCode(_currentTrans.getEasing(), _moveCount, 0, 1, 1);
					}
					
					/**
					 * SCENE TO APPEAR 2
					 */
					if (_currentTrans2!=null && (_currentTrans2.getType().equals("disappear") || _currentTrans2.getType().equals("appear"))) 
					{
						_moveCount2 = 0;
						_playerController.ignoreFrame = true;
					} 
					else if (_currentTrans2!=null && _currentTrans2.getType().contains("_") && _currentTrans2.getType().contains("_") && _currentTrans2.getType().substring(0, _currentTrans2.getType().indexOf("_")).equals("move"))
					{
						
						_Alpha2 = 1f;
						int easing = _currentTrans2.getEasing();
						_sceneTranslate2.setX(BDTransitionEasing.getEquationResultforCode(easing, _moveCount2, _currentX2, -_totalX2, 1));
						_sceneTranslate2.setY(BDTransitionEasing.getEquationResultforCode(easing, _moveCount2, _currentY2, -_totalY2, 1));
					}
					// ********* default case
					else 
					{
						// The incoming scene's default here is a fade with easing code 1, whatever
						// its own transition names.
						float b = 1-_moveCount2;
						_Alpha2 = BDTransitionEasing.getEquationResultforCode(1, b, 0, 1, 1);
					}
					
				} 
				else // (MoveCount< 0)
				{
					// End of the joint transition: both scenes go to their rest offsets at full
					// opacity, and the first shot of the new scene is set up.
					_sceneTranslate.setX(_currentX);
					_sceneTranslate.setY(_currentY);
					_sceneTranslate2.setX(_currentX2);
					_sceneTranslate2.setY(_currentY2);
					_Alpha2 = 1;
					_Alpha = 1;
					_currentShotIndex = 0;
					_initTransition = false;
					_animSceneTransition = false;
					if (!_flagInit)
						initShot();
				}
			}
			// case 2 : one scene after the other
			else
			{
				
				// Disappear BD 1
				if (_moveCount > 0 && !_nextEventOccurs)
				{
					// Sequential case, first half: the incoming scene stays invisible while the
					// outgoing one disappears.
					_Alpha2 = 0.0f;
					_moveCount -= (float) (_elapsedTime * 1.0 / _moveTime);

					float b = 1 - _moveCount; // for easing function range & color interpolation

					// ********DISAPPEAR HEAD
					if (_currentTrans.getType().equals("disappear") || _currentTrans.getType().equals("appear"))
					{
						_scene1gotToDisappear = true;
						_moveCount = 0;
						_playerController.ignoreFrame = true;
					} 
					else if (_currentTrans.getType().contains("_") && _currentTrans.getType().substring(0, _currentTrans.getType().indexOf("_")).equals("move")) // the particular case of MoveTransition
					{
						_Alpha = 1.0f;
						_sceneTranslate.setX(BDTransitionEasing.getEquationResultforCode(_currentTrans.getEasing(), b, _currentX, -_totalX, 1));
						_sceneTranslate.setY(BDTransitionEasing.getEquationResultforCode(_currentTrans.getEasing(), b, _currentY, -_totalY, 1));
						// During this half the background blends only halfway, b/2 going from 0 to
						// 0.5; the appear half covers 0.5 to 1.
						_currentColor = interpolateFloatColor(b/2, _previousColor, _nextColor);

					} else
					{
						// Fade
						_Alpha = BDTransitionEasing.getEquationResultforCode(_currentTrans.getEasing(), _moveCount, 0, 1, 1);
						_currentColor = interpolateFloatColor(b/2, _previousColor, _nextColor);
					}
					
				} 
				// Appear BD 2
				else if (_moveCount2 > 0 && !_nextEventOccurs)
				{
					// scene 1 may have been already disappeared
					_previousColor = startColor;
				
					// Second half: the outgoing scene is hidden and held at its rest offset while
					// the incoming scene appears.
					_scene1gotToDisappear = true;
					_sceneTranslate.setX(_currentX);
					_sceneTranslate.setY(_currentY);
					_moveCount2 -= (float) (_elapsedTime * 1.0 / _moveTime2);

					// ********DISAPPEAR HEAD
					if (_currentTrans2.getType().equals("disappear") || _currentTrans2.getType().equals("appear"))
					{
						_moveCount2 = 0;
						_playerController.ignoreFrame = true;
						_currentColor = _nextColor;
					} 
					else if (_currentTrans2.getType().contains("_") && _currentTrans2.getType().substring(0, _currentTrans2.getType().indexOf("_")).equals("move")) // the particular case of MoveTransition
					{
						_Alpha2 = 1.0f;
						int easing = _currentTrans2.getEasing();
						_sceneTranslate2.setX(BDTransitionEasing.getEquationResultforCode(easing, _moveCount2, _currentX2, -_totalX2, 1));
						_sceneTranslate2.setY(BDTransitionEasing.getEquationResultforCode(easing, _moveCount2, _currentY2, -_totalY2, 1));
						// smooth the interpolation
						_currentColor = interpolateFloatColor(1 - _moveCount2, _previousColor, _nextColor);
					} else
					{ // default case : FADE
						
						float a = 1 - _moveCount2;
						_Alpha2 = BDTransitionEasing.getEquationResultforCode(_currentTrans2.getEasing(), a, 0, 1, 1);
						// a/2 + 0.5 continues the background blend from 0.5 to 1 as the scene
						// fades in.
						_currentColor = interpolateFloatColor(a/2+0.5f, _previousColor, _nextColor);
					}
				} else
				// moveCount < 0
				{
					// Both halves are done: the incoming scene rests at full opacity, the
					// background takes the new color, and the first shot is set up.
					_sceneTranslate2.setX(_currentX2);
					_sceneTranslate2.setY(_currentY2);
					_Alpha2 = 1;
					_Alpha = 1;
					_currentShotIndex = 0;
					_currentColor = _nextColor;
					_initTransition = false;
					_animSceneTransition = false;
					_scene1gotToDisappear = false;
					if (!_flagInit)
						initShot();
				}
			}
				
		} 
		else
		{
			// no transition group : a single scene appears / disappears
			if (_moveCount > 0 && !_nextEventOccurs)
			{
				// No group: the single _currentTrans animates the scene in slot 1 through
				// _sceneTranslate2 and _Alpha2, and the background blends while it runs.
				_moveCount -= (float) (_elapsedTime * 1.0 / _moveTime);

				// ********DISAPPEAR HEAD
				if (_currentTrans.getType().equals("disappear") || _currentTrans.getType().equals("appear"))
				{
					_moveCount = 0;
					_playerController.ignoreFrame = true;
				} 
				else if (_currentTrans.getType().contains("_") && _currentTrans.getType().contains("_") && _currentTrans.getType().substring(0, _currentTrans.getType().indexOf("_")).equals("move")) // the particular case of MoveTransition
				{
					int easing;
					easing = _currentTrans.getEasing();
					_sceneTranslate2.setX(BDTransitionEasing.getEquationResultforCode(easing, _moveCount, _currentX, -_totalX, 1));
					_sceneTranslate2.setY(BDTransitionEasing.getEquationResultforCode(easing, _moveCount, _currentY, -_totalY, 1));
					// Here the background blends over the whole move, 1 - _moveCount going from 0
					// to 1.
					_currentColor = interpolateFloatColor(1-_moveCount, _previousColor, _nextColor);
				} 
				else if (_currentTrans.getType().contains("_") && _currentTrans.getType().equals("fade_in")) 
				{
					float a = 1- _moveCount;
					_Alpha2 = BDTransitionEasing.getEquationResultforCode(_currentTrans.getEasing(), a, 0, 1, 1);
					_currentColor = interpolateFloatColor(_moveCount, _previousColor, _nextColor);
				} 
				else if (!_currentTrans.getType().contains("_"))
				{
					// A type with no underscore, other than appear or disappear, is logged and
					// ends at once.
					Log.w("AVEPlayer", "unknown transition type : " + _currentTrans.getType());
					_moveCount = 0;
					_playerController.ignoreFrame = true;
				}

			} 
			else
			// (MoveCount < 0)
			{
				_sceneTranslate2.setX(_currentX);
				_sceneTranslate.setY(_currentY);
				_Alpha2 = 1;
				_moveCount = 0;
				_currentColor = _nextColor;
				_currentShotIndex = 0;
				_initTransition = false;
				_animSceneTransition = false;
				if (!_flagInit)
					initShot();
			}
		}

		// Cleared here, so a next event only shortens the transition that was running when it
		// arrived.
		_nextEventOccurs = false;
		if (((MainPlayerGL) mContext)._GLSurfaceView != null)
			((MainPlayerGL) mContext)._GLSurfaceView.requestRender();

		// On the frame the transition ends, slot 3 is refilled with the scene two after the
		// current one, because initTransition moved the old slot 3 into slot 2.
		if (!_animSceneTransition)
		{
			_SceneRends[3] = new AFAveSceneRenderer(_comic, _currentPageIndex, _currentSceneIndex + 2);
			if (_SceneRends[3].isValid())
			{
				_mytextManager.addPictureToQueue(_SceneRends[3], false);
			} 
			else
			{
				_SceneRends[3] = null;
			}
		}
	}

	
	/**
	 * EGL configuration : no depth buffer
	 */
	public int[] getConfigSpec()
	{
		// An EGL attribute list of key and value pairs ending with EGL_NONE. A depth size of 0
		// asks for no depth buffer, which matches onSurfaceCreated turning the depth test off.
		int[] configSpec = { EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE };
	        return configSpec;
	}

	/** 
	 * areSceneTexturesReady
	 * 
	 * @return
	 */
	private boolean areSceneTexturesReady()
	{
		// File names of slots already counted as ready, so a later slot that shares a file with an
		// earlier one does not wait for a second texture.
		Vector<String> isUsedFilenames = new Vector<String>();
		boolean ready = true;
		for (int i = 0; i < _SceneRends.length; i++)
		{
			if (_SceneRends[i] != null)
			{
				// Slots that are not valid, or that already hold a texture.
				if(!_SceneRends[i].isValid() ||_SceneRends[i].getTextureId()!=-1)
				{
					// The texture recorded for the file differs from the slot's own, and the slot
					// is not a thumbnail: the old id is dropped and the picture reloaded.
					if (_SceneRends[i].isValid() && _SceneRends[i]._fileName!=null && _mytextManager._ids.get(_SceneRends[i]._fileName)!=null && _SceneRends[i].getTextureId()!=_mytextManager._ids.get(_SceneRends[i]._fileName) && !_SceneRends[i].hasThumbnailLoaded) // scene textures has changed !
					{
						_SceneRends[i].setTextureId(_mytextManager, -1);
						_mytextManager.addPictureToQueue(_SceneRends[i], false);
						ready = false;
					}
					else if (_SceneRends[i].isValid() && _SceneRends[i]._fileName!=null && _mytextManager._ids.get(_SceneRends[i]._fileName)!=null && _SceneRends[i].getTextureId()==_mytextManager._ids.get(_SceneRends[i]._fileName)) 
					{
						isUsedFilenames.add(_SceneRends[i]._fileName);
					}
				}
				else
				{
					// textID should be retrieved from the bitmapQueue
					if (_SceneRends[i]._fileName==null || _mytextManager._ids.get(_SceneRends[i]._fileName)!=null
							|| _mytextManager._toBindDictionary.contains(_SceneRends[i]) || isUsedFilenames.contains(_SceneRends[i]._fileName))
					{
						// A slot without a texture still counts as ready if it has no file, if its
						// file already has a texture, if it is waiting to be bound, or if an
						// earlier slot uses the same file.
						isUsedFilenames.add(_SceneRends[i]._fileName);
					}
					else
					{
						ready = false;
					}
				}
			}
		}
		// Slots that are not valid never hold up readiness.
		return ready;
	}
	
	/**
	 * draw 5 pages centered on the central one ( page with index _currentPageIndex ) 
	 */
	private void drawPages()
	{
		/**
		 * draw actual scenes
		 */
		int currentShift;
		// Neighbouring pages sit one centre distance apart: half of each width plus 7% of each
		// width. For example, widths 800 and 900 give 400 + 450 + 56 + 63 = 969.
		if (_pageRends[1] != null && (_currentPageIndex - 1 >= 0))
		{
			currentShift = (int) (_pageRends[2].getWidth()/2 + _pageRends[1].getWidth()/2
			+ _pageRends[2].getWidth() * 7 / 100 + _pageRends[1].getWidth() * 7 / 100);
			// draw left page as disappearing 
			_gl.glTranslatef(-currentShift, 0, 0);
			if (_pageRends[0] != null && (_currentPageIndex - 2 >= 0))
			{
				currentShift = (int) (_pageRends[1].getWidth()/2 + _pageRends[0].getWidth()/2
						+ _pageRends[1].getWidth() * 7 / 100 + _pageRends[0].getWidth() * 7 / 100);
				// Each translation is undone right after its draw, without pushing the matrix, so
				// every draw starts again from the current page's origin.
				_gl.glTranslatef(-currentShift, 0, 0);
				if (!_pageRends[0].drawTextured(_gl, 1))
				{
					_mytextManager.addPictureToQueue(_pageRends[0], false);
				}
				_gl.glTranslatef(currentShift, 0, 0);
			}
			if (!_pageRends[1].drawTextured(_gl, 1))
			{
				_mytextManager.addPictureToQueue(_pageRends[1], false);
			}
			currentShift = (int) (_pageRends[2].getWidth()/2 + _pageRends[1].getWidth()/2
					+ _pageRends[2].getWidth() * 7 / 100 + _pageRends[1].getWidth() * 7 / 100);
			_gl.glTranslatef(currentShift, 0, 0); // redo translation
		}
		// Only the current page moves vertically, by the y offset of _sceneTranslate.
		_gl.glTranslatef(0, _sceneTranslate.getY(), 0);
		// When drawTextured returns false, the page is queued for loading again.
		if (!_pageRends[2].drawTextured(_gl, 1))
		{
			_mytextManager.addPictureToQueue(_pageRends[2], false);
		}
		_gl.glTranslatef(0, -_sceneTranslate.getY(), 0);
		
		if (_pageRends[3] != null &&  ((_currentPageIndex + 1) < _currentCinematic.pageCount()))
		{
			
			currentShift = (int) (_pageRends[2].getWidth()/2 + _pageRends[3].getWidth()/2
					+ _pageRends[2].getWidth() * 7 / 100 + _pageRends[3].getWidth() * 7 / 100);
			_gl.glTranslatef(currentShift, 0, 0);
			
			if (_pageRends[4] != null && (_currentPageIndex + 2 < _currentCinematic.pageCount()) )
			{
				currentShift = (int) (_pageRends[3].getWidth()/2 + _pageRends[4].getWidth()/2
						+ _pageRends[3].getWidth() * 7 / 100 + _pageRends[4].getWidth() * 7 / 100);
				_gl.glTranslatef(currentShift, 0, 0);
				if (!_pageRends[4].drawTextured(_gl, 1))
				{
					_mytextManager.addPictureToQueue(_pageRends[4], false);
				}
				_gl.glTranslatef(-currentShift, 0, 0);
			}
			
			if (!_pageRends[3].drawTextured(_gl, 1))
			{
				_mytextManager.addPictureToQueue(_pageRends[3], false);
			}
			currentShift = (int) (_pageRends[2].getWidth()/2 + _pageRends[3].getWidth()/2
					+ _pageRends[2].getWidth() * 7 / 100 + _pageRends[3].getWidth() * 7 / 100);
			_gl.glTranslatef(-currentShift, 0, 0);

		}
		
	}
	
	/**
	 * two scenes displayed : alpha blending is performed here 
	 */
	private void drawScenes()
	{
		/**
		 * draw actual scenes
		 */
		if (!_animSceneTransition || _playerController.modeManuel)
		{
			// Automatic reading without a transition draws the current scene as it is. A null
			// current slot only asks for an immediate redraw.
			if (!_playerController.modeManuel)
			{
				if (_SceneRends[1] != null)
				{
					try{
						if (_SceneRends[1].isValid())
						{
							if (!_SceneRends[1].drawTextured(_gl, 1))
							{
								_mytextManager.addPictureToQueue(_SceneRends[1], false);
							}
						}
						// For a slot that is not valid, the scene's article is shown instead, if
						// it has one.
						if(!_SceneRends[1].isValid()){
							tryToShowArticle();
						}
					}
					catch (NullPointerException e)
					{

					}
				}
				else
				{
					_playerController.ignoreFrame = true;
					return;
				}
			}
			else if (_SceneRends[1] != null && _sceneTranslate != null)
			{
				// Manual mode moves the current scene by the negated pan and zoom offset, draws
				// it, and undoes the move.
				_gl.glTranslatef(-_sceneTranslate.getX(), -_sceneTranslate.getY(), -_sceneTranslate.getZ());
				if (_SceneRends[1].isValid())
				{
					if (!_SceneRends[1].drawTextured(_gl, 1))
					{
						_mytextManager.addPictureToQueue(_SceneRends[1], false);
					}
				}
				_gl.glTranslatef(_sceneTranslate.getX(), _sceneTranslate.getY(), _sceneTranslate.getZ());
			}
			else
			{
				Log.e("drawManuel", "sceneRends[1] || translate =null");
				return;
			}
		} else
		{
			// use that for alpha blending
			float alpha2 = _Alpha2;
			// During a transition the outgoing scene in slot 0 is drawn first, so it lies under
			// the incoming one. It is skipped at the very first scene of the book and once it has
			// disappeared.
			if (_currentSceneIndex != 0 || _currentPageIndex != 0) // le 1er scene ne peut pas revenir en arriere
			{
				if (!_scene1gotToDisappear && _SceneRends[0] != null)
				{
					_gl.glTranslatef(_sceneTranslate.getX(), _sceneTranslate.getY(), _sceneTranslate.getZ());
					if (_SceneRends[0].isValid())
					{
						if (!_SceneRends[0].drawTextured(_gl, _Alpha))
						{
							_mytextManager.addPictureToQueue(_SceneRends[0], false);
						}
					}
					_gl.glTranslatef(-_sceneTranslate.getX(), -_sceneTranslate.getY(), -_sceneTranslate.getZ());
				}
			}
			// The incoming scene is drawn over it with _Alpha2, shifted by _sceneTranslate2.
			_gl.glTranslatef(_sceneTranslate2.getX(), _sceneTranslate2.getY(), _sceneTranslate2.getZ());
			try
			{
				if (_SceneRends[1].isValid())
				{
					if (!_SceneRends[1].drawTextured(_gl, alpha2))
					{
						_mytextManager.addPictureToQueue(_SceneRends[1], false);
					}
				}
			} catch (NullPointerException e)
			{
			}
			_gl.glTranslatef(-_sceneTranslate2.getX(), -_sceneTranslate2.getY(), -_sceneTranslate2.getZ());
		}

	}

	/**
	 * transform the color in 3 floats between 0 and 1 
	 * @param hexColor
	 * @return
	 */
	public static float[] hexaTofloatColor(String hexColor)
	{
		float output[] = new float[3];
		// Normalises to '#RRGGBB'. A value without '#', or a '#' value shorter than 7 characters,
		// is padded on the left with zeros. For example, '#80' becomes '#000080', 'FF8000' becomes
		// '#FF8000', and '#FF8000' stays as it is.
		String digits = hexColor.substring(0, 1).equals("#") ? (hexColor.length() >= 7 ? null : hexColor.substring(1)) : hexColor;
		if (digits != null)
		{
			String color = "#";
			for (int i = 0; i < 6 - digits.length(); i++)
				color += "0";
			color += digits;
			hexColor = color;
		}
		if (hexColor.equals("#0") || hexColor.equals("#00") || hexColor.equals("#000000"))
		{
			output[0] = 0;
			output[1] = 0;
			output[2] = 0;
		} else
		{
			// Each pair of hex digits is scaled to 0..1. For example, '#FF8000' gives 1.0, 128/255
			// ≈ 0.502 and 0.
			output[0] = (Integer.parseInt(hexColor.substring(1, 3), 16)) / 255f;
			output[1] = (Integer.parseInt(hexColor.substring(3, 5), 16)) / 255f;
			try
			{
				output[2] = (Integer.parseInt(hexColor.substring(5, 7), 16)) / 255f;
			} catch (StringIndexOutOfBoundsException e)
			{
				Log.e("", " error : " + e.toString());
				Log.e("", " color was : " + hexColor);
				e.printStackTrace();
				output[2] = 0;
			}
		}
		return output;
	}

	private void initBackToShot()
	{
		// Takes the current offset as the starting point of the ease back to the shot.
		_Alpha = 1;
		_backToShotEffect = true;
		_totalX = _sceneTranslate.getX();
		_totalY = _sceneTranslate.getY();
		_totalZ = _sceneTranslate.getZ();
		_moveCount = 1;
	}
	
	private void initBounceEffect()
	{
		// Clearing touchFlingEvent stops the fling code in onDrawFrame from moving the scene while
		// it bounces back.
		_bounceEffect = true;
		_totalX = _sceneTranslate.getX();
		_totalY = _sceneTranslate.getY();
		if (_hasToDezoomTo != -1)
		{
			// With a dezoom pending, the target z offset is the one that puts the camera at
			// getMaxZ.
			_totalZ = -_SceneRends[1].getMaxZ() - _translateZ;
			_currentZ = _sceneTranslate.getZ();
		}
		_moveCount = 0;
		_playerController.touchFlingEvent = null;
	}
	
	/**
	 * init page view 
	 */
	private void pageViewInit()
	{
		
		// ensure page index is in range
		if(_currentPageIndex > _currentCinematic.pageCount() - 1)
		{
			_currentPageIndex = _currentCinematic.pageCount() - 1;
		}
		
		// The page size comes from the comic's page references, keyed by the page index as a
		// string; ratio holds the height and ratio2 the width.
		float ratio = _comic._pagesRef.get("" + _currentPageIndex).getPageSize().getHeight() * 1f;
		float ratio2 = _comic._pagesRef.get("" + _currentPageIndex).getPageSize().getWidth() * 1f;
		_translateX = 0;
		_translateY = 0;
		_sceneTranslate.setY(0);
		_sceneTranslate.setX(0);
		_sceneTranslate.setZ(0);
		
		// Camera distance in page mode: 5% of the page height when screenRatio is below the page's
		// height/width, otherwise 8% of its width. For example, a 1000x1400 page has 1.4, so a
		// screenRatio of 0.6 gives 1400 × 0.05 = 70.
		_translateZ = AFAveDevice.screenRatio<(ratio/ratio2) ? ratio*0.05f : ratio2*0.08f;

		_pageViewInit = true;
		_animPageChange = false;
		_animPageRelease = false;
		// Pages whose textures were dropped or replaced while in scene mode are loaded again.
		_mytextManager.checkPages();
		if (((MainPlayerGL)mContext)._GLSurfaceView!= null)
		{
			((MainPlayerGL)mContext)._GLSurfaceView.requestRender();
		}
	}

	/**
	 * redraw the current view without animating it
	 */
	private void redraw()
	{
		// Used by the redraw-only frame: draws the current state without an animation step.
		if (_playerController.pageMode)
			drawPages();
		else
			drawScenes();
	}

	/**
	 * prepare the zoom from the page view to the selected shot
	 */
	private void sceneViewInit()
	{
		count = 0;
		_translateX = 0;
		_translateY = 0;
		float[] shotCoords;
		// Shot coordinates are scaled by 0.1, with y inverted, to match page-mode units; _totalZ
		// is measured from the page-mode camera distance.
		if (_onAnOtherPage == 1) // another scene, next page
		{
			shotCoords = _currentCinematic.pageAtIndex(_currentPageIndex+1).getShotCoords(_currentSceneIndex, _currentShotIndex);
			_totalX = 0.1f * (shotCoords[0]);
			_totalY = 0.1f * -shotCoords[1];
			_totalZ = 0.1f * shotCoords[2] - _translateZ;
			// Mirrors drawPages' centre distance. For example, widths 800 and 900 give 170, and
			// (170 + 23.8) / 2 = 96.9.
			float pageShift = 0.1f * (_currentCinematic.pageAtIndex(_currentPageIndex)._width + _currentCinematic.pageAtIndex(_currentPageIndex+1)._width);
			float evaluatedPageShift = (pageShift + pageShift * 14 /100)/2; // correspond a la definition de currentShift
			_totalX += evaluatedPageShift;
		} 
		else if (_onAnOtherPage!=-1) // same scene, same page
		{
			shotCoords = _currentCinematic.pageAtIndex(_currentPageIndex).getShotCoords(_currentSceneIndex, _currentShotIndex);
			_totalX = 0.1f * shotCoords[0];
			_totalY = 0.1f * -shotCoords[1];
			_totalZ = 0.1f * shotCoords[2] - _translateZ;
		} else
		// onAnOTherPage = -1 // previous page
		{
			// A shot on the previous page is reached the same way, with the page shift subtracted
			// instead of added.
			shotCoords = _currentCinematic.pageAtIndex(_currentPageIndex-1).getShotCoords(_currentSceneIndex, _currentShotIndex);
			_totalX = 0.1f * shotCoords[0];
			_totalY = 0.1f * -shotCoords[1];
			_totalZ = 0.1f * shotCoords[2] - _translateZ;
			float pageShift = 0.1f * (_currentCinematic.pageAtIndex(_currentPageIndex)._width + _currentCinematic.pageAtIndex(_currentPageIndex-1)._width);
			float evaluatedPageShift = (pageShift + pageShift * 14 /100)/2; // correspond a la definition de currentShift
			_totalX -= evaluatedPageShift;
		}
		// _currentZ keeps the starting distance, which animSceneView adds the eased z change to.
		_currentZ = _translateZ;
		_initSceneView = true;
		_playerController._hasToAnimSceneView = false;
	}

	/***
	 * Starting next page
	 */
	public void initAnimNextPage()
	{
		// _totalX is the distance to the next page's centre minus the current drag, so a page
		// dragged part of the way only travels the rest. For example, widths 800 and 900 with a
		// drag of 300 give 969 - 300 = 669.
		_animPageChange = true;
		_moveCount = 0;
		_totalX = _pageRends[2].getWidth() / 2 + _pageRends[3].getWidth() / 2
				+ _pageRends[2].getWidth() * 7/100 + _pageRends[3].getWidth() * 7/100 - _translateX;
		_currentX = _translateX;
		
		if (((MainPlayerGL)mContext)._GLSurfaceView!= null)
		{
			((MainPlayerGL)mContext)._GLSurfaceView.requestRender();
		}
	}

	/***
	 * Starting previous page
	 */
	public void initAnimPreviousPage()
	{
		_animPageChange = true;
		_moveCount = 0;
		// The same distance toward the previous page, negated, with the current drag taken into
		// account.
		_totalX = -(_pageRends[2].getWidth() / 2 + _pageRends[1].getWidth() / 2
				+ _pageRends[2].getWidth() * 7/100 + _pageRends[1].getWidth() * 7/100 + _translateX);
		_currentX = _translateX;
		
		// a negative _currentX tells animPageChange to go to the previous page
		if (_currentX == 0)
			_currentX = -0.0001f;
		
		if (((MainPlayerGL)mContext)._GLSurfaceView!= null)
		{
			((MainPlayerGL)mContext)._GLSurfaceView.requestRender();
		}
	}

	/***
	 * Starting page release
	 */
	public void initPageRelease()
	{
		// animPageRelease eases _translateX from _currentX back to 0 as _moveCount falls from 1.
		_totalX = 0;
		_animPageRelease = true;
		_moveCount = 1;
		_currentX = _translateX;
		if (((MainPlayerGL)mContext)._GLSurfaceView!= null)
		{
			((MainPlayerGL)mContext)._GLSurfaceView.requestRender();
		}
	}
	
	/**
	 * initialize previous page
	 */
	public void initPreviousPage()
	{
		// Shifts the page window one step right. The page leaving slot 4 gives back its texture,
		// and the page two before the current one is loaded into slot 0 when it exists.
		if (_pageRends[4] != null)
		{
			_pageRends[4].recycleTexture(_mytextManager);
		}

		_pageRends[4] = _pageRends[3];
		_pageRends[3] = _pageRends[2];
		_pageRends[2] = _pageRends[1];
		_pageRends[1] = _pageRends[0];

		if (_currentPageIndex - 2 >= 0)
		{
			_pageRends[0] = new AFAveSceneRenderer(_comic, _currentPageIndex - 2);
			_mytextManager.addPictureToQueue(_pageRends[0], false);
		}
	}

	/**
	 * initialize the new scene
	 */
	public void initScene()
	{
		// Moves to the next scene, and to the first later page that has scenes once the current
		// page is used up.
		_currentSceneIndex++;
		
		_currentShotIndex = 0;
		_playerController.ignoreFrame = true;
		
		if (_currentSceneIndex >= _currentPage.sceneCount())
		{
			_currentPageIndex++;
			
			if (_currentPageIndex >= _currentCinematic.pageCount() || _currentCinematic.pageAtIndex(_currentPageIndex) == null)
			{
				// Past the last page the end runnable is posted to the player's main-thread
				// handler, the indices stay on the last scene and shot, and _endReached stops
				// playback.
				Log.i("initScene", "fin de la bd");
				if(onComicEndRunnable!=null){
					MainPlayerGL.getPlayerMainThreadHandler().post(onComicEndRunnable);
				}
				_currentPageIndex = _currentCinematic.pageCount() - 1;
				
				_currentSceneIndex = _currentPage.sceneCount() - 1;
				
				_currentShotIndex = _currentScene.shotCount() - 1;
				
				_endReached = true;
				return;
			} else
			{
				/**
				 * the index of scene must refer to a page with scene !!! see if page==null situation
				 */
				initnewPage();
				_playerController.currentPageNumber++;

				_currentPage = _currentCinematic.pageAtIndex(_currentPageIndex);
				if (_currentPage == null)
					Log.e("", "PAGE NULL ! ");
				// The number of scenes for the current page can be out of range
				while (_currentPage != null && _currentPage.sceneCount() == 0)
					_currentPage = _currentCinematic.pageAtIndex(++_currentPageIndex);

				_currentSceneIndex = 0;

			}
		}
		_currentScene = _currentPage.sceneAtIndex(_currentSceneIndex);

		// Prepares the background blend for the scene transition that _animSceneTransition starts
		// on the next frame.
		_previousColor = _currentColor;
		_nextColor = _currentScene.getBackgroundColor();
		_animSceneTransition = true;
		_playerController.currentSceneNumber = _currentSceneIndex;
		_playerController.currentPageNumber = _currentPageIndex;
		
		// Scenes with a text shot show their article as soon as they start.
		if(_currentScene.hasTextShot()){
			tryToShowArticle();
		}
	}

	/**
	 * this methods initialize the new shot 
	 */
	public void initShot()
	{
		// In render-when-dirty mode, frames come only from requestRender, which each animation
		// step calls while it runs.
		if (((MainPlayerGL)mContext)._GLSurfaceView != null)
		{
			((MainPlayerGL)mContext)._GLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			((MainPlayerGL)mContext)._GLSurfaceView.requestRender();
		}
		
		// Counters restart at 1; animShotTransition counts them down to 0 over the shot's move and
		// zoom times.
		_moveCount = 1;
		_zoomCount = 1;
		AFAveCamCoord previousCamCoord = null;
		if (_currentShotIndex < _currentScene.shotCount())
		{
			
			if (_currentShotIndex != 0)
			{
				// The previous shot's camera gives the distance to travel; shot 0 has no previous
				// camera.
				previousCamCoord = _currentScene.shots.get(_currentShotIndex - 1).getCamCoord(_currentScene.getSceneRect(), _comic.getPages().get("" + _currentPageIndex)); 
			}
			
			_camCoord = _currentScene.shots.get(_currentShotIndex).getCamCoord(_currentScene.getSceneRect(), _comic.getPages().get("" + _currentPageIndex));

			_currentX = _camCoord.getX();
			_currentY = _camCoord.getY();
			_sceneTranslate.setZ(_translateZ - _camCoord.getZ()); 
			_currentZ = _camCoord.getZ();
			_translateX = _currentX;
			_translateY = _currentY;
			_translateZ = _currentZ;
			_waitTime = _currentScene.shots.get(_currentShotIndex).getWaitTime();
			// For example, a previous camera x of 10 and this shot's x of 40 give _totalX = 30.
			// With the eased time running from 1 to 0, the camera goes from 40 - 30 = 10 to 40.
			if (_currentScene.shots.get(_currentShotIndex).getTransitionType() == 231) // move
			{
				_moveTime = _currentScene.shots.get(_currentShotIndex).getMoveTime();
				_totalX = _camCoord.getX() - previousCamCoord.getX();
				_totalY = _camCoord.getY() - previousCamCoord.getY();
			} 
			else if (_currentScene.shots.get(_currentShotIndex).getTransitionType() == 232) // zoom
			{
				_zoomTime = _currentScene.shots.get(_currentShotIndex).getZoomTime();
				_totalZ = _camCoord.getZ() - previousCamCoord.getZ();
			} 
			else if ( (_currentScene.shots.get(_currentShotIndex).getTransitionType() == 230) // move and zoom
					|| (_currentScene.shots.get(_currentShotIndex).getTransitionType() == 235) // move then zoom
					|| (_currentScene.shots.get(_currentShotIndex).getTransitionType() == 234) // zoom then move
					)
			{
				_zoomTime = _currentScene.shots.get(_currentShotIndex).getZoomTime();
				_moveTime = _currentScene.shots.get(_currentShotIndex).getMoveTime();
				_totalZ = _camCoord.getZ() - previousCamCoord.getZ();
				_totalX = _camCoord.getX() - previousCamCoord.getX();
				_totalY = _camCoord.getY() - previousCamCoord.getY();
			}
			_flagInit = true;
		} else
		{
			// Past the last shot the next scene starts, and that starts a scene transition.
			initScene();
		}
	}

	/**
	 * initializes the transition between two scenes
	 */
	public void initTransition()
	{
		// All offsets are reset and then rebuilt below for the chosen transition.
		_sceneTranslate2.setX(0);
		_sceneTranslate2.setY(0);
		_sceneTranslate2.setZ(0);
		_sceneTranslate.setX(0);
		_sceneTranslate.setY(0);
		_sceneTranslate.setZ(0);
		_currentX = 0;
		_currentY = 0;
		_currentZ = 0;
		_translateX = 0;
		_translateY = 0;
		_translateZ = 0;
		_moveCount = 1;
		_moveCount2 = 1;
		AFAvePage previousPage;
		AFAveScene previousScene;

		// Get first scene for current Trans
		if (_currentSceneIndex != 0)
		{
			// The previous scene is the one before on this page, or the last scene of the previous
			// page, or the current scene at the very start of the book.
			previousScene = _currentPage.sceneAtIndex(_currentSceneIndex-1);
		}
		else
		{
			if (_currentPageIndex != 0)
			{
				previousPage = _currentCinematic.pageAtIndex(_currentPageIndex - 1);
				previousScene = previousPage.lastScene();
			} else
			{
				previousScene = _currentScene;
			}
		}

		// Define and update trans elements
		_transition1ID = previousScene.getSceneId();
		_transition2ID = _currentScene.getSceneId();

		// On the first transition, at the first scene of a page, the appear transition of a group
		// keyed by the previous scene's id alone is used.
		if(_currentCinematic.transitionGroupForTargets(_transition1ID) !=null && _currentSceneIndex==0 && _firstTransition){
			_currentTransGroup = _currentCinematic.transitionGroupForTargets(_transition1ID);
			_currentTrans = _currentCinematic.appearTransitionForTarget(_transition1ID);
			_firstTransition = false;
		}
		else if(_currentCinematic.transitionGroupForTargets(_transition1ID + ";" + _transition2ID)==null && _currentSceneIndex==_currentPage.sceneCount()-1) 
		{
			// The last scene of a page with no group for the pair uses only the previous scene's
			// disappear transition.
			_currentTrans = _currentCinematic.disappearTransitionForTarget(_transition1ID);
		}
		else
		{
			// Otherwise both halves come from the group for the pair: the disappear of the
			// previous scene and the appear of the current one.
			_currentTransGroup = _currentCinematic.transitionGroupForTargets(_transition1ID + ";" + _transition2ID); 
			_currentTrans = _currentCinematic.disappearTransitionForTarget(_transition1ID);
			_currentTrans2 = _currentCinematic.appearTransitionForTarget(_transition2ID);
		}
		
		// supply in case of null absence of disappearance transition for slideshows for example
		if (_currentTrans==null)
		{
			_currentTrans = new AFAveSceneTransition(_transition1ID);
		}

		/**
		 * the current scene renderer becomes the previous one ; the next ones are shifted towards the center
		 */
		if (_SceneRends[0] != null)
			_SceneRends[0].recycleTexture(_mytextManager);
		// Slot 1 moves to slot 0, so the outgoing scene can be drawn during the transition; the
		// old slot 0 gives back its texture first.
		_SceneRends[0] = _SceneRends[1];
		_SceneRends[1] = null;
		
		// Update camera coordinates
		AFAveCamCoord previousCamCoord = null;
		// The camera starts at the current shot of the current scene.
		previousCamCoord = _currentScene.shots.get(_currentShotIndex).getCamCoord(_currentScene.getSceneRect(), _comic.getPages().get("" + _currentPageIndex));
		_translateX = previousCamCoord.getX();
		_translateY = previousCamCoord.getY();
		_translateZ = previousCamCoord.getZ();
		
		// re-draw scenes 1 & 2
		if (_currentCinematic.transitionGroupForTargets(_transition1ID + ";" + _transition2ID) == null)
		{
			if (_SceneRends[1] != null)
				_SceneRends[1].recycleTexture(_mytextManager);

			// At the first or last scene of the book the current slot is built again; elsewhere
			// slots 2 and 3 move down.
			if ((_currentPageIndex == 0 && _currentSceneIndex == 0)
					|| (_currentPageIndex == _currentCinematic.pageCount() - 1 && _currentSceneIndex == _currentPage.sceneCount() - 1))
			{
				// first or last scene of the book : the scene renderer is created again
				_SceneRends[1] = new AFAveSceneRenderer(_comic, _currentPageIndex, _currentSceneIndex);
				_mytextManager.addPictureToQueue(_SceneRends[1], false);
			} else
			{
				_SceneRends[1] = _SceneRends[2];
				_SceneRends[2] = _SceneRends[3];
			}
			_totalX = _sceneTranslate.getX();
			_totalY = _sceneTranslate.getY();
			_totalZ = _sceneTranslate.getZ();
		} else if (_currentSceneIndex < _currentPage.sceneCount() && _currentSceneIndex != 0)
		{
			if (_SceneRends[1] != null)
				_SceneRends[1].recycleTexture(_mytextManager);
			_SceneRends[1] = _SceneRends[2];
			_SceneRends[2] = _SceneRends[3];

			// offset between the last shot of the previous scene and the first shot of the current one
			AFAveCamCoord firstCam = _currentScene.firstShot().getCamCoord(_currentScene.getSceneRect(), _comic.getPages().get("" + _currentPageIndex));
			AFAveScene lastScene = _currentPage.sceneAtIndex(_currentSceneIndex - 1);
			AFAveCamCoord lastCam = lastScene.lastShot().getCamCoord(lastScene.getSceneRect(), _comic.getPages().get("" + _currentPageIndex));
			// The offset is the gap between the two cameras. For example, a last x of 120 and a
			// first x of 40 give an x offset of 80.
			_sceneTranslate.setX(lastCam.getX() - firstCam.getX());
			_sceneTranslate.setY(lastCam.getY() - firstCam.getY());
			_sceneTranslate.setZ(lastCam.getZ() - firstCam.getZ());
		} else if (_currentPageIndex == 0 || _currentSceneIndex != 0)
		{
			if (_currentPageIndex + 1 < _currentCinematic.pageCount())
			{
				if (_SceneRends[1] != null)
					_SceneRends[1].recycleTexture(_mytextManager);
				_SceneRends[1] = _SceneRends[2];
				_SceneRends[2] = _SceneRends[3];
			} else
			{
				Log.w("initTransition", "err : fin de la bd");
			}
		} else
		{
			if (_SceneRends[1] != null)
				_SceneRends[1].recycleTexture(_mytextManager);
			_SceneRends[1] = _SceneRends[2];
			_SceneRends[2] = _SceneRends[3];

			// offset between the last shot of the previous page and the first shot of the current one
			AFAveCamCoord firstCam = _currentScene.firstShot().getCamCoord(_currentScene.getSceneRect(), _comic.getPages().get("" + _currentPageIndex));
			AFAveScene lastScene = _currentCinematic.pageAtIndex(_currentPageIndex - 1).lastScene();
			AFAveCamCoord lastCam = lastScene.lastShot().getCamCoord(lastScene.getSceneRect(), _comic.getPages().get("" + (_currentPageIndex - 1)));
			_sceneTranslate.setX(lastCam.getX() - firstCam.getX());
			_sceneTranslate.setY(lastCam.getY() - firstCam.getY());
			_sceneTranslate.setZ(lastCam.getZ() - firstCam.getZ());
		}

		// The outgoing transition's time sets _moveTime in every case.
		_moveTime = _currentTrans.getTime();
		/**
		 * specific case without transition group object : move_from_left etc...
		 */
		if (_currentCinematic.transitionGroupForTargets(_transition1ID + ";" + _transition2ID) == null)
		{
			// Direction 0 reads move_from_* names; any other direction reads move_to_* names.
			if (_currentTrans != null && _currentTrans.getDirection() == 0)
			{
				_currentX = _sceneTranslate.getX();
				_currentY = _sceneTranslate.getY();
				_totalX = 0;
				_totalY = 0;
				if (_currentTrans!=null && _currentTrans.getType().equals("move_from_right"))
				{
					// A slide covers the scene rectangle's width multiplied by the page's width.
					_totalX = (_currentScene.getSceneRect().width() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().width);
				} else if (_currentTrans!=null && _currentTrans.getType().equals("move_from_left"))
				{
					_totalX = -(_currentScene.getSceneRect().width() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().width);
				} else if (_currentTrans!=null && _currentTrans.getType().equals("move_from_top"))
				{
					_totalY = -_currentScene.getSceneRect().height() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().height;
				} else if (_currentTrans!=null && _currentTrans.getType().equals("move_from_bottom"))
				{
					_totalY = _currentScene.getSceneRect().height() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().height;
				} else
				{ // default alpha blending case invoked for not specified transition
					// Types that are not moves fade in from alpha 0.
					_Alpha2 = 0;
				}
			}
			else
			{
				_totalX = _sceneTranslate.getX();
				_totalY = _sceneTranslate.getY();
				if (_currentTrans!=null && _currentTrans.getType().equals("move_to_right"))
				{
					_currentX = (_currentScene.getSceneRect().width() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().width);
				} else if (_currentTrans!=null && _currentTrans.getType().equals("move_to_left"))
				{
					_currentX = -(_currentScene.getSceneRect().width() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().width);
				} else if (_currentTrans!=null && _currentTrans.getType().equals("move_to_top"))
				{
					_currentY = (-_currentScene.getSceneRect().height() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().height);
				} else if (_currentTrans!=null && _currentTrans.getType().equals("move_to_bottom"))
				{
					_currentY = (_currentScene.getSceneRect().height() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().height);
				} else
				{ // default case
					_Alpha = 1.0f;
				}
			}
		}
		/**
		 * if transition from scene to scene
		 */
		else 
		{
			// Update target translation and movement
			_moveTime2 = (_currentTrans2 != null) ? _currentTrans2.getTime() : 500;
			_currentX2 = _sceneTranslate2.getX();
			_currentY2 = _sceneTranslate2.getY();
			if (_currentTrans2!=null && _currentTrans2.getType().equals("move_from_right"))
			{
				_totalX2 = (_currentScene.getSceneRect().width() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().width);
				_totalY2 = 0;
				// The incoming scene starts one scene width away on the opposite side and slides
				// to its rest offset. Without an appear transition its duration is 500 ms.
				_sceneTranslate2.setX(-_totalX2);
				_sceneTranslate2.setY(0);
			} else if (_currentTrans2!=null && _currentTrans2.getType().equals("move_from_left"))
			{
				_totalX2 = -(_currentScene.getSceneRect().width() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().width);
				_totalY2 = 0;
				_sceneTranslate2.setX(-_totalX2);
				_sceneTranslate2.setY(0);
			} else if (_currentTrans2!=null && _currentTrans2.getType().equals("move_from_top"))
			{
				_totalY2 = -_currentScene.getSceneRect().height() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().height;
				_totalX2 = 0;
				_sceneTranslate2.setX(0);
				_sceneTranslate2.setY(-_totalY2);
			} else if (_currentTrans2!=null && _currentTrans2.getType().equals("move_from_bottom"))
			{
				_totalY2 = _currentScene.getSceneRect().height() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().height;
				_totalX2 = 0;
				_sceneTranslate2.setX(0);
				_sceneTranslate2.setY(-_totalY2);
			} else
			{
				_Alpha = 1.0f;
			}

			// Update Scene 1 displayed in background
			AFAveScene lastScene;
			if (_currentSceneIndex != 0)
				lastScene = _currentPage.sceneAtIndex(_currentSceneIndex - 1);
			else
				lastScene = _currentCinematic.pageAtIndex(_currentPageIndex - 1).lastScene();
			
			// The page that holds the previous scene, needed to compute its camera.
			int lastScenePage = _currentSceneIndex != 0 ? _currentPageIndex : _currentPageIndex - 1;
			AFAveCamCoord lastCam = lastScene.lastShot().getCamCoord(lastScene.getSceneRect(), _comic.getPages().get(""+lastScenePage));
			float x1 = lastCam.getX();
			float y1 = lastCam.getY();
			float z1 = lastCam.getZ();
			// The outgoing scene is offset by the current camera minus its own last camera, so it
			// stays in view while the camera is on the new shot.
			_sceneTranslate.setX(-x1+_translateX);
			_sceneTranslate.setY(-y1+_translateY);
			_sceneTranslate.setZ(-z1+_translateZ);
			_currentX = _sceneTranslate.getX();
			_currentY = _sceneTranslate.getY();
					
			// specifying scene1 trajectory ; 
			if (_currentTrans!=null && _currentTrans.getType().equals("move_to_right"))
			{
				_totalX = lastScene.getSceneRect().width() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().width;
				_totalY = 0;
				_sceneTranslate.setX(_totalX);
				_sceneTranslate.setY(0);
			} 
			else if (_currentTrans!=null && _currentTrans.getType().equals("move_to_left"))
			{
				_totalX = -lastScene.getSceneRect().width() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().width;
				_totalY = 0;
				_sceneTranslate.setX(_totalX);
				_sceneTranslate.setY(0);
			} 
			else if (_currentTrans!=null && _currentTrans.getType().equals("move_to_top"))
			{
				// Vertical slides of the outgoing scene are divided by AFAveDevice.screenRatio.
				_totalY = -lastScene.getSceneRect().height() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().height * (1/AFAveDevice.screenRatio);
				_totalX = 0;
				_sceneTranslate.setX(0);
				_sceneTranslate.setY(_totalY);
			} 
			else if (_currentTrans!=null && _currentTrans.getType().equals("move_to_bottom"))
			{
				_totalY = lastScene.getSceneRect().height() * _comic.pageWithId(_currentPage.getPageId()).getPageSize().height * (1/AFAveDevice.screenRatio);
				_totalX = 0;
				_sceneTranslate.setX(0);
				_sceneTranslate.setY(_totalY);
			} else
			{	// default case
				_Alpha2 = 0.0f;
			}
						
		}
		_initTransition = true;
	}

	/**
	 * initialize the new page
	 */
	public void initnewPage()
	{
		
		// Shifts the page window one step left. Slot 0 gives back its texture, and the page two
		// ahead is loaded into slot 4 when it exists.
		if (_pageRends[0] != null)
		{
			_pageRends[0].recycleTexture(_mytextManager);
		}

		_pageRends[0] = _pageRends[1];
		_pageRends[1] = _pageRends[2];
		_pageRends[2] = _pageRends[3];
		_pageRends[3] = _pageRends[4];

		if (_currentPageIndex + 2 < _currentCinematic.pageCount())
		{
			_pageRends[4] = new AFAveSceneRenderer(_comic, _currentPageIndex + 2);
			_mytextManager.addPictureToQueue(_pageRends[4], false);
		}
	}

	/**
	 * @param f
	 * @param previousColor2
	 * @param nextColor2
	 * @return color in floats [r,g,b]
	 */
	public float[] interpolateFloatColor(float f, float[] previousColor2, float[] nextColor2)
	{
		// Linear blend per channel: f = 0 gives the previous color and f = 1 the next. For
		// example, f = 0.25 between red [1,0,0] and blue [0,0,1] gives [0.75, 0, 0.25]. A new
		// array is returned.
		float[] color = new float[3];
		float prevRed = previousColor2[0] * (1.0f - f);
		float prevGreen = previousColor2[1] * (1.0f - f);
		float prevBlue = previousColor2[2] * (1.0f - f);
		float nextRed = nextColor2[0] * f;
		float nextGreen = nextColor2[1] * f;
		float nextBlue = nextColor2[2] * f;
		color[0] = nextRed + prevRed;
		color[1] = nextGreen + prevGreen;
		color[2] = nextBlue + prevBlue;
		return color;
	}

	/**
	 * when clicking next page button
	 */
	public void nextPage()
	{
		// Does nothing on the last page. Otherwise reading moves to the start of the next page and
		// the page window shifts left.
		if (_currentPageIndex < _currentCinematic.pageCount() - 1)
		{
			_currentPageIndex++;
			_playerController.currentPageNumber = _currentPageIndex;
			_currentSceneIndex = 0;
			_currentShotIndex = 0;
			_playerController.currentSceneNumber = 0;
			
			if (_pageRends[0] != null)
			{
				_pageRends[0].recycleTexture(_mytextManager);
			}

			_pageRends[0] = _pageRends[1];
			_pageRends[1] = _pageRends[2];
			_pageRends[2] = _pageRends[3];
			_pageRends[3] = _pageRends[4];

			if (_currentPageIndex + 2 < _currentCinematic.pageCount())
			{
				_pageRends[4] = new AFAveSceneRenderer(_comic, _currentPageIndex + 2);
				_mytextManager.addPictureToQueue(_pageRends[4], false);
			} else
			{
				_pageRends[4] = null;
			}
			_flagInit = false;
		}
		
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView$Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
	 */
	public void onDrawFrame(GL10 gl)
	{
		// Frame timing in ms, which drives every counter-based animation.
		_previous_frame_tick = _current_frame_tick;
		_current_frame_tick = System.currentTimeMillis();
		_elapsedTime = _current_frame_tick - _previous_frame_tick; 
		

		// A shot's pause blocks this GL thread here, before the frame is drawn.
		if (_waitOnNextFrame)
		{
			// timings are messed with playerController
			waitTime();
		} else if (_hasToWaitPictures)
		{
			waitForPictures();
		}
		
		// GL_MODULATE multiplies the texture by the current color, so a color alpha below 1 fades
		// the picture through the blending set in onSurfaceCreated.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glClearColor(this._currentColor[0], this._currentColor[1], this._currentColor[2],
						this._backgroundAlpha);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Eye at the camera position, looking straight down the -z axis at the page plane.
		GLU.gluLookAt(gl, _translateX, _translateY, _translateZ, _translateX, _translateY, 0.0f,
						0.0f, 1.0f, 0.0f);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glTexParameterx( GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_WRAP_S,
							GL10.GL_REPEAT );
		gl.glTexParameterx( GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_WRAP_T,
							GL10.GL_REPEAT );

		// pictures to bind into gl manager
		if (!_mytextManager._toBindDictionary.isEmpty())
		{
			// This frame binds at most as many entries as were present at the start, so pictures
			// the loader adds meanwhile wait for the next frame. Each removal happens under the
			// list's lock because the loader thread appends to it.
			for (int n = _mytextManager._toBindDictionary.size() ; n > 0 ; n--)
			{
				AFAveSceneRenderer toBind;
				synchronized (_mytextManager._toBindDictionary)
				{
					if (_mytextManager._toBindDictionary.isEmpty())
						break;
					toBind = _mytextManager._toBindDictionary.remove(0);
				}
				_mytextManager.createBitmap(toBind);
			}
			if (((MainPlayerGL)mContext)._GLSurfaceView != null)
			{
				((MainPlayerGL)mContext)._GLSurfaceView.requestRender();
			}
		}
		
		// Video mode still binds pending textures but draws nothing else.
		if (_videoMode)
		{
			return;
		}
		// A redraw-only frame, requested by stopWaitingPictures, repaints without advancing any
		// animation.
		if (_onlyRedraw)
		{
			redraw();
			_onlyRedraw = false;
			return;
		}

		if (!_playerController.pageMode)
		{
			_pageViewInit = false;
			// Coming back from page mode rebuilds the scene window at the chosen scene and puts
			// the camera on its first shot.
			if (_playerController._backFromPageMode)
			{
				reInit(_currentPageIndex, _currentSceneIndex);
				_translateX = _currentScene.firstShot().getCamCoord(_currentScene.getSceneRect(), _comic.getPages().get("" + _currentPageIndex)).getX();
				_translateY = _currentScene.firstShot().getCamCoord(_currentScene.getSceneRect(), _comic.getPages().get("" + _currentPageIndex)).getY();
				_translateZ = _currentScene.firstShot().getCamCoord(_currentScene.getSceneRect(), _comic.getPages().get("" + _currentPageIndex)).getZ();
				_mytextManager.checkScenes();
				_flagInit = false;
				_previousEventOccurs = true;
				((MainPlayerGL) mContext).wakeLockScreen();
			}

			/********** MANUAL MODE ****************/
			if (_playerController.modeManuel)
			{
				// Touch down: stop any fling and record the offsets the drag starts from.
				if (_playerController.downEventOccurs)
				{
					_playerController.touchYspeed = 0;
					_playerController.touchFlingEvent = null;
					_previousTransX = _sceneTranslate.getX();
					_previousTransY = _sceneTranslate.getY();
					_previousTransZ = _sceneTranslate.getZ();
					_playerController.downEventOccurs = false;
					if (((MainPlayerGL) mContext)._GLSurfaceView != null)
						((MainPlayerGL) mContext)._GLSurfaceView.requestRender();
				}

				if (_playerController.touchFlingEvent != null)
				{
					if (_bounceEffect)
					{
						_playerController.touchFlingEvent = null;
					}
					else
					{
						// Fling: each frame the offset moves by speed / 70, scaled by the camera
						// distance, and the speed decays by 5%. Reaching the scene's bound cuts
						// the speed to 10% and reverses it. For example, 1000 at the bound becomes
						// -100, then -95 after the decay.
						float z = _sceneTranslate.getZ() + _translateZ;
						/******* SPEED & RESISTANCE FOR FLING EVENTS *********/
						if (Math.abs(_playerController.touchYspeed) > Math.abs(_playerController.touchYspeed) * 0.03f)
						{
							_sceneTranslate.setY(_sceneTranslate.getY() + _playerController.touchYspeed / 70f * (((_translateZ + _sceneTranslate.getZ()) / 100) * -0.8f));
							if (Math.abs(_sceneTranslate.getY() + _translateY + _SceneRends[1].getHeight() / 2) > _SceneRends[1].getMaxY(z))
							{
								float temp = _playerController.touchYspeed;
								_playerController.touchYspeed = temp - temp * 0.9f;
								temp = _playerController.touchYspeed;
								_playerController.touchYspeed = -temp;
							}
							float ori = _playerController.touchYspeed;
							_playerController.touchYspeed = ori - ori * 0.05f;
						}
						if (Math.abs(_playerController.touchXspeed) > Math.abs(_playerController.touchXspeed) * 0.03f)
						{
							_sceneTranslate.setX(_sceneTranslate.getX() + _playerController.touchXspeed / 70f * (((_translateZ + _sceneTranslate.getZ()) / 100) * -0.8f));
							if (Math.abs(_sceneTranslate.getX() + _translateX + _SceneRends[1].getWidth() / 2) > _SceneRends[1].getMaxX(z))
							{
								float temp = _playerController.touchXspeed;
								_playerController.touchXspeed = temp - temp * 0.9f;
								temp = _playerController.touchXspeed;
								_playerController.touchXspeed = -temp;
							}
							float ori = _playerController.touchXspeed;
							_playerController.touchXspeed = ori - ori * 0.05f;
						}
						// remove touchFlingEvent once both speeds are slow, 30 or less, as page
						// mode stops following a fling
						if (Math.abs(_playerController.touchYspeed) <= 30 && Math.abs(_playerController.touchXspeed) <= 30)
						{
							_playerController.touchYspeed = 0;
							_playerController.touchXspeed = 0;
							_playerController.touchFlingEvent = null;
							_previousTransX = _sceneTranslate.getX();
							_previousTransY = _sceneTranslate.getY();
						}
						// force display
						if (((MainPlayerGL) mContext)._GLSurfaceView != null)
							((MainPlayerGL) mContext)._GLSurfaceView.requestRender();
					}
				}

				// Pinch while paused adds 20 units of z per unit of scale change since the gesture
				// began; a scale of 1.5 adds 10. The result is then clamped between the near limit
				// and getMaxZ.
				if (_playerController.scaleFactor != 1f && _playerController.pause)
				{
					try
					{
						_sceneTranslate.setZ(_previousTransZ + 20 * (_playerController.scaleFactor - 1));
					} catch (Exception e)
					{
						Log.e("zoom Event", " events modified due to multithread process");
						e.printStackTrace();
					}
					if (_sceneTranslate.getZ() + _translateZ > -1)
						_sceneTranslate.setZ(Math.abs(_translateZ) - 1);
					else if (_sceneTranslate.getZ() + _translateZ < -_SceneRends[1].getMaxZ())
					{
						_sceneTranslate.setZ(-_SceneRends[1].getMaxZ() - _translateZ);
					}

					if (((MainPlayerGL) mContext)._GLSurfaceView != null)
						((MainPlayerGL) mContext)._GLSurfaceView.requestRender();

				}
				// Gesture scroll detection
				else if (_playerController.touchCurrentEvent != null)
						if (_playerController.touchDownEvent != null && _playerController.pause)
						{
							try
							{
								// Drag while paused: offset = start offset minus finger travel ×
								// distance × 0.8 / 200. For example, at distance 100 a 50-pixel
								// drag moves 50 × 0.4 = 20 units.
								_sceneTranslate.setY(_previousTransY - (_playerController.touchCurrentEvent.getY() - _playerController.touchDownEvent.getY()) * (((_translateZ + _sceneTranslate.getZ()) * 0.8f) / 200));
								_sceneTranslate.setX(_previousTransX - (_playerController.touchCurrentEvent.getX() - _playerController.touchDownEvent.getX()) * (((_translateZ + _sceneTranslate.getZ()) * 0.8f) / 200));
							} catch (NullPointerException e)
							{
								Log.e("scroll Event", " events modified due to multithread process");
								e.printStackTrace();
							}
							if (((MainPlayerGL) mContext)._GLSurfaceView != null)
								((MainPlayerGL) mContext)._GLSurfaceView.requestRender();
						}

				if (_playerController.upEventOccurs && _playerController.modeManuel && _sceneTranslate != null && _SceneRends[1] != null)
				{
					// When the finger lifts with the camera outside any bound, the bounce back
					// starts. The gesture state is cleared in either case.
					if (_sceneTranslate.getX() + _translateX > -_SceneRends[1].getWidth() / 2 + _SceneRends[1].getMaxX(_sceneTranslate.getZ() + _translateZ)
						|| _sceneTranslate.getX() + _translateX < -_SceneRends[1].getWidth() / 2 - _SceneRends[1].getMaxX(_sceneTranslate.getZ() + _translateZ)
						|| _sceneTranslate.getY() + _translateY > -_SceneRends[1].getHeight() / 2 + _SceneRends[1].getMaxY(_sceneTranslate.getZ() + _translateZ)
						|| _sceneTranslate.getY() + _translateY < -_SceneRends[1].getHeight() / 2 - _SceneRends[1].getMaxY(_sceneTranslate.getZ() + _translateZ))
					{
						initBounceEffect();
						if (((MainPlayerGL) mContext)._GLSurfaceView != null)
							((MainPlayerGL) mContext)._GLSurfaceView.requestRender();
					}

					_playerController.zoomEventInProgress = false;
					_playerController.touchCurrentEvent = null;
					_playerController.touchDownEvent = null;
					_playerController.upEventOccurs = false;
				}
				/*****************************/
				if (_playerController.backToReadAuto)
				{
					// Returning to automatic reading, or any navigation event, first animates the
					// pan back to the shot; the navigation events themselves are dropped.
					initBackToShot();
					_playerController.backToReadAuto = false;
				} else if (_playerController.goToEvent != null || _playerController.goToNextEvent || _playerController.goToPreviousEvent)
				{
					initBackToShot();
					_playerController.goToPreviousEvent = false;
					_playerController.goToNextEvent = false;
					_playerController.goToEvent = null;

				}

				if (_backToShotEffect)
					animBackToShot();
				if (_bounceEffect)
					animBounceEffect();
			}
			/********* AUTO & SEMI AUTO MODE ************/
			else
			{
				if (_animSceneTransition)
				{
					// Touches are ignored during a scene transition.
					_playerController.touchCurrentEvent = null;
					_playerController.doubleTapEvent = false;
				} 
				else if (_playerController.doubleTapEvent)
				{
					// A double tap outside a transition resets the offsets and switches to manual
					// mode on the UI thread.
					_sceneTranslate.setZ(0);
					_sceneTranslate.setX(0);
					_sceneTranslate.setY(0);
					_previousTransX = 0;
					_previousTransY = 0;
					_previousTransZ = 0;
					_playerController.upEventOccurs = false;

					if (MainPlayerGL._myHandler != null)
						MainPlayerGL._myHandler.post(new Runnable()
						{
							public void run()
							{
								_playerController.modeManuelON();
							}
						});

					_playerController.doubleTapEvent = false;
				}
			}

			if (_playerController.goToPreviousEvent && !_playerController.modeManuel)
			{
				// Going back selects the previous shot, or else the last shot of the previous
				// scene, or else the last scene of the previous page, shifting the scene and page
				// windows by one.
				_previousEventOccurs = true;
				if (_currentShotIndex == 0)
				{
					if (_currentSceneIndex == 0)
					{
						if (_currentPageIndex != 0)
						{
							_currentPageIndex--;
							_playerController.currentPageNumber = _currentPageIndex;
							_currentSceneIndex = _currentCinematic.pageAtIndex(_currentPageIndex).sceneCount() - 1;

							// change bitmaps names
							if (_SceneRends[3] != null)
								_SceneRends[3].recycleTexture(_mytextManager);
							_SceneRends[3] = _SceneRends[2];
							_SceneRends[2] = _SceneRends[1];
							_SceneRends[1] = _SceneRends[0];

							// change scenes renders
							if (_currentSceneIndex - 1 >= 0)
								_SceneRends[0] = new AFAveSceneRenderer(_comic, _currentPageIndex, _currentSceneIndex - 1);
							else if (_currentPageIndex - 1 >= 0)
								// reload the last scene of the previous page
								_SceneRends[0] = new AFAveSceneRenderer(_comic, _currentPageIndex - 1, _currentCinematic.pageAtIndex(_currentPageIndex - 1).sceneCount() - 1);
							else
								_SceneRends[0] = null;

							_mytextManager.addPictureToQueue(_SceneRends[0], false);

							if (_pageRends[4] != null)
								_pageRends[4].recycleTexture(_mytextManager);
							_pageRends[4] = _pageRends[3];
							_pageRends[3] = _pageRends[2];
							_pageRends[2] = _pageRends[1];
							_pageRends[1] = _pageRends[0];

							if (_currentPageIndex - 2 >= 0)
							{
								_pageRends[0] = new AFAveSceneRenderer(_comic, _currentPageIndex - 2);
								_mytextManager.addPictureToQueue(_pageRends[0], false);
							}
							else 
								_pageRends[0] = null;
					
							_currentPage = _currentCinematic.pageAtIndex(_currentPageIndex);
							// The number of scenes for the current page can be out of range
							while ((_currentPage != null) && (_currentPage.sceneCount() == 0))
								_currentPage = _currentCinematic.pageAtIndex(++_currentPageIndex);
							_currentSceneIndex = _currentCinematic.pageAtIndex(_currentPageIndex)
							.sceneCount() - 1;
							_currentShotIndex = _currentPage.sceneAtIndex(_currentSceneIndex).shotCount() - 1;
							_currentScene = _currentPage.sceneAtIndex(_currentSceneIndex);
							_playerController.currentSceneNumber = _currentSceneIndex;
							_flagInit = false;

						}
						// The pan offset is reset for the new position.
						_sceneTranslate = new AFAveCamCoord(0, 0, 0);
					} else
					{

						_currentSceneIndex--;
						_currentScene = _currentPage.sceneAtIndex(_currentSceneIndex);
						_currentShotIndex = _currentScene.shotCount() - 1;

						// change bitmaps names
						if (_SceneRends[3] != null)
							_SceneRends[3].recycleTexture(_mytextManager);
						_SceneRends[3] = _SceneRends[2];
						_SceneRends[2] = _SceneRends[1];
						_SceneRends[1] = _SceneRends[0];

						if (_currentSceneIndex - 1 >= 0)
							_SceneRends[0] = new AFAveSceneRenderer(_comic, _currentPageIndex, _currentSceneIndex - 1);
						else if (_currentPageIndex - 1 >= 0)
							// reload the last scene of the previous page
							_SceneRends[0] = new AFAveSceneRenderer(_comic, _currentPageIndex - 1,
									_currentCinematic.pageAtIndex(_currentPageIndex - 1).sceneCount() - 1);
						else
							_SceneRends[0] = null;

						_mytextManager.addPictureToQueue(_SceneRends[0], false);
						_playerController.currentSceneNumber = _currentSceneIndex;
						_flagInit = false;
					}
				} else
				{
					_currentShotIndex--;
					_flagInit = false;
				}
				_playerController.goToPreviousEvent = false;
				_endReached = false;
				if (((MainPlayerGL) mContext)._GLSurfaceView != null) // ASK FOR CAM COORDINATES CALC
					((MainPlayerGL) mContext)._GLSurfaceView.requestRender();
				// ignoreFrame runs onDrawFrame again at once, so the new shot is set up within
				// this frame.
				_playerController.ignoreFrame = true;
			} else if (_playerController.modeManuel)
			{
				_playerController.goToPreviousEvent = false;
			}



			// Next during a shot jumps to the next shot. Timing restarts so that the jump is not
			// animated with a large elapsed time.
			if (_playerController.goToNextEvent && !_endReached && (!_playerController.modeManuel ) && !_animSceneTransition)
			{
				_playerController.goToNextEvent = false;
				_currentShotIndex++;
				_current_frame_tick = System.currentTimeMillis();
				_elapsedTime = 0;
				_flagInit = false;
			} else if (_playerController.goToNextEvent && !_endReached && (!_playerController.modeManuel) && _animSceneTransition)
			{
				// Next during a scene transition shortens the transition instead.
				_nextEventOccurs = true;
				_playerController.goToNextEvent = false;
			} else if (_playerController.modeManuel)
			{
				_playerController.goToNextEvent = false;
			}


			// Slider jump to the controller's page and scene.
			if (_playerController.goToBarEvent)
			{
				this.reInit(_playerController.currentPageNumber, _playerController.currentSceneNumber);
				_currentShotIndex = 0;
				_flagInit = false;
				_playerController.goToBarEvent = false;
			}

			// Automatic playback step: set up and animate the current shot, or set up and run the
			// scene transition.
			if (!_endReached && !_playerController.modeManuel && !_playerController._backFromPageMode)
			{
				if (!_animSceneTransition)
				{
					// initialize the shot if it has not been done yet
					if (!_flagInit)
						initShot();
					if (_currentShotIndex < _currentScene.shotCount() && !_animSceneTransition
							&& !_endReached)
						animShotTransition();
				}
				if (_animSceneTransition && !_endReached)
				{
					if (!_initTransition)
						initTransition();
					animTransition();
				}
			}
			// Cleared after one frame, so the reInit above runs once for each return from page
			// mode.
			_playerController._backFromPageMode = false;
			drawScenes();

		} else
		// Page Mode
		{
			// Page mode: button, slider and tap events are dropped while a fling is running.
			_flagInit = false;
			if (_playerController.goToPreviousEvent && _playerController.touchFlingEvent == null)
			{
				_playerController.goToPreviousEvent = false;
				if (_currentPageIndex != 0)
					initAnimPreviousPage();
			}
			else if(_playerController.goToPreviousEvent && _playerController.touchFlingEvent != null){
				_playerController.goToPreviousEvent = false;
			}
			
			if (_playerController.goToNextEvent && _playerController.touchFlingEvent == null)
			{
				_playerController.goToNextEvent = false;
				if (_currentPageIndex != _currentCinematic.pageCount() - 1)
					initAnimNextPage();
			}
			else if(_playerController.goToNextEvent && _playerController.touchFlingEvent != null){
				_playerController.goToNextEvent = false;
			}

			if (_playerController.goToBarEvent && _playerController.touchFlingEvent == null)
			{
				_currentShotIndex = 0;
				// A slider jump in page mode rebuilds both windows and checks their textures
				// again. _animSceneTransition makes the next scene-mode frame start with a
				// transition.
				this.reInit(_playerController.currentPageNumber, _playerController.currentSceneNumber);
				_mytextManager.checkScenes();
				_mytextManager.checkPages();
				_flagInit = false;
				_animSceneTransition = true;
				_playerController.goToBarEvent = false;
			}
			else if(_playerController.goToBarEvent && _playerController.touchFlingEvent != null){
				_playerController.goToBarEvent = false;
			}

			if (_playerController.goToEvent != null && _playerController.touchFlingEvent == null)
			{
				if (!_animPageChange && _playerController.touchFlingEvent == null)
					{
						if (_currentCinematic.pageAtIndex(_currentPageIndex) != null)
						{
							/**
							 * each Page has its own ratio
							 */
							float rapportY = _playerController.goToEvent.getY() * 1.0f
									/ (float) AFAveDevice.screenHeight;
							// Pages are drawn at screen height, so a page's width on screen is its
							// ratio times screenHeight.
							int currentPageWidth = (int) (_currentCinematic.pageAtIndex(_currentPageIndex).getRatio()
									* (float) AFAveDevice.screenHeight);
							int previousPageWidth = -1;
							if (_currentPageIndex > 0)
							{
								if (_currentCinematic.pageAtIndex(_currentPageIndex - 1) != null)
								{
									previousPageWidth = (int) (_currentCinematic.pageAtIndex(_currentPageIndex - 1).getRatio()
											* (float) AFAveDevice.screenHeight);

								}
							}
							int nextPageWidth = -1;
							if (_currentPageIndex < _currentCinematic.pageCount() - 1)
							{
								if (_currentCinematic.pageAtIndex(_currentPageIndex + 1) != null)
								{
									nextPageWidth = (int) (_currentCinematic.pageAtIndex(_currentPageIndex + 1).getRatio()
											* (float) AFAveDevice.screenHeight);
								}
							}
							// position of the first pixel of the current page displayed on screen
							int pageStartPos = (AFAveDevice.screenWidth - currentPageWidth) / 2;
							float rapportX = 0f; // will be set
							boolean goToViewDone = false;
							// A tap is mapped to 0..1 coordinates within the page. For example, on
							// a 1280-wide screen a 560-wide page starts at 360, so a tap at x 500
							// gives (500 - 360) / 560 = 0.25. Taps that land in the gaps between
							// pages are not mapped.
							if (Math.abs(_playerController.goToEvent.getX() - AFAveDevice.screenWidth / 2) < currentPageWidth / 2) // Scene in center page
							{
								rapportX = (_playerController.goToEvent.getX() - pageStartPos)
										* 1.0f / currentPageWidth;
								goToViewDone = true;
							} 
							// Scene to the left AND previousPage exists
							else if (_currentPageIndex > 0
									&& _playerController.goToEvent.getX() - AFAveDevice.screenWidth / 2 < -currentPageWidth / 2
									- (float) (previousPageWidth + currentPageWidth) * 0.07f / 2 
									&& _currentCinematic.pageAtIndex(_currentPageIndex - 1) != null) // Scene on previous page
							{
								// position on screen of the first pixel of the previous page
								int visualiseMapWidth = (int) ((float) AFAveDevice.screenWidth / 2
										- currentPageWidth / 2 
										-  (float)(previousPageWidth + currentPageWidth) * 0.07f / 2
										- previousPageWidth);
								// The previous page starts one gap plus its own width to the left
								// of the current page. With both pages 560 wide the gap is 1120 ×
								// 0.07 / 2 = 39.2, giving 640 - 280 - 39.2 - 560, which the int
								// cast turns into -239.
								_onAnOtherPage = -1;
								rapportX = (_playerController.goToEvent.getX() - visualiseMapWidth)
										/ ((float) previousPageWidth * 1.0f);
								goToViewDone = true;
							} 
							// Scene to the RIGHT AND nextPage exists
							else if (_currentPageIndex < _currentCinematic.pageCount() - 1
									&& _playerController.goToEvent.getX() - AFAveDevice.screenWidth / 2 > (float) (currentPageWidth + nextPageWidth) * 0.07f / 2
									+ currentPageWidth / 2
									&& _currentCinematic.pageAtIndex(_currentPageIndex + 1) != null) // Scene next page
							{

								// position on screen of the first pixel of the next page
								int visualiseMapWidth = (int) ((float) AFAveDevice.screenWidth / 2
										+ currentPageWidth / 2
										+  (float)(nextPageWidth + currentPageWidth) * 0.07f / 2);

								_onAnOtherPage = 1;
								rapportX = (_playerController.goToEvent.getX() - visualiseMapWidth)
										/ (nextPageWidth * 1.0f);
								goToViewDone = true;
							}
							
							if (goToViewDone)
							{
								// The scene and shot under the tap. A scene of -1 means nothing
								// was hit and the selection resets; otherwise the zoom into the
								// shot starts.
								int[] currentPageNSceneIndexes = _currentCinematic.pageAtIndex(_currentPageIndex + _onAnOtherPage).getSceneShotIndexForPoint(rapportX, rapportY);
								_currentSceneIndex = currentPageNSceneIndexes[0];
								_currentShotIndex = currentPageNSceneIndexes[1];
								if (_currentSceneIndex == -1)
								{
									_onAnOtherPage = 0;
									_currentSceneIndex = 0;
									_currentShotIndex = 0;
								} 
								else
								{
									if (_currentShotIndex == -1)
										_currentShotIndex = 0;
									animSceneView();
								}
								_playerController.currentSceneNumber = _currentSceneIndex;
								_playerController.goToEvent = null;
							}
							// else 
							// nothing happens because of out of bounds values
						}
					}
			} else if(_playerController.goToEvent != null && _playerController.touchFlingEvent != null){
				_playerController.goToEvent = null;
			}
			if (!_pageViewInit)
				pageViewInit();

			if (_animPageChange)
				animPageChange();
			if (_animPageRelease)
				animPageRelease();

			// An offset of NaN is reset. For example, releasing a page at offset 0 divides 0 by 0
			// in animPageRelease.
			if (Float.isNaN(_translateX))
				_translateX = 0;
			/**
			 * Left to Right Flip
			 */
			if (_playerController.downEventOccurs)
			{
				_playerController.touchYspeed = 0;
				_playerController.touchFlingEvent = null;
				_previousTransX = _translateX;
				_playerController.downEventOccurs = false;
			}
			if (_playerController.touchFlingEvent != null)
			{
				_playerController.touchCurrentEvent = null;
				_playerController.upEventOccurs = false;
				// A fling past the first or last page springs back instead of turning the page.
				if ((_playerController.touchXspeed < 0 && 
						_translateX > (_pageRends[2].getWidth()/2)
						&& _currentPageIndex == _currentCinematic.pageCount() - 1) 
						|| (_playerController.touchXspeed > 0 && 
								_translateX <  - (_pageRends[2].getWidth()/2) 
								&& _currentPageIndex == 0))
				{
					_playerController.touchXspeed = 0;
					_translateX = 0;
					_playerController.touchFlingEvent = null;
					_playerController.currentPageNumber = _currentPageIndex;
					_currentSceneIndex = 0;
					_playerController.currentSceneNumber = 0;
					initPageRelease();
				}
				else
				{
					// A fast fling moves the strip; at a speed of 30 or less the strip eases back.
					if (Math.abs(_playerController.touchXspeed) > 30)
					{
						_translateX -= _playerController.touchXspeed / 70f * ((_translateZ + _sceneTranslate.getZ()) / 200);
					}
					else
					{
						animPageRelease();
					}

					// Past the full centre distance the page turns, and the remainder carries over
					// through %.
					if (_pageRends[3] != null && _translateX > (int)(_pageRends[2].getWidth()/2 
							+ _pageRends[3].getWidth()/2 
							+ _pageRends[2].getWidth()*7/100 
							+ _pageRends[3].getWidth()*7/100))
					{
						_translateX %= (int)(_pageRends[2].getWidth()/2
								+ _pageRends[3].getWidth()/2
								+ _pageRends[2].getWidth()*7/100 
								+ _pageRends[3].getWidth()*7/100);
						nextPage();
						if (_currentPageIndex >= _currentCinematic.pageCount())
							_currentPageIndex = _currentCinematic.pageCount() - 1;
						_currentSceneIndex = 0;
						_playerController.ignoreFrame = true;
						_playerController.touchXspeed = 0;
						_playerController.touchFlingEvent = null;
					}
					else if (_pageRends[1] != null && _translateX < (int) -(_pageRends[2].getWidth()/2
							+ _pageRends[1].getWidth()/2 
							+ _pageRends[2].getWidth()*7/100 
							+ _pageRends[1].getWidth()*7/100))
					{
						_translateX = -(_translateX % (int)(_pageRends[2].getWidth()/2 
								+ _pageRends[1].getWidth()/2
								+ _pageRends[2].getWidth()*7/100 
								+ _pageRends[1].getWidth()*7/100));
						previousPage();
						if (_currentPageIndex < 0)
							_currentPageIndex = 0;
						_currentSceneIndex = 0;
						_playerController.ignoreFrame = true;
						_playerController.touchXspeed = 0;
						_playerController.touchFlingEvent = null;
					}
					if (((MainPlayerGL) mContext)._GLSurfaceView != null)
						((MainPlayerGL) mContext)._GLSurfaceView.requestRender();
				}
			}
			// ************ event handler *********************
			if (_playerController.touchCurrentEvent != null && _playerController.touchDownEvent != null)
			{
				// Page drag: strip offset = start minus finger travel × z / 200 × 0.8.
				_translateX = _previousTransX - (_playerController.touchCurrentEvent.getX() - _playerController.touchDownEvent.getX())
				* ((_translateZ / 200) * 0.80f);
			}
			if (_playerController.upEventOccurs)
			{
				
				// On release, a drag past a quarter of the page width turns the page; a shorter
				// drag springs back.
				if (_translateX > _pageRends[2].getWidth()/4 && _currentPageIndex != _currentCinematic.pageCount() - 1)
				{
					this.initAnimNextPage();
				} 
				else if (_translateX < -_pageRends[2].getWidth()/4 && _currentPageIndex != 0)
				{
					this.initAnimPreviousPage();
				} 
				else
				{
					this.initPageRelease();
				}
				_playerController.touchCurrentEvent = null;
				_playerController.touchXspeed = 0;
				_playerController.touchFlingEvent = null;
				_playerController.upEventOccurs = false;

			}
			// ************ Scene Animation (zoom in from page view)
			if (_initSceneView || _playerController._hasToAnimSceneView)
				this.animSceneView();

			drawPages();
		}

		// ignoreFrame asks for this frame to be computed again at once, for example after a jump.
		// _canIgnoreNextFrame blocks a second nested pass, so each call from GLSurfaceView runs at
		// most one extra pass.
		if (_playerController.ignoreFrame && _canIgnoreNextFrame)
		{
			_playerController.ignoreFrame = false;
			_canIgnoreNextFrame = false;
			onDrawFrame(gl);
		} else
		{
			_canIgnoreNextFrame = true;
		}

	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView$Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The frustum spans ±1 vertically at near plane 1, a 90° vertical field of view, so at
		// distance d the visible height is 2d. For example, 1280x720 gives a horizontal ratio of
		// 1.78.
		gl.glViewport(0, 0, width, height);           // sets the view port for the surface
        
        // Calculates the AspectRatio for the view port
        float ratio = (float) width / height;
    
        // This makes the matrix we will work with GL_PROJECTION (not GL_MODELVIEW)
        gl.glMatrixMode(GL10.GL_PROJECTION);
        //Set all values of the Projection matrix to 0 (Identity matrix)
        gl.glLoadIdentity();
        // perspective projection matrix that depends on the Surface aspect ratio
        float zNear = 1;
        // Anything farther than 1500 units from the eye is clipped.
        float zFar = 1500;
        
        gl.glFrustumf(  -ratio,ratio, 
                -1, 1,
                zNear, zFar); 
			
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView$Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Stores the context for TexturesManager; no texture can be created before this call.
		_gl = (GL11) gl;

		_gl.glDisable(GL10.GL_DITHER);
		
		_gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        // disable depth test : scenes are drawn over each other
        _gl.glDisable(GL10.GL_DEPTH_TEST);
        // Standard alpha blending, so a picture drawn with alpha below 1 shows the earlier draws
        // beneath it.
        _gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
        
		_gl.glEnable(GL10.GL_BLEND);
		_gl.glEnable(GL10.GL_TEXTURE_2D);
		
	}

	/**
	 * when clicking previous page button
	 */
	public void previousPage()
	{
		// Does nothing on the first page. Otherwise reading moves to the start of the previous
		// page, the page window shifts right, and _endReached is cleared.
		if (_currentPageIndex != 0)
		{
			_currentPageIndex--;
			_playerController.currentPageNumber = _currentPageIndex;
			_playerController.currentSceneNumber = _currentSceneIndex;
			_currentSceneIndex = 0;
			_currentShotIndex = 0;
			if (_pageRends[4] != null)
				_pageRends[4].recycleTexture(_mytextManager);
			_pageRends[4] = _pageRends[3];
			_pageRends[3] = _pageRends[2];
			_pageRends[2] = _pageRends[1];
			_pageRends[1] = _pageRends[0];
			if (_currentPageIndex - 2 >= 0)
			{
				_pageRends[0] = new AFAveSceneRenderer(_comic, _currentPageIndex - 2);
				_mytextManager.addPictureToQueue(_pageRends[0], false);
			} else
			{
				_pageRends[0] = null;
			}
			_flagInit = false;
			_endReached = false;
		}
	}

	public void reInit(int destinationPageIndex, int destinationSceneIndex)
	{	
		// Jumps to any page and scene. It clears shot and transition state, rebuilds both renderer
		// windows around the destination, and waits for pictures again.
		_flagInit = false;
		_initTransition = false;
		_animSceneTransition = false;

		_currentPageIndex = destinationPageIndex;
		_currentSceneIndex = destinationSceneIndex;
		
		_currentPage = _currentCinematic.pageAtIndex(destinationPageIndex);

		// The number of scenes for the current page can
		// be out of range
		while ((_currentPage != null) && (_currentPage.sceneCount() == 0))
		{
			_currentPage = _currentCinematic.pageAtIndex(++_currentPageIndex);
		}
		try
		{
			_currentScene = _currentPage.sceneAtIndex(_currentSceneIndex);
			float[] currentColor = _currentScene.getBackgroundColor();
			_currentColor = currentColor;
			_nextColor = currentColor;
			_previousColor = currentColor;
		} catch (NullPointerException e)
		{
			if (_currentScene == null)
			{
				Log.e("reinit", "currentScene = null");
				_currentScene = _currentPage.sceneAtIndex(0);
				_currentSceneIndex = 0;
				float[] currentColor = _currentScene.getBackgroundColor();
				_currentColor = currentColor;
				_nextColor = currentColor;
				_previousColor = currentColor;
			} else
			{
				Log.e("reinit", "currentScene != null");
				e.printStackTrace();
			}
		}

		
		if (_SceneRends[0] != null)
			_SceneRends[0].recycleTexture(_mytextManager);

		if (_currentSceneIndex - 1 >= 0)
		{
			_SceneRends[0] = new AFAveSceneRenderer(_comic, _currentPageIndex, _currentSceneIndex - 1);
			_mytextManager.addPictureToQueue(_SceneRends[0], false);
		} 
		else if (_currentPageIndex-1 < 0) 
		{
			_SceneRends[0] = null;
		}
		else // preload last scene of the previous page
		{
			_SceneRends[0] = new AFAveSceneRenderer(_comic, _currentPageIndex-1, _currentCinematic.pageAtIndex(_currentPageIndex-1).sceneCount()-1);
			_mytextManager.addPictureToQueue(_SceneRends[0], false);
		}
		
		if (_SceneRends[1] != null)
			_SceneRends[1].recycleTexture(_mytextManager);

		_SceneRends[1] = new AFAveSceneRenderer(_comic, _currentPageIndex, _currentSceneIndex);
		_mytextManager.addPictureToQueue(_SceneRends[1], false);

		_SceneRends[2] = new AFAveSceneRenderer(_comic, _currentPageIndex, _currentSceneIndex + 1);
		if (_SceneRends[2].isValid())
			_mytextManager.addPictureToQueue(_SceneRends[2], false);
		else
			_SceneRends[2] = null;

		_SceneRends[3] = new AFAveSceneRenderer(_comic, _currentPageIndex, _currentSceneIndex + 2);
		if (_SceneRends[3].isValid())

			_mytextManager.addPictureToQueue(_SceneRends[3], false);
		else
			_SceneRends[3] = null;

		// Offsets are reset with new objects.
		_sceneTranslate = new AFAveCamCoord(0, 0, 0);
		_sceneTranslate2 = new AFAveCamCoord(0, 0, 0);

		/**
		 * pages and scenes
		 */
		for(int i = 0; i < 5; i++)
		{
			// Every page texture is given back before the page window is rebuilt from scratch.
			if (_pageRends[i] != null)
			{
				_pageRends[i].recycleTexture(_mytextManager);
			}
		}
		_pageRends = new AFAveSceneRenderer[5];
		_pageRends[2] = new AFAveSceneRenderer(_comic, _currentPageIndex);
		_mytextManager.addPictureToQueue(_pageRends[2], false);
		
		if (_currentPageIndex - 1 >= 0)
		{
			_pageRends[1] = new AFAveSceneRenderer(_comic, _currentPageIndex - 1);
			_mytextManager.addPictureToQueue(_pageRends[1], false);
		} else
		{
			_pageRends[1] = null;
		}
		
		if (_comic.getPages().size() > _currentPageIndex + 1)
		{
			_pageRends[3] = new AFAveSceneRenderer(_comic, _currentPageIndex + 1);
			_mytextManager.addPictureToQueue(_pageRends[3], false);
		} else
		{
			_pageRends[3] = null;
		}

		if (_comic.getPages().size() > _currentPageIndex + 2)
		{
			_pageRends[4] = new AFAveSceneRenderer(_comic, _currentPageIndex + 2);
			_mytextManager.addPictureToQueue(_pageRends[4], false);
		} else
		{
			_pageRends[4] = null;
		}

		
		if (_currentPageIndex - 2 >= 0) 
		{
			_pageRends[0] = new AFAveSceneRenderer(_comic, _currentPageIndex - 2);
			_mytextManager.addPictureToQueue(_pageRends[0], false);
		}
		else 
		{
			_pageRends[0] = null;    
		}
		
		_hasToWaitPictures = true;
	}

	public void setOnComicEndRunnable(Runnable onComicEndRunnable)
	{
		this.onComicEndRunnable=onComicEndRunnable;
	}

	public synchronized void stopWaiting()
	{
		// Ends waitTime's wait early. Both methods are synchronized on the renderer, so notify
		// wakes the timed wait.
		notify();
	}

	public void stopWaitingPictures(boolean force)
	{
		// force skips the readiness check, as cancelling the spinner does.
		if (!areSceneTexturesReady() && !force)
		{
			Log.w("", "sceneTexture not ready yet... ");
			return;
		} else
		{
			_hasToWaitPictures = false;
			// Playback resumes only if it was running when waitForPictures paused it.
			if (_playerController._shouldbeReading)
				_playerController.pause = false;
			if (MainPlayerGL._myHandler != null)
			{
				MainPlayerGL._myHandler.post(new Runnable()
				{
					public void run()
					{
						if (MainPlayerGL._mySpinner != null && MainPlayerGL._mySpinner.isShowing())
							try
							{
								MainPlayerGL._mySpinner.dismiss();
							} catch (IllegalArgumentException e)
							{
								Log.w("AveComics.player", e.toString());
							}

					}
				});
			}
			if (((MainPlayerGL)mContext)._GLSurfaceView != null)
			{
				// One redraw-only frame shows the loaded pictures without moving any animation.
				_onlyRedraw = true;
				((MainPlayerGL)mContext)._GLSurfaceView.requestRender();
			}
		}
	}

	/**
	 * waits for pictures to arrive into memory
	 */
	public synchronized void waitForPictures()
	{
		// Does not block. It posts the spinner to the UI thread and pauses playback, and
		// onDrawFrame calls it again each frame until stopWaitingPictures clears
		// _hasToWaitPictures.
		if (!areSceneTexturesReady())
		{
			if (MainPlayerGL._myHandler != null)
			{
				MainPlayerGL._myHandler.post(new Runnable()
				{
					public void run()
					{
						((MainPlayerGL)mContext).showSpinner(AFLocalizedStrings.getInstance().getString("loading_pictures"), true, new DialogInterface.OnCancelListener()
						{

							public void onCancel(DialogInterface arg0)
							{
								stopWaitingPictures(true);
							}
						});
					}
				});
			}
			// _shouldbeReading records that playback was running, so stopWaitingPictures can start
			// it again.
			if (!_playerController.pause)
				_playerController._shouldbeReading = true;
			_playerController.pause = true;
		}
	}

	/**
	 * wait time between two shot transition ( playerController time is followed here )
	 */
	private synchronized boolean waitTime()
	{
		// Works in two steps. The first call only arms the wait. The next frame's call from
		// onDrawFrame blocks for _waitTime / readingSpeed ms; for example, 2000 ms at speed 2
		// waits 1000 ms. A computed 0 makes wait block until stopWaiting notifies.
		if (!_waitOnNextFrame)
		{
			_waitOnNextFrame = true;
			return false;
		}
		// rendererIsWaiting tells the controller that the GL thread is blocked.
		_playerController.rendererIsWaiting = true;
		try
		{
			wait((long) (_waitTime/AFAvePlayerControlLayout.readingSpeed));
		} catch (InterruptedException e)
		{
			e.printStackTrace();
			_playerController.rendererIsWaiting = false;
			return false;
		}
		_playerController.rendererIsWaiting = false;
		// The pause is left out of the next elapsed time, so animations do not jump forward after
		// it.
		_current_frame_tick = System.currentTimeMillis();
		_elapsedTime = 0;
		_waitOnNextFrame = false;
		return true;
	}
	
	public void animPageChange()
	{
		// Takes about eleven frames: _moveCount rises by 0.1, and the page turns once it reaches
		// 1.1. The sign of _currentX picks the direction.
		_moveCount += 0.1;
		
		if (_totalX < 0) 
			_translateX = _currentX - BDTransitionEasing.easeInOutSine(_moveCount, 0, Math.abs(_totalX), (float) 1);
		else 
			_translateX = _currentX + BDTransitionEasing.easeInOutSine(_moveCount, 0, _totalX, (float) 1);
		
		if (_moveCount >= 1.1f)
		{
			_playerController.ignoreFrame = true;
			_animPageChange = false;
			_moveCount = 0.0f;
			_translateX = 0.0f;
			_sceneTranslate.setY(0.0f);
			// Turning resets the strip offset; previousPage or nextPage then shifts the page
			// window.
			if(_currentX < 0) this.previousPage();
			else this.nextPage();
			_totalX = 0;
		}
		if (((MainPlayerGL)mContext)._GLSurfaceView!= null)
		{
			((MainPlayerGL)mContext)._GLSurfaceView.requestRender();
		}
	}
	
	public void animPageRelease()
	{
		// Reinvert x for other directions
		_moveCount-=0.1;
		// Eases from _currentX back to 0, keeping its sign, over about ten frames.
		if (_moveCount > 0)
			_translateX = (_currentX/Math.abs(_currentX)) * BDTransitionEasing.easeInOutSine(_moveCount, 0, Math.abs(_currentX), (float) 1);
		else{
			_moveCount = 0;
			_animPageRelease = false;
		}
		if (((MainPlayerGL)mContext)._GLSurfaceView!= null)
		{
			((MainPlayerGL)mContext)._GLSurfaceView.requestRender();
		}
	}
	
	/**
	 * execute the transition between the shot 
	 */
	public synchronized void animShotTransition()
	{
		// After a step back the counters start at 0, so the shot is shown at its end position
		// without moving.
		if(_previousEventOccurs){
			_moveCount = 0.0f;
			_zoomCount = 0.0f;
			_previousEventOccurs = false;
		}
		float a = 1.0f;
		boolean hasToRender = false;
		// Transition codes: 230 move and zoom together, 231 move, 232 zoom, 233 wait only, 234
		// zoom then move, 235 move then zoom.
		switch(_currentScene.shots.get(_currentShotIndex).getTransitionType()){
		case 230://zoom and move     
			if (Math.max(_moveCount, _zoomCount) > 0)
			{
				// For example, a 1000 ms move at 16 ms per frame loses 0.016 a frame and takes
				// about 63 frames; both counters are clamped at 0.
				_moveCount = _moveCount - (float) (_elapsedTime * 1.0 / _moveTime); // decrements moveCount each frame
				_zoomCount = _zoomCount - (float) (_elapsedTime * 1.0 / _zoomTime);
				if (_moveCount < 0)
					_moveCount = 0;
				if (_zoomCount < 0)
					_zoomCount = 0;
				a = _moveCount;
				_translateX = BDTransitionEasing.getEquationResultforCode(_currentScene.shots.get(_currentShotIndex).getMoveEasing(),a, _currentX, -_totalX, 1);
				_translateY = BDTransitionEasing.getEquationResultforCode(_currentScene.shots.get(_currentShotIndex).getMoveEasing(),a, _currentY, -_totalY, 1);
				_translateZ = BDTransitionEasing.getEquationResultforCode(_currentScene.shots.get(_currentShotIndex).getZoomEasing(),_zoomCount,_currentZ, -_totalZ, 1); 
				hasToRender = true;
			} else
			{
				_translateX = _currentX;
				_translateY = _currentY;
				_translateZ = _currentZ;
				// At rest the camera snaps to the shot, waitTime arms the shot's pause for the
				// next frame, and the shot index advances unless playback is paused.
				if(!_playerController.pause)
					waitTime();
				if(!_playerController.pause){
					_currentShotIndex++;
					_flagInit = false;
					hasToRender = true;
				}
			}
			break;
		case 231://move
			if(_moveCount > 0){
				_moveCount = _moveCount - (float) (_elapsedTime * 1.0 / _moveTime);
				a = _moveCount;
				_translateX = BDTransitionEasing.getEquationResultforCode(_currentScene.shots.get(_currentShotIndex).getMoveEasing(),a, _currentX, -_totalX, 1);
				_translateY = BDTransitionEasing.getEquationResultforCode(_currentScene.shots.get(_currentShotIndex).getMoveEasing(),a, _currentY, -_totalY, 1);
				hasToRender = true;
			} else{
				_translateX = _currentX;
				_translateY = _currentY;
				if(!_playerController.pause)
					waitTime();
				if(!_playerController.pause){
					_currentShotIndex++;
					_flagInit = false;
					hasToRender = true;
				}
			}
			break;
		case 232://zoom
			if(_zoomCount > 0){
				_zoomCount = _zoomCount - (float) (_elapsedTime * 1.0 / _zoomTime);
				_translateZ = BDTransitionEasing.getEquationResultforCode(_currentScene.shots.get(_currentShotIndex).getMoveEasing(),_zoomCount, _currentZ, -_totalZ, 1);
				hasToRender = true;
			} else{
				_translateZ = _currentZ;
				if(!_playerController.pause)
					waitTime();
				if(!_playerController.pause){
					_currentShotIndex++;
					_flagInit = false;
					hasToRender = true;
				}
			}
			break;
		case 233:// wait
			if(!_playerController.pause)
				waitTime();
			if(!_playerController.pause){
				_currentShotIndex++;
				_flagInit = false;
				hasToRender = true;
			}
			break;
			
		case 234:// zoom then move
			if (_zoomCount > 0)
			{
				_zoomCount = _zoomCount - (float) (_elapsedTime * 1.0 / _zoomTime);
				_translateZ = BDTransitionEasing.getEquationResultforCode(_currentScene.shots.get(_currentShotIndex).getZoomEasing(),_zoomCount,_currentZ, -_totalZ, 1);
				hasToRender = true;
			} 
			else			
			if (_moveCount > 0)
			{
				_translateZ = _currentZ;
				_moveCount = _moveCount - (float) (_elapsedTime * 1.0 / _moveTime); // decrements moveCount each frame
				a = _moveCount;
				_translateX = BDTransitionEasing.getEquationResultforCode(_currentScene.shots.get(_currentShotIndex).getMoveEasing(),a, _currentX, -_totalX, 1);
				_translateY = BDTransitionEasing.getEquationResultforCode(_currentScene.shots.get(_currentShotIndex).getMoveEasing(),a, _currentY, -_totalY, 1);
				hasToRender = true;
			} 
			else
			{
				_translateX = _currentX;
				_translateY = _currentY;
				_translateZ = _currentZ;
				if(!_playerController.pause)
					waitTime();
				if(!_playerController.pause){
					_currentShotIndex++;
					_flagInit = false;
					hasToRender = true;
				}
			}
			break;
			
		case 235:// move then zoom
			if (_moveCount > 0)
			{
				_moveCount = _moveCount - (float) (_elapsedTime * 1.0 / _moveTime); // decrements moveCount each frame
				a = _moveCount;
				_translateX = BDTransitionEasing.getEquationResultforCode(_currentScene.shots.get(_currentShotIndex).getMoveEasing(),a, _currentX, -_totalX, 1);
				_translateY = BDTransitionEasing.getEquationResultforCode(_currentScene.shots.get(_currentShotIndex).getMoveEasing(),a, _currentY, -_totalY, 1);
				hasToRender = true;
			} 
			else if (_zoomCount > 0)
			{
				_translateX = _currentX;
				_translateY = _currentY;
				_zoomCount = _zoomCount - (float) (_elapsedTime * 1.0 / _zoomTime);
				_translateZ = BDTransitionEasing.getEquationResultforCode(_currentScene.shots.get(_currentShotIndex).getZoomEasing(),_zoomCount, _currentZ, -_totalZ, 1);
				hasToRender = true;
			} 
			else
			{
				_translateX = _currentX;
				_translateY = _currentY;
				_translateZ = _currentZ;
				if(!_playerController.pause)
					waitTime();
				if(!_playerController.pause){
					_currentShotIndex++;
					_flagInit = false;
					hasToRender = true;
				}
			}
			break;
		
		default:
			Log.w("AnimShotTransition", "unknown transition type : " + _currentScene.shots.get(_currentShotIndex).getTransitionType());
			hasToRender = true;
			break;
		}
		
		
		if (hasToRender)
		{
			try{
				if (((MainPlayerGL)mContext)._GLSurfaceView!= null)
				{
					((MainPlayerGL)mContext)._GLSurfaceView.requestRender();
				}
			}catch(Exception e){
				Log.e("AnimShotTransition", "player interuption : back to the library. error:"+e.toString());
			}

		}
	}
	
	/**
	 * show the article of the current scene, if any
	 */
	private void tryToShowArticle() 
	{
		// Looks up the article by scene id and shows it on the UI thread; a scene without an
		// article does nothing.
		_currentArticle = _currentCinematic.getArticleForSceneId(_currentScene.getSceneId());
		if (_currentArticle != null)
		{
			MainPlayerGL._myHandler.post(new Runnable()
			{
				public void run()
				{
					((MainPlayerGL)mContext).showArticle(_currentArticle);
				}
			});
		}
	}
	
	/**
	 * runnable executed at the END of this comic
	 * @return
	 */
	public Runnable getOnComicEndRunnable()
	{
		return onComicEndRunnable;
	}
	
}
