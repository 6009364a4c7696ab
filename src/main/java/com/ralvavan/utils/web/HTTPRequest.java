/*
 * Sends one blocking HTTP GET or POST through HttpURLConnection and records the outcome as an
 * error code, a success flag, the status code and the UTF-8 response body. The constructors store
 * the URL, method type and arguments, then call init, which clears the results and makes sure the
 * argument map is not null. connect first calls initHttpConnection, which opens the connection,
 * sets the hostname verifier and connect timeout, and for POST writes a form-encoded body. connect
 * then reads the status and, on 200, the body. Callers read the results through the getters after
 * connect returns, and setHostnameVerifier only takes effect if it is called before connect.
 */
package com.ralvavan.utils.web;

import com.ralvavan.framework.utils.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class HTTPRequest
{
	/**
	 * Applied only as the connect timeout in initHttpConnection.
	 */
	public static final int REQUEST_TIME_OUT = 8000; // in ms
	
	/**
	 * Stored in _error: zero means success, and each negative value names the stage that failed.
	 */
	public static final int NO_ERROR = 0;
	public static final int ERROR_UNKNOW = -1;
	public static final int ERROR_PARAMETER_POST = -2;
    public static final int ERROR_MALFORMED_URL = -3;
    public static final int ERROR_OPEN_CONNECTION = -4;
    public static final int ERROR_CONNECTION = -5;
    public static final int ERROR_TIMEOUT = -6;
	
	protected HttpURLConnection _connection;
	
	protected String _url;
	
	protected String _responseString;
	protected Map<String, ? extends Object> _args;
	
	/**
	 * A null type is treated as GET, both by getMethod and by initHttpConnection, which sends GET
	 * for anything other than POST.
	 */
	protected AsyncHTTPRequest.HTTPRequestMethodType _methodType;
	
	protected int _error;
	protected boolean _isSuccess;
	private int _responseCode;
	private HostnameVerifier _hostnameVerifier;
    private String _requestData;
	
	public HTTPRequest(String url)
	{
		_url = url;
		
		// _args is still null here, so init installs an empty map.
		init();
	}
	
	public HTTPRequest(String url,
			AsyncHTTPRequest.HTTPRequestMethodType methodType,
			Map<String, ? extends Object> args)
	{
		_url = url;
		_methodType = methodType;
		
		_args = args;
		
		init();
	}
	
	/**
	 * Reads the whole stream as a UTF-8 string.
	 * 
	 * @param stream may be null.
	 * @return content of the stream, or null if the stream is null.
	 * @throws IOException
	 *             if reading the stream fails
	 */
	@SuppressWarnings("deprecation")
	private static String getStringFromStream(InputStream stream) throws IOException
	{
		String result = null;
		if (stream != null) 
		{
			// IOUtils reads to the end of the stream but does not close it; connect closes it in
			// its finally block.
			result = IOUtils.toString(stream, "UTF-8");
		}
		return result;
	}

	public void connect()
	{	
		_isSuccess = false;
		_error = NO_ERROR;

		// On failure initHttpConnection leaves _error non-zero, and then no response is read.
		initHttpConnection();

		if (_error == NO_ERROR)
		{
			InputStream inputStream = null;
			try
			{
				// For POST the body has already been written, so this call waits for the status
				// line.
				_responseCode = _connection.getResponseCode();
				
				// For non-POST requests the stream is fetched before the status check;
				// HttpURLConnection throws IOException here for statuses of 400 and above, which
				// ends up as ERROR_CONNECTION rather than ERROR_UNKNOW.
				if(_methodType != AsyncHTTPRequest.HTTPRequestMethodType.POST)
                {
					inputStream = _connection.getInputStream();
                }


                // Only 200 counts as success, so a 204 sets ERROR_UNKNOW while _responseCode still
                // reads 204.
                if(_responseCode == HttpURLConnection.HTTP_OK)
                {
                	if(_methodType == AsyncHTTPRequest.HTTPRequestMethodType.POST)
                    {
						inputStream = _connection.getInputStream();
                    }

                    inputStream = new BufferedInputStream(inputStream);

                    _responseString = getStringFromStream(inputStream);

                    _isSuccess = true;
				}
				else
				{
					_error = ERROR_UNKNOW;
				}

			} catch (SocketTimeoutException ste)
			{
				_error = ERROR_TIMEOUT;
				ste.printStackTrace();

			}catch (IOException ioe)
			{
                _error = ERROR_CONNECTION;
				ioe.printStackTrace();
			} catch (Exception e)
			{
                _error = ERROR_CONNECTION;
				e.printStackTrace();
			} finally
			{
				_connection.disconnect();
				FileUtils.closeQuietly(inputStream);
			}
		}
		else if (_connection != null)
		{
			_connection.disconnect();
		}
	}

	public int getError() {
		return _error;
	}
	
	public int getHttpResponseCode()
	{
		return _responseCode;
	}
	

	public String getMethod()
	{
		// Every non-null type other than GET reports POST; a null type reports GET.
		String method = "POST";
		
		if (_methodType == null)
		{
			return "GET";
		}
		switch (_methodType) {
		case GET:
			method = "GET";
			break;

		default:
			break;
		}
		
		return method;
		
	}
	
	public String getRequestData()
	{
		return _requestData;
	}
	
	public String getResponseResult()
	{
		return _responseString;
	}
	
	public String getURL()
	{
		return _url;
	}
	
	public HttpURLConnection getURLConnection()
	{
		return _connection;
	}
	
	public void init()
	{
		_responseString = null;
		_connection = null;
		
		_isSuccess = false;
		_error = NO_ERROR;
		
		// Stays empty unless a POST body is built.
		_requestData = "";
		
		// Lets the POST loop call keySet without a null check.
		if(_args == null)
		{
			_args = new HashMap<String, Object>();
		}
	}

	protected void initHttpConnection()
	{
		String url = _url;
				
		try
		{
			// initialize the Http connection
			URL urlObj = new URL(url);
			_connection = (HttpURLConnection) urlObj.openConnection();

            // The verifier only applies to HTTPS connections and is read at each call to this
            // method.
            if (_hostnameVerifier != null && _connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) _connection).setHostnameVerifier(_hostnameVerifier);
            }

			// Set timeout for establishing the connection
			_connection.setConnectTimeout(REQUEST_TIME_OUT);

			if(_methodType == AsyncHTTPRequest.HTTPRequestMethodType.POST)
			{
				// set HTTP method to POST
				_connection.setRequestMethod("POST");

				// Allow Outputs
				_connection.setDoOutput(true);
				OutputStream outputStream = null;

				try
				{
					outputStream = _connection.getOutputStream();
					
					StringBuilder stringBuilder = new StringBuilder();
				
					// Each pair is prefixed with "&", so the body starts with one. {language=fr}
					// gives "&language=fr". Pairs follow the map's iteration order, with their
					// values URL-encoded.
					for (String key : _args.keySet())
					{
						// Keys whose value is null are left out of the body.
						final Object object = _args.get(key);
						
						if(object != null)
						{
							if(object instanceof List)
							{
								// list values are sent as key[]=value for each element
								for (String id : (List<String>)object)
								{
								    stringBuilder.append("&");
									stringBuilder.append(key);
									stringBuilder.append("%5B%5D");
									stringBuilder.append("=");
									stringBuilder.append(URLEncoder.encode(id, "UTF-8"));
								}
							}
							else
							{
							    stringBuilder.append("&");
								stringBuilder.append(key);
								stringBuilder.append("=");
								stringBuilder.append(URLEncoder.encode(object.toString(), "UTF-8"));
							}
						}
					}
					
					_requestData = stringBuilder.toString();
					
					// The bytes use the platform default charset; values are ASCII after encoding,
					// but keys are written unencoded.
					outputStream.write(stringBuilder.toString().getBytes());
				}
                catch (SocketTimeoutException ste)
                {
                    _error = ERROR_TIMEOUT;
                    ste.printStackTrace();

                }catch (IOException e)
				{
					// Write failures map to ERROR_PARAMETER_POST, except timeouts, which are
					// caught first.
					_error = ERROR_PARAMETER_POST;
					e.printStackTrace();
				}
				finally
				{
					if(outputStream != null)
					{
						try 
						{
							outputStream.flush();
							outputStream.close();
						}
						catch (Exception e)
						{
							// A failure in flush or close also overwrites _error.
							_error = ERROR_PARAMETER_POST;
							e.printStackTrace();
						}
					}
				}
			}
			else
			{
				_connection.setRequestMethod("GET");
			}

		}

        catch (MalformedURLException mue)
		{
			_error = ERROR_MALFORMED_URL;
			mue.printStackTrace();
		} 
        catch (IOException ioe)
		{
			_error = ERROR_OPEN_CONNECTION;
			ioe.printStackTrace();
		} 
        catch (Exception e)
		{
			_error = ERROR_OPEN_CONNECTION;
			e.printStackTrace();
		}
		
	}

	public boolean isSuccess()
	{
		return _isSuccess;
	}

    /**
     *  Set HostnameVerifier for https connection.
     *  Does nothing if the connection isn't secured.
     * @param hostnameVerifier
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        // Only stored here; it is applied the next time connect opens a connection.
        _hostnameVerifier = hostnameVerifier;
    }
}
