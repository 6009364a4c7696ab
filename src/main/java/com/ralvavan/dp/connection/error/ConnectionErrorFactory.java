/*
 * Builds ConnectionError objects that carry a localized message, from integer error codes, error
 * types or Volley failures. A single lazily created instance keeps the application context, and
 * each getError overload ends by calling setType on a fresh ConnectionError, which calls back into
 * getStringByErrorType to fill the message from string resources. Integer codes are first turned
 * into a type through ConnectionErrorType.getConnectionErrorType. Volley errors are sorted by
 * their class, except VolleyConnectionError, whose wrapped ConnectionError is returned as it is.
 * getInstance needs a non-null context, and the instance methods read the context it stored.
 */
package com.ralvavan.dp.connection.error;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralvavan.framework.R;

/**
 * Class to create and get error with i18n message.
 *
 */
public class ConnectionErrorFactory {
    /**
     * Holds only the application context, so the shared instance does not keep a short-lived
     * context such as an Activity reachable.
     */
    private Context _context;

    /**
     * Shared by all callers; it is set only when null, so once created it is never replaced.
     */
    private static ConnectionErrorFactory _instance;

    private ConnectionErrorFactory(Context context) {
        _context = context.getApplicationContext();
    }

    /**
     * Gets the single instance of ConnectionErrorFactory.
     *
     * @param context the context
     * @return single instance of ConnectionErrorFactory
     */
    public static ConnectionErrorFactory getInstance(Context context) {
        // Only the first call's context is used; on later calls the argument is ignored.
        if (_instance == null) {
            _instance = new ConnectionErrorFactory(context);
        }
        return _instance;
    }

