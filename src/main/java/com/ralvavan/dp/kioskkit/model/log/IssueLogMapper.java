/*
 * Turns a list of issues into a JSON array string of id, name, title bundle id, acquired and read
 * flags, for use in log events.
 */
package com.ralvavan.dp.kioskkit.model.log;

import com.ralvavan.dp.kioskkit.model.Issue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Writes the state of issues as JSON for the log events.
 */
public final class IssueLogMapper
{
    private IssueLogMapper()
    {
    }

    /**
     * Builds one object per issue in list order, so an empty list gives "[]"; any JSONException
     * from put propagates to the caller.
     */
    public static String transformToJson(List<? extends Issue> issues) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Issue issue : issues)
        {
            JSONObject json = new JSONObject();
            json.put("id", issue.getId());
            // With org.json, putting a null value removes the key, so an issue with a null id or
            // name has that key left out.
            json.put("name", issue.getName());
            json.put("titleId", issue.getTitleBundleId());
            json.put("acquired", issue.isAcquired());
            json.put("read", issue.isRead());
            array.put(json);
        }
        return array.toString();
    }
}
