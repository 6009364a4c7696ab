/*
 * Service that listens for reader notification broadcasts and turns them into subclass callbacks.
 * onStartCommand registers one receiver for the package name plus ACTION_READER_NOTIFICATION, and
 * onDestroy unregisters it. The type extra selects the path: action notifications go to
 * onReaderNotificationReceived, while reader notifications report success or an error and then
 * stop the service.
 */
package com.ralvavan.dp.reader.engine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Abstract class to be extended to handle notifications sent to the application. <br/>
 */
public abstract class ReaderNotificationReceiverService extends Service
{

	public static final String NOTIFICATION_TYPE_READER = "readerNotification";
	public static final String NOTIFICATION_TYPE_ACTION = "readerActionNotification";

	public static final String EXTRA_NOTIFICATION_TYPE = "notificationType";
	public static final String EXTRA_NOTIFICATION_ID = "notificationId";
	public static final String EXTRA_NOTIFICATION_NAME = "notificationName";
	public static final String EXTRA_NOTIFICATION_PARAMETER = "notificationParameter";

	/**
	 * This is only a suffix; the full action is the app's package name followed by this string, so
	 * senders must build it the same way.
	 */
	public static final String ACTION_READER_NOTIFICATION = ".intent.action.notification";

	private ReaderNotificationReceiver _notificationReceiver;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (_notificationReceiver == null)
		{
			createNotificationReceiver();
		}
		// START_STICKY asks the system to restart the service if it is killed; the null check
		// keeps repeated start calls from registering a second receiver.
		return START_STICKY;
	};

	private void createNotificationReceiver()
	{
		// Unregisters any earlier receiver before replacing it, so at most one stays registered.
		if (_notificationReceiver != null)
		{
			resetNotificationReceiver();
		}
		_notificationReceiver = new ReaderNotificationReceiver();
		final IntentFilter filter = new IntentFilter(getPackageName() + ACTION_READER_NOTIFICATION);
		// On API 33 and above the flag form is used; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps from reaching this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(_notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(_notificationReceiver, filter);
		}
	}

	private void resetNotificationReceiver()
	{
		if (_notificationReceiver != null)
		{
			unregisterReceiver(_notificationReceiver);
			_notificationReceiver = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		resetNotificationReceiver();
		super.onDestroy();
	}

	/**
	 * Abstract callback launched when the reader returned without error
	 */
	public abstract void onReaderReturnedSuccessfully();

	/**
	 * Abstract callback launched when an error occurred
	 * 
	 * @param errorId
	 *            the notification id
	 * @param errorInfo
	 *            the notification parameter
	 */
	public abstract void onReaderErrorOccured(int errorId, String errorInfo);

	public abstract void onReaderNotificationReceived(String name, String parameter);

	/**
	 * Broadcast receiver for the reader notifications
	 */
	public class ReaderNotificationReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (action.equals(context.getPackageName() + ACTION_READER_NOTIFICATION))
			{
				// A value of -1 means success. It stays -1 when there are no extras, but
				// Bundle.getInt returns 0 for an absent key, so extras without an id take the
				// error path.
				int notificationId = -1;
				String notificationType = null;
				String notificationName = null;
				String notificationParameter = null;

				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					notificationType = extras.getString(EXTRA_NOTIFICATION_TYPE);
					notificationId = extras.getInt(EXTRA_NOTIFICATION_ID);
					notificationName = extras.getString(EXTRA_NOTIFICATION_NAME);
					notificationParameter = extras.getString(EXTRA_NOTIFICATION_PARAMETER);
				}

				// Any other type, including a missing one, is ignored and leaves the service
				// running.
				if (notificationType != null && notificationType.equals(NOTIFICATION_TYPE_ACTION))
				{
					onReaderNotificationReceived(notificationName, notificationParameter);
				}
				else if (notificationType != null && notificationType.equals(NOTIFICATION_TYPE_READER))
				{

					if (notificationId == -1)
					{
						onReaderReturnedSuccessfully();
					}
					else
					{
						onReaderErrorOccured(notificationId, notificationParameter);
					}

					// Only the reader type stops the service, after its callback returns;
					// onDestroy then unregisters the receiver.
					stopSelf();
				}

			}
		}
	}

}
