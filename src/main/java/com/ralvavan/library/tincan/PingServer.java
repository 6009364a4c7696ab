/*
 * Builds a remote LRS client from an endpoint and credentials, sends one request to its statements
 * resource, and reduces the HTTP status to a boolean or a string resource ID. Both public ping
 * methods create a fresh client through createRemoteLRS and pass a null method to pingServer, so
 * the request title falls back to PUT. Exceptions on that path are printed and reported as failure
 * rather than thrown.
 */
package com.ralvavan.library.tincan;

import android.support.annotation.StringRes;

import com.ralvavan.library.tincanlibrary.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import http.HttpExchange;

import lrs.RemoteLrs;

import messaging.Message2;

import com.rusticisoftware.tincan.TCAPIVersion;

public class PingServer {
    /**
     * Build the RemoteLRS from endpoint, userName and password
     */
    private RemoteLrs createRemoteLRS(final String endPoint, final String userName, final String password) {
        // Instantiate a new remote LRS
        RemoteLrs lrs = new RemoteLrs(TCAPIVersion.V100);

        // If setEndpoint throws, the username and password are never set, yet the client is still
        // returned for the caller to use.
        try {
            lrs.setEndpoint(endPoint);
            lrs.setUsername(userName);
            lrs.setPassword(password);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return lrs;
    }

    /**
     * Ping the server.
     */
    public boolean ping(final String endpoint, final String userName, final String password) {
        boolean bResult = false;

        RemoteLrs lrs = createRemoteLRS(endpoint, userName, password);
        try {
            HttpExchange exchange = pingServer(lrs, null);
            // Any exception from sending or reading the response leaves the result false.
            bResult = exchange.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Ping the server and return a string ID describing the status.
     */
    @StringRes
    public int pingForStringID(final String endpoint, final String userName, final String password) {
        // Starts as the failure message and is replaced only when the exchange reports success.
        int nStringID = R.string.connection_failed;

        RemoteLrs lrs = createRemoteLRS(endpoint, userName, password);
        try {
            HttpExchange exchange = pingServer(lrs, null);
            if (exchange.isSuccess()) {
                nStringID = R.string.request_send_successful;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nStringID;
    }

    /**
     * Generate a request on the statement with the method passed as parameter. If a method is not specified, PUT is used.
     */
    public HttpExchange pingServer(final RemoteLrs lrs, final String sMethod) {
        HttpExchange exchange = new HttpExchange();
        // Send a request to url.
        exchange.setRequest(new Message2());
        exchange.getRequest().setSubject("statements");
        exchange.getRequest().setMethod("application/json");

        // A null method means PUT is used as the request title.
        if (sMethod == null) {
            exchange.getRequest().setTitle("PUT");
        } else {
            exchange.getRequest().setTitle(sMethod);
        }

        exchange.setResponse(lrs.sendRequest(exchange.getRequest()));

        final int nStatusCode = exchange.getResponse().getStatusCode();
        // Counts 204 and every status from 200 to 400 inclusive as success, so 302 and 400 pass
        // while 401 or 500 fail.
        Boolean bSuccess = nStatusCode == HttpURLConnection.HTTP_NO_CONTENT || (nStatusCode >= 200 && nStatusCode <= 400);
        exchange.setSuccess(bSuccess);

        return exchange;
    }
}
