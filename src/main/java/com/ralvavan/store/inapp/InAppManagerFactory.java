package com.ralvavan.store.inapp;

import android.content.Context;

import java.util.ArrayList;

/**
 * This InAppManagerFactory provides an easy way to create the correct
 * InAppManager.
 * 
 */
public class InAppManagerFactory
{
	/**
	 * An empty list allows every profile.
	 */
	private ArrayList<InAppStoreProfile> _allowedStores;
	public InAppManagerFactory()
	{
		_allowedStores = new ArrayList<InAppStoreProfile>();
	}

	/**
	 * Interface definition for a callback to be invoked when the
	 * isBillingSupported has been done
	 */
	public interface OnInAppManagerInitializedListener
	{
		/**
		 * Called when the InApp supported is done
		 * 
		 * @param inAppManager Initialized InApp manager
		 * @param isSubscriptionSupported TRUE if subscription actually works,
		 *            Otherwise False
		 */
		void onInAppManagerInitialized(InAppManager inAppManager, boolean isSubscriptionSupported);
	}

	/**
	 * Enum giving new possible inApp billing to add
	 */
	public enum InAppStoreProfile
	{
		/**
		 * Declaration order is the order in which createInAppManager tries the profiles. UNDEFINED
		 * and NONE have no class path, so they never produce a manager.
		 */
		UNDEFINED(null, "Application Store"),
		GOOGLE("com.ralvavan.store.inapp.google.GoogleInAppBillManager", "Google Play Store"),
		AMAZON("com.ralvavan.store.inapp.amazon.AmazonInAppManager", "Amazon App-Shop"),
		NONE(null, "Application Store");

		private String _managerClassPath;
		private String _displayName;

		/**
		 * @param managerClassPath - The class path to instantiate an
		 * InAppManager
		 * @param displayName - The name of the store to display
		 */
		InAppStoreProfile(String managerClassPath, String displayName)
		{
			this._managerClassPath = managerClassPath;
			this._displayName = displayName;
		}

		public String getDisplayName()
		{
			return _displayName;
		}

		public String getManagerClassPath()
		{
			return _managerClassPath;
		}

		/**
		 * Enum constants are shared process-wide, so this changes the name for every user of the
		 * profile.
		 */
		public void setDisplayName(String _displayName)
		{
			this._displayName = _displayName;
		}

		/**
		 * Changes which class every factory instantiates for this profile from then on.
		 */
		public void setManagerClassPath(String _managerClassPath)
		{
			this._managerClassPath = _managerClassPath;
		}
	}

	/**
	 * This method is used to instantiate the InAppManager chose from the
	 * profile given.
	 * 
	 * @param context The context to initialize the store from.
	 * @param profile profile given.
	 * @return Returns the InApp manager matching with profile
	 */
	private InAppManager instantiateInAppManager(Context context, InAppStoreProfile profile)
	{
		InAppManager manager = null;

		// A missing class, a class with no (Context) constructor, or one that is not an
		// InAppManager is caught here. The stack trace is printed and null is returned.
		try
		{
			if (profile.getManagerClassPath() != null)
			{
				Class<?> clazz;
				clazz = Class.forName(profile.getManagerClassPath());
				manager = (InAppManager) clazz.getDeclaredConstructor(Context.class).newInstance(context);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return manager;
	}
	
	/**
	 * A duplicate add has no effect on selection, because only contains is checked.
	 */
	public void addAllowedStoreProfile(InAppStoreProfile profile){
		_allowedStores.add(profile);
	}

	/**
	 * Create a store.
	 * 
	 * @param context
	 * @param onStoreInitializedListener
	 */
	public void createInAppManager(Context context, final OnInAppManagerInitializedListener onStoreInitializedListener)
	{
		// Each allowed profile that instantiates gets its own billing check. The listener can
		// therefore be called several times, or never when no manager instantiates.
		for (final InAppStoreProfile inAppStoreProfile : InAppStoreProfile.values())
		{
			if (_allowedStores.isEmpty() || _allowedStores.contains(inAppStoreProfile))
			{
				InAppManager inAppManager = instantiateInAppManager(context, inAppStoreProfile);

				if (inAppManager != null)
				{
					inAppManager.requestInAppBillingSupported(new InAppManager.InAppBillingSupportedListener()
					{
						@Override
						public void onInAppBillingSupported(InAppManager inAppManager, boolean inAppBillingSupport,
								boolean subscriptionSupport)
						{
							// Called even when inAppBillingSupport is false, because only
							// subscriptionSupport is passed on.
							if (onStoreInitializedListener != null)
								onStoreInitializedListener.onInAppManagerInitialized(inAppManager, subscriptionSupport);
						}
					});
				}
			}
		}
	}

}
