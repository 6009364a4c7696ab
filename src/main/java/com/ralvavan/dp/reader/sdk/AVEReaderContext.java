package com.ralvavan.dp.reader.sdk;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.sdk.events.EventBusServiceImpl;

public class AVEReaderContext extends AppCompatActivity {

    /**
     * Service that can be used to navigate.
     */
    public static final int SERVICE_NAVIGATOR = 0;
    /**
     * Service that can be used to get some infos on the opened publication.
     */
    public static final int SERVICE_READER_MANAGER = 1;
    /**
     * Search service.
     */
    public static final int SERVICE_SEARCH = 2;
    /**
     * Table of content service.
     */
    public static final int SERVICE_TOC = 3;
    /**
     * Clipping service. Currently unusable because not yet implemented.
     */
    public static final int SERVICE_CLIPPING = 4;
    /**
     * Share service.
     */
    public static final int SERVICE_SHARE = 5;
    /**
     * Event bus service.
     */
    public static final int SERVICE_EVENT_BUS = 6;
    /**
     * Annotation service.
     */
    public static final int SERVICE_ANNOTATION = 7;
    /**
     * Document service.
     */
    public static final int SERVICE_DOCUMENT = 8;
    /**
     * User interface service.
     */
    public static final int SERVICE_UI = 9;
    /**
     * Service for reading motion.
     */
    public static final int SERVICE_READING_MOTION = 10;
    /**
     * Memory service.
     */
    public static final int SERVICE_MEMORY = 11;
    /**
     * Map containing already instanciated service instances.
     */
    final SparseArray<Service> _instances = new SparseArray<>();

    public AVEReaderContext() {
        super();
    }

    /**
     * Returns instance of an existing {@link Service}.
     *
     * @param serviceCode Code of the requested service.
     * @return The service instance when created, null otherwise.
     */
    public Service getReaderService(int serviceCode) {
        // Only non-null services are stored. An unknown or failed code is retried on every call
        // rather than cached as absent.
        int index = _instances.indexOfKey(serviceCode);

        if (index >= 0) {
            // reuse instanciated service
            return _instances.valueAt(index);
        } else {
            // create new service
            Service newService = newServiceInstance(serviceCode);
            if (newService != null) {
                // append is cheapest when keys arrive in increasing order but still accepts any
                // order.
                _instances.append(serviceCode, newService);
            }
            return newService;
        }
    }

    /**
     * Instanciate a new service based on it's code.
     *
     * @param serviceCode Code of service to instanciate.
     * @return Newly created service whose type matches `serviceCode`, or null if service not found.
     */
    private Service newServiceInstance(int serviceCode) {
        ReaderActivity activity;

        // Every implementation takes a ReaderActivity. This check sits outside the try, so the
        // IllegalStateException reaches the caller instead of becoming null.
        if (this instanceof ReaderActivity) {
            activity = (ReaderActivity) (this);
        } else {
            throw new IllegalStateException("AVEReaderContext should be a ReaderActivity");
        }

        try {
            switch (serviceCode) {
                case SERVICE_ANNOTATION:
                    return new AnnotationServiceImpl(activity);
                case SERVICE_DOCUMENT:
                    return new DocumentServiceImpl(activity);
                case SERVICE_EVENT_BUS:
                    return new EventBusServiceImpl(activity);
                case SERVICE_NAVIGATOR:
                    return new NavigatorServiceImpl(activity);
                case SERVICE_READER_MANAGER:
                    return new ReaderManagerServiceImpl(activity);
                case SERVICE_SEARCH:
                    return new SearchServiceImpl(activity);
                case SERVICE_TOC:
                    return new TableOfContentsServiceImpl(activity);
                case SERVICE_UI:
                    return new UserInterfaceServiceImpl(activity);
                case SERVICE_MEMORY:
                    return new MemoryServiceImpl(activity);
            }
        } catch (Exception e) {
            Log.e(AVEReaderContext.class.getSimpleName(), "Couldn't initialize service code: " + serviceCode + ", stack trace:");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Closes all services.
     */
    protected void servicesNotifyFinish() {
        // Every stored service is non-null, because getReaderService never caches null.
        for (int itr = 0, count = _instances.size(); itr < count; itr++) {
            _instances.valueAt(itr).onReaderContextFinish();
        }

        // Clearing means a later getReaderService call builds fresh instances instead of returning
        // finished ones.
        _instances.clear();
    }
}
