package com.ralvavan.utils.share;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

/**
 * Factory for create on demand service.
 * 
 */
public class ShareServiceFactory
{

	/**
	 * 
	 * Contains constants for share service. Contains definition for package name, class path and display name.
	 * 
	 */
	public static enum ShareServiceEnum
	{
		// mail
		GMAIL("com.google.android.gm", null, "Gmail"),
		/**
		 * The class path names an IShare implementation loaded by reflection in create(). Null
		 * means DefaultShare is used.
		 */
		FACEBOOK("com.facebook.katana", "com.ralvavan.utils.share.facebook", "Facebook"),
		TWITTER("com.twitter.android", null, "Twitter"),
		PINTEREST("com.pinterest.android", "com.ralvavan.utils.share.pinterest", "Pinterest"),
		GOOGLE_PLUS("com.google.android.apps.plus", "com.ralvavan.utils.share.googleplus", "Google+"),
		
		/**
		 * ALL has no package, so it yields a DefaultShare with no target list.
		 */
		ALL(null, null, "Application Store");

		private String	_packageName;
		private String	_classPath;
		private String	_displayName;

		private ShareServiceEnum(String packageName, String classPath, String displayName)
		{
			_packageName = packageName;
			_displayName = displayName;
			setClassPath(classPath);
		}

		public String getClassPath()
		{
			return _classPath;
		}

		public String getDisplayName()
		{
			return _displayName;
		}

		public String getPackageName()
		{
			return _packageName;
		}

		/**
		 * Enum constants are process-wide, so these setters affect every user of the constant.
		 */
		public void setClassPath(String classPath)
		{
			this._classPath = classPath;
		}

		public void setDisplayName(String displayName)
		{
			this._displayName = displayName;
		}

		public void setPackageName(String packageName)
		{
			this._packageName = packageName;
		}

	}

	/**
	 * Create {@link IShare} for the specified serviceEnum.
	 * 
	 * @param activity
	 *            activity calling this method.
	 * @param serviceEnum
	 *            type of service needed.
	 * @return the share service, or null if it could not be created.
	 */
	public IShare create(Activity activity, ShareServiceFactory.ShareServiceEnum serviceEnum)
	{
 
		IShare service = null;
		if (serviceEnum == ShareServiceEnum.ALL)
		{
			service = new DefaultShare(activity);
		} else
		{
			try
			{
				// Built first so it remains the result when there is no custom class or loading
				// fails.
				service = new DefaultShare(activity);
				((DefaultShare)service).addShareService(serviceEnum);
				
				try
				{
					// Check if custom class is set for that application.
					if (!TextUtils.isEmpty(serviceEnum.getClassPath()))
					{
						// The custom class needs a constructor taking a single Context; the
						// activity is passed.
						Class<?> classname = Class.forName(serviceEnum.getClassPath());
						// clazz has method to create instance.
						Constructor<?> constructor = classname.getDeclaredConstructor(Context.class);
						service = (IShare) constructor.newInstance(activity);
					}

				} catch (ClassNotFoundException e)
				{
					// Class doesn't exists, so share application with DefaultShare.
				}
				
			} catch (Exception e)
			{
				// Any other reflection failure leaves the DefaultShare built above as the result.
				e.printStackTrace();
			}
		}
		return service;
	}

}
