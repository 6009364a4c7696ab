/*
 * Loads a store model, and the list of locales it exists in, through the store model coordinator
 * taken from the application singleton. It keeps the last store model key in shared preferences
 * under store_model_shared_preferences_key. When no key is given, the stored key is used for the
 * first lookup, and the key of each model retrieved is saved back. loadStoreModel reads from the
 * coordinator, strips hidden elements and reports the model. It then asks the coordinator to
 * request the model if that has not been done yet, reusing the same listener. loadStoreModelList
 * either requests the localized list or reads it, and falls back to a read once when a request
 * fails for lack of connection or session.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.StoreKitSharedPreferences;
import com.ralvavan.storekit.controller.interfaces.StoreModelControllerInterface;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.listener.StoreModelCoordinatorListener;
import com.ralvavan.storekit.service.interfaces.StoreModelCoordinatorInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of the StoreModelControllerInterface.
 */
public class StoreModelControllerImpl implements StoreModelControllerInterface {

    private Context _context;
    private StoreModelCoordinatorInterface _storeModelCoordinator;

    public StoreModelControllerImpl(Context context) {
        _context = context;
        _storeModelCoordinator = StoreKitApplication.getInstance().getStoreModelCoordinator();
    }

    @Override
    public void loadStoreModel(@Nullable String storeModelKey, @Nullable StoreModelListener listener) {
        // Delegates with the device's default locale.
        loadStoreModel(storeModelKey, Locale.getDefault(), listener);
    }

    @Override
    public void loadStoreModel(final String storeModelKey, final Locale storeModelLocale, final StoreModelListener listener) {
        String smKey = storeModelKey;
        if (TextUtils.isEmpty(storeModelKey)) {
            // An empty or null key falls back to the saved key, or to "" if none was saved. Only
            // the first coordinator lookup uses smKey; the already-requested check and the request
            // below use the caller's storeModelKey as given.
            smKey = StoreKitSharedPreferences.getStringPref(_context, "store_model_shared_preferences_key", "");
        }

        StoreModelCoordinatorListener coordinatorListener = new StoreModelCoordinatorListener() {
            // This flag is true only on the first callback and is set false at the end of every
            // callback. The first answer is therefore reported as from cache, and any later answer
            // through this listener is not.
            private boolean _fromCache = true;

            @Override
            public void onStoreModelRetrieved(StoreModel storeModel, ConnectionError connectionError) {
                // Only when the caller gave no key does the retrieved model's key become the
                // remembered default for later empty-key calls.
                if (TextUtils.isEmpty(storeModelKey) && storeModel != null) {
                    StoreKitSharedPreferences.setStringPref(_context, "store_model_shared_preferences_key", storeModel.getKey());
                }

                if (storeModel != null) {
                    // Removing elements that are hidden.
                    List<StoreElementInterface> storeElements = storeModel.getStoreElementsInterface();
                    if (storeElements != null && !storeElements.isEmpty()) {
                        // Removal goes through the iterator, so elements can be dropped while the
                        // list is being walked without a ConcurrentModificationException.
                        Iterator<StoreElementInterface> storeElementIterator = storeElements.iterator();
                        while (storeElementIterator.hasNext()) {
                            StoreElementInterface storeElement = storeElementIterator.next();
                            // Null entries are kept; only non-null elements that report isHidden
                            // are removed.
                            if (storeElement != null && storeElement.isHidden()) {
                                storeElementIterator.remove();
                            }
                        }
                    }
                }

                if (listener != null) {
                    // A missing model counts as an error only when the connection error is not a
                    // success; a null model with a success error falls through to the else branch.
                    if (storeModel == null && !ConnectionError.isSuccess(connectionError)) {
                        listener.onError(connectionError);
                    } else {
                        // For example, a first call with nothing cached and no prior request
                        // reports nothing and issues a request. When that request answers through
                        // this listener and the coordinator reports the key as requested, the
                        // model is reported with fromCache false and no new request is made.
                        boolean storeModelAlreadyRequested = _storeModelCoordinator.hasStoreModelWithKeyAlreadyBeenRequested(storeModelKey, storeModelLocale);
                        // A null model is reported only after a request has already been made, so
                        // an empty first read stays silent while the request is issued.
                        if (storeModel != null || storeModelAlreadyRequested) {
                            listener.storeModelLoaded(storeModel, _fromCache, connectionError);
                        }
                        if (!storeModelAlreadyRequested) {
                            // Passes this same listener, so the coordinator's answer comes back
                            // into this method with _fromCache already false.
                            _storeModelCoordinator.requestStoreModelWithKeyAndLocale(storeModelKey, storeModelLocale, this);
                        }
                    }
                }
                _fromCache = false;
            }

            @Override
            public void onStoreModelPersisted(StoreModel storePersisted, ConnectionError connectionError) {
            }

            @Override
            public void onStoreModelListRetrieved(List<StoreModel> localizedStoreModelList, ConnectionError connectionError) {
            }

            @Override
            public void onStoreModelListPersisted(List<StoreModel> localizedStoreModelList, ConnectionError connectionError) {
            }
        };
        // Starts the chain with the resolved key smKey and the given locale.
        _storeModelCoordinator.getStoreModelWithKeyAndLocale(smKey, storeModelLocale, true, coordinatorListener);
    }

