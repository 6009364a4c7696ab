/*
 * Keeps one client per renderer service class in a static map; each client binds its service on
 * creation and holds the IPdfRenderer once connected. getPageBitmap calls a connected renderer
 * directly on the caller's thread and reports through the listener. When not connected, it binds
 * again and parks the request: onServiceConnected runs it on a single-thread executor after
 * initializing the service with the key and path, while onServiceDisconnected completes it with a
 * null path. The static key and path set by initialize are shared by every client and are cleared,
 * with all bindings, by releaseInstance.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.util.Collection;
import java.util.HashMap;

/**
 * This class allow to communicate with the renderer service through and AIDL
 * When rendering a page asynchronously we have to take care of service connexion/deconnexion
 */
public class PdfRendererClient {
    /**
     * One client per service class; each entry holds its own binding and is unbound by
     * releaseInstance.
     */
    private static HashMap<Class<?>, PdfRendererClient> _instances = new HashMap<>();
    Context _context;
    /**
     * Static, set by the latest constructor or init call. Each instance binds its own class in
     * bindService.
     */
    private static Class<?> _service;
    private final Class<?> _serviceClass;


    /**
     * Set by initialize and cleared by releaseInstance.
     */
    private static String _key;
    private static String _documentPath;
    IPdfRenderer _renderer = null;
    /**
     * At most one request waits for a connection; getPageBitmap writes it under this instance's
     * monitor, and both connection callbacks take it under the same monitor.
     */
    AsyncRequest _pendingRequest;
    /**
     * Runs a waiting request away from the thread that delivers connection callbacks, which
     * Android uses the main thread for.
     */
    SingleThreadExecutor _renderExecutor = new SingleThreadExecutor();

    ServiceConnection _connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Gives the Stub itself when the service runs in this process, otherwise a Proxy.
            _renderer = IPdfRenderer.Stub.asInterface(service);
            // The service is initialized only when both key and path are non-empty, taken from
            // initialize or else from the factory. A RemoteException is logged and connection
            // handling carries on.
            String key = _key;
            String documentPath = _documentPath;
            if((TextUtils.isEmpty(key) || TextUtils.isEmpty(documentPath)) && InputStreamFactory.getInstance() != null) {
                key = InputStreamFactory.getInstance().getKey();
                documentPath = InputStreamFactory.getInstance().getDocumentPath();
            }
            if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(documentPath)) {
                try {
                    _renderer.initialize(key, documentPath);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            AsyncRequest pending;
            // Taking and clearing under the lock hands a waiting request to exactly one callback.
            synchronized (PdfRendererClient.this) {
                pending = _pendingRequest;
                _pendingRequest = null;
            }
            if (pending != null) {
                new Task<AsyncRequest, Object>(pending) {
                    @Override
                    public Object doInBackground() {
                        // Re-read because a disconnect may clear the renderer before the task
                        // runs; in that case the request is dropped without calling its listener.
                        IPdfRenderer renderer = _renderer;
                        if (renderer != null)
                            _data.process(renderer);

                        return null;
                    }

                    @Override
                    public void postExecute(Object result) { }

                }.executeOnExecutor(_renderExecutor);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            _renderer = null;
            AsyncRequest pending;
            synchronized (PdfRendererClient.this) {
                pending = _pendingRequest;
                _pendingRequest = null;
            }
            if (pending != null) {
                // Completes the waiting request with no renderer, so its listener gets
                // onRendered(null).
                pending.process(null);
            }
        }
    };


    private PdfRendererClient(Context ctx, Class<?> forClass)
    {
        // The application context keeps the binding from being tied to the caller's component.
        _context = ctx.getApplicationContext();
        _service = forClass;
        _serviceClass = forClass;
        bindService();
    }

    private void bindService()
    {
        Intent i = new Intent(_context, _serviceClass);
        _context.bindService(i, _connection, Context.BIND_AUTO_CREATE);
    }

    public static PdfRendererClient getInstance(Context ctx)
    {
        return getInstance(ctx, PdfRendererService.class);
    }

    /**
     * Only the first call for a class creates and binds a client; later calls return that client
     * and ignore ctx.
     */
    public static PdfRendererClient getInstance(Context ctx, Class pdfRendererService)
    {
        PdfRendererClient instance = null;
        if(_instances != null) {
            instance = _instances.get(pdfRendererService);
            if(instance == null) {
                instance = new PdfRendererClient(ctx, pdfRendererService);
                _instances.put(pdfRendererService, instance);
            }
        }
        return instance;
    }

    public static void init(Class<?> forClass) {
        _service = forClass;
    }

    /**
     * Read only in onServiceConnected, so new values reach the service on the next connection, not
     * on one already open.
     */
    public static void initialize(String key, String documentPath) {
        _key = key;
        _documentPath = documentPath;
    }

    /**
     * Unbinds each client and empties the map, so the next getInstance binds afresh; key and path
     * are cleared too.
     */
    public static void releaseInstance()
    {
        if(_instances != null) {
            Collection<PdfRendererClient> ppp = _instances.values();
            for (PdfRendererClient pdfRendererClient : ppp) {
                pdfRendererClient.releaseService();
            }
            _instances.clear();
        }
        _key = null;
        _documentPath = null;
    }

    private void releaseService()
    {
        _context.unbindService(_connection);
    }

    public synchronized void getPageBitmap(final String path, final String outputPath, final int pageIndex, final int width, final int height, final RendererListener listener) {
        // A new call replaces any waiting request, and that request's listener then gets no
        // callback.
        _pendingRequest = null;

        IPdfRenderer currentRenderer = _renderer;
        if (currentRenderer != null) {
            try {
                // Blocks the calling thread until the service returns; onRendered gets outputPath
                // whenever no RemoteException comes back.
                currentRenderer.getPageBitmap(path, outputPath, pageIndex, width, height);
                listener.onRendered(outputPath);
            } catch (RemoteException e) {
                e.printStackTrace();
                listener.onException(e);
            }
        }
        else {
            bindService();
            // Example: a call made while unbound stores this request; when the connection arrives
            // it runs on _renderExecutor and reports outputPath, but if the service disconnects
            // first it reports null.
            _pendingRequest = new AsyncRequest() {
                @Override
                public void process(IPdfRenderer renderer) {
                    if (renderer == null) {
                        listener.onRendered((String)null);
                    }
                    else {
                        try
                        {
                            renderer.getPageBitmap(path, outputPath, pageIndex, width, height);
                            listener.onRendered(outputPath);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            listener.onException(e);
                        }
                    }
                }
            };

        }
    }

    interface AsyncRequest {
        void process(IPdfRenderer renderer);
    }
}
