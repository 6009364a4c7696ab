/*
 * Connects the reader container and engine to the public navigation API. The constructor resolves
 * the engine and installs a NavigatorGesture on the container, whose tap and press callbacks fan
 * out to the registered GestureListeners. It also subscribes to page-visible events through the
 * DispatchListenersManager singleton. Each page-visible list is converted to public Locations and
 * handed to the navigation listeners on the UI thread. Navigation and location queries are
 * forwarded to the engine or the container. onReaderContextFinish undoes both registrations made
 * here.
 */
package com.ralvavan.dp.reader.sdk;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.OnPageVisibleListener;
import com.ralvavan.dp.reader.gesture.NavigatorGesture;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.events.DispatchListenersManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of {@link NavigatorService}.
 */
final class NavigatorServiceImpl implements NavigatorService, OnPageVisibleListener {

	/**
	 * The base reader container.
	 */
	protected ReaderActivity _container;

	/**
	 * The engine.
	 */
	protected ReaderView _engine;

	/**
	 * List of added listeners.
	 */
	protected List<NavigationListener> _listeners = new CopyOnWriteArrayList<NavigatorService.NavigationListener>();

	/**
	 * The custom {@link NavigatorGesture}.
	 */
	protected NavigatorGesture _navigatorGesture = null;

	/**
	 * List of every added {@link GestureListener}.
	 */
	protected CopyOnWriteArrayList<GestureListener> _gestureListeners = new CopyOnWriteArrayList<GestureListener>();

	/**
	 * NavigatorService public constructor.
	 * 
	 * @param readerContext
	 *            The reader container.
	 */
	NavigatorServiceImpl(ReaderActivity readerContext) {
		_container = readerContext;

		// _engine is still null here, so getEngine asks the container. If the container has no
		// view yet, the field stays null and later getEngine calls try again.
		_engine = getEngine();

		// Each callback notifies the gesture listeners first and then returns the superclass
		// result, which for SimpleOnGestureListener is false, so the events are not reported as
		// consumed.
		_navigatorGesture = new NavigatorGesture(new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				performOnDoubleTap(e);
				return super.onDoubleTap(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performOnLongPress(e);
				super.onLongPress(e);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				performOnSingleTapConfirmed(e);
				return super.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				performOnSingleTapUp(e);
				return super.onSingleTapUp(e);
			}

		});
		// This exact instance is kept in _navigatorGesture because onReaderContextFinish must pass
		// the same object to removeGesture.
		readerContext.addNewGesture(_navigatorGesture);

