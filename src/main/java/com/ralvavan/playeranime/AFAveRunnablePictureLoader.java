package com.ralvavan.playeranime;

import android.content.Context;
import android.util.Log;

import com.ralvavan.avecomics.drm.ralvavan.AFAveDRMReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Vector;

import org.apache.commons.io.IOUtils;

/**
 * <p>
 * <code>AFAveRunnablePictureLoader</code> sert à lire un fichier image dans la
 * mémoire cache, et à le décoder si besoin
 * </p>
 * <p>
 * Il utilise la classe AFAveDRMReader pour décoder le fichier
 * </p>
 */
public class AFAveRunnablePictureLoader implements Runnable{
	
	/**
	 * Contexte pour le rendu graphique
	 */
	Context mContext;
	
	/**
	 * boolean pour voir si on est en drm ou pas 
	 */
	boolean drm=false;
	
	/**
	 * userLogin utilisé pour le DRM 
	 */
	String userLogin;
	
	/**
	 * String contenant le path du Ave 
	 */
	public String avePath;
	
	/**
	 * Vecteur de String qui spécifie la liste de picture qui on charger et
	 * qu'il faudrai appliquer dans le rendu
	 */
	Vector<String> _readyList;
	
	/**
	 * String du nom du Jpg a charger
	 */
	String _pictureNameToLoad;
	
	/**
	 * Contructeur pour avoir le nom des fichier dans le rendu .
	 * 
	 * @param loadNewsFile
	 */
	public AFAveRunnablePictureLoader(Context type, String loadNewsFile, boolean crm, String ul) {
		mContext = type;
		_readyList = new Vector<String>();
		_pictureNameToLoad = loadNewsFile;
		drm = crm;
		userLogin = ul;
	}
	

	@Override
	public void run() {
		/*
		 * On recupere le dictionnaire de fichier le le name de fichaier qu'il
		 * y a dedans
		 */
		Dictionary<String, byte[]> files = AFAveWorkQueue.getInstance().files;

		// An empty name means nothing to load, and a name already in the shared cache is not read
		// again. Only the second case is logged.
		if (_pictureNameToLoad.equals("") || files.get(_pictureNameToLoad) != null) {
			if (files.get(_pictureNameToLoad) != null)
				Log.i("AFAvePictureLoader", "No need to load : " + _pictureNameToLoad);
			return;
		}

		File f = null;
		byte[] bytes = null;
		FileInputStream fs = null;
		try {

			String pathFile = avePath + "/" + _pictureNameToLoad;        

			f = new File(pathFile);
			fs = new FileInputStream(f);
			// The buffer is sized from the file length cast to int. read may return fewer bytes
			// than asked, so the loop keeps going until the buffer is full or the stream ends,
			// which leaves any unread tail zero.
			bytes = new byte[(int) f.length()];
			int readBytes = 0; // somme des bytes lus
			int bytesRead = 0;
			while (readBytes < bytes.length)
			{
				bytesRead = fs.read(bytes, readBytes, bytes.length - readBytes);
				if (bytesRead <= 0) break;
				readBytes += bytesRead;
			}
		} catch (FileNotFoundException e) {
			// f is assigned before the stream is opened, so it is set whenever these handlers run.
			Log.e("AFaveRunnablePictLoader","FileNotFound ! :" + f.getAbsolutePath());
			e.printStackTrace();
			return;
		}catch (IOException e) {
			Log.e("AFaveRunnablePictLoader","IOException ! file: " + f.getAbsolutePath());
			e.printStackTrace();
			return;
		} finally {
			IOUtils.closeQuietly(fs);
		}
	    
		// Decoding happens after the raw read, so when drm is set the cache holds the decoded
		// bytes.
		if(drm)
		{
			AFAveDRMReader reader = new AFAveDRMReader(avePath,_pictureNameToLoad,userLogin);
			reader.setFileByte(bytes);
			bytes = reader.uncode();
		}

		// The bytes are stored before the renderer is told the name is ready.
		files.put(_pictureNameToLoad, bytes);
		_readyList.add(_pictureNameToLoad);
		// On rend le renderer de signaler que les fichiers sont pret a etre
		// charger
		AFAvePlayerRenderer renderer = ((MainPlayerGL) mContext)._myRenderer;

		// With no renderer yet, the name stays in this loader's _readyList.
		if (renderer != null) 
		{
			while (!_readyList.isEmpty()) 
			{
				renderer._mytextManager.endLoadingPicture(_readyList.remove(0));
			}
		}

	}

}
