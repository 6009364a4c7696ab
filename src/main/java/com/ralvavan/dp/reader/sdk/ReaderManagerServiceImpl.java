package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.util.ReaderNextgenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link ReaderManagerService}.
 */
public final class ReaderManagerServiceImpl implements ReaderManagerService {

	/**
	 * The base reader container.
	 */
	protected ReaderActivity _container;

	/**
	 * The engine.
	 */
	protected ReaderView _engine;

	/**
	 * Navigator service.
	 */
	protected NavigatorService _navigatorService;

	/**
	 * List of registered listeners.
	 */
	protected List<ReaderSwitchListener> _listeners = new ArrayList<ReaderManagerService.ReaderSwitchListener>();

	/**
	 * Public contructor for {@link ReaderManagerServiceImpl}.
	 * 
	 * @param readerContext
	 */
	ReaderManagerServiceImpl(ReaderActivity readerContext) {
		_container = readerContext;
		_engine = _container.getReaderView();
		// Assumes service index 0 is the NavigatorService; anything else fails here with
		// ClassCastException.
		_navigatorService = (NavigatorService) _container.getReaderService(0);
	}

	/**
	 * Get a map containing the links between initial {@link ReaderLocation} and {@link ReaderLocation}s linked for the target reader
	 * identifier. Ex.: {BaseReaderLocation1<->[BaseReaderLocation2,BaseReaderLocation3]}
	 * 
	 * @param base
	 * @param targetReaderID
	 * @return
	 */
	@NonNull
	private Map<Location, List<Location>> getTargetLocations(List<Location> base, String targetReaderID) {
		// Result keys are only the base locations that have a link to the target reader. Base
		// locations without links are left out, so the map can be smaller than base or empty.
		Map<Location, List<Location>> res = new HashMap<Location, List<Location>>();
		// Map location by reader id
		com.ralvavan.dp.reader.model.Reader currentReader = _container.getCurrentReader();
		String currentReaderID = currentReader != null ? currentReader.getId() : null;
		// Groups base locations by reader id, so each source reader's links are fetched only once.
		Map<String, List<ReaderLocation>> mappedBaseList = LocationUtils.mapLocationsByReaderId(base, currentReaderID);

		for (Map.Entry<String, List<ReaderLocation>> entry : mappedBaseList.entrySet()) {
			com.ralvavan.dp.reader.model.Reader readerEntry = ReaderNextgenUtil.getReader(_container.getReaders(), entry.getKey());
			if (readerEntry == null) continue;
			Map<ReaderLocation, List<ReaderLocation>> mapLinkedLocation = readerEntry.getLinks(targetReaderID);
			if (mapLinkedLocation == null) continue;
			for (Map.Entry<ReaderLocation, List<ReaderLocation>> locationEntry : mapLinkedLocation.entrySet()) {
				// Add the initial location mapped to the corresponding target
				// locations.
				if (entry.getValue().contains(locationEntry.getKey())) {
					res.put(LocationUtils.fromReaderLocation(locationEntry.getKey()),
							LocationUtils.fromReaderLocations(locationEntry.getValue()));
				}
			}
		}

		return res;
	}

	@Override
	@NonNull
	public List<Location> adaptLocationForReader(String readerID, Location location) {
		// Three cases. With no reader id, the location is cloned with readerID attached. With a
		// different reader id, it is mapped through links. Otherwise, including when readerID is
		// null, it is cloned as is.
		if (location.getReaderID() == null) {
			// Nothing to map
			List<Location> list = new ArrayList<Location>();
			list.add(LocationUtils.cloneLocation(location, readerID));
			return list;
		} else if (readerID != null && !location.getReaderID().equals(readerID)) {
			// We have to map it
			List<Location> list = new ArrayList<Location>();
			list.add(location);
			// Map.get returns null when no link exists for this location, or when the location
			// rebuilt from the link key does not equal the one passed in; the result is then empty.
			List<Location> mapped = getTargetLocations(list, readerID).get(location);
			return mapped != null ? mapped : new ArrayList<Location>();
		} else {
			// Reader id is already the one we want
			List<Location> list = new ArrayList<Location>();
			list.add(LocationUtils.cloneLocation(location));
			return list;
		}
	}

