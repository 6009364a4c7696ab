package com.ralvavan.dp.connection.error;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.VolleyError;

/**
 * The Class ConnectionError.
 * Personnalised Volley error, contain the Volley error and the server error.
 */
public class ConnectionError {

    /**
     * Shared success value with an empty message and no HTTP code. isSuccess checks only the type,
     * so any NoError instance counts as success, not just this one.
     */
    public static final ConnectionError NO_ERROR = new ConnectionError(ConnectionErrorType.NoError, "");
    private ConnectionErrorType _type;

    private String _message;

    private String _aditionalMessage;

    private VolleyError _volleyError;

    private int _httpResponseCode;

    /**
     * Instantiates a new connection error.
     */
    public ConnectionError() {
        // Type and message stay null until setType is called. -1 means no HTTP code, so
        // isServerError does not count that field.
        _httpResponseCode = -1;
    }

    /**
     * Instantiates a new connection error.
     *
     * @param typeError the type error
     * @param message   the message
     */
    public ConnectionError(ConnectionErrorType typeError, String message) {
        // -1 marks that no HTTP response code is present.
        this(typeError, message, -1);
    }

    /**
     * Instantiates a new connection error.
     *
     * @param typeError        the type error
     * @param message          the message
     * @param httpResponseCode the http response code. if -1, not present
     */
    public ConnectionError(ConnectionErrorType typeError, String message, int httpResponseCode) {
        // The message is kept as given and is not looked up from resources, unlike setType.
        _type = typeError;
        _message = message;
        _httpResponseCode = httpResponseCode;

    }

    /**
     * Check if the connection error is a success
     *
     * @param connectionError the connection error
     * @return true, if is success
     */
    public static boolean isSuccess(@NonNull ConnectionError connectionError) {
        // Only the type is compared. Message, additional message, HTTP code and Volley error play
        // no part.
        return connectionError.getType() == ConnectionErrorType.NoError;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConnectionError connectionError = (ConnectionError) o;

        // All five fields take part here. Any field added or dropped must change in hashCode too,
        // or equal errors could hash differently.
        if (_httpResponseCode != connectionError._httpResponseCode) {
            return false;
        }
        if (_type != connectionError._type) {
            return false;
        }
        if (_message != null ? !_message.equals(connectionError._message) : connectionError._message != null) {
            return false;
        }
        if (_aditionalMessage != null ? !_aditionalMessage.equals(connectionError._aditionalMessage) : connectionError._aditionalMessage != null) {
            return false;
        }
        return _volleyError != null ? _volleyError.equals(connectionError._volleyError) : connectionError._volleyError == null;

    }

    /**
     * Gets the aditional message.
     *
     * @return the aditional message
     */
    public String getAditionalMessage() {
        return _aditionalMessage;
    }

    /**
     * Gets the http response code.
     *
     * @return the httpResponseCode
     */
    public int getHttpResponseCode() {
        return _httpResponseCode;
    }

