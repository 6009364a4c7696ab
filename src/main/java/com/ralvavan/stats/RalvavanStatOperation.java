/*
 * Builds the payload for a web stat upload. For a new event that has an issue id, the event's own
 * map is merged with DeviceInfo's map and serialised to JSON. For a restored operation, the JSON
 * saved earlier is reused. The JSON is then UTF-8 encoded as unwrapped Base64. restoreIfNoService
 * returns true, and restoredData saves the JSON so the event can be sent again later.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.stats.WebStatOperation;
import com.ralvavan.utils.web.HTTPRequest;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class RalvavanStatOperation extends WebStatOperation {

    /**
     * Payload JSON shared between createUrlRequest and restoredData. It is empty until
     * createUrlRequest has built or restored it.
     */
    private String rawData;

    /**
     * {@inheritDoc}
     */
    public RalvavanStatOperation(Context context, int repetitionCount, HashMap<String, Object> restoredData) {
        super(context, repetitionCount, restoredData);
    }

    /**
     * {@inheritDoc}
     */
    public RalvavanStatOperation(Context context, StatEvent event, int repetitionCount, StatSettings settings) {
        super(context, event, repetitionCount, settings);
    }

    @Override
    protected String createUrlRequest() {
        // A restored operation takes its JSON from the saved rawData entry and does not rebuild it
        // from the current event.
        if (restoredEvent != null) {
            rawData = (String) restoredEvent.get("rawData");
        } else if (currentEvent != null && !TextUtils.isEmpty(currentEvent.getIssueId())) {
            HashMap<String, Object> dic = currentEvent.toDictionnary();
            // Device entries are added after the event's entries, so a device key with the same
            // name replaces the event's value.
            dic.putAll(DeviceInfo.getInstance(_context).toDictionary());
            rawData = new Gson().toJson(dic);

        }

        if (!TextUtils.isEmpty(rawData)) {
            try {
                byte[] data = rawData.getBytes("UTF-8");

                HashMap<String, String> param = new HashMap<String, String>();
                String base64Data = Base64.encodeToString(data, Base64.NO_WRAP);
                param.put("data", base64Data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    @Override
    protected void processResponse(HTTPRequest request) {

    }

    @Override
    public boolean restoreIfNoService() {
        return true;
    }

    @Override
    public HashMap<String, Object> restoredData() {
        HashMap<String, Object> restoredData = new HashMap<String, Object>();
        // The parent's saved entries come first, and rawData is added only when it is non-empty,
        // which requires that createUrlRequest has already run.
        restoredData.putAll(super.restoredData());

        if (!TextUtils.isEmpty(rawData)) {
            restoredData.put("rawData", rawData);
        }

        return restoredData;
    }
}
