package com.ralvavan.utils.web.server;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * The framework's embedded HTTP server: the NanoHTTPD library server, with the response
 * constructors and the runner its servers use.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port) {
        super(port);
    }

    @Override
    public abstract Response serve(IHTTPSession session);

    /**
     * Response with a text body.
     */
    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        private static final Charset UTF_8 = Charset.forName("UTF-8");

        /**
         * An HTML page with status OK.
         */
        public Response(String html) {
            this(Status.OK, MIME_HTML, html);
        }

        public Response(IStatus status, String mimeType, String text) {
            this(status, mimeType, text == null ? new byte[0] : text.getBytes(UTF_8));
        }

        private Response(IStatus status, String mimeType, byte[] body) {
            super(status, mimeType, new ByteArrayInputStream(body), body.length);
        }
    }

    /**
     * Starts servers.
     */
    public static class ServerRunner {

        /**
         * Starts the server listening on its port, in the background.
         */
        public static void run(NanoHTTPD server) {
            try {
                server.start(SOCKET_READ_TIMEOUT, false);
            } catch (IOException e) {
                Log.e("ServerRunner", "Couldn't start server", e);
            }
        }
    }
}