    /**
     * Return the message of the error
     *
     * @param context             the context
     * @param connectionErrorType the connection error type
     * @return the string by error type
     */
    protected static String getStringByErrorType(Context context, ConnectionError.ConnectionErrorType connectionErrorType) {
        // Every branch, the default included, assigns message, so the result is never left null.
        String message = null;
        // A null type throws NullPointerException here, since switching on an enum reads its
        // ordinal.
        switch (connectionErrorType) {
            case NoError:
                // NoError maps to an empty string, so ConnectionError.toString prints no message
                // part for it.
                message = "";
                break;
            case NoConnectionError:
                // Several types share one resource string: NoServerConnectionError and
                // ConnectionCouldNotBeEstablishedError, PushServiceError and PushServiceInvalid,
                // UnknownError and ConsumableAlreadyBoughtError.
                message = context.getString(R.string.dp_connection_error_no_connection);
                break;
            case ConnectionCouldNotBeEstablishedError:
                message = context.getString(R.string.dp_connection_error_no_server_connection);
                break;
            case SessionExistError:
                message = context.getString(R.string.dp_connection_error_session_already_exists);
                break;
            case NoSessionError:
                message = context.getString(R.string.dp_connection_error_no_session);
                break;
            case UserSessionExistError:
                message = context.getString(R.string.dp_connection_error_user_creation);
                break;
            case BadParameterError:
                message = context.getString(R.string.dp_connection_error_bad_parameter);
                break;
            case BadApplicationError:
                message = context.getString(R.string.dp_connection_error_bad_application);
                break;
            case BadMarketPlaceError:
                message = context.getString(R.string.dp_connection_error_bad_marketplace);
                break;
            case ServerError:
                message = context.getString(R.string.dp_connection_error_server);
                break;
            case MissingAppCertificateError:
                message = context.getString(R.string.dp_connection_error_missing_certificate);
                break;
            case DBError:
                message = context.getString(R.string.dp_connection_error_database);
                break;
            case ActionFailedError:
                message = context.getString(R.string.dp_connection_error_action_failed);
                break;
            case MissingFieldsError:
                message = context.getString(R.string.dp_connection_error_missing_fields);
                break;
            case TimeOutError:
                message = context.getString(R.string.dp_connection_error_timeout);
                break;
            case MalformedDataError:
                message = context.getString(R.string.dp_connection_error_malformed_data);
                break;
            case NoServerConnectionError:
                message = context.getString(R.string.dp_connection_error_no_server_connection);
                break;
            case BadLoginError:
            case InvalidLoginError:
            case InvalidPasswordError:
                // All three login failures yield the same text, built from two resource strings
                // joined by a single space.
                message = context.getString(R.string.dp_connection_error_account_not_valid) + " " + context.getString(R.string.dp_connection_error_check_login);
                break;
            case LoginAlreadeyUsedError:
                message = context.getString(R.string.dp_connection_error_login_already_created);
                break;
            case UserCreationFailedError:
                message = context.getString(R.string.dp_connection_error_user_creation);
                break;
            case UserLimitReachedError:
                message = context.getString(R.string.dp_connection_error_limit_reached);
                break;
            case IssueNotFoundError:
            case AddIssueNoProductFoundError:
                message = context.getString(R.string.dp_connection_error_issue_not_found);
                break;
            case IssueNotAcquiredError:
                message = context.getString(R.string.dp_connection_error_issue_not_acquired);
                break;
            case ReceiptAlreadyUsedError:
                // This message, and those for DecodedResponseError and NoTransactionsToRestore,
                // are fixed English literals rather than resources, so they do not follow the
                // device language.
                message = "This transaction receipt was already used on the server. Adding the asset for this user failed.";
                break;
            case ManifestMismatchError:
                message = context.getString(R.string.dp_connection_error_manifest_mismatch);
                break;
            case NoTitlesError:
            case NoIssuesError:
            case NoCategoriesError:
                message = context.getString(R.string.dp_connection_no_content_available);
                break;
            case DemoEnable:
                message = context.getString(R.string.dp_connection_error_this_mobile_app_is_running_in_demo_mode);
                break;
            case DecodedResponseError:
                message = "Error occurred while decoding response.";
                break;
            case NoTransactionsToRestore:
                message = "No transactions to restore.";
                break;
            case InAppProductSkuError:
                message = context.getString(R.string.dp_connection_error_inapp_invalid_sku);
                break;
            case ConsumableAlreadyBoughtError:
                message = context.getString(R.string.dp_connection_error_unknown);
                break;
            case LocationUnavailable:
                message = context.getString(R.string.dp_connection_error_location_unavailable);
                break;
            case PushServiceError:
                message = context.getString(R.string.dp_connection_error_push_service);
                break;
            case PushServiceMissing:
                message = context.getString(R.string.dp_connection_error_push_service_missing);
                break;
            case PushServiceUpdateRequired:
                message = context.getString(R.string.dp_connection_error_push_service_update_required);
                break;
            case PushServiceDisabled:
                message = context.getString(R.string.dp_connection_error_push_service_disabled);
                break;
            case PushServiceInvalid:
                message = context.getString(R.string.dp_connection_error_push_service);
                break;
            case BadVoucherCodeError:
                message = context.getString(R.string.dp_connection_error_voucher_not_valid);
                break;
            case UnknownError:
                message = context.getString(R.string.dp_connection_error_unknown);
                break;
            case ServerError503:
                message = context.getString(R.string.dp_connection_error_503);
                break;
            case UnknownProductError:
                message = context.getString(R.string.dp_connection_this_product_does_not_exist);
                break;
            // Types with no case of their own, such as CorruptFileError, VoucherAlreadyUsedError
            // or UserCancelNoError, fall through to the unknown-error string.
            default:
                message = context.getString(R.string.dp_connection_error_unknown);
                break;
        }
        return message;
    }

    /**
     * Gets the error.
     *
     * @param connectionErrorCode the connection error code
     * @return the error
     */
    public ConnectionError getError(int connectionErrorCode) {
        // Passing -1 means no HTTP code, so isServerError on the result depends only on the type
        // being ServerError503.
        return getError(connectionErrorCode, -1);
    }