		// Listen to page visible event.
		DispatchListenersManager.getInstance().addListener(OnPageVisibleListener.class, this);
	}

	/**
	 * Retrieve the AV Engine view. Sometimes, the engine is already created and could be retrieved directly. If it's not, the container
	 * is getting it.
	 * 
	 * @return engine
	 */
	private ReaderView getEngine() {
		// The lookup is lazy and cached. It repeats on every call until the container returns a
		// non-null view.
		if (_engine == null) {
			_engine = _container.getReaderView();
		}
		return _engine;
	}

	@Override
	public void addGestureListener(@NonNull final GestureListener gestureListener) {
		// The contains check stops a gesture listener from being added twice. Navigation listeners
		// have no such check, so a duplicate there receives every batch of locations twice.
		if (!_gestureListeners.contains(gestureListener)) {
			_gestureListeners.add(gestureListener);
		}
	}

	@Override
	public void addNavigationListener(@NonNull NavigationListener listener) {
		_listeners.add(listener);
	}

	@Override
	public void dispatchNewLocations(@NonNull final List<Location> locations) {
		// runOnUiThread runs the block at once when called on the UI thread and posts it
		// otherwise. The listener list is read when the block runs, not when it is posted.
		_container.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				for (NavigationListener listener : _listeners) {
					// Locations arriving through this method are always flagged with false.
					listener.onNewLocations(locations, false);
				}
			}
		});
	}

	@Override
	@NonNull
	public Location getCurrentLocation() {
		// Without a container or a current reader the method returns null, despite the @NonNull
		// annotation.
		Reader reader = _container != null ? _container.getCurrentReader() : null;
		if (reader != null) {
			_container.getReflowController();
			// Both reflow reader types throw, so only the other reader types reach the engine's
			// probable location.
			if (Constants.ReaderType.isReaderType(reader.getType(), Constants.ReaderType.ReaderTypeReflowHTML)) {
				throw new UnsupportedOperationException("Sorry, can't get the location in reflow, yet.");
			} else if (Constants.ReaderType.isReaderType(reader.getType(), Constants.ReaderType.ReaderTypeReflowNextgen)) {
				throw new UnsupportedOperationException("Sorry, can't get the location in reflow, yet.");
			}

			return LocationUtils.fromReaderLocation(getEngine().getProbableCurrentLocation());
		} else {
			return null;
		}
	}

	@Override
	@NonNull
	public List<Location> getCurrentLocations() {
		// These are the locations the engine last dispatched, not freshly computed ones. A null
		// list yields an empty result.
		List<PagePositionLocation> locations = getEngine().getLastDispatchedVisibleLocations();
		List<Location> res = new ArrayList<Location>();
		if (locations != null) {
			for (PagePositionLocation location : locations) {
				res.add(LocationUtils.fromReaderLocation(location));
			}
		}
		return res;
	}

	@Override
	public void goTo(@NonNull Location location, boolean animated) {
		_container.goToLocation(LocationUtils.toReaderLocation(location), animated);
	}

	@Override
	public void goTo(@NonNull Location location, boolean animated, Point pagePosition) {
		_container.goToLocation(LocationUtils.toReaderLocation(location), animated, pagePosition);
	}

	@Override
	public void goToNextArticle() {
		// getEngine refreshes the field, so after this check _engine can be used directly. The
		// same pattern is used by the three methods below.
		if (getEngine() != null) {
			_engine.goToNextArticle();
		}
	}

	@Override
	public void goToNextPage() {
		if (getEngine() != null) {
			_engine.goToNextPage();
		}
	}

	@Override
	public void goToPreviousArticle() {
		if (getEngine() != null) {
			_engine.goToPreviousArticle();
		}
	}

	@Override
	public void goToPreviousPage() {
		if (getEngine() != null) {
			_engine.goToPreviousPage();
		}
	}

	@Override
	public void onPageVisible(@NonNull List<PagePositionLocation> pageLocationList, @NonNull AVEDocument currentDocument) {
		// The list is pre-sized to the input, and the page order is kept.
		List<Location> locations = new ArrayList<Location>(pageLocationList.size());
		for (PagePositionLocation pageLocation : pageLocationList) {
			locations.add(LocationUtils.fromReaderLocation(pageLocation));
		}
		dispatchNewLocations(locations);
	}

	@Override
	public void onReaderContextFinish() {
		// Stop listening to page visible event.
		DispatchListenersManager.getInstance().removeListener(OnPageVisibleListener.class, this);
		// Both registrations from the constructor are undone here, so no page or gesture events
		// reach this instance afterwards.
		_container.removeGesture(_navigatorGesture);
	}

	protected void performOnDoubleTap(MotionEvent motionEvent) {
		// The copy-on-write list lets a listener remove itself inside its callback without
		// breaking this loop. The same holds for the three methods below.
		for (GestureListener listener : _gestureListeners) {
			listener.onDoubleTap(motionEvent);
		}
	}

	protected void performOnLongPress(MotionEvent motionEvent) {
		for (GestureListener listener : _gestureListeners) {
			listener.onLongPress(motionEvent);
		}
	}

	protected void performOnSingleTapConfirmed(MotionEvent motionEvent) {
		for (GestureListener listener : _gestureListeners) {
			listener.onSingleTapConfirmed(motionEvent);
		}
	}

	protected void performOnSingleTapUp(MotionEvent motionEvent) {
		for (GestureListener listener : _gestureListeners) {
			listener.onSingleTapUp(motionEvent);
		}
	}

	@Override
	public void removeGestureListener(@NonNull final GestureListener gestureListener) {
		_gestureListeners.remove(gestureListener);
	}

	@Override
	public void removeNavigationListener(@NonNull NavigationListener listener) {
		_listeners.remove(listener);
	}
}
