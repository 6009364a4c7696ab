/*
 * Instrumentation test that sends a synchronous POST with a list argument and a string argument to
 * a remote endpoint. It passes when the response body is non-null and the error code is NO_ERROR.
 */
package com.ralvavan.utils.web.tests;

import android.test.InstrumentationTestCase;

import com.ralvavan.utils.web.AsyncHTTPRequest;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HTTPRequestTest extends InstrumentationTestCase
{
	private final String URL = "http://api.example/api/readers/getDetailList?token_reader=YOUR_READER_TOKEN";
	
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
	}

	
	public void testPostArray()
	{
		// The request body holds two issues%5B%5D pairs and language=fr, in HashMap iteration
		// order.
		final Map<String, Object> args = new HashMap<String, Object>()
		{
			{
				ArrayList<String> issues = new ArrayList<String>()
				{{
					add("547EC64593C06F6AFA7DC83EC93CFDD4");
					add("80433DE2A24006556BFD762F4EEB9111");
				}}; 
				
				put("issues", issues);
				put("language", "fr");
			}
		};
		
		HTTPRequest httpRequest = new HTTPRequest(URL, AsyncHTTPRequest.HTTPRequestMethodType.POST, args);
		
		// Runs on the test thread and blocks until the response has been read or an error has been
		// recorded.
		httpRequest.connect();
		
		assertNotNull(httpRequest.getResponseResult());
		
		assertTrue(httpRequest.getError() == HTTPRequest.NO_ERROR);
	}
}