    /**
     * Gets the error message.
     *
     * @return the message
     */
    public final String getMessage() {
        return _message;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public final ConnectionErrorType getType() {
        return _type;
    }

    /**
     * Gets the volley error.
     *
     * @return the volleyError
     */
    public VolleyError getVolleyError() {
        return _volleyError;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, folded with the usual multiplier 31. A null field
        // contributes 0.
        int result = _type != null ? _type.hashCode() : 0;
        result = 31 * result + (_message != null ? _message.hashCode() : 0);
        result = 31 * result + (_aditionalMessage != null ? _aditionalMessage.hashCode() : 0);
        result = 31 * result + _httpResponseCode;
        result = 31 * result + (_volleyError != null ? _volleyError.hashCode() : 0);
        return result;
    }

    /**
     * Check if the error is a server-error.
     *
     * @return true, if is a server error
     */
    public boolean isServerError() {
        // Any one of three conditions is enough: a recorded HTTP code (0 counts, -1 does not), the
        // ServerError503 type, or any attached Volley error. Errors built from a plain Volley
        // error always carry it, so a NoConnectionError result also reports true. The ServerError
        // type alone does not.
        return (_httpResponseCode >= 0) || (getType().equals(ConnectionErrorType.ServerError503)) || (_volleyError != null);
    }

    /**
     * Sets the aditional message.
     *
     * @param aditionalMessage the message to set
     */
    public final void setAditionalMessage(String aditionalMessage) {
        _aditionalMessage = aditionalMessage;
    }

    /**
     * Sets the httpResponseCode. If -1, not present
     *
     * @param httpResponseCode the httpResponseCode to set
     */
    public void setHttpResponseCode(int httpResponseCode) {
        _httpResponseCode = httpResponseCode;
    }

    /**
     * Sets the type of error and the message
     *
     * @param context the context
     * @param type    the new type
     */
    protected final void setType(Context context, ConnectionErrorType type) {
        // Replaces any earlier message with the localized text for the new type. NoError yields an
        // empty message.
        _type = type;
        _message = ConnectionErrorFactory.getStringByErrorType(context, type);
    }

    /**
     * Sets the volley error.
     *
     * @param volleyError the volleyError to set
     */
    public void setVolleyError(VolleyError volleyError) {
        _volleyError = volleyError;
    }

    @Override
    public String toString() {
        // Example output: "ConnectionError{TimeOutError, <message>}". A null or empty message and
        // additional message are left out. 128 is only the initial capacity.
        StringBuilder builder = new StringBuilder(128);
        builder.append("ConnectionError{");
        builder.append(getType());
        if (!TextUtils.isEmpty(_message)) {
            builder.append(", ").append(_message);
        }
        if (!TextUtils.isEmpty(_aditionalMessage)) {
            builder.append(", ").append(_aditionalMessage);
        }
        builder.append('}');
        return builder.toString();
    }

    /**
     * The Enum ConnectionErrorType.
     */
    public enum ConnectionErrorType {

        /**
         * No error
         */
        NoError(0),

        /**
         * No connection error
         */
        NoConnectionError(1),

        /**
         * Session already exist error
         */
        SessionExistError(2),

        /**
         * No session error
         */
        NoSessionError(3),

        /**
         * User session already exist error
         */
        UserSessionExistError(4),

        /**
         * Bad parameter error
         */
        BadParameterError(5),

        /**
         * Bad application id/auth id/zone id
         */
        BadMarketPlaceError(-6),

        /**
         * Application id/auth id don't exist in the marketPlace
         */
        BadApplicationError(6),

        /**
         * Unknown server error
         */
        ServerError(7),

        /**
         * missing application certificate
         */
        MissingAppCertificateError(8),

        /**
         * DB error
         */
        DBError(101),

        /**
         * Action failed (unknown)
         */
        ActionFailedError(102),

        /**
         * Missing fields (unknown)
         */
        MissingFieldsError(103),

        /**
         * TimeOut error
         */
        TimeOutError(104),

        /**
         * Malformed data sent.
         */
        MalformedDataError(105),

        /**
         * Data file corrupted.
         */
        CorruptFileError(106),

        /**
         * A parameter is missing / bad
         */
        BadParameter(107),
        /**
         * No server connection
         */
        NoServerConnectionError(201),

        /**
         * Account is not recognized by the server (for login)
         */
        BadLoginError(202),

        /**
         * Account is not recognized by the server (for login)
         */
        InvalidLoginError(203),

        /**
         * Wrong password for login
         */
        InvalidPasswordError(204),

        /**
         * Error occurred while creating user. This account is already created.
         */
        LoginAlreadeyUsedError(205),

        /**
         * Error occurred while creating user
         */
        UserCreationFailedError(206),

        /**
         * Unable to send password reminder
         */
        SendMailFailedError(208),

        /**
         * User account limit is reached, no other device can be created for that user.
         */
        UserLimitReachedError(209),

        /**
         * The user is not found for the current application.
         */
        UserNotFoundError(212),
        /**
         * Device is already linked to an account.
         */
        DeviceAlreadyLinkedError(216),

        /**
         * Bundle id is already taken (in app creation)
         */
        BundleIdAlreadyUsedError(301),

        /**
         * App name is already taken (in app creation)
         */
        AppNameAlreadyUsedError(302),

        /**
         * No app found
         */
        NoAppFoundError(303),

        /**
         * No title found
         */
        NoTitleFoundError(304),

        /**
         * No issue found
         */
        IssueNotFoundError(305),

        /**
         * Adding an asset failed, the issue was not found on the server.
         */
        AddIssueNoProductFoundError(306),

        /**
         * Trying to add a product value while it already exists.
         */
        ProductAlreadySetError(307),

        /**
         * Type of issue already exists
         */
        TypeOfIssueAlreadyExistsError(308),

        /**
         * Issue not acquired
         */
        IssueNotAcquiredError(309),

        /**
         * Issue is not part of the application
         */
        IssueNotPartOfApplicationError(310),

        /**
         * No source found
         */
        NoSourceFoundError(311),
        /**
         * Malformed bundle
         */
        MarlformedBundleError(312),

        /**
         * Manifest changed, a new edition of the product is needed.
         */
        ManifestMismatchError(401),

        /**
         * The receipt has already been used on the server.
         */
        ReceiptAlreadyUsedError(403),

        /**
         * Location unavailable
         */
        LocationUnavailable(500),

        /**
         * Voucher already used
         */
        VoucherAlreadyUsedError(601),

        /**
         * Voucher code not found
         */
        BadVoucherCodeError(602),

        /**
         * Error when the connection can not be established
         */
        ConnectionCouldNotBeEstablishedError(999),

        /**
         * UnknownError.
         */
        UnknownError(1000),

        /**
         * The product does not exist
         */
        UnknownProductError(2000),

        /**
         * Cancel an In-App Purchase
         */
        UserCancelNoError(2001),

        /**
         * No titles available
         */
        NoTitlesError(2002),

        /**
         * No issues available
         */
        NoIssuesError(2003),

        /**
         * DemoEnabled.
         */
        DemoEnable(2004),

        /**
         * Missing initialization
         */
        MissingInitializationError(2005),

        /**
         * An error occured while decoding the server response.
         */
        DecodedResponseError(2006),

        /**
         * This issue had already been bought.
         */
        IssueAlreadyBoughtError(2007),

        /**
         * This subscription already bought.
         */
        SubscriptionAlreadyBoughtError(2008),

        /**
         * No transactions to restore
         */
        NoTransactionsToRestore(2009),

        /**
         * Billing error for inApp Purchase
         */
        InAppProductSkuError(2010),

        /**
         * Consumable already bought
         */
        ConsumableAlreadyBoughtError(2011),

        /**
         * No categories found
         */
        NoCategoriesError(2012),

        /**
         * Push notifications service error
         */
        PushServiceError(2020),

        /**
         * Push notifications service missing
         */
        PushServiceMissing(2021),

        /**
         * Push notifications service needs update
         */
        PushServiceUpdateRequired(2022),

        /**
         * Push notifications service disabled
         */
        PushServiceDisabled(2023),

        /**
         * Push notifications service is invalid
         */
        PushServiceInvalid(2024),

        /**
         * ServerError503.
         */
        ServerError503(2025);

        /**
         * The error number given by DataProvider.
         */
        private int _connectionError;

        /**
         * Constructor of the Enum.
         *
         * @param ConnectionError the error number given by DataProvider
         */
        private ConnectionErrorType(int ConnectionError) {
            // Codes are unique across constants, and BadMarketPlaceError is the only negative one.
            // A constant reusing an existing code would never be found by getConnectionErrorType.
            _connectionError = ConnectionError;
        }

        /**
         * Gets the ConnectionErrorType by the error number.
         * <p/>
         * If it doesn't exist, returns UnknownError
         *
         * @param connectionErrorCode the ID of the error
         * @return the connection error
         */
        public static ConnectionErrorType getConnectionErrorType(int connectionErrorCode) {
            // Linear scan in declaration order, and the first match wins. An unlisted code such as
            // 207 returns UnknownError, the same result as code 1000.
            for (ConnectionErrorType error : ConnectionErrorType.values()) {
                if (error._connectionError == connectionErrorCode) {
                    return error;
                }
            }
            return ConnectionErrorType.UnknownError;
        }

        /**
         * Gets the error given by DataProvider
         *
         * @return the error number given by DataProvider
         */
        public int getConnectionError() {
            return _connectionError;
        }
    }
}
