package com.ralvavan.dp.kioskwidgets.utils;

/**
 * Touch lock.
 */
public class TouchLocker {

	private static final String TAG = "TouchLocker";

	private static final boolean DEBUG = false;

	private static TouchLocker _instance;
	private boolean isLocked = false;

	/**
	 * Touch lock listener.
	 */
	public interface TouchLockListener {

		/**
		 * On touch lock state changed.
		 * 
		 * @param locked
		 *            the locked
		 */
		void onTouchLockStateChanged(boolean locked);
	}

	;

	private TouchLockListener _listener;

	private TouchLocker() {}

	/**
	 * Gets the single instance of TouchLocker.
	 * 
	 * @return single instance of TouchLocker
	 */
	public static TouchLocker getInstance() {

		if (_instance == null) {
			_instance = new TouchLocker();
		}

		return _instance;
	}

	/**
	 * Gets the listener.
	 * 
	 * @return the listener
	 */
	public TouchLockListener getListener() {
		return _listener;
	}

	/**
	 * Checks if is locked.
	 * 
	 * @return true, if is locked
	 */
	public boolean isLocked() {
		return isLocked;
	}

	/**
	 * Lock.
	 */
	public boolean lock() {
		boolean toReturn = false;

		// The listener fires only on a real change of state; a second lock returns false and
		// notifies nothing.
		if (!isLocked) {
			if (_listener != null) {
				_listener.onTouchLockStateChanged(true);
			}
			toReturn = true;
		}

		isLocked = true;

		return toReturn;
	}

	/**
	 * Reset lock count.
	 */
	public void resetLockCount() {
		// Behaves like unlock without the return value; the listener is told only if a lock was
		// actually held.
		if (isLocked) {
			if (_listener != null) {
				_listener.onTouchLockStateChanged(false);
			}
		}			
		isLocked = false;

	}

	/**
	 * Sets the listener.
	 * 
	 * @param oTouchLockObserver
	 *            the new listener
	 */
	public void setListener(TouchLockListener oTouchLockObserver) {

		this._listener = oTouchLockObserver;
	}

	/**
	 * Unlock.
	 */
	public boolean unlock() {
		boolean toReturn = false;
		// Returns true only when this call released an existing lock.
		if (isLocked) {
			toReturn = true;
			if (_listener != null) {
				_listener.onTouchLockStateChanged(false);
			}
		}

		isLocked = false;

		return toReturn;
	}
}
