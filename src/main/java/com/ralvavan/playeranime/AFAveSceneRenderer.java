package com.ralvavan.playeranime;

import android.graphics.RectF;
import android.util.Log;

import com.ralvavan.xml.zave.AFAveComic;
import com.ralvavan.xml.zave.AFAveDevice;
import com.ralvavan.xml.zave.AFAvePageReference;
import com.ralvavan.xml.zave.AFAveScene;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Holds one textured quad, made of two triangles, for a page or a scene, plus its GL texture id.
 * The id is -1 when none is assigned, 0 for the placeholder, and any other value is a bound
 * texture.
 */
public class AFAveSceneRenderer 
{
	/**
	 * Nombre de vertex
	 */
	private static final int _VERTS = 4;

	/**
	 * Largeur et Hauteur du scene/page courante 
	 */
	private float _height,_width;
	
	/**
	 * Ratio du scene/page courante
	 */
	private float _ratio;
	
	/**
	 * Page référente du scene Renderer  
	 */
	private AFAvePageReference _currentPageRef;
	
	/**
	 * Scene courante du scene Renderer
	 */
	private AFAveScene _currentScene;
	
	/**
	 * Identifiant de texture openGL
	 */
	private int _textureId = -1;
	
	/**
	 * Buffer pour le vertex
	 */
	private FloatBuffer _mFVertexBuffer;
	
	/**
	 * Buffer pour les coordonné de texture 
	 */
	private FloatBuffer _mTexBuffer;
	
	/**
	 * Buffer pour les index 
	 */
	private ShortBuffer _mIndexBuffer;
	
	/**
	 * boolean pour voir si il y a encore des thumbnails pour la scene courante 
	 */
	public boolean hasThumbnailLoaded = false;
	
	/**
	 * String contenant le path du fichier de la scene
	 */
	public String _fileName = "";
	
	/**
	 * boolean qui specifie si la scene renderer est valide ou pas 
	 */
	private boolean valid = true;
	
	/**
	 * int indiquant quelle résolution utiliser pour la scene chargé 
	 */
	private int pictureResPO2 = 512;

	/**
	 * Construit un renderer de scene d'une page de comic
	 */
	public AFAveSceneRenderer(AFAveComic _currentComic,int _actualpage)
	{
		_currentScene = null;
		_currentPageRef = _currentComic._pagesRef.get(String.valueOf(_actualpage));
		_fileName = _currentPageRef.getFileName();
		// Page size is scaled by 0.1, so an 800x1200 page gives an 80x120 quad.
		_height = (_currentPageRef.getPageSize().getHeight() * 0.1f);
		_width   = (_currentPageRef.getPageSize().getWidth() * 0.1f);
		_ratio =  _height/_width;

		float [] fVerts = new float[12];

		// The page quad is centred on the origin, with corners in the order bottom-left,
		// bottom-right, top-right, top-left.
		fVerts[0] = -_width  / 2.0f;
		fVerts[1] =   -_height / 2.0f;
		fVerts[2] = 0.0f;
		//vertices 2
		fVerts[3] =  _width  / 2.0f;
		fVerts[4] =   -_height / 2.0f;
		fVerts[5] = 0.0f;
		//vertices 3	
		fVerts[6] =   _width  / 2.0f;
		fVerts[7] =  _height / 2.0f;
		fVerts[8] = 0.0f;
		//vertices 4
		fVerts[9]  = -_width  / 2.0f;
		fVerts[10] =  _height / 2.0f;
		fVerts[11] = 0.0f;
		//determine the size of POT-texture
		if (_currentPageRef.getPageSize().getHeight() <= 512 && _currentPageRef.getPageSize().getWidth() <= 512) pictureResPO2 = 512;
		else if (_currentPageRef.getPageSize().getHeight() <= 1024 && _currentPageRef.getPageSize().getWidth() <= 1024) pictureResPO2 = 1024;
		else pictureResPO2 = 2048;
		//now create texture-coordinates, for our actual values, not POT computed
		float _pscale1 = (_currentPageRef.getPageSize().width-1.0f)/(pictureResPO2*1.0f);
		float _pscale2 = (_currentPageRef.getPageSize().height-1.0f)/(pictureResPO2*1.0f);
		float [] fTexCoord = {0, _pscale2, _pscale1, _pscale2, _pscale1, 0, 0, 0, _pscale1, _pscale2, _pscale1, 0 };

		//indique les 2 elements
		Short [] sIndices = {3,0,1, 3,2,1 };

		//Le buffer de vertex
		ByteBuffer vbb = ByteBuffer.allocateDirect(72);
		vbb.order(ByteOrder.nativeOrder());
		_mFVertexBuffer = vbb.asFloatBuffer();

		//le buffer de Texture coord
		ByteBuffer tbb = ByteBuffer.allocateDirect(48);
		tbb.order(ByteOrder.nativeOrder());
		_mTexBuffer = tbb.asFloatBuffer();

		//le buffer d'index
		ByteBuffer ibb = ByteBuffer.allocateDirect(96);
		ibb.order(ByteOrder.nativeOrder());
		_mIndexBuffer = ibb.asShortBuffer();

		//Put les datas dans le buffer 
		_mFVertexBuffer.put(fVerts);
		// After filling, each buffer position is reset to 0 below, because GL reads from the
		// current position.
		_mTexBuffer.put(fTexCoord);
		for (int i = 0; i < 6;i++)
		{
			_mIndexBuffer.put(sIndices[i]);
		}

		((Buffer) _mFVertexBuffer).position(0);
		((Buffer) _mTexBuffer).position(0);
		((Buffer) _mIndexBuffer).position(0);
	}

