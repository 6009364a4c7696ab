package com.ralvavan.storekit.view.generic;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Model for BaseListNoContentItemView: optional message text, an icon id and the connection error
 * behind the empty state.
 */
public class NoContentDTO {

    @Nullable
    private String _noContentErrorText;
    /**
     * Stays -1 unless the three-argument constructor or setIconId supplies a value.
     */
    private int _iconId = -1;
    @NonNull
    private ConnectionError _connectionError = ConnectionError.NO_ERROR;

    /**
     * Instantiates the noContent DTO
     */
    public NoContentDTO() {

    }

    /**
     * Instantiates the noContent DTO
     * @param connectionError
     */
    public NoContentDTO(@NonNull ConnectionError connectionError) {
        _connectionError = connectionError;
    }

    /**
     * Instantiates the noContent DTO
     * @param iconId
     * @param noContentErrorText
     * @param connectionError
     */
    public NoContentDTO(@Nullable String noContentErrorText, int iconId, @NonNull ConnectionError connectionError) {
        _noContentErrorText = noContentErrorText;
        _iconId = iconId;
        _connectionError = connectionError;
    }

    /**
     * Getter for _iconId
     * @return iconId
     */
    public int getIconId() {
        return _iconId;
    }

    /**
     * Setter for the iconId
     * @param iconId
     */
    public void setIconId(int iconId) {
        this._iconId = iconId;
    }

    /**
     * Getter for the noContentErrorText
     * @return noContentErrorText
     */
    public String getNoContentErrorText() {
        return _noContentErrorText;
    }

    /**
     * Setter for the noContentErrorText
     * @param noContentErrorText
     */
    public void setNoContentErrorText(String noContentErrorText) {
        this._noContentErrorText = noContentErrorText;
    }

    /**
     * Getter for the ConnectionError
     * @return ConnectionError
     */
    @NonNull
    public ConnectionError getConnectionError() {
        return _connectionError;
    }

    /**
     * Setter for the ConnectionError
     * @param connectionError
     */
    public void setConnectionError(@NonNull ConnectionError connectionError) {
        _connectionError = connectionError;
    }

    /**
     * Two DTOs are equal when the text, icon id and connection error all match. hashCode uses the
     * same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NoContentDTO that = (NoContentDTO) o;

        if (_iconId != that._iconId) return false;
        if (_noContentErrorText != null ? !_noContentErrorText.equals(that._noContentErrorText) : that._noContentErrorText !=
                null)
            return false;
        return !(_connectionError != null ? !_connectionError.equals(that._connectionError) : that._connectionError !=
                null);

    }

    @Override
    public int hashCode() {
        int result = _noContentErrorText != null ? _noContentErrorText.hashCode() : 0;
        // Example: null text, icon -1 gives 31*0 + -1 = -1, then 31*-1 + the error's hash.
        result = 31 * result + _iconId;
        result = 31 * result + (_connectionError != null ? _connectionError.hashCode() : 0);
        return result;
    }
}
