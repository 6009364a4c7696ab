/*
 * Fetches SKU details, the store identifier and price, for a list of product ids through a
 * Scheduler job that has a database side and a store side. The database side queries stored Skus
 * by productId. The store side asks InAppManager for item data and turns each non-null entry into
 * a Sku. It reports a BadParameter error when the manager is missing, has no item-data support, or
 * returns null. Both sides end in the job's cacheAndNotify, and results reach the Callback through
 * notifyCB.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SkuModuleImpl implements SkuModuleInterface {

    // ------------- Parameters ------------- //

    private KioskKitController _kkController;

	private InAppManager _inAppManager;

    private SuperDao<Sku, String> _dao;

    // ------------- Task Schedulers ------------- //

	private Scheduler<Callback<List<Sku>>, List<Sku>> _retrieveSkuDetailsScheduler = new Scheduler<Callback<List<Sku>>, List<Sku>>();

    public SkuModuleImpl(Context context, InAppManager inAppManager, SuperDao<Sku, String> dao) {
        // The controller is fetched once here; getCryptedUserId reads account data through it on
        // each request.
        _kkController = KioskKitController.getInstance(context);
		_inAppManager = inAppManager;
        _dao = dao;
    }

    // ----------------- Utils ----------------- //

	private String getTaskId(final Object... params) {
		// Joins the parameters with single spaces into the string used as the scheduler's task id.
		return StringUtils.join(params, " ");
	}

	/**
     * Gets an unique identifier that's not revealing any personal info using the currently connected account if it exists
     *
     * @return the crypted user identifier
     */
    public String getCryptedUserId() {
        return _kkController.getUserData().getAccount().getCryptedMail();
    }

    // ----------------- IAP ----------------- //

	@Override
	public void retrieveSkuList(@NonNull final List<String> productIdList, final int flags, @NonNull final Callback<List<Sku>> callback) {
		// The account's crypted id is part of the task id, so the same product list gives a
		// different task for each account.
		String taskId = getTaskId("retrieveSkuList", productIdList, getCryptedUserId());
		Scheduler<Callback<List<Sku>>, List<Sku>>.Job job = Objects.requireNonNull(this._retrieveSkuDetailsScheduler).new Job(taskId, flags) {

			@Override
			public void runDB(final int flags) {
				// Database side: asks the DAO for Skus by the productId field and the requested
				// ids, and reports NO_ERROR whatever comes back.
				cacheAndNotify(_dao.query("productId", productIdList, null, null), flags, ConnectionError.NO_ERROR);
			}

			@Override
			public void runWS(final int flags) {
				// Without a manager or without item-data support the job still reports once, with
				// null and a BadParameter error.
				if (_inAppManager == null || !_inAppManager.isItemDataSupported()) {
					cacheAndNotify(null, flags, new ConnectionError(
						ConnectionError.ConnectionErrorType.BadParameter,
						"inAppManager not initialized"
					));
					return;
				}

				_inAppManager.requestItemData(productIdList, new InAppManager.InAppBillingItemDatasListener() {
					@Override
					public void onItemDataReceived(List<ItemData> itemDatas) {
						List<Sku> skus;
						int flags_;
						ConnectionError error;
						if (itemDatas != null) {
							skus = new ArrayList<>(itemDatas.size());
							// The outer flags are passed on unchanged in both branches; flags_
							// only lets a single call at the end cover both.
							flags_ = flags;
							error = ConnectionError.NO_ERROR;
							for(ItemData itemData : itemDatas) {
								// Null entries are skipped, so the list can be shorter than
								// itemDatas. An empty itemDatas gives an empty list with NO_ERROR,
								// not an error.
								if (itemData == null) {
									continue;
								}
								// Only the store's SKU id and price are carried into the Sku.
								Sku.Builder sb = new Sku.Builder(itemData.getSku());
								sb.setPrice(itemData.getPrice());
								skus.add(sb.build());
							}
						} else {
							skus = null;
							flags_ = flags;
							error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "No data");
						}
						cacheAndNotify(skus, flags_, error);
					}
				});
			}

			@Override
			public void notifyCB(final Callback<List<Sku>> callback, final List<Sku> infos, final int flags, final @NonNull ConnectionError error) {
				callback.callback(infos, flags, error);
			}

		};

		this._retrieveSkuDetailsScheduler.schedule(taskId, flags, job, callback);
    }


}
