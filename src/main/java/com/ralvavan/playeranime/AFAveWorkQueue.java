package com.ralvavan.playeranime;

import android.util.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * <p><code>AFAveWorkQueue</code> sert a gerer les different element dans la stack
 * a traiter pour le rendu
 * </p>
 * 
 * <p>elle est singleton.</p>
 * 
 * 
 * @see Dictionary
 *
 */
public class AFAveWorkQueue {

	
	 /**
	  * Instance de la class AFaveWorkQueue pour le singleton
	  */
	 private static AFAveWorkQueue mInstance = null;

	 
	 /**
	  * flag indiquant si le thread de traitement doit continuer
	  */
	 private boolean isRunning = true;
	 /**
	  * dictionnaire contenant les donnée d'un fichier 
	  */
	 public  Dictionary<String,byte[]>  files = new Hashtable<String, byte[]>();
	 /**
	  * dictionnaire contenant les cles de cryptage s'il y a besoin 
	  */
	 public  Dictionary<String,char[]>  fileKeys = new Hashtable<String, char[]>();

	 /**
	  * stack de fichier a traiter
	  */
	 final LinkedList<AFAveRunnablePictureLoader> _queue;
	 
	 /**
	  * Constructeur de la class , il met juste en marche la stack 
	  * 
	  */
	 public AFAveWorkQueue() {
	        // The worker is a daemon at minimum priority, so it does not keep the process alive.
	        _queue = new LinkedList<AFAveRunnablePictureLoader>();
	        _thread = new PoolWorker();
	        _thread.setDaemon(true);
	        _thread.setPriority(Thread.MIN_PRIORITY);
	        _thread.start();
	      }
	 
	 
	/**
	 * nettoye la stack afin de refaire depart 
	 */
	public static void clearInstance()
	{
		// After this, the next getInstance builds a new queue, a new worker and empty files and
		// fileKeys caches.
		if(mInstance != null)
		{
			mInstance.cancelAll();
			mInstance.stopThread();
		}
		mInstance = null;
	}

	 
	 /**
	  * Récupere l'instance de la Class.
	  * 
	  * @return AFaveWorkQueue
	  * @see AFAveWorkQueue
	  */
	public static AFAveWorkQueue getInstance() {
	     if (mInstance == null) 
	         mInstance = new AFAveWorkQueue();
	     return mInstance;
	 }
	
	/**
	 * Arrete le thread de travail 
	 */
	private void stopThread()
	{
		// The flag is cleared before the worker is woken, so it leaves wait() and then exits its
		// loop.
		isRunning = false;
		synchronized (_queue) {
		_queue.clear();
		}
		synchronized (_thread) 
        {
			_thread.notify();
        }	 
	}
	
	/**
	 * netoyage de la stack
	 * 
	 */
    public void cancelAll() {
        synchronized (_queue) {
        while (! _queue.isEmpty())
        	_queue.removeLast();
        }
    }
	
	/**
	 * Permet d'ajouter une tache à la stack de traitement
	 * 
	 * @param r
	 */
    public void execute(AFAveRunnablePictureLoader r) {
        int toRun = 0;
        synchronized (_queue) {
        	// on enleve les doublons :
			for (int i = 0; i < _queue.size(); i++) {
				// Names are compared by value, so an equal name counts as a duplicate.
				if (_queue.get(i)._pictureNameToLoad.equals(r._pictureNameToLoad))
					toRun = 1;
			}
			if (toRun == 0)
				_queue.addLast(r);
        }
        // run les elements en non doublons
        if (toRun == 0) {
			// The notify must hold _thread's monitor, because the worker waits on itself.
			synchronized (_thread) {
				_thread.notify();
			}
		}
	}
    
    /**
     * Thread servant a effectuer un traitement dans la stack 
     */
    private class PoolWorker extends Thread {

        public PoolWorker() {
        	
        }
        @Override
        public void run() {
          AFAveRunnablePictureLoader w=null;
          while (isRunning) 
          {
              if (_queue.isEmpty()) {
                  synchronized (this) {
                  try {
                    if (_queue.isEmpty() && isRunning)
                    wait();
                  } catch (InterruptedException ignored) {
                  }
                  }
                } 
              else 
              {
                	 synchronized ( _queue ) 
                	 {
                		 try{
                		 w = _queue.removeFirst();
                	 	}catch(NoSuchElementException e)
                	 	{
                	 		Log.e("WorkQueue.PoolWorker", "removeFirst() => no such element Exception!");
                	 		w = null;
                	 	}
                	 }
                  try 
                  {
                	  if (w != null)
                	  w.run();
                  }catch (Exception e) {
          	
          				 Log.e("AFAveWorkQueue", e.toString());
                       	 e.printStackTrace();
                  } 
              }
          }
        }
      }//End Thread Class

  final PoolWorker _thread;
  
}
