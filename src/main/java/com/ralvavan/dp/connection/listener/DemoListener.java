/*
 * Single callback without arguments, called when demo mode is enabled.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface DemoListener {

    void onDemoEnabled();
}
