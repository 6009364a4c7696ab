/*
 * Keeps the device's push-notification subscription state: it forwards subscribe, unsubscribe,
 * channel and location requests to KioskKitController, records each outcome as boolean flags in
 * one private SharedPreferences file, and relays results to an optional per-call listener and to
 * every registered PushControllerListener. While subscribed, a local broadcast receiver hands
 * incoming Firebase pushes to PushReceiver. The receiver is registered at construction when the
 * stored push flag is true and after each successful title or plain subscription. One shared
 * instance, built on the application context, holds the listeners and the receiver.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.firebase.FirebaseUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushController {

	/**
	 * TAG for debugging purposes
	 */
	public static final String TAG = "PushController";

	/**
	 * All flags below live in this file and read as false until written; containsValue tells an
	 * absent key from a stored false.
	 */
	public static final String SHARED_PREFS_NAME = "KioskWidgetPushControllerSharedPrefs";

	public static final String SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY = "isSubscribedToPush";
	private static final String SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY = "isSubscribedToLocalizedPush";
	private static final String SHARED_PREFS_IS_STARTUP_POPUP_QUESTION_ALREADY_ASKED = "isStartupPopupQuestionAlreadyAsked";

	/**
	 * Created on the first getInstance call; later calls return it and ignore their context
	 * argument.
	 */
	private static PushController _instance;

	/**
	 * The application context is kept, so the long-lived instance holds no Activity.
	 */
	protected Context _context;

	/**
	 * Registered listeners, each at most once by equals; every perform method skips null entries
	 * and calls the rest in insertion order.
	 */
	private List<PushControllerListener> _pushControllerListeners;

	/**
	 * Created once and reused, so unregister removes the same object that register added.
	 */
	private BroadcastReceiver _receiver;

	protected PushController(Context context) {
		_context = context.getApplicationContext();

		_pushControllerListeners = new ArrayList<>();

		// Restores the receiver at process start when the stored push flag is true.
		if (isSubscribedToNotifications(context)) {
			register();
		}
	}

	public static PushController getInstance(Context context) {
		if (_instance == null) {
			_instance = new PushController(context);
		}

		return _instance;
	}

	private boolean loadFromSharedPrefs(Context context, String key) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return sharedPrefs.getBoolean(key, false);
	}

	private void performPushChannelsError(@Nullable List<String> pushChannels, ConnectionError error) {
		for (PushControllerListener listener : _pushControllerListeners) {
			if (listener != null) {
				listener.onPushChannelError(pushChannels, error);
			}
		}
	}

	private void performPushError(ConnectionError connectionError) {
		for (PushControllerListener listener : _pushControllerListeners) {
			if (listener != null) {
				listener.onPushError(connectionError);
			}
		}
	}

	private void performPushSubscribed() {
		for (PushControllerListener listener : _pushControllerListeners) {
			if (listener != null) {
				listener.onPushSubscribed();
			}
		}
	}

	private void performPushSubscribedToChannels(List<String> pushChannels) {
		for (PushControllerListener listener : _pushControllerListeners) {
			if (listener != null) {
				listener.onPushSubscribedToChannel(pushChannels);
			}
		}
	}

	private void performPushSubscribedToTitle(List<String> titleIDs) {
		for (PushControllerListener listener : _pushControllerListeners) {
			if (listener != null) {
				listener.onPushSubscribedToTitle(titleIDs);
			}
		}
	}

	private void performPushTitlesError(@Nullable List<String> titleIds, ConnectionError error) {
		for (PushControllerListener listener : _pushControllerListeners) {
			if (listener != null) {
				listener.onPushTitleError(titleIds, error);
			}
		}
	}

	private void performPushUnsubscribed() {
		for (PushControllerListener listener : _pushControllerListeners) {
			if (listener != null) {
				listener.onPushUnsubscribed();
			}
		}
	}

	private void register() {
		if (_receiver == null) {
			_receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Only pushes typed RALVAVAN are handed to PushReceiver. Other push types
					// arriving on the same local broadcast are ignored.
					RemoteMessage message = intent
							.getParcelableExtra("PUSH_INTENT_DATA");
					Map<String, String> data = message.getData();

					FirebaseUtils.PushType pushType = FirebaseUtils.PushType.fromPushData(data);

					if (pushType.equals(FirebaseUtils.PushType.RALVAVAN)) {
						Log.d(TAG, "CloudConnect PUSH received !");
						// A new PushReceiver on the application context handles each matching
						// message.
						PushReceiver pushReceiver = new PushReceiver(_context);
						pushReceiver.onPushNotificationReceived(data);
					}
				}
			};
		}

		// Unregistering first keeps the receiver registered at most once, since every successful
		// subscription calls register again.
		LocalBroadcastManager.getInstance(_context).unregisterReceiver(_receiver);
		LocalBroadcastManager.getInstance(_context).registerReceiver(_receiver,
				new IntentFilter("PUSH_INTENT_RECEIVED"));
	}

	private void saveToSharedPrefs(Context context, String key, boolean value) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PushController.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously, so a read right after the callback sees the new value.
		editor.commit();
	}

	private void unregister() {
		LocalBroadcastManager.getInstance(_context).unregisterReceiver(_receiver);
	}

	public void addPushControllerListener(PushControllerListener listener) {
		if (!_pushControllerListeners.contains(listener)) {
			_pushControllerListeners.add(listener);
		}
	}

	public void allowDownloadInBackground(boolean enable) {
		// The background-download setting is stored by PushReceiver, not in this class's
		// preferences file.
		PushReceiver.allowDownloadInBackground(_context, enable);
	}

	public void cancelNotificationsLocation() {
		KioskKitController.getInstance(_context).requestPushLocationCancel(
				new KioskKitPushNotificationsUpdateListener() {

					@Override
					public void onPushNotificationsUpdateCompleted() {
						// The localized flag is cleared on success and on failure alike; only
						// failure reaches the listeners, through onPushError.
						saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY, false);
					}

					@Override
					public void onPushNotificationsUpdateFailed(ConnectionError connectionError) {
						saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY, false);

						performPushError(connectionError);
					}
				});
	}

	public boolean containsValue(Context context, String key) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return sharedPrefs.contains(key);
	}

	public void displayEnableNotificationsPopup(Activity activity, final DialogUtils.SimpleQuestionListener simpleQuestionListener) {
		// The popup appears at most once: the asked flag is saved right after the dialog is shown,
		// before the user answers, so a dismissed or unanswered dialog is not offered again.
		if (!loadFromSharedPrefs(_context, SHARED_PREFS_IS_STARTUP_POPUP_QUESTION_ALREADY_ASKED)) {
			DialogUtils.showSimpleQuestionDial(activity, R.style.ThemeLightAlertDialog, 0, null,
					_context.getString(R.string.Do_you_want_to_enable_push_notifications_and_download_in_background_),
					_context.getString(R.string.yes), _context.getString(R.string.no), new DialogUtils.SimpleQuestionListener() {

						@Override
						public void dialogCancelled(Object data) {
							if (simpleQuestionListener != null) {
								simpleQuestionListener.dialogCancelled(data);
							}
						}

						@Override
						public void dialogResponse(boolean iHaveAResponse, Object data) {
							// On yes, every title KioskKitController currently lists is subscribed
							// through the two-argument overload, so the background-download
							// setting is left as it was.
							if (iHaveAResponse) {
								List<String> titleIDs = new ArrayList<>();
								for (Title oneTitle : KioskKitController.getInstance(_context).getTitles()) {
									titleIDs.add(oneTitle.getId());
								}
								subscribeToNotifications(titleIDs);
							}

							// The caller's listener gets the answer once the subscribe request has
							// been started, not after it completes.
							if (simpleQuestionListener != null) {
								simpleQuestionListener.dialogResponse(iHaveAResponse, data);
							}
						}
					}, null);
			saveToSharedPrefs(_context, PushController.SHARED_PREFS_IS_STARTUP_POPUP_QUESTION_ALREADY_ASKED, true);
		}
	}

	public boolean isSubscribedToDownloadInBackground(Context context) {
		return PushReceiver.isDownloadInBackgroundAllowed(context);
	}

	public boolean isSubscribedToLocalizedNotifications(Context context) {
		return loadFromSharedPrefs(context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY);
	}

	public boolean isSubscribedToNotifications(Context context) {
		return loadFromSharedPrefs(context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY);
	}

	public void removePushControllerListener(PushControllerListener listener) {
		_pushControllerListeners.remove(listener);
	}

	public void subscribeToDownloadInBackground(List<String> titleIds) {
		subscribeToDownloadInBackground(titleIds, null);
	}

	@Deprecated
	public void subscribeToDownloadInBackground(final List<String> titleIds, @Nullable final PushControllerTitleListener listener) {
		// Example: titleIds ["a","b"] enables background download on success; null or an empty
		// list disables it. Either way the push flag is set true and the receiver registered. A
		// failure leaves the stored flags unchanged and reaches listeners through
		// onPushTitleError.
		KioskKitController.getInstance(_context).requestPushSubscribe(titleIds,
				new KioskKitPushNotificationsSubscriptionListener() {

					@Override
					public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
						if (listener != null) {
							listener.onPushTitleError(titleIds, connectionError);
						}
						performPushTitlesError(titleIds, connectionError);
					}

					@Override
					public void onPushNotificationsSubscriptionCompleted() {
						saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, true);

						boolean shouldDownloadInBackground = titleIds != null && !titleIds.isEmpty();
						PushReceiver.allowDownloadInBackground(_context, shouldDownloadInBackground);
						register();

						if (listener != null) {
							listener.onPushSubscribedToTitle(titleIds);
						}
						performPushSubscribedToTitle(titleIds);
					}
				});
	}

	public void subscribeToNotification() {
		subscribeToNotification(null);
	}

	public void subscribeToNotification(@Nullable final PushControllerNotificationListener listener) {
		// Subscribes without titles: success sets the push flag, registers the receiver and sends
		// onPushSubscribed; failure clears the flag and sends onPushError.
		KioskKitController.getInstance(_context).requestPushSubscribe(new KioskKitPushNotificationsSubscriptionListener() {

			@Override
			public void onPushNotificationsSubscriptionCompleted() {
				saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, true);
				register();

				if (listener != null) {
					listener.onPushSubscribed();
				}
				performPushSubscribed();
			}

			@Override
			public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
				saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, false);

				if (listener != null) {
					listener.onPushError(connectionError);
				}
				performPushError(connectionError);
			}
		});
	}

	public void subscribeToNotifications(List<String> titleIDs) {
		subscribeToNotifications(titleIDs, null);
	}

	public void subscribeToNotifications(List<String> titleIDs, @Nullable PushControllerNotificationListener listener) {
		// Passes false, which leaves the background-download setting untouched rather than turning
		// it off.
		subscribeToNotifications(titleIDs, listener, false);
	}

	public void subscribeToNotifications(final List<String> titleIDs, @Nullable final PushControllerNotificationListener listener,
			final boolean downloadInBackground) {
		KioskKitController.getInstance(_context).requestPushSubscribe(titleIDs, new KioskKitPushNotificationsSubscriptionListener() {

			@Override
			public void onPushNotificationsSubscriptionCompleted() {
				saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, true);
				register();
				// Background download is only ever turned on here; a false argument does not
				// withdraw an earlier permission.
				if (downloadInBackground) {
					PushReceiver.allowDownloadInBackground(_context, true);
				}

				if (listener != null) {
					// The per-call listener hears onPushSubscribed, while registered listeners
					// hear onPushSubscribedToTitle with the same IDs.
					listener.onPushSubscribed();
				}
				performPushSubscribedToTitle(titleIDs);
			}

			@Override
			public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
				// Failure clears the push flag even when an earlier subscription had succeeded.
				saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, false);

				if (listener != null) {
					listener.onPushError(connectionError);
				}
				performPushTitlesError(titleIDs, connectionError);
			}
		});
	}

	@Deprecated
	public void unsubscribeToDownloadInBackground() {
		// The one-argument overload is chosen for null, so this sends a title subscription with
		// null IDs; on success the push flag becomes true and background download is turned off
		// because the list is null.
		subscribeToDownloadInBackground(null);
	}

	public void unsubscribeToNotification() {
		KioskKitController.getInstance(_context).requestPushUnsubscribe(new KioskKitPushNotificationsUnsubscriptionListener() {

			@Override
			public void onPushNotificationsUnsubscriptionCompleted() {
				// Success clears both flags, turns off background download and removes the
				// receiver, so no further pushes reach PushReceiver.
				saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, false);
				saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY, false);

				PushReceiver.allowDownloadInBackground(_context, false);
				unregister();

				performPushUnsubscribed();
			}

			@Override
			public void onPushNotificationsUnsubscriptionFailed(ConnectionError connectionError) {
				// Failure also clears both flags, but the receiver stays registered and the
				// background-download setting is kept.
				saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, false);
				saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY, false);

				performPushError(connectionError);
			}
		});
	}

	public void updateNotificationsChannels(List<String> pushChannels) {
		updateNotificationsChannels(pushChannels, null);
	}

	public void updateNotificationsChannels(final List<String> channels, @Nullable final PushControllerChannelListener listener) {
		// A successful channel update sets the push flag without calling register; the receiver
		// then follows only from another subscription or from the constructor at the next process
		// start.
		KioskKitController.getInstance(_context).requestPushChannelUpdate(channels, new KioskKitPushNotificationsSubscriptionListener() {

			@Override
			public void onPushNotificationsSubscriptionCompleted() {
				// The per-call listener is told before the flag is saved here, unlike the other
				// success paths.
				if (listener != null) {
					listener.onPushSubscribedToChannel(channels);
				}

				saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, true);

				performPushSubscribedToChannels(channels);
			}

			@Override
			public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
				saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, false);

				if (listener != null) {
					listener.onPushChannelError(channels, connectionError);
				}
				performPushChannelsError(channels, connectionError);
			}
		});
	}

	public void updateNotificationsLocation() {
		// Success marks both the push and localized flags true and reports onPushSubscribed to
		// registered listeners without registering the receiver; failure clears both flags.
		KioskKitController.getInstance(_context).requestPushLocationUpdate(
				new KioskKitPushNotificationsUpdateListener() {

					@Override
					public void onPushNotificationsUpdateCompleted() {
						saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, true);
						saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY, true);

						performPushSubscribed();
					}

					@Override
					public void onPushNotificationsUpdateFailed(ConnectionError connectionError) {
						saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, false);
						saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY, false);

						performPushError(connectionError);
					}
				});
	}

	/**
	 * Receives the outcome of every operation; register it with addPushControllerListener.
	 */
	public interface PushControllerListener {

		void onPushChannelError(@Nullable List<String> pushChannels, ConnectionError error);

		void onPushError(ConnectionError connectionError);

		void onPushSubscribed();

		void onPushSubscribedToChannel(List<String> pushChannels);

		void onPushSubscribedToTitle(List<String> titleIDs);

		void onPushTitleError(@Nullable List<String> titleIDs, ConnectionError error);

		void onPushUnsubscribed();
	}

	/**
	 * Per-call listener for the plain and title subscriptions; onPushUnsubscribed is not called
	 * anywhere in this class.
	 */
	public interface PushControllerNotificationListener {

		void onPushError(ConnectionError connectionError);

		void onPushSubscribed();

		void onPushUnsubscribed();
	}

	/**
	 * Per-call listener for subscribeToDownloadInBackground.
	 */
	public interface PushControllerTitleListener {

		void onPushSubscribedToTitle(List<String> titleIDs);

		void onPushTitleError(@Nullable List<String> titleIDs, ConnectionError error);
	}

	/**
	 * Per-call listener for updateNotificationsChannels.
	 */
	public interface PushControllerChannelListener {

		void onPushChannelError(@Nullable List<String> pushChannels, ConnectionError error);

		void onPushSubscribedToChannel(List<String> pushChannels);
	}
}
