/*
 * Stand-in for the LRS client classes the TinCan PingServer uses (lrs, http, messaging packages
 * of a TinCan client not served for this build): only the members PingServer calls.
 */
package lrs;

import com.rusticisoftware.tincan.RemoteLRS;
import com.rusticisoftware.tincan.TCAPIVersion;

import java.io.IOException;

import messaging.Message2;

/**
 * The LRS client, sending bare requests.
 */
public class RemoteLrs extends RemoteLRS {

    public RemoteLrs(TCAPIVersion version) {
        super(version);
    }

    /**
     * Sends the request without body.
     *
     * @return the answer; status code 0 when the LRS could not be reached
     */
    public Message2 sendRequest(Message2 request) {
        Message2 response = new Message2();
        try {
            response.setStatusCode(send(request.getSubject(), request.getTitle(), request.getMethod(), null));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }
}