    /**
     * Gets the error.
     *
     * @param connectionErrorCode the connection error code
     * @param httpResponseCode    the http response code
     * @return the error
     */
    protected ConnectionError getError(int connectionErrorCode, int httpResponseCode) {
        // Codes are matched against each constant's number, so 204 gives InvalidPasswordError, -6
        // gives BadMarketPlaceError, and an unmatched code such as 42 gives UnknownError.
        ConnectionError.ConnectionErrorType connectionErrorType = ConnectionError.ConnectionErrorType.getConnectionErrorType(connectionErrorCode);
        return getError(connectionErrorType, httpResponseCode);
    }

    /**
     * Returns the ConnectionError version of the Volley's error
     *
     * @param volleyError the volley error
     * @return the error
     */
    public ConnectionError getError(VolleyError volleyError) {
        // The new error holds the Volley error before the class is checked, so isServerError
        // returns true for any non-null input, because the Volley error field is set.
        ConnectionError error = new ConnectionError();
        ConnectionError.ConnectionErrorType connectionErrorType;
        error.setVolleyError(volleyError);
        // A VolleyConnectionError already carries a finished ConnectionError, so the object built
        // above is dropped and the wrapped one is returned unchanged, with its own type, message
        // and HTTP code.
        if (volleyError instanceof VolleyConnectionError) {
            return ((VolleyConnectionError) volleyError).getConnectionError();
        } else if (volleyError instanceof AuthFailureError) {
            // An authentication failure is reported as having no server connection, not as a
            // separate type.
            connectionErrorType = ConnectionError.ConnectionErrorType.NoServerConnectionError;
        } else if (volleyError instanceof NoConnectionError) {
            // This test must stay ahead of NetworkError: in Volley, NoConnectionError is a
            // subclass of NetworkError, and swapping the two would report a missing connection as
            // ConnectionCouldNotBeEstablishedError.
            connectionErrorType = ConnectionError.ConnectionErrorType.NoConnectionError;
        } else if (volleyError instanceof NetworkError) {
            // Reached for any NetworkError that is not a NoConnectionError.
            connectionErrorType = ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError;
        } else if (volleyError instanceof ParseError) {
            // A response that Volley could not parse maps to DecodedResponseError, whose message
            // is a fixed English literal.
            connectionErrorType = ConnectionError.ConnectionErrorType.DecodedResponseError;
        } else if (volleyError instanceof TimeoutError) {
            // A Volley timeout maps to TimeOutError and reads its text from resources.
            connectionErrorType = ConnectionError.ConnectionErrorType.TimeOutError;
        } else if (volleyError instanceof ServerError) {
            // handle all server side errors
            connectionErrorType = ConnectionError.ConnectionErrorType.ServerError;
        } else {
            // Plain VolleyError instances and null reach this branch; for null the Volley error
            // field stays null, so isServerError is false.
            connectionErrorType = ConnectionError.ConnectionErrorType.UnknownError;
        }

        // setType sets both the type and the matching message; the HTTP code stays -1 from the
        // no-argument constructor.
        error.setType(_context, connectionErrorType);
        return error;
    }

    /**
     * Gets the error.
     *
     * @param connectionErrorType the connection error type
     * @return the error
     */
    public ConnectionError getError(ConnectionError.ConnectionErrorType connectionErrorType) {
        // Uses -1 for the HTTP code; for example, getError(ServerError503) still reports
        // isServerError true through its type.
        return getError(connectionErrorType, -1);
    }

    /**
     * Gets the error.
     *
     * @param connectionErrorType the connection error type
     * @param httpResponseCode    the http response code
     * @return the error
     */
    public ConnectionError getError(ConnectionError.ConnectionErrorType connectionErrorType, int httpResponseCode) {
        // The no-argument constructor leaves the Volley error null, so isServerError here depends
        // only on the HTTP code and the type.
        ConnectionError error = new ConnectionError();
        error.setType(_context, connectionErrorType);
        // A code of 0 or more, for example 500, makes isServerError true whatever the type is; -1
        // leaves it to the type alone.
        error.setHttpResponseCode(httpResponseCode);
        return error;
    }

}