	/**
	 * Construit un renderer de _scene d'une page de comic
	 */
	public AFAveSceneRenderer(AFAveComic _currentComic,int _actualpage,int _actualscene)
	{  
		_currentScene = _currentComic.cinematicForDevice(AFAveDevice.deviceID).sceneForPageSceneIndex(_actualpage,_actualscene) ;
		// The scene is marked invalid when missing, when it has a text shot, or when its reader
		// type is 711. The constructor then returns with no buffers, so callers check isValid
		// before drawing.
		if(_currentScene == null || _currentScene.hasTextShot() || _currentScene.getReaderType() == 711)
		{
			setValid(false);
			return;
		}

		_fileName = _currentScene.getFileName();
		// Page size comes from the real page for this scene index, not from _actualpage.
		_currentPageRef = _currentComic._pagesRef.get(String.valueOf(_currentComic.cinematicForDevice(AFAveDevice.deviceID).realPageForPageSceneIndex(_actualpage,_actualscene)));

		RectF r;
		try
		{
			r = _currentScene.getSceneRect();
		}
		catch (NullPointerException e) {
			Log.e("SceneRenderer", "currentScene = " + _currentScene + ".  _page = " + _actualpage + ", scene = " + _actualscene);
			Log.e("SceneRenderer", e.toString());
			e.printStackTrace();
			return;
		}

		// The scene rect is scaled by the page size, so a rect 0.5 high on a 1200-high page gives
		// 600.
		_height = (r.height() * _currentPageRef.getPageSize().getHeight());
		_width   = (r.width() * _currentPageRef.getPageSize().getWidth());
		_ratio =  _height/_width;

		// Unlike the page quad, this one is not centred. It spans from (0,0) to (-width,-height),
		// in the order (0,-h), (-w,-h), (-w,0), (0,0).
		float [] fVerts = {0,                                       -r.height()*_currentPageRef.getPageSize().getHeight(),            0,
				-r.width()*_currentPageRef.getPageSize().getWidth(), -r.height()*_currentPageRef.getPageSize().getHeight(),            0,
				-r.width()*_currentPageRef.getPageSize().getWidth(),                                        0,    0,
				0,                                       0,    0 };


		//determine the size of ppot2-texture
		if (_currentScene.getFileWidth() <= 512 && _currentScene.getFileHeight() <= 512) pictureResPO2 = 512;
		else if (_currentScene.getFileWidth() <= 1024 && _currentScene.getFileHeight() <= 1024) pictureResPO2 = 1024;
		else pictureResPO2 = 2048;
		//now create texture-coordinates, for our actual values, not ppot2 computed
		float _pscale1 = (_currentScene.getFileWidth()-1)/(pictureResPO2*1.0f);
		float _pscale2 = (_currentScene.getFileHeight()-1)/(pictureResPO2*1.0f);
		float [] fTexCoord = {0, _pscale2, _pscale1, _pscale2, _pscale1, 0, 0, 0, _pscale1, _pscale2, _pscale1, 0 };

		Short [] sIndices = {3,0,1, 3,2,1 };

		//Le buffer de vertex
		ByteBuffer vbb = ByteBuffer.allocateDirect(72);
		vbb.order(ByteOrder.nativeOrder());
		_mFVertexBuffer = vbb.asFloatBuffer();

		//Le buffer de texture
		ByteBuffer tbb = ByteBuffer.allocateDirect(48);
		tbb.order(ByteOrder.nativeOrder());
		_mTexBuffer = tbb.asFloatBuffer();

		//le buffer d'index
		ByteBuffer ibb = ByteBuffer.allocateDirect(96);
		ibb.order(ByteOrder.nativeOrder());
		_mIndexBuffer = ibb.asShortBuffer();

		//Put les datas dans le buffer 
		_mFVertexBuffer.put(fVerts);
		_mTexBuffer.put(fTexCoord);
		for (int i = 0; i < 6;i++)
		{
			_mIndexBuffer.put(sIndices[i]);
		}


		((Buffer) _mFVertexBuffer).position(0);
		((Buffer) _mTexBuffer).position(0);
		((Buffer) _mIndexBuffer).position(0);
	}

