/*
 * Reports a voucher use by its code. Only failure carries the error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitVoucherListener {
    void onUseVoucherCompleted(String code);

    void onUseVoucherFailed(String code, ConnectionError error);
}