	@Override
	public void addReaderSwitchListener(@NonNull ReaderSwitchListener readerSwitchListener) {
		_listeners.add(readerSwitchListener);
	}

	@Override
	public void closeCurrentAVEReader() {
		// No Av
	}

	@Override
	public void closeNestedAVEReaders() {
		// No Av
	}

	@Override
	public void dispatchReaderSwitch(Location interactionLocation, Location projectedLocation) {
		// _listeners is a plain ArrayList, so listeners must not add or remove listeners from
		// inside onReaderSwitch.
		for (ReaderSwitchListener listener : _listeners) {
			listener.onReaderSwitch(interactionLocation, projectedLocation);
		}
	}

	@Override
	@NonNull
	public List<Location> generifyLocation(Location libSpecificLocation) {
		// No Av
		return null;
	}

	@Override
	@NonNull
	public Reader getCurrentReader() {
		return ReaderUtils.fromReader(_container.getCurrentReader());
	}

	@Override
	@NonNull
	public List<File> getNestedReadersStack() {
		// No Av
		return null;
	}

	@Override
	@NonNull
	public Map<String, Reader> getReaders() {
		Map<String, Reader> res = new HashMap<String, Reader>();
		// Keyed by reader id; if two readers share an id, the later one wins.
		for (com.ralvavan.dp.reader.model.Reader reader : _container.getReaders()) {
			res.put(reader.getId(), ReaderUtils.fromReader(reader));
		}
		return res;
	}

	@Override
	@NonNull
	public Map<String, Reader> getReadersByTypes(int[] readerType) {
		// Unknown public codes add no type, so an array of only unknown codes, or an empty array,
		// gives an empty map.
		List<String> filterTypes = new ArrayList<String>();
		for (int type : readerType) {
			List<Constants.ReaderType> readerTypes = ReaderUtils.getReaderTypes(type);
			for (Constants.ReaderType currentType : readerTypes) {
				filterTypes.add(currentType.getReaderType());
			}
		}

		Map<String, Reader> res = new HashMap<String, Reader>();
		for (com.ralvavan.dp.reader.model.Reader reader : _container.getReaders()) {
			if (filterTypes.contains(reader.getType())) {
				res.put(reader.getId(), ReaderUtils.fromReader(reader));
			}
		}
		return res;
	}

	@Override
	public void onReaderContextFinish() {
		// Drops all reader-switch listeners; later dispatches reach nobody until listeners are
		// added again.
		_listeners.clear();
	}

	@Override
	public void quitAVEReader() {
		// No Av
	}

	@Override
	public void removeReaderSwitchListener(@NonNull ReaderSwitchListener readerSwitchListener) {
		_listeners.remove(readerSwitchListener);
	}

	/**
	 * Basic implementation of Reader.
	 */
	public static class ReaderNextgen implements Reader {

		/**
		 * Plain holder filled by ReaderUtils.fromReader; type and orientation hold the public
		 * codes, not the internal strings.
		 */
		private String _id;
		private int _type;
		private int _orientation;

		/**
		 * Class constructor, do nothing.
		 */
		public ReaderNextgen() {
			// Nothing to do.
		}

		@Override
		@NonNull
		public String getID() {
			return _id;
		}

		@Override
		public int getOrientation() {
			return _orientation;
		}

		@Override
		public int getType() {
			return _type;
		}

		public void setId(String id) {
			_id = id;
		}

		public void setOrientation(int orientation) {
			_orientation = orientation;
		}

		public void setType(int type) {
			_type = type;
		}
	}

}
