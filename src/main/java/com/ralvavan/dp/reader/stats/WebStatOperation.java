package com.ralvavan.dp.reader.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.utils.web.AsyncHTTPRequest;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.HashMap;

public abstract class WebStatOperation extends StatOperation
{

    public WebStatOperation(Context context, int operationID, HashMap<String, Object> extraInfos)
    {
        super(context, operationID, extraInfos);
    }

    public WebStatOperation(Context context, StatEvent event, int key, StatSettings settings)
    {
        super(context, event, key, settings);
    }

    /**
     * Create the url request. If the returned value is null or empty the request will be
     * stopped
     * 
     * @return url of the request
     */
    protected abstract String createUrlRequest();

    /**
     * When server response is received
     * 
     * @param httpRequest
     *            the request that was sent
     */
    protected abstract void processResponse(HTTPRequest httpRequest);

    /**
     * Returns true only when a URL was built and the request reports success. A null or empty URL
     * sends nothing and yields false. processResponse runs after connect whether or not the
     * request succeeded.
     */
    @Override
    protected Boolean process(String input)
    {
        String urlRequest = createUrlRequest();
        HTTPRequest httpRequest = null;
        if (!TextUtils.isEmpty(urlRequest))
        {
            httpRequest = new HTTPRequest(urlRequest, AsyncHTTPRequest.HTTPRequestMethodType.GET, null);
            httpRequest.connect();
            processResponse(httpRequest);
        }

        return httpRequest != null && httpRequest.isSuccess();
    }
}