    @Override
    public void loadStoreModelList(String storeModelKey, final LocalizationListener listener) {
        String smKey = storeModelKey;
        if (TextUtils.isEmpty(storeModelKey)) {
            smKey = StoreKitSharedPreferences.getStringPref(_context, "store_model_shared_preferences_key", "");
        }

        // A final copy of the resolved key, so the anonymous listener can reuse it in its fallback
        // read.
        final String prefSMKey = smKey;

        StoreModelCoordinatorListener coordinatorListener = new StoreModelCoordinatorListener() {

            // Lets the connection-or-session fallback read run at most once per call; it is also
            // cleared after any successful answer.
            private boolean _needToBeNotified = true;

            @Override
            public void onStoreModelRetrieved(StoreModel storeModel, ConnectionError connectionError) {
            }

            @Override
            public void onStoreModelListRetrieved(List<StoreModel> localizedStoreModelList, ConnectionError connectionError) {
                if (listener != null) {
                    // A null error is treated as success.
                    if (connectionError == null || ConnectionError.isSuccess(connectionError)) {
                        // Received response without error
                        _needToBeNotified = false;

                        List<Locale> locales = new ArrayList<>();
                        if (localizedStoreModelList != null) {
                            for (StoreModel storeModel : localizedStoreModelList) {
                                if (storeModel != null) {
                                    // The locale string is split on '-'. "EN" gives a
                                    // language-only Locale, "EN-us" gives language EN and country
                                    // us, and any part after the second is ignored.
                                    String[] localeString = storeModel.getLocal().split("-");
                                    Locale locale;
                                    if (localeString.length == 1) {
                                        // Only the language is specified (EN for example)
                                        locale = new Locale(localeString[0]);
                                    } else {
                                        // Both language and country are specified (EN-us for example)
                                        locale = new Locale(localeString[0], localeString[1]);
                                    }
                                    locales.add(locale);
                                }
                            }
                        }

                        // Locales are reported in list order with null models skipped; a null list
                        // yields an empty locale list.
                        listener.storeModelListWithKeyLoaded(locales, connectionError);
                    } else {
                        // An error occurred
                        if ((connectionError.getType() == ConnectionError.ConnectionErrorType.NoConnectionError | connectionError.getType() == ConnectionError.ConnectionErrorType.NoSessionError)
                                && _needToBeNotified) {
                            // The error is either NoConnection or NoSessionError
                            _storeModelCoordinator.hasLocalizedStoreModelListAlreadyBeenRequested(storeModelKey);
                            // Cleared before the read, so that if the read also fails with no
                            // connection or session, the callback goes to onError instead of
                            // retrying again.
                            _needToBeNotified = false;
                            // Falls back to reading the list stored under the resolved key,
                            // reusing this listener so the result passes through the same checks.
                            _storeModelCoordinator.getLocalizedStoreModelList(prefSMKey, false, this);
                        } else {
                            // Any other error type, or a second connection or session error,
                            // reaches the listener's onError.
                            listener.onError(connectionError);
                        }
                    }
                }
            }

            @Override
            public void onStoreModelPersisted(StoreModel storePersisted, ConnectionError connectionError) {
            }

            @Override
            public void onStoreModelListPersisted(List<StoreModel> localizedStoreModelList, ConnectionError connectionError) {
            }
        };
        // A request is made only the first time for the caller's key as given. Later calls read
        // the list with smKey, so an empty key is checked and requested as is, while the read uses
        // the saved preference value.
        if (!_storeModelCoordinator.hasLocalizedStoreModelListAlreadyBeenRequested(storeModelKey)) {
            _storeModelCoordinator.requestLocalizedStoreModelList(storeModelKey, coordinatorListener);
        } else {
            _storeModelCoordinator.getLocalizedStoreModelList(smKey, false, coordinatorListener);
        }
    }
}
