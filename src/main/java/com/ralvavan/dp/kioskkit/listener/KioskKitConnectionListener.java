/*
 * Receives the outcome of account operations run by the controller, such as creating, finding,
 * linking or unlinking an account. Each callback passes back the controller, and all but one also
 * pass the connection error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import java.util.Map;

public interface KioskKitConnectionListener {
    void onAccountUnlinked(KioskKitController controller, ConnectionError error);

    void onAccountCreated(KioskKitController controller, ConnectionError error);

    void onAccountFounded(KioskKitController controller, boolean result);

    /**
     * Same as the two-argument form above, plus the connection error of the lookup.
     */
    void onAccountFounded(KioskKitController controller, boolean result, ConnectionError connectionError);

    void onAccountLinked(KioskKitController controller, String login, ConnectionError error);

    void onAdvantageNumberTested(KioskKitController controller, ConnectionError error);

    void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error);

    void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> informations);
}
