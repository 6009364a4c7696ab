package com.ralvavan.utils.cache;

import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LRU bounded by entry count. Entries expire a fixed time after put; reads do not extend them.
 */
public class CacheService<K, T> {

	public static final long KIOSK_KIT_DEFAULT_TTL = 600000;//10 min
	public static final int KIOSK_KIT_DEFAULT_MAX_ITEMS = 15;

	private final LruCache<K, CacheObject> _lruCache;
	private long _ttl;

	public CacheService() {
		this(KIOSK_KIT_DEFAULT_MAX_ITEMS, KIOSK_KIT_DEFAULT_TTL);
	}
	
	public CacheService(int maxItems) {
		this(maxItems, KIOSK_KIT_DEFAULT_TTL);
	}

	public CacheService(int maxItems, long ttl) {
		this._ttl = ttl;
		_lruCache = new LruCache<K, CacheService<K, T>.CacheObject>(maxItems);
	}

	public void clear() {
		_lruCache.evictAll();
	}
	
	public T get(K key) {

		CacheObject cacheObject = _lruCache.get(key);

		if (cacheObject == null) {
			return null;
		}

		long lastAccessed = System.currentTimeMillis();

		// A ttl of 0 or less disables expiry here. Example: put at t=0 with the default 600000 is
		// returned up to t=600000 and is null after.
		if (_ttl > 0 && lastAccessed > (cacheObject._lastAccessed + _ttl)) {
			_lruCache.remove(key);
			return null;
		} else {
			return cacheObject._value;
		}
	}

	public Map<K, T> getAll() {

		Map<K, T> map = new HashMap<K, T>();

		// Expired entries are included, because no TTL check is made.
		for (Map.Entry<K, CacheObject> entry : _lruCache.snapshot().entrySet()) {
			map.put(entry.getKey(), entry.getValue()._value);
		}

		return map;
	}

	/**
	 * Get an object in the cache and remove it from the cache at the same time
	 */
	public T pool(K key) {

		CacheObject cacheObject = _lruCache.get(key);

		if (cacheObject == null) {
			return null;
		}

		// The entry is removed before the expiry check, so an expired entry is discarded as well.
		final long lastAccessed = System.currentTimeMillis();

		// remove from the map
		_lruCache.remove(key);

		if (_ttl > 0 && lastAccessed > (cacheObject._lastAccessed + _ttl)) {
			return null;
		} else {
			return cacheObject._value;
		}
	}

	public void put(K key, T value) {

		// value could not be null
		_lruCache.put(key, new CacheObject(value));
	}

	/**
	 * Remove the specified key from the cache and get the value if key was
	 * found, null otherwise.
	 * 
	 * @param key
	 *            The key to remove
	 * @return The old object associated with the key if any
	 */
	public T removeKey(K key) {
		CacheObject removed = _lruCache.remove(key);
		return removed != null ? removed._value : null;
	}

	/**
	 * Remove the value from the cache.
	 * 
	 * @param value
	 *            The value to remove from the cache
	 * @return True if value was found, false else
	 */
	public boolean removeValue(T value) {

		// Iterating a snapshot lets keys be removed from the live cache without disturbing the
		// loop.
		final Map<K, CacheService<K, T>.CacheObject> snapshot = _lruCache.snapshot();
		final List<K> toRemove = new ArrayList<K>();

		for (Map.Entry<K, CacheObject> e : snapshot.entrySet()) {
			// Each stored value must be non-null here, and every key holding an equal value is
			// removed.
			if (e.getValue()._value.equals(value)) {
				toRemove.add(e.getKey());
			}
		}

		if (!toRemove.isEmpty()) {
			for (K key : toRemove) {
				_lruCache.remove(key);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Wrapper for objects in the cache
	 */
	protected class CacheObject {

		protected T _value;
		protected long _lastAccessed = System.currentTimeMillis();

		protected CacheObject(T value) {
			this._value = value;
		}
	}

	/**
	 * Counts entries, including expired ones that have not yet been read.
	 */
	public int size() {
		return _lruCache.size();
	}
}
