/*
 * Adapts the KioskKitController obtained from the context to the account service interface:
 * connection, account creation, lookup, device linking and unlinking, password reset, SAML data
 * retrieval and user-rights updates. Creation, lookup, linking and unlinking register a one-off
 * listener on the controller and then start the controller request. When the matching event
 * arrives, that listener removes itself and forwards the connection error to the caller's listener
 * if one was given. Getters read straight from the controller's user and identity provider data.
 * Rights updates go through a Scheduler keyed by the crypted user id, so overlapping requests for
 * the same user can share one web service call.
 */
package com.ralvavan.dp.kioskkit.service.account;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.account.LookUpUserListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnResetPasswordListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskkit.listener.sso.KioskKitRequireSamlAuthenticationListener;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;
import com.ralvavan.dp.kioskkit.service.account.listener.AccountDataForSamlAuthenticationListener;
import com.ralvavan.dp.kioskkit.service.account.listener.AccountServiceConnectListener;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AccountServiceImpl implements AccountServiceInterface {

    /**
     * Obtained once in the constructor; every listener added in this class is registered on this
     * controller.
     */
    private final KioskKitController _kkController;
    private Context _context;
    /**
     * One scheduler per service instance. Its cached value type is List<Void>, so cached entries
     * carry no data and only mark that a result arrived.
     */
    Scheduler<Callback<Void>, List<Void>> _updateRightsScheduler = new Scheduler<>();

    public AccountServiceImpl(Context context) {
        _context = context;
        _kkController = KioskKitController.getInstance(_context);
    }

    /**
     * Gives every connection callback an empty body, so each anonymous subclass below overrides
     * only the event it waits for; the super calls in those overrides do nothing.
     */
    public abstract class KioskKitConnectionListenerAbs implements KioskKitConnectionListener {

        @Override
        public void onAccountFounded(KioskKitController currentInstance, boolean isAlreadyCreated) {

        }

        @Override
        public void onAccountFounded(KioskKitController currentInstance, boolean isAlreadyCreated, ConnectionError connectionError) {

        }

        @Override
        public void onInformationsGot(KioskKitController currentInstance, ConnectionError connectionError, Map<String, String> options) {

        }

        @Override
        public void onForgottenParswordRequestSent(KioskKitController currentInstance, ConnectionError connectionError) {

        }

        @Override
        public void onAdvantageNumberTested(KioskKitController currentInstance, ConnectionError connectionError) {

        }

        @Override
        public void onAccountCreated(KioskKitController currentInstance, ConnectionError connectionError) {

        }

        @Override
        public void onAccountLinked(KioskKitController currentInstance, String login, ConnectionError connectionError) {

        }

        @Override
        public void onAccountUnlinked(KioskKitController currentInstance, ConnectionError connectionError) {

        }

    }

    @Override
    public void connect(final AccountServiceConnectListener listener) {
        // The caller's listener is invoked without a null check, so connect needs a non-null
        // listener.
        _kkController.connect(new OnConnectionEstablishedListener() {
            @Override
            public void onConnectionEtablished(ConnectionError connectionError) {
                listener.onConnect(connectionError);
            }
        });
    }

    @Override
    public void createAccount(String email, String password, final OnAccountCreationListener onAccountCreationListener) {
        // The listener is registered before createUserAccount starts, so the creation event has a
        // listener to reach. It unregisters itself on its first onAccountCreated.
        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountCreated(KioskKitController currentInstance, ConnectionError connectionError) {
                super.onAccountCreated(currentInstance, connectionError);
                _kkController.removeKioskKitConnectionListener(this);

                if (onAccountCreationListener != null)
                    onAccountCreationListener.onAccountCreationFinished(connectionError);
            }
        });

        _kkController.createUserAccount(email, password, false);
    }

    @Override
    public void createAccount(
            String email,
            String password,
            Map<String, Object> userRights,
            boolean exclusive,
            final OnAccountCreationListener accountCreationListener) {

        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountCreated(KioskKitController currentInstance, ConnectionError connectionError) {
                super.onAccountCreated(currentInstance, connectionError);
                _kkController.removeKioskKitConnectionListener(this);

                if (accountCreationListener != null)
                    accountCreationListener.onAccountCreationFinished(connectionError);
            }
        });

        // Unlike the overload above, this one passes the rights map and the exclusive flag, always
        // with ConnectionType.AvePublishingType.
        _kkController.createUserAccount(email, Account.ConnectionType.AvePublishingType, password, userRights, exclusive);
    }

    @Override
    public String getCryptedUserId() {
        // No null checks along this chain, so user data with an account must already be loaded;
        // isLinked below is the null-safe check.
        return _kkController.getUserData().getAccount().getCryptedMail();
    }

    @Override
    public String getSamlEntityId() {
        // Returns null when the controller has no identity provider data.
        return _kkController.getIdentityProviderData() != null ? _kkController.getIdentityProviderData().getEntityId() : null;
    }

    @Override
    public UserData getUserData() {
        return _kkController.getUserData();
    }

    @Override
    public String getUserEmail() {
        return _kkController.getUserData().getAccount().getMail();
    }

    @Override
    public String getUsername() {
        return _kkController.getLinkedLogin();
    }

    @Override
    public boolean isConnected() {
        return _kkController.isConnected();
    }

    @Override
    public boolean isLinked() {
        return _kkController.getUserData() != null && _kkController.getUserData().isLinked();
    }

    @Override
    public boolean isSamlConnected() {
        return _kkController.getUserData().getAccount().isSamlConnected();
    }

    @Override
    public void linkDeviceWithUser(String login, String password, OnAccountLinkedListener onAccountLinkedListener) {
        // Delegates with the default connection type used by the other overloads.
        linkDeviceWithUser(login, password, Account.ConnectionType.AvePublishingType, onAccountLinkedListener);
    }

    @Override
    public void linkDeviceWithUser(
            String login,
            String password,
            Account.ConnectionType type,
            final OnAccountLinkedListener accountLinkedListener) {

        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountLinked(KioskKitController currentInstance, String linkedLogin, ConnectionError connectionError) {
                super.onAccountLinked(currentInstance, linkedLogin, connectionError);
                _kkController.removeKioskKitConnectionListener(this);

                if (accountLinkedListener != null) {
                    accountLinkedListener.onAccountLinked(connectionError);
                }
            }
        });

        _kkController.linkDeviceWithUser(login, password, type);
    }

    @Override
    public void linkDeviceWithUserForSamlConnection(String samlResponseString, final OnAccountLinkedListener accountLinkedListener) {
        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountLinked(KioskKitController currentInstance, String linkedLogin, ConnectionError connectionError) {
                super.onAccountLinked(currentInstance, linkedLogin, connectionError);
                _kkController.removeKioskKitConnectionListener(this);

                // The session start time is reset after a SAML link, and only when session data
                // exists. This happens before the caller is notified, so the caller already sees
                // the new start time.
                if (_kkController.getSessionData() != null)
                    _kkController.getSessionData().setStartTime(System.currentTimeMillis(), _context);

                if (accountLinkedListener != null)
                    accountLinkedListener.onAccountLinked(connectionError);
            }
        });

        _kkController.linkDeviceWithUserForSamlConnection(samlResponseString);
    }

    @Override
    public void lookUpUserAccount(String login, LookUpUserListener listener) {
        lookUpUserAccount(login, Account.ConnectionType.AvePublishingType, listener);
    }

    @Override
    public void lookUpUserAccount(
            String login,
            Account.ConnectionType type,
            final LookUpUserListener lookUpAccountListener) {

        // Overrides the three-argument onAccountFounded, because the two-argument form gives no
        // error to pass on.
        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountFounded(KioskKitController currentInstance, boolean isAlreadyCreated, ConnectionError connectionError) {
                super.onAccountFounded(currentInstance, isAlreadyCreated);
                _kkController.removeKioskKitConnectionListener(this);

                if (lookUpAccountListener != null)
                    lookUpAccountListener.onLookUpUserFinished(isAlreadyCreated, connectionError);
            }
        });

        _kkController.lookUpUserAccount(login, type);
    }

    @Override
    public void resetPassword(String email, final OnResetPasswordListener listener) {
        // Touch input stays locked until the reset callback runs; it is unlocked there before the
        // caller's listener is invoked.
        TouchLocker.getInstance().lock();

        _kkController.resetUserPassword(email, new OnResetPasswordListener() {
            @Override
            public void onResetPassword(ConnectionError connectionError) {
                TouchLocker.getInstance().unlock();

                if (listener != null)
                    listener.onResetPassword(connectionError);
            }
        });
    }

    @Override
    public void retrieveDataForSamlAuthentication(String email, final AccountDataForSamlAuthenticationListener listener) {
        // The caller receives the XHTML form and the error unchanged; a null listener is skipped.
        _kkController.requireSamlAuthentication(email, new KioskKitRequireSamlAuthenticationListener() {
            @Override
            public void onXhtmlFormReceived(String xhtmlForm, ConnectionError connectionError) {
                if (listener != null)
                    listener.onDataForSamlAuthenticationReceived(xhtmlForm, connectionError);
            }
        });
    }

    @Override
    public void unlinkDeviceWithUser(final OnAccountUnlinkedListener onAccountUnlinkedListener) {
        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountUnlinked(KioskKitController currentInstance, ConnectionError connectionError) {
                super.onAccountUnlinked(currentInstance, connectionError);
                _kkController.removeKioskKitConnectionListener(this);
                // The session timer is cancelled on unlink, but only when session data exists, and
                // before the caller hears the result.
                if (_kkController.getSessionData() != null) {
                    _kkController.getSessionData().cancelTimer();
                }

                if (onAccountUnlinkedListener != null)
                    onAccountUnlinkedListener.onAccountUnlinked(connectionError);

            }
        });

        _kkController.unlinkDeviceWithUser();
    }

    @Override
    public void updateUserRights(final int flags, Callback<Void> callback) {

        // For example, if the crypted id is "u1" the task id is "updateUserRight u1". All rights
        // updates for the same user then map to one scheduler entry.
        String taskID = getTaskId("updateUserRight", getCryptedUserId());

        // Job is an inner class of Scheduler, hence the scheduler.new Job form. This ties the job
        // to _updateRightsScheduler's cache and callback lists.
        Scheduler<Callback<Void>, List<Void>>.Job job = Objects.requireNonNull(_updateRightsScheduler).new Job(taskID, flags) {

            // Nothing is read locally. The scheduler calls runDB only when flags include 0x1 and
            // no cached value exists for the task.
            @Override
            public void runDB(int finishWithFlags) {

            }

            @Override
            public void runWS(int finishWithFlags) {
                // Started by the scheduler only when flags include 0x2 and no update for this task
                // id is already running. A later caller's callback joins the waiting list instead
                // of starting a second request.
                _kkController.requestUpdateUserRights(new KioskKitUpdateUserRightsListener() {
                    @Override
                    public void onUserRightsUpdated(boolean isUpdated) {
                    }
                });
            }

            @Override
            public void notifyCB(Callback<Void> callbackToFill, List<Void> values, int finishWithFlags, @NonNull ConnectionError error) {
                // Each callback gets null as its value, since rights updates carry no data, along
                // with the scheduler's finish flags and the error. callbackToFill must be non-null
                // because the scheduler can invoke it directly on a cache hit.
                callbackToFill.callback(null, finishWithFlags, error);
            }
        };

        // With 0x1 in flags and a cached entry, the scheduler answers from the cache. If that
        // entry is still up to date, it drops the web service step unless 0x1000 is set or a
        // request is already running.
        _updateRightsScheduler.schedule(taskID, flags, job, callback);
    }

    private String getTaskId(Object... taskIDarray) {
        // Joins the parts with a single space to form the scheduler key.
        return StringUtils.join(taskIDarray, " ");
    }

}