	/**
	 * Permet simplement de dessiner la forme 
	 * 
	 * @param gl
	 */
	public void draw(GL11 gl) 
	{
		//draw the frame
		gl.glFrontFace(GL10.GL_CW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, _mFVertexBuffer);
		gl.glEnable(GL11.GL_TEXTURE_2D);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, _mTexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, _mIndexBuffer);
	}

	/**
	 * Dessine la forme avec une image 
	 * 
	 * @param gl
	 * @return
	 */
	public boolean drawTextured(GL11 gl,float alphaValue) 
	{
		//if no texture computed, use the placeholder, otherwise, use existing (already uploaded)
		if (_textureId==-1) _textureId=0; 
		// A -1 id is turned into 0 just above, so an unassigned scene draws the placeholder. The
		// return value is true only for a real texture without a loaded thumbnail.
		if (_textureId!=0) 
		//use computed texture
		{
			gl.glColor4f(1,1,1,alphaValue);
			gl.glBindTexture(GL11.GL_TEXTURE_2D, _textureId);
		}
		else
		{
			//nothing loaded from file yet, or no file
			gl.glColor4f(0.5f,0.5f,0.5f,alphaValue);
			// The placeholder draws grey, with texture name 7777 bound.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, 7777);
		}


		//draw the frame
		gl.glFrontFace(GL10.GL_CW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, _mFVertexBuffer);
		gl.glEnable(GL11.GL_TEXTURE_2D);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, _mTexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, _mIndexBuffer);

		// Restores the placeholder binding and the grey, opaque colour, so the next draw does not
		// inherit this alpha.
		gl.glBindTexture(GL11.GL_TEXTURE_2D, 7777);
		gl.glColor4f(0.5f,0.5f,0.5f,1); 
		
		//return true if this scene must be erased from memory
		return (_textureId!=0 && !hasThumbnailLoaded);
	}

	/**
	 * Retourne la hauteur de la scene/page
	 * @return
	 */
	public float getHeight() {
		return _height;
	}

	/**
	 * Retourne le ratio MAX X
	 * 
	 * @param inZ
	 * @return
	 */
	public float getMaxX(float inZ)
	{
		// Scales half the width by |inZ + maxZ| / maxZ. At inZ = 0 this is half the width, and at
		// inZ = -maxZ it is 0.
		return ((_width/2))*Math.abs(inZ+this.getMaxZ())/(this.getMaxZ());	

	}

	/**
	 * Retourne le ratio MAX Y
	 * 
	 * @param inZ
	 * @return
	 */
	public float getMaxY(float inZ)
	{
		return ((_height/2))*Math.abs(inZ+this.getMaxZ())/(this.getMaxZ());	

	}

	/**
	 * Retourne la valeur du profondeur  en Z 
	 * avec cette opération, on peut conserver les différent rapport d'hauteur des scene/page
	 * @return
	 */
	public float getMaxZ()
	{
		float size;
		float ratioModifier;
		// A scene taller than the screen ratio uses its height with factor 0.5, otherwise its
		// width with 0.32. For example, height 120 with ratio 1.5 against a screen ratio of 1.33
		// gives 60.
		if (AFAveDevice.screenRatio < _ratio) { ratioModifier = 0.5f; size = _height; }
		else { ratioModifier = 0.32f; size = _width; }

		return (ratioModifier*size) ;
	}

	/**
	 * Retourne l'identifiant de Texture
	 * @return
	 */
	public int getTextureId() {
		return _textureId;
	}

	/**
	 * Retourne la largeur de la scene/page
	 * @return
	 */
	public float getWidth() {
		return _width ;
	}

	/**
	 * Retourne la resolution privillégier pour les scene
	 * @return
	 */
	public int getPictureResPO2() {
		return pictureResPO2;
	}

	/**
	 * Change la resolution privillégier 
	 * @param pictureResPO2
	 */
	public void setPictureResPO2(int pictureResPO2) {
		this.pictureResPO2 = pictureResPO2;
	}


	/**
	 * recycle la texture associé a la scene 
	 * 
	 * @param _mytextManager
	 */
	public void recycleTexture(AFAvePlayerRenderer.TexturesManager _mytextManager) {
		// Errors from the manager are swallowed. The id is reset to -1 even when the manager is
		// null or the erase failed.
		if (_textureId!=-1)
		{ 
			if (_mytextManager != null)
			{
				try
				{
					_mytextManager.eraseTexture(this);
				}
				catch (Exception e)
				{
				}
			}
			_textureId = -1;
		}
	}

	
	public float getRatio() {
		return _ratio;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setTextureId(AFAvePlayerRenderer.TexturesManager _mytextManager,int textureId) 
	{
		if (textureId==-1) recycleTexture(_mytextManager);
		else
		{
			try
			{
				// An id that differs from the manager's record for this file name is ignored. A
				// real old texture (not -1 or 0) is erased before being replaced. A null manager
				// throws here, which is logged and leaves the id unchanged.
				Integer a = _mytextManager._ids.get(_fileName);
				if (a!=null && textureId!=a) return;
				if (textureId!=_textureId) if (_textureId!=-1 && _textureId!=0) 
				{
					recycleTexture(_mytextManager); 
				} 
				_textureId = textureId;
			}
			catch (Exception e)
			{
				Log.w("setTextureID",e.toString());
			}
		}
	}
}
