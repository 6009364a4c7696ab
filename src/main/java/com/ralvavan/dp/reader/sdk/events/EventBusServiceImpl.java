package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.AnnotationService;
import com.ralvavan.dp.reader.sdk.ClippingService;
import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.NavigatorService;
import com.ralvavan.dp.reader.sdk.ReaderManagerService;
import com.ralvavan.dp.reader.sdk.SearchService;
import com.ralvavan.dp.reader.sdk.TableOfContentsService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.datetime.DateTimeUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turns the callbacks of the reader services into bus events. It registers itself on those
 * services in the constructor and unregisters in onReaderContextFinish, so both places must list
 * the same services.
 */
public class EventBusServiceImpl implements EventBusService, AnnotationService.AnnotationListener,
        SearchService.SearchListener, ClippingService.ClippingListener , NavigatorService.NavigationListener,
        ReaderManagerService.ReaderSwitchListener, UserInterfaceService.InteractivityListener {

    AVEReaderContext _container = null;
    NavigatorService _navigator = null;

    public EventBusServiceImpl(AVEReaderContext readerContext) {
        _container = readerContext;

        // This listener is added before the configured ones, and dispatch goes through listeners
        // in insertion order, so the logcat line comes before the other listeners see the event.
        if(ReaderEngineConstants.DEBUG_MODE) {
            //if we are in debug mode,add a simple listener that prints the events to logcat
            addListener(new BusListener() {
                @Override
                public void onBusEvent(@NonNull AVEReaderContext readerContext, @NonNull ReaderEvent event) {
                    Log.d("BUSEVENTS", "Got event: " + event);
                }
            });
        }

        // Each entry is loaded by name and needs a public no-arg constructor, since getConstructor
        // only finds public ones. An entry that can't be found, isn't a BusListener or throws
        // while being built is logged and skipped, and the other entries still load.
        String[] listenerClasses = _container.getResources().getStringArray(R.array.event_bus_listener_classes);
        for(String className : listenerClasses) {
            try {
                Class listenerClass =  Class.forName(className);
                //it must be an empty-constructor only class, we can't pass parameters this way
                BusListener listener = (BusListener) listenerClass.getConstructor().newInstance();
                addListener(listener);
            }
            catch(Exception ex) {
                Log.e("EventBusServiceImpl", "Couldn't used the specified BusInterface (" + className + ")");
                ex.printStackTrace();
            }
        }

        // dispatchWithLocation reads the current location from this field. If it is null, every
        // event sent that way fails inside its catch and is not delivered.
        _navigator = (NavigatorService) readerContext.getReaderService(0);
        if(_navigator != null) _navigator.addNavigationListener(this);

        AnnotationService annotationService = (AnnotationService) readerContext.getReaderService(7);
        if(annotationService != null) annotationService.addListener(this);

        ClippingService clippingService = (ClippingService) readerContext.getReaderService(4);
        if(clippingService != null) clippingService.addListener(this);

        SearchService searchService = (SearchService) readerContext.getReaderService(2);
        if(searchService != null) searchService.addGlobalSearchListener(this);

        NavigatorService navigatorService = (NavigatorService) readerContext.getReaderService(0);
        if(navigatorService != null) navigatorService.addNavigationListener(this);

        ReaderManagerService readerManagerService = (ReaderManagerService) readerContext.getReaderService(1);
        if(readerManagerService != null) readerManagerService.addReaderSwitchListener(this);

        UserInterfaceService userInterfaceService = (UserInterfaceService) readerContext.getReaderService(9);
        if(userInterfaceService != null) userInterfaceService.addInteractivityListener(this);
    }

    /**
     * Builds the exact parameter types for getDeclaredConstructor from the runtime classes of the
     * values. Instances of the three classes below are widened to those declared types so that
     * subclasses still match. Every other value must match the declared type exactly. Primitives
     * arrive autoboxed, so event constructors must declare Integer, Long, Boolean or Float rather
     * than int, long, boolean or float. A null value throws NullPointerException here, and
     * dispatch catches it.
     */
    private static Constructor<? extends ReaderEventImpl> getConstructorForEvent(Class<? extends ReaderEventImpl> eventClass, Object ...params) throws NoSuchMethodException {

        Class[] constructorClasses = new Class[params.length];

        Class[] objectCases = new Class[]{
                Location.class, LayoutElementDescription.class,
                AveActionDescription.class
        };

        for (int i = 0; i < constructorClasses.length; ++i) {
            constructorClasses[i] = params[i].getClass();
            for (int j=0; j < objectCases.length; ++j) {
                Class validCase = objectCases[j];

                // The first matching case wins, so a value that is an instance of several of these
                // classes takes the earliest one in the array.
                if (validCase.isInstance(params[i])) {
                    constructorClasses[i] = validCase;
                    break;
                }
            }
        }

        Constructor<? extends ReaderEventImpl> constructorForParams = eventClass.getDeclaredConstructor(constructorClasses);
        return constructorForParams;
    }

    /**
     * Returns the constructor for an event with an specific event type.
     * The constructor is chosen from the event class and the classes of the parameter values.
     * @param type the type of the event
     * @param params the parameter values
     * @return the constructor of the specific ReaderEventImpl subclass
     * @throws NoSuchMethodException if the type is unknown or no matching constructor exists
     */
    private static Constructor<? extends ReaderEventImpl> getContructorForEventType(int type, Object ...params) throws NoSuchMethodException {
        //with the type and the values of the params, we can find the specific class and the contructor
        Class eventClass = null;

        // Adding an event type needs a case here, a case in getTextForEventType and a constructor
        // whose parameters match the values passed to dispatch.
        switch (type) {
            //reader
            case 1001:
                eventClass = ReaderLaunchedEventImpl.class;
                break;
            case 1002:
                eventClass = EngineSwitchedEventImpl.class;
                break;
            case 1003:
                eventClass = ReaderFinishingEventImpl.class;
                break;
            //annotation
            case 1012:
                eventClass = AnnotationCreatedEventImpl.class;
                break;
            case 1013:
                eventClass = AnnotationDeletedEventImpl.class;
                break;
            case 1014:
                eventClass = AnnotationUpdatedEventImpl.class;
                break;
            case 1011:
                eventClass = AnnotationToggledEventImpl.class;
                break;
            case 1015:
                eventClass = AnnotationJumpingEventImpl.class;
                break;
            //clipping
            case 1021:
                eventClass = ClippingCreatedEventImpl.class;
                break;
            case 1022:
                eventClass = ClippingDeletedEventImpl.class;
                break;
            //ui
            case 1031:
                eventClass = MenuItemClickedEventImpl.class;
                break;
            case 1032:
                eventClass = SearchedEventImpl.class;
                break;
            case 1033:
                eventClass = TocJumpingEventImpl.class;
                break;
            case 1034:
                eventClass = BrowseBarJumpingEventImpl.class;
                break;
            case 1035:
                eventClass = FeatureStateChangedEventImpl.class;
                break;
            //layoutElements
            case 1053:
                eventClass = LEIndexChangedEventImpl.class;
                break;
            case 1054:
                eventClass = LEVisibilityChangedEventImpl.class;
                break;
            case 1052:
                eventClass = LEUserGestureDetectedEventImpl.class;
                break;
            case 1051:
                eventClass = LEFullscreenedEventImpl.class;
                break;
            case 1055:
                eventClass = AveActionEventImpl.class;
                break;
            //media
            case 1061:
                eventClass = LEMediaStartedEventImpl.class;
                break;
            case 1063:
                eventClass = LEMediaStoppedEventImpl.class;
                break;
            case 1062:
                eventClass = LEMediaPausedEventImpl.class;
                break;
            //basic navigation, loop through pages, tocs, annnotations, layout elements...
            case 1041:
                eventClass = LocationChangingEventImpl.class;
                break;

            default:
                // Reporting an unknown type as NoSuchMethodException lets dispatch log it the same
                // way as a signature mismatch.
                throw new NoSuchMethodException("Unknown event type" + type);
        }

        //this will throw a NoSuchMethodException if we failed
        return getConstructorForEvent(eventClass, params);
    }

    /**
     * dumpDebugMap, and with it toString, calls this for every event. A type that has no case here
     * makes printing that event throw.
     */
    static String getTextForEventType(int type) {
        switch (type) {
            //reader
            case 1001: return "ReaderLaunched";
            case 1002: return "EngineSwitching";
            case 1003: return "ReaderFinishing";
            //annotation
            case 1012: return "AnnotationCreated";
            case 1013: return "AnnotationDeleted";
            case 1014: return "AnnotationUpdated";
            case 1011: return "AnnotationToggled";
            case 1015: return "AnnotationJumping";
            //clipping
            case 1021: return "ClippingCreated";
            case 1022: return "ClippingDeleted";
            //ui
            case 1031: return "MenuItemClicked";
            case 1032: return "Searched";
            case 1033: return "TocJumping";
            case 1034: return "BrowseJumping";
            case 1035: return "FeatureStateChanged";
            //layoutElements
            case 1053: return "IndexChanged";
            case 1054: return "VisibilityChanged";
            case 1052:  return "GestureDetected";
            case 1051:  return "Fullscreened";
            case 1055:  return "AveActionExecuted";
            //media
            case 1061:  return "LEStarted";
            case 1063:  return "LEStopped";
            case 1062:  return "LEPaused";
            //basic navigation, loop through pages, tocs, annnotations, layout elements...
            case 1041:
                return "LocationChanging";
            default: throw new RuntimeException("Unknown event type" + type);
        }
    }

    /**
     * Duplicates are kept, so a listener added twice gets every event twice, and remove takes out
     * one copy. Listeners must not add or remove listeners from inside onBusEvent, because the
     * iteration in dispatch would then fail.
     */
    Collection<BusListener> _listeners = new ArrayList<>(); //the listeners receiving every dispatched event

    @Override
    public void addListener(@NonNull BusListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull BusListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Dispatch a new event.. simply calls the listeners with the value with the
     * proper parameters.
     * @param eventType the type of the event
     * @param params the parameters that will be passed to the listeners
     */
    @Override
    public void dispatch(int eventType, Object... params) {
        try {
            // The same params array is used both to find the constructor and to build the event,
            // so their order must match the constructor. An exception from the constructor or from
            // any listener ends this dispatch, and the remaining listeners are skipped.
            Constructor<? extends ReaderEventImpl> constructor = getContructorForEventType(eventType, params);
            ReaderEvent event = constructor.newInstance(params);
            //the listeners will need to explicitly cast it to the proper type
            for(BusListener listener : _listeners) {
                listener.onBusEvent(_container, event);
            }
        }
        catch(NoSuchMethodException e) {
            Log.d("EventBus", "Coudln't find the specified constructor, did you change the signature of a ReaderEvent without refactoring it's notifies?");
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches a new event but adds the current location as the first parameter.
     * @param eventType the type of the event
     * @param params the parameters that will be passed to the listeners
     */
    public void dispatchWithLocation(int eventType, Object ...params) {
        try {
            // Prepends the current location. For example, dispatchWithLocation(1035, 5, true)
            // becomes dispatch(1035, loc, 5, true), which matches
            // FeatureStateChangedEventImpl(Location, Integer, Boolean).
            Object[] completeParams = new Object[params.length + 1];
            //fill it with the current location
            completeParams[0] = _navigator.getCurrentLocation();
            System.arraycopy(params, 0, completeParams, 1, params.length);

            // Seeding the last location here gives onNewLocations a starting point, so its next
            // change can produce a location-changing event with a measured elapsed time.
            if(_lastLocation == null) {
                //no location recorded yet, take the current one
                _lastLocation = (Location) completeParams[0];
                _lastLocationsTimestamp = DateTimeUtils.getUTCTime();
            }

            dispatch(eventType, completeParams);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMenuItemClicked(int itemCode) {
        dispatchWithLocation(1031, itemCode);
    }

    @Override
    public void onSearchDone(@NonNull SearchService.SearchEngine searchEngine, @NonNull String key, @Nullable List<SearchService.SearchResult> results) {
        // Search keys of three characters or fewer send no event. Null results are reported as a
        // count of 0.
        if (key.length() > 3)
            dispatchWithLocation(1032, key, results!= null ? results.size() : 0);
    }

    @Override
    public void onNewLocations(@NonNull List<Location> locations, boolean userInitiated) {
        // An empty list sends and records nothing. Until a last location exists, a call only
        // records the first location. After that, a list that contains the last location sends
        // nothing and keeps the old timestamp, so the elapsed time keeps growing while the
        // reader stays put.
        if(locations.isEmpty()) {
            return;
        }
        if(_lastLocation != null) {
            //if the last location is one of the given ones, there's nothing to dispatch
            if(isLastDispatched(locations)) {
                return;
            }
            else {
                //the last location isn't one of the ones we got, dispatch
                long elapsedTime = DateTimeUtils.getUTCTime() - _lastLocationsTimestamp;
                // The arguments follow LocationChangingEventImpl(Location, Location, Long,
                // Boolean). For example, if the last location was recorded at 10,000 ms and the
                // new one comes at 25,000 ms, the elapsed value is 15,000.
                dispatch(1041, _lastLocation, locations.get(0), elapsedTime, Boolean.FALSE);
            }
        }
        _lastLocation = locations.get(0);
        _lastLocationsTimestamp = DateTimeUtils.getUTCTime();
    }

    /**
     * With several locations, a match with any one of them counts, which covers a view that shows
     * more than one location. A single location must be equal to the last one, and an empty list
     * never matches.
     */
    private boolean isLastDispatched(List<Location> inLocations) {
        if(inLocations.size() > 1) {
            for(Location location : inLocations) {
                if(location.equals(_lastLocation)) {
                    return true;
                }
            }
            return false;
        }
        else //only one, just check it's the same
            return !inLocations.isEmpty() && inLocations.get(0).equals(_lastLocation);
    }

    @Override
    public void onBrowserJump(Location targetLocation) {
        dispatchWithLocation(1034, targetLocation);
    }

    @Override
    public void onTocJump(TableOfContentsService.TableOfContentItem tocItem, Location targetLocation) {
        dispatchWithLocation(1033, tocItem, targetLocation);
    }

    private Location _lastLocation;
    private long _lastLocationsTimestamp;
    //for location changes

    //called when an annotation status has changed
    @Override
    public void onAnnotationCreated(@NonNull AnnotationService.Annotation annotation) {
        dispatchWithLocation(1012, annotation.getType());
    }

    @Override
    public void onAnnotationDeleted(@NonNull AnnotationService.Annotation annotation) {
        dispatchWithLocation(1013, annotation.getType());
    }

    @Override
    public void onAnnotationUpdated(@NonNull AnnotationService.Annotation annotation) {
        dispatchWithLocation(1014, annotation.getType());
    }

    @Override
    public void onAnnotationJump(AnnotationService.Annotation annotation, Location location) {
        dispatchWithLocation(1015, annotation.getType(), location);
    }

    @Override
    public void onAnnotationsLoaded(@NonNull Collection<AnnotationService.Annotation> newAnnotations) {
        //no event for this one
    }

    @Override
    public void onClippingCreated(@NonNull ClippingService.Clipping clipping) {
        dispatchWithLocation(1021, clipping.getRelativeBounds());
    }

    @Override
    public void onClippingDeleted(@NonNull ClippingService.Clipping clipping) {
        dispatchWithLocation(1022);
    }

    @Override
    public void onClippingUpdated(@NonNull ClippingService.Clipping clipping) {
        //not interested
    }

    /**
     * This starts at construction, so the first reader switch reports the time since this bus was
     * created.
     */
    private long _lastReaderTimestamp = DateTimeUtils.getUTCTime();

    @Override
    public void onReaderSwitch(@NonNull Location oldLocation, @NonNull Location newLocation) {
        // An event is sent only when the reader ID actually changes. A null old ID sends nothing
        // and leaves the timestamp unchanged.
        if(oldLocation.getReaderID() != null && !oldLocation.getReaderID().equals(newLocation.getReaderID())) {
            long currentTime = DateTimeUtils.getUTCTime();
            // The duration is the time spent in the previous reader. For example, switching at
            // 90,000 ms after the last switch at 30,000 ms reports 60,000.
            dispatch(1002, oldLocation, newLocation, currentTime - _lastReaderTimestamp);
            _lastReaderTimestamp = currentTime;
        }
    }

    @Override
    public void onAnnotationsToggled(boolean enabled) {
        dispatchWithLocation(1011, enabled);
    }

    @Override
    public void onFeatureStateChanged(int menuFeatureCode, boolean enabled) {
        dispatchWithLocation(1035, menuFeatureCode, enabled);
    }

    @Override
    public void onReaderContextFinish() {
        // Listeners are cleared first, so a callback that arrives while the services are being
        // unregistered reaches no one.
        _listeners.clear();

        AnnotationService annotationService = (AnnotationService) _container.getReaderService(7);
        if(annotationService != null) annotationService.removeListener(this);

        ClippingService clippingService = (ClippingService) _container.getReaderService(4);
        if(clippingService != null) clippingService.removeListener(this);

        SearchService searchService = (SearchService) _container.getReaderService(2);
        if(searchService != null) searchService.removeGlobalSearchListener(this);

        NavigatorService navigatorService = (NavigatorService) _container.getReaderService(0);
        if(navigatorService != null) navigatorService.removeNavigationListener(this);

        ReaderManagerService readerManagerService = (ReaderManagerService) _container.getReaderService(1);
        if(readerManagerService != null) readerManagerService.removeReaderSwitchListener(this);

        UserInterfaceService userInterfaceService = (UserInterfaceService) _container.getReaderService(9);
        if(userInterfaceService != null) userInterfaceService.removeInteractivityListener(this);
    }


}
