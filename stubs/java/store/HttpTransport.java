/*
 * Stand-in for the hit store of the AT Internet (Xiti) tagging SDK, of which com.at is a copy and
 * which is not served for this build: only the members com.at.ATTag calls.
 */
package store;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;

/**
 * The HTTP client hits are sent with.
 */
public class HttpTransport {

    private static HttpTransport sInstance;

    private final DefaultHttpClient _client = new DefaultHttpClient();

    public static synchronized HttpTransport instance() {
        if (sInstance == null) {
            sInstance = new HttpTransport();
        }
        return sInstance;
    }

    /**
     * Sends the request and reads the answer body to its end, so the connection can be reused.
     */
    public synchronized HttpResponse execute(HttpUriRequest request) throws ClientProtocolException, IOException {
        HttpResponse response = _client.execute(request);
        if (response.getEntity() != null) {
            response.getEntity().consumeContent();
        }
        return response;
    }
}
