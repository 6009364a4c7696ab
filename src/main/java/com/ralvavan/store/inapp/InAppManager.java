package com.ralvavan.store.inapp;

import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.List;
import java.util.Map;

/**
 * An in-app store (billing) of the device. The {@link InAppManagerFactory} creates the one of
 * the allowed {@link InAppManagerFactory.InAppStoreProfile} through its (Context) constructor.
 */
public interface InAppManager
{
	/**
	 * Kind of item sold
	 */
	enum InAppItemType
	{
		/** An item bought once (an issue) */
		inapp,
		/** A subscription */
		subs
	}

	/**
	 * Told whether the store supports in-app billing and subscriptions
	 */
	interface InAppBillingSupportedListener
	{
		void onInAppBillingSupported(InAppManager inAppManager, boolean inAppBillingSupport, boolean subscriptionSupport);
	}

	/**
	 * Follows a purchase request
	 */
	interface InAppBillingPurchaseListener
	{
		void onInAppPurchaseError(int errorCode, String innAppErrorMsg, boolean shouldReconnectInAppStore);

		void onInAppPurchaseValidated(String storeSku, String purchaseSignature);

		/**
		 * @return true if the store validates the purchase itself, false if the listener validates it
		 */
		boolean onRequestShouldBeValidated(PurchaseData purchaseData);
	}

	/**
	 * Receives the transactions to restore
	 */
	interface InAppBillingRestoreListener
	{
		void onTransactionsFailed(int errorCode, String errorMessage);

		void onTransactionsRestored(List<TransactionData> transactionDatas);
	}

	/**
	 * Receives the store data of items
	 */
	interface InAppBillingItemDatasListener
	{
		void onItemDataReceived(List<ItemData> itemDatas);
	}

	void requestInAppBillingSupported(InAppBillingSupportedListener listener);

	void requestPurchase(String sku, InAppItemType itemType, Map<String, String> developerPayload, InAppBillingPurchaseListener listener);

	void requestItemData(List<String> skuList, InAppBillingItemDatasListener listener);

	void requestRestoreTransactions(InAppBillingRestoreListener listener);

	boolean isItemDataSupported();

	boolean isRestoreTransactionsEnabled();

	InAppManagerFactory.InAppStoreProfile getInAppStoreProfile();
}
