/*
 * Tracks whether KioskKit has data and has finished initializing, and relays KioskKit events to
 * one KioskKitInitializedListener. The data checked is titles when
 * KioskKitController.UPDATED_ONLY_TITLES is set, and issues otherwise. onResume registers the
 * controller listeners and calls kioskKitInitialized. That method precomputes _isReady, then asks
 * _kkController.isInitialized, whose callback runs setInitialized. setInitialized runs
 * initConnection, which either validates the data or calls connect, then marks the controller
 * initialized and notifies the listener. onPause unregisters the same listener instances.
 */
package com.ralvavan.dp.kioskwidgets.initialize;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;

import java.util.List;

/**
 * <p>
 * KioskKit init controller.
 * </p>
 */
public class KioskKitInitializedController extends KioskController {



	/**
	 * Replaced by a new instance whenever the current one reports no context.
	 */
	protected static KioskKitInitializedController _instance;
	protected KioskKitInitializedListener _kioskKitInitializedListener;
	/**
	 * _isInitialized is reset at the start of kioskKitInitialized and set only in setInitialized.
	 * _isReady is true when the active data source is non-empty.
	 */
	protected boolean _isInitialized, _isReady;


	/**
	 * Both listeners are created once and reused, so removeKioskKitListeners passes the same
	 * objects that were added.
	 */
	protected KioskKitControllerListener _kioskKitControllerListener = null;
	protected KioskKitTitlesListener _kioskKitTitlesListener = null;

	protected KioskKitInitializedController(Context context) {
		super(context);
	}

	/**
	 * Getter for the singleton instance.
	 *
	 * @param context the context.
	 * @return KioskKitInitializedController.
	 */
	public static KioskKitInitializedController getInstance(Context context) {
		//if there's no instance or no registered context, create a new instance
		if (_instance == null || !_instance.hasContext()) {
			_instance = new KioskKitInitializedController(context);
		}
		return _instance;
	}

	/**
	 * With no listener set, the error is dropped.
	 */
	private void performErrorKioskKitHappened(ConnectionError error){
		if(_kioskKitInitializedListener != null){
			_kioskKitInitializedListener.onErrorKioskKitInitializedHappened(error);
		}
	}

	/**
	 * initialize the connection with the KKController
	 */
	public void initConnection() {
		//if connected
		if (_kkController != null && _kkController.isConnected()) {
			//check that the appropriate data source is not empty
			if(!KioskKitController.UPDATED_ONLY_TITLES){
				// An empty issue list sets not-ready, reports NoIssuesError and returns before
				// _isReady can be set to true.
				if (_kkController.getAllIssues().size() == 0) {
					_isReady = false;
					performErrorKioskKitHappened(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoIssuesError));
					return;
				}
			}
			else{
				if(_kkController.getTitles().size() == 0){
					_isReady = false;
					performErrorKioskKitHappened(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoTitlesError));
					return;
				}
			}

			_isReady = true;

			//else not connected
		} else if (_kkController != null) {
			// When not connected, connect is called and _isReady keeps whatever value
			// kioskKitInitialized computed.
			_kkController.connect();
		}
	}

	/**
	 * onResume reaches this twice, once directly and once through kioskKitInitialized, each time
	 * adding the same instances.
	 */
	public void initKioskKitListeners(){
		if (_kioskKitControllerListener == null) {
			_kioskKitControllerListener = new KioskKitControllerListener() {
				@Override
				public void onLoginCompleted(KioskKitController controller) {

				}

				@Override
				public void onLoginFailed(KioskKitController controller, ConnectionError error) {
					performErrorKioskKitHappened(error);
				}

				@Override
				public void onIssueContentUpdated(KioskKitController controller, Issue issue) {

				}

				@Override
				public void onIssueListUpdated(KioskKitController controller) {
					performUpdateSucceed();
				}

				@Override
				public void canRemoveDataForIssue(List<Issue> issueList) {

				}

				@Override
				public void onError(KioskKitController controller, ConnectionError error) {
					// User cancellations are filtered out, and every other error type is
					// forwarded.
					if(error.getType() != ConnectionError.ConnectionErrorType.UserCancelNoError) {
						performErrorKioskKitHappened(error);
					}
				}
			};
		}

		_kkController.addKioskKitControllerListener(_kioskKitControllerListener);


		// The titles listener is registered only in titles mode. removeKioskKitListeners uses the
		// same condition.
		if(KioskKitController.UPDATED_ONLY_TITLES){
			if(_kioskKitTitlesListener == null){
				_kioskKitTitlesListener = new KioskKitTitlesListener() {
					@Override
					public void onTitlesUpdated(KioskKitController controller) {
						performUpdateSucceed();
					}
				};
			}
			_kkController.addKioskKitTitlesListener(_kioskKitTitlesListener);
		}

	}

	/**
	 * getter to know if the controller is ready
	 *
	 * @return boolean, true if KioskKit is ready, false otherwise
	 */
	public boolean isReady() {
		return _isReady;
	}

	/**
	 * Checks whether data are available, registers the listeners and waits for the kiosk kit initialization.
	 */

	public void kioskKitInitialized() {
		// Cleared before the asynchronous check, so isInitialized-style state reads false until
		// setInitialized runs.
		_isInitialized = false;
		// Computes readiness silently. The matching error is only reported later by
		// initConnection.
		if(KioskKitController.UPDATED_ONLY_TITLES){
			if(_kkController.getTitles().size() == 0){
				_isReady = false;
			}
			else {
				_isReady = true;
			}
		}
		else {
			if (_kkController.getAllIssues().size() == 0) {
				_isReady = false;
			} else {
				_isReady = true;
			}
		}

		initKioskKitListeners();

		_kkController.isInitialized(new OnKioskKitInitializedListener() {
			@Override
			public void onKioskKitInitialized(boolean initializationSucceed) {
				setInitialized(initializationSucceed);
			}
		});

	}


	@Override
	public void onResume() {
		initKioskKitListeners();
		kioskKitInitialized();
	}

	/**
	 * Removes the KioskKit listeners.
	 */
	@Override
	public void onPause(){
		removeKioskKitListeners();
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	protected void performUpdateSucceed(){
		if (_kioskKitInitializedListener!=null) {
			_kioskKitInitializedListener.onUpdateSucceed();
		}
	}

	public void removeKioskKitListeners(){
		_kkController.removeKioskKitControllerListener(_kioskKitControllerListener);
		if(KioskKitController.UPDATED_ONLY_TITLES){
			_kkController.removeKioskKitTitlesListener(_kioskKitTitlesListener);
		}

	}

	/**
	 * initConnection runs first, so an empty-data error reaches the listener before
	 * onKioskKitInitialized. The flag passed through is initializationSucceed even when the data
	 * turned out empty.
	 */
	protected void setInitialized(boolean initializationSucceed) {
		initConnection();
		_isInitialized = true;

		if (_kioskKitInitializedListener != null) {
			_kioskKitInitializedListener.onKioskKitInitialized(initializationSucceed);
		}
	}

	/**
	 * Set a listener to know if the KKController is initialized.
	 *
	 * @param kioskKitInitializedListener the listener.
	 */
	public void setKioskKitInitializedListener(KioskKitInitializedListener kioskKitInitializedListener) {
		// Replaces any previous listener, and null stops all notifications.
		_kioskKitInitializedListener = kioskKitInitializedListener;
	}
}
