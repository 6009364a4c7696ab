/*
 * Runs account linking, creation and unlinking on top of the kiosk kit controller and reports the
 * outcomes to registered AccountControllerListeners. A link-or-create request locks touch input,
 * stores the credentials and looks the account up. onAccountFounded then either links directly or
 * asks the user whether to create the account, and a successful creation is followed by a link.
 * The kit controller answers through this object's KioskKitConnectionListener callbacks, which
 * notify listeners and unlock touch. The object registers as a connection listener on
 * construction, removes itself in onPause and registers again in onResume.
 */
package com.ralvavan.dp.kioskwidgets.account;

import android.content.Context;
import android.content.res.Resources;

import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.account.OnResetPasswordListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.kiosk.R;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.DialogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountController extends KioskController implements AccountActionListener, KioskKitConnectionListener, AccountControllerInterface {

    /**
     * Listeners receive outcomes through performAccountLinked and performAccountUnlinked. The
     * copy-on-write list lets a listener remove itself during a callback without disturbing the
     * iteration.
     */
    protected CopyOnWriteArrayList<AccountControllerListener> _accountLayoutlistener = new CopyOnWriteArrayList<AccountControllerListener>();

    /**
     * Credentials of the last link or create request, kept so the lookup and creation callbacks
     * can continue with the same values. They are cleared only after a successful unlink.
     */
    protected String _email;
    protected String _password;
    protected boolean _checkMailFormat;

    public AccountController(Context context) {
        super(context);

        // Registering here means lookup, create, link and unlink results reach this object's
        // callbacks until onPause removes it.
        _kkController.addKioskKitConnectionListener(this);
    }

    /**
     * Cancel all tasks known by the tasks manager
     */
    private void cancelAllTasks() {
        TasksManagerProxy tasksManager = TasksManagerProxy.getInstance(_context);

        // The iterator is raw, so each element is cast to Task.
        Iterator taskIterator = tasksManager.getTasks();

        while (taskIterator.hasNext()) {
            Task task = (Task) taskIterator.next();

            // Each task is looked up again by its id and, when the manager returns one, cancelled
            // with false; a null result is skipped.
            tasksManager.find(task.getId(), new TasksManagerProxy.SearchTaskRequestListener() {

                @Override
                public void onTaskRequestReturned(Task<?, ?, ?> taskRequested) {
                    if (taskRequested != null) {
                        taskRequested.cancel(false);
                    }
                }
            });
        }
    }

    @Override
    public void addAccountControllerListener(AccountControllerListener listener) {
        // The listener gets this controller as its action listener. A null listener gets no back
        // reference but can still be stored once, which is why both perform methods skip null
        // entries.
        if (listener != null) {
            listener.addAccountActionListener(this);
        }
        // The contains check prevents duplicates, so adding the same listener twice still notifies
        // it once.
        if (!_accountLayoutlistener.contains(listener)) {
            _accountLayoutlistener.add(listener);
        }
    }

    /**
     * Create the account with the previous given email and password
     */
    private void createAccount() {
        // Reuses the credentials stored by the last linkOrCreateAccount call; this is reached from
        // onAccountFounded when the lookup found no account.
        createAccount(_email, _password);
    }

    @Override
    public void createAccount(final String email, final String password) {
        _email = email;
        _password = password;
        Resources r = _context.getResources();

        // Answering no or cancelling unlocks touch and reports a user-cancel error with a null
        // login through performAccountLinked, so listeners see the flow end. Answering yes leaves
        // touch locked until the creation and link callbacks finish.
        performShowInfoDialog(android.R.drawable.ic_dialog_alert,
                r.getString(R.string.new_account),
                r.getString(R.string.this_account_doest_not_exists__do_you_want_to_create_it_and_link_this_device__),
                new DialogUtils.SimpleQuestionListener() {

            @Override
            public void dialogResponse(boolean response, Object data) {
                if (response) {
                    // Creation uses the given credentials, stored in _email and _password, and
                    // _checkMailFormat from the last link request.
                    _kkController.createUserAccount(_email, _password, _checkMailFormat);
                } else {
                    TouchLocker.getInstance().unlock();
                    performAccountLinked(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                }
            }

            @Override
            public void dialogCancelled(Object data) {
                TouchLocker.getInstance().unlock();
                performAccountLinked(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
            }
        });
    }

    @Override
    public void createAccountWithNoPreviousDialog(String email, String password, Map<String, Object> additionalParameters, boolean checkMailFormat) {
        _email = email;
        _password = password;
        _checkMailFormat = checkMailFormat;
        _kkController.createUserAccount(email, Account.ConnectionType.AvePublishingType, password, additionalParameters, checkMailFormat);
    }

    @Override
    public void createAccountWithNoPreviousDialog(String email, String password, boolean checkMailFormat) {
        // Passes null additional parameters.
        createAccountWithNoPreviousDialog(email, password, null, checkMailFormat);
    }

    public String getAccountMetadatas() {
        return _kkController.getAccountMetadatas();
    }

    public String getAccountName() {
        return _kkController.getLinkedLogin();
    }

    @Override
    public String getCryptedUserId() {
        // Goes through getUserData().getAccount(), so user data with an account must be present.
        return _kkController.getUserData().getAccount().getCryptedMail();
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

    public void initialize(AccountControllerListener listener, KioskDialogListener dialogListener) {
        addAccountControllerListener(listener);
        setKioskDialogListener(dialogListener);
    }

    public boolean isAccountLinked() {
        return _kkController.isLinked();
    }

    @Override
    public boolean isSamlLoginEnable() {
        // SAML login counts as enabled only when identity provider data exists and carries an
        // entity id.
        return _kkController.getIdentityProviderData() != null && _kkController.getIdentityProviderData().getEntityId() != null;
    }

    public boolean isTester() {
        return _kkController.isTester();
    }

    @Override
    public boolean isUserConnected() {
        return _kkController.isLinked();
    }

    @Override
    public void linkDeviceWithUser(final String email, final String password) {
        // Defaults checkMailFormat to false.
        linkDeviceWithUser(email, password, false);
    }

    @Override
    public void linkDeviceWithUser(final String email, final String password, boolean checkMailFormat) {
        // Touch stays locked until onAccountLinked reports the result.
        TouchLocker.getInstance().lock();
        // Failure data
        _email = email;
        _password = password;
        _checkMailFormat = checkMailFormat;
        _kkController.linkDeviceWithUser(email, password);
    }

    @Override
    public void linkOrCreateAccount(String login, String password, boolean checkMailFormat) {
        TouchLocker.getInstance().lock();
        // Failure data
        _email = login;
        _password = password;
        _checkMailFormat = checkMailFormat;
        // The answer comes back through onAccountFounded with a boolean result.
        _kkController.lookUpUserAccount(login);
    }

    /**
     * On success the stored credentials link the device, and onAccountLinked then finishes the
     * flow. On failure, touch is unlocked and listeners get the error with a null login.
     */
    @Override
    public void onAccountCreated(KioskKitController controller, ConnectionError error) {
        // link the device with the created account
        if (ConnectionError.isSuccess(error)) {
            _kkController.linkDeviceWithUser(_email, _password);
        } else {
            TouchLocker.getInstance().unlock();
            performAccountLinked(null, error);
        }
    }

    @Override
    public void onAccountFounded(KioskKitController controller, boolean result) {
        // A found account is linked with the stored credentials; otherwise the user is asked
        // before a new account is created.
        if (result) {
            _kkController.linkDeviceWithUser(_email, _password);
        } else {
            createAccount();
        }
    }

    @Override
    public void onAccountFounded(KioskKitController controller, boolean result, ConnectionError connectionError) {
        // Do nothing, not used in this context
    }

    @Override
    public void onAccountLinked(KioskKitController controller, String login, ConnectionError error) {
        // Listeners get the login only on success and null otherwise. Touch is unlocked only after
        // they have been notified, ending the lock taken by a link or lookup request.
        if (ConnectionError.isSuccess(error)) {
            performAccountLinked(login, error);
        } else {
            performAccountLinked(null, error);
        }
        TouchLocker.getInstance().unlock();
    }

    @Override
    public void onAccountUnlinked(KioskKitController controller, ConnectionError error) {
        // Is success ?
        boolean isSuccess = ConnectionError.isSuccess(error);
        // Listeners are notified before the stored credentials are reset. After a failed unlink
        // the credentials are kept.
        performAccountUnlinked(error);
        if (isSuccess) {
            // Reset failure data
            _email = null;
            _password = null;
            _checkMailFormat = false;
        }
        TouchLocker.getInstance().unlock();
    }

    @Override
    public void onAdvantageNumberTested(KioskKitController controller, ConnectionError error) {
        // Do nothing, not used in this context
    }

    @Override
    public void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error) {
        // Do nothing, not used in this context
    }

    @Override
    public void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> informations) {
        // Do nothing, not used in this context
    }

    @Override
    public void onLinkAccount(String password, String email, boolean checkMailFormat) {
        // The callback receives password before email and passes them on in the email, password
        // order that linkDeviceWithUser takes.
        linkDeviceWithUser(email, password, checkMailFormat);
    }

    @Override
    public void onPause() {
        // While this object is unregistered, kit controller results no longer reach it, so a
        // request still in flight at pause time is not reported to listeners by this object.
        _kkController.removeKioskKitConnectionListener(this);
    }

    /**
     * On resume, the connection listener is registered again
     */
    @Override
    public void onResume() {
        _kkController.addKioskKitConnectionListener(this);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onUnlinkAccount() {
        promptUnlink();
    }

    /**
     * Iterates a snapshot of the listener list. The identifier is the login on success and null on
     * failure or cancel.
     */
    protected void performAccountLinked(String identifier, ConnectionError error) {
        for (AccountControllerListener listener : _accountLayoutlistener) {
            if (listener != null) {
                listener.onAccountLinked(identifier, error);
            }
        }
    }

    protected void performAccountUnlinked(ConnectionError error) {
        for (AccountControllerListener listener : _accountLayoutlistener) {
            if (listener != null) {
                listener.onAccountUnlinked(error);
            }
        }
    }

    @Override
    public void promptUnlink() {
        Resources r = _context.getResources();
        // Cancelling or answering no unlocks touch and reports a user-cancel error through
        // performAccountUnlinked; answering yes starts unlinkDeviceWithUser.
        performShowInfoDialog(android.R.drawable.ic_dialog_alert,
                r.getString(R.string.account),
                r.getString(R.string.do_you_want_to_unlink_this_device_from_this_account__),
                new DialogUtils.SimpleQuestionListener() {

            @Override
            public void dialogCancelled(Object data) {
                TouchLocker.getInstance().unlock();
                performAccountUnlinked(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
            }

            @Override
            public void dialogResponse(boolean response, Object data) {
                if (response) {
                    unlinkDeviceWithUser();
                } else {
                    TouchLocker.getInstance().unlock();
                    performAccountUnlinked(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                }
            }
        });
    }

    @Override
    public void removeAccountControllerListener(AccountControllerListener listener) {
        if (listener != null) {
            // Passing null clears the back reference set by addAccountControllerListener before
            // the listener is dropped from the list.
            listener.addAccountActionListener(null);
        }
        _accountLayoutlistener.remove(listener);
    }

    /**
     * Request an update of the user rights
     */
    @Override
    public void requestUpdateUserRights(KioskKitUpdateUserRightsListener listener) {
        _kkController.requestUpdateUserRights(listener);
    }

    @Override
    public void resetPassword(String email, final OnResetPasswordListener listener) {
        // Touch is unlocked in the wrapper before the caller's listener runs. That listener is
        // called without a null check, so it must not be null.
        TouchLocker.getInstance().lock();

        _kkController.resetUserPassword(email, new OnResetPasswordListener() {
            @Override
            public void onResetPassword(final ConnectionError connectionError) {
                TouchLocker.getInstance().unlock();
                listener.onResetPassword(connectionError);
            }
        });
    }

    @Override
    public void setUserDataPersistent(boolean isUserDataPersistent) {
        _kkController.setIsUserDataPersistent(isUserDataPersistent);
    }

    /**
     * Show a yes/no question dialog
     */
    protected void showInfoDialog(int resIconId, String title, String msg, DialogUtils.SimpleQuestionListener listener) {
        // Uses the light alert dialog theme with yes and no as the button labels, and the given
        // listener receives the answer.
        DialogUtils.showSimpleQuestionDial(_context, R.style.ThemeLightAlertDialog, resIconId, title, msg, _context.getString(R.string.yes), _context.getString(R.string.no), listener, null);
    }

    @Override
    public void unlinkDeviceWithUser() {
        // The lock is released by this object's onAccountUnlinked when the unlink result arrives,
        // provided the object is registered at that moment.
        TouchLocker.getInstance().lock();

        // Cancel all running tasks
        cancelAllTasks();

        // A one-shot listener is registered before the unlink call so it receives the result. On
        // its first onAccountUnlinked, whether success or failure, it cancels the session timer
        // when session data exists.
        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListener() {

            @Override
            public void onAccountUnlinked(KioskKitController controller, ConnectionError error) {
                // The listener removes itself inside the callback, so the listener created by each
                // unlink call handles only one result.
                _kkController.removeKioskKitConnectionListener(this);

                // Cancel session timer
                if (_kkController.getSessionData() != null) {
                    _kkController.getSessionData().cancelTimer();
                }
            }

            // Unused method

            @Override
            public void onAccountCreated(KioskKitController controller, ConnectionError error) {
                // Do nothing
            }

            @Override
            public void onAccountFounded(KioskKitController controller, boolean result) {
                // Do nothing
            }

            @Override
            public void onAccountFounded(KioskKitController controller, boolean result, ConnectionError connectionError) {
                // Do nothing
            }

            @Override
            public void onAccountLinked(KioskKitController controller, String login, ConnectionError error) {
                // Do nothing
            }

            @Override
            public void onAdvantageNumberTested(KioskKitController controller, ConnectionError error) {
                // Do nothing
            }

            @Override
            public void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error) {
                // Do nothing
            }

            @Override
            public void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> informations) {
                // Do nothing
            }
        });

        // When this object is registered, the result reaches both its own onAccountUnlinked and
        // the one-shot listener above.
        _kkController.unlinkDeviceWithUser();
    }
}
