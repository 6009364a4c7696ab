/*
 * STAND-IN for the Google Play in-app billing manager (the GOOGLE profile of InAppManagerFactory),
 * whose billing service can't be had here. It answers unpaid: no purchase is ever paid, no item
 * has store data and there is no transaction to restore.
 */
package com.ralvavan.store.inapp.google;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleInAppBillManager implements InAppManager
{
	/** Error code of a purchase the billing service did not take */
	public static final int BILLING_UNAVAILABLE = 6;

	private final Handler _handler = new Handler(Looper.getMainLooper());

	public GoogleInAppBillManager(Context context)
	{
	}

	@Override
	public void requestInAppBillingSupported(final InAppBillingSupportedListener listener)
	{
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onInAppBillingSupported(GoogleInAppBillManager.this, true, false);
			}
		});
	}

	@Override
	public void requestPurchase(String sku, InAppItemType itemType, Map<String, String> developerPayload, final InAppBillingPurchaseListener listener)
	{
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onInAppPurchaseError(BILLING_UNAVAILABLE, "In-app billing is not available: the purchase was not paid", false);
			}
		});
	}

	@Override
	public void requestItemData(List<String> skuList, InAppBillingItemDatasListener listener)
	{
		listener.onItemDataReceived(null);
	}

	@Override
	public void requestRestoreTransactions(final InAppBillingRestoreListener listener)
	{
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onTransactionsRestored(new ArrayList<TransactionData>());
			}
		});
	}

	@Override
	public boolean isItemDataSupported()
	{
		return false;
	}

	@Override
	public boolean isRestoreTransactionsEnabled()
	{
		return true;
	}

	@Override
	public InAppManagerFactory.InAppStoreProfile getInAppStoreProfile()
	{
		return InAppManagerFactory.InAppStoreProfile.GOOGLE;
	}
}
