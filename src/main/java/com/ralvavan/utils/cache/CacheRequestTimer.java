/*
 * Records when each value was last added and answers whether that record is still fresh within a
 * time-to-live. Values are wrapped in objects whose equals() defers to the value. add(),
 * isUpToDate() and remove() find a value among the wrappers while holding a lock on the set.
 */
package com.ralvavan.utils.cache;

import com.ralvavan.dp.connection.request.CacheRequest;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;

public class CacheRequestTimer<K> {

	/**
	 * Fallback time-to-live used whenever the instance holds a negative one, including every
	 * instance from the no-argument constructor.
	 */
	public static long KIOSK_KIT_CACHE_REQUEST_DEFAULT_TTL = CacheRequest.CACHE_DEFAULT_TTL;

	private long _ttl;
	private final CopyOnWriteArraySet<CacheRequestObject> _cacheRequestTimer;

	public CacheRequestTimer() {
		this._ttl = -1;
		_cacheRequestTimer = new CopyOnWriteArraySet<CacheRequestObject>();
	}
	
	public CacheRequestTimer(long ttl) {
		this._ttl = ttl;
		_cacheRequestTimer = new CopyOnWriteArraySet<CacheRequestObject>();
	}

	private long getTimeToLive() {
		return (_ttl < 0) ? KIOSK_KIT_CACHE_REQUEST_DEFAULT_TTL : _ttl;
	}
	
	public void add(K value) {
		synchronized (_cacheRequestTimer) {
			CacheRequestObject cacheRequestObject = null;
			for (CacheRequestObject crt : _cacheRequestTimer) {
				if (crt.equals(value)) {
					cacheRequestObject = crt;
					break;
				}
			}
			// A repeated add refreshes the existing wrapper's timestamp instead of inserting a
			// second wrapper. The set cannot detect the duplicate itself, because the wrappers do
			// not override hashCode().
			if (cacheRequestObject != null) {
				cacheRequestObject._lastAccessed = System.currentTimeMillis();
			} else {
				_cacheRequestTimer.add(new CacheRequestObject(value));
			}
		}
	}

	public void clear() {
		synchronized (_cacheRequestTimer) {
			_cacheRequestTimer.clear();
		}
	}
	
	public boolean isUpToDate(K value) {
		synchronized (_cacheRequestTimer) {
			CacheRequestObject cacheRequestObject = null;
			for (CacheRequestObject crt : _cacheRequestTimer) {
				if (crt.equals(value)) {
					cacheRequestObject = crt;
					break;
				}
			}
			if (cacheRequestObject != null) {
				// The comparison is strict: a value added at 1000 ms with a 600 ms lifetime is
				// fresh up to 1599 ms and stale from 1600 ms.
				if (System.currentTimeMillis() < (cacheRequestObject._lastAccessed + getTimeToLive())) {
					return true;
				}
			}

			return false;
		}
	}

	public void remove(K value) {
		synchronized (_cacheRequestTimer) {
			// The singleton's contains() calls element.equals(value), which matches the wrapped value
			_cacheRequestTimer.removeAll(Collections.singleton(value));
		}
	}

	protected class CacheRequestObject {

		protected K _value;
		protected long _lastAccessed;

		protected CacheRequestObject(K value) {
			this._value = value;
			this._lastAccessed = System.currentTimeMillis();
		}

		@Override
		public boolean equals(Object o) {
			return (_value.equals(o));
		}
	}
}
