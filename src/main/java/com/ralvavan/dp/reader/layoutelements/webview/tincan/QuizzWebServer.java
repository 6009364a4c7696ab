/*
 * Runs an embedded HTTP server on a fixed port and hands each request to a listener set through
 * setWebServerControler. serve first offers the raw session to the listener. If there is none, or
 * it declines, the server parses PUT or POST bodies itself. It then passes the stored endpoint,
 * user name, password and parsed parts to a QuizzWebServerControllerListener, and reports the part
 * values through onRequestSaved.
 */
package com.ralvavan.dp.reader.layoutelements.webview.tincan;

import android.content.Context;

import com.ralvavan.utils.web.server.NanoHTTPD;
import com.ralvavan.utils.web.server.QuizzWebServerControllerListener;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple web server instance that returns a static string.
 */
public class QuizzWebServer extends NanoHTTPD
{
    public final static int WEBSERVER_PORT = 1510;
    private final static boolean DEBUG = false;
    /**
     * Static, so the listener set through any instance is shared by every QuizzWebServer in the
     * process.
     */
    private static WebServerControllerListener _webServerControler;

    /**
     * Read only in serve and passed unchanged to the listener; null until its setter runs, so it
     * must be set before requests arrive.
     */
    private String _endpoint;
    private String _userName;
    private String _password;
    private Context _context;

    public QuizzWebServer(Context context)
    {
        super(WEBSERVER_PORT);
        _context = context;
    }

    public WebServerControllerListener getWebServerControler()
    {
        return _webServerControler;
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.utils.web.server.NanoHTTPD#serve(com.ralvavan.utils.web.server.NanoHTTPD.IHTTPSession)
     */
    @Override
    public Response serve(IHTTPSession session)
    {
        // A listener that returns true from onRequestReceived has handled the request, and the
        // body is then neither parsed nor reported.
        if(_webServerControler == null || !_webServerControler.onRequestReceived(session))
        {
            Map<String, String> files = new HashMap<String, String>();
            Method method = session.getMethod();
            // Only PUT and POST bodies are parsed; for GET and other methods files stays empty, so
            // onRequestSaved receives an empty list.
            if(Method.PUT.equals(method) || Method.POST.equals(method))
            {
                try
                {
                    session.parseBody(files);
                }
                catch(IOException ioe)
                {
                    // A failed body read ends the request with a 500 text response, and no
                    // listener callback after this point runs.
                    return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: "
                            + ioe.getMessage());
                }
                catch(ResponseException re)
                {
                    return new Response(re.getStatus(), "text/plain", re.getMessage());
                }
            }

            if(_webServerControler != null && _webServerControler instanceof QuizzWebServerControllerListener)
            {
                ((QuizzWebServerControllerListener)_webServerControler).onRequestReceived(_endpoint, _userName,
                        _password, files);
            }
            
            if(_webServerControler != null)
            {
                _webServerControler.onRequestSaved(new ArrayList<String>(files.values()));
            }
            
        }
        // Sent for every request that reaches here, whether or not a listener handled it.
        return new Response("<html><body><h1>Hello server</h1>\n");
    }

    /**
     * @param endpoint the endpoint to set
     */
    public void setEndpoint(String endpoint)
    {
        this._endpoint = endpoint;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password)
    {
        this._password = password;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName)
    {
        this._userName = userName;
    }  
    
    public void setWebServerControler(WebServerControllerListener webServerControler)
    {
        _webServerControler = webServerControler;
    }
    
}
