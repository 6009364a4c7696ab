/*
 * Relays low-memory notifications from a MemoryAppChecker to the listeners registered on this
 * service. The constructor creates the checker and subscribes this object to it. The checker then
 * calls onLowMemory, which passes the same three values to each registered listener.
 * onReaderContextFinish unsubscribes from the checker and closes it.
 */
package com.ralvavan.dp.reader.sdk;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.ralvavan.framework.utils.memory.MemoryAppChecker;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of {@link MemoryService}.
 */
public class MemoryServiceImpl implements MemoryService, MemoryAppChecker.OnLowMemoryListener {

	/**
	 * A copy-on-write list lets listeners be added or removed while performLowMemory is iterating,
	 * because the loop walks a snapshot taken when it starts.
	 */
	private CopyOnWriteArrayList<MemoryService.OnLowMemoryListener> _listeners = new CopyOnWriteArrayList<MemoryService.OnLowMemoryListener>();
	private MemoryAppChecker _appChecker;

	/**
	 * The context of the reader.
	 */
	private Activity _container;

	/**
	 * Class constructor.
	 * 
	 * @param readerContext
	 *            The context of the reader.
	 */
	public MemoryServiceImpl(Activity readerContext) {
		_appChecker = new MemoryAppChecker();
		_appChecker.addLowMemoryListener(this);
		_container = readerContext;
	}

	/**
	 * Perform each registered listeners when a low memory detected.
	 */
	private void performLowMemory(float percentFree, long freeMemory, long maxMemory) {
		for (MemoryService.OnLowMemoryListener listener : _listeners) {
			listener.onLowMemory(percentFree, freeMemory, maxMemory);
		}
	}

	@Override
	public void addLowMemoryListener(@NonNull MemoryService.OnLowMemoryListener listener) {
		// @NonNull is not enforced at runtime, so a null is silently ignored. Duplicates are not
		// filtered, so a listener added twice is notified twice.
		if (listener != null) {
			_listeners.add(listener);
		}
	}

	@Override
	public void onLowMemory(float percentFree, long freeMemory, long maxMemory) {
		performLowMemory(percentFree, freeMemory, maxMemory);
	}

	@Override
	public void onReaderContextFinish() {
		// Stop the memory checker
		_appChecker.removeLowMemoryListener(this);
		_appChecker.close();
	}

	@Override
	public void removeLowMemoryListener(@NonNull MemoryService.OnLowMemoryListener listener) {
		if (listener != null) {
			_listeners.remove(listener);
		}
	}
}
