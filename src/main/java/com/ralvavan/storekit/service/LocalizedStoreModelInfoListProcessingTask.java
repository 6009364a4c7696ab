package com.ralvavan.storekit.service;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTask processing the Listener result.
 */
class LocalizedStoreModelInfoListProcessingTask extends BaseAsyncTask<Void, Void, Void> {

    /**
     * {@link LocalizedStoreModelInfoListProcessingTask} response listener.
     */
    final LocalizedStoreModelInfoListListener responseListener;

    /**
     * The {@link StoreModelInfo} List request response.
     */
    final List storeModelInfoList;

    /**
     * The {@link ConnectionError} linked with this response.
     */
    final ConnectionError error;

    /**
     * List of {@link StoreModel}.
     */
    List<StoreModel> _storeModelList;

    /**
     * Constructor.
     * @param responseListener  linked {@link LocalizedStoreModelInfoListListener}.
     * @param storeModelInfoList   The {@link StoreModelInfo} List request response.
     * @param error     The {@link ConnectionError} linked with this response.
     */
    LocalizedStoreModelInfoListProcessingTask(LocalizedStoreModelInfoListListener responseListener, List storeModelInfoList, ConnectionError error) {
        this.responseListener = responseListener;
        this.storeModelInfoList = storeModelInfoList;
        this.error = error;
    }

    @Override
    protected Void doInBackground(Void... objects) {
        LocalizedStoreModelRequestRunnable request = responseListener.request;

        // The list is rebuilt on every run and is read later by the notify runnable.
        _storeModelList = new ArrayList<>();

        // Store the response in the cache and/or the database.
        List<String> locales = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // Unchecked cast. Every item must be a StoreModelInfo, or a ClassCastException is thrown.
        for (StoreModelInfo storeModelInfo : (List<StoreModelInfo>) storeModelInfoList) {
            StoreModel storeModel = request.coordinator.transformStoreModelInfoToStoreModel(storeModelInfo);
            _storeModelList.add(storeModel);
            ids.add(storeModel.getId());
            // Save the StoreModel if it does not exist yet
            request.coordinator.saveStoreModelSettings(request.taskId, storeModel);
            // The locales are collected so the difference builder can find stored models of this
            // key whose locale is no longer returned.
            locales.add(storeModel.getLocal());
        }
        // Update the StoreModel id cache.
        request.coordinator._idCache.put(request.taskId, ids);

        // Delete the StoreModel from the database if they are not in the list anymore
        request.coordinator._storeKitDaoFactory.getStoreModelDao().getDifferenceBuilder().set(request.storeModelKey, locales);

        // The elements of those stale models are deleted first, while their ids can still be
        // queried. The model rows are removed by the builder afterwards.
        for (StoreModel storeModel : request.coordinator._storeKitDaoFactory.getStoreModelDao().getDifferenceBuilder().queryResult()) {
            request.coordinator.deleteStoreElements(storeModel.getId());
        }
        request.coordinator._storeKitDaoFactory.getStoreModelDao().getDifferenceBuilder().delete();


        // Add request result to the StoreModel requested.
        request.coordinator._storeModelLocalisationRequestedList.add(request.taskId);

        // Notify UI thread with the response.
        SafeHandler.getInstance().createUIHandler().post(new LocalizedStoreModelListNotifyRunnable(this));

        // Unlike the single-model task, listeners are notified only after the database cleanup.
        return null;
    }
}
