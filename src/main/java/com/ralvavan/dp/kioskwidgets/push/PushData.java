package com.ralvavan.dp.kioskwidgets.push;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.utils.JsonExplorer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parsed form of one push payload. It accepts two shapes: a real push that carries an "aps" key,
 * and a test push that carries only a "message" key.
 */
public class PushData {

    private static final String TAG = "PushData";

    /** All the fields contained in the push. */
    private Map<String, String> _additionalFields = new HashMap<String, String>();

    /** Is there new content associated with this PushData. */
    private boolean _isContentAvailable;

    /** Issue Id associated with this PushData. */
    private String _issueId;

    /** Name of the issue associated with this PushData. */
    private String _issueName;

    /** Message associated with this PushData. */
    private String _message;

    /** Is this new content or update on old. */
    private boolean _isNewContent;

    /** Sending date of this PushData. */
    private Date _sendingDate;

    /** Title Id associated with this PushData. */
    private String _titleId;

    /** Was this PushData sent to a subscriber or tester. */
    private boolean _isSubscriber;

    /**
     * Creates a new PushData from the data contained in the given map.
     * This map should be the one contained into the push notification.
     *
     * @param pushMap Map containing push information.
     * @return the newly created PushController data.
     */
    public static PushData from(@NonNull Map<String, String> pushMap) {

        Log.d(TAG, ">>>>>>>>> PUSH :   " + pushMap.toString());

        PushData pushData = new PushData();
        // The presence of "aps" picks the branch. On the test branch only "message" is read, and
        // the additional fields stay an empty map.
        if (pushMap.containsKey("aps")) {
            //real push

            JsonExplorer aps = new JsonExplorer(pushMap.get("aps"));

            // The "aps" value is read as JSON. A missing alert leaves the message null, and a
            // missing content-available counts as false.
            pushData.setMessage(aps.optString("alert", null));
            pushData.setContentAvailable(aps.optBoolean("content-available", false));

            // Boolean.parseBoolean gives false for a missing key or for any text other than "true"
            // in any case, so absent flags mean not new content and not subscriber.
            pushData.setNewContent(Boolean.parseBoolean(pushMap.get("new_content")));
            pushData.setIssueName(pushMap.get("issue_name"));
            pushData.setSubscriber(Boolean.parseBoolean(pushMap.get("subscriber")));
            pushData.setTitleId(pushMap.get("titleId"));
            String issueId = pushMap.get("issueId");
            // Only non-empty ids are trimmed. A null or empty id is stored unchanged.
            pushData.setIssueId(!TextUtils.isEmpty(issueId) ? issueId.trim() : issueId);
            String sendingTimestamp = pushMap.get("date_sent");
            // A missing or empty date_sent falls back to the current time. Any other value must be
            // a decimal long in epoch milliseconds, or parseLong throws NumberFormatException.
            Long sendingDate = Long.parseLong(TextUtils.isEmpty(sendingTimestamp) ? String.valueOf(new Date().getTime()) : sendingTimestamp);
            // A zero or negative timestamp gives a null sending date, for example "0" gives null.
            pushData.setSendingDate(sendingDate > 0 ? new Date(sendingDate) : null);

            // Every key is copied, "aps" included, so the additional fields hold the whole raw
            // payload in a map separate from the caller's.
            Map<String, String> additionalInformation = new HashMap<String, String>();
            for (String key : pushMap.keySet()) {
                additionalInformation.put(key, pushMap.get(key).toString());
            }

            pushData.setAdditionalFields(additionalInformation);
        } else {
            //fake push classic
            String message = pushMap.get("message");
            // Test push format is "issue:<issueId>:<titleId>", and the first token is dropped. For
            // example, "issue:123:45" gives issue "123" and title "45". Missing tokens leave the
            // ids null.
            if (!TextUtils.isEmpty(message) && message.startsWith("issue")) {
                pushData.setMessage("(issue test)");
                pushData.setContentAvailable(true);
                pushData.setNewContent(true);
                String issueId = null;
                String titleId = null;

                String issueKey = pushMap.get("message");
                if (!TextUtils.isEmpty(issueKey)) {
                    StringTokenizer st = new StringTokenizer(issueKey, ":");

                    if (st.hasMoreElements()) {
                        st.nextToken();
                    }
                    if (st.hasMoreElements()) {
                        issueId = st.nextToken();
                    }
                    if (st.hasMoreElements()) {
                        titleId = st.nextToken();
                    }

                    pushData.setIssueId(issueId);
                    pushData.setTitleId(titleId);
                    pushData.setSubscriber(false);
                }
                Log.d(TAG, "Fake push (issue) : issue=" + issueId + " title=" + titleId);
            } else if (!TextUtils.isEmpty(message) && message.startsWith("alert")) {
                // The text after "alert" is kept as is, so "alert hi" becomes "(alert test)  hi"
                // with two spaces. A message matching neither prefix leaves every field at its
                // default.
                pushData.setMessage("(alert test) " + message.substring("alert".length(), message.length()));
                Log.d(TAG, "Fake push (alert) : " + pushData.getMessage());
            }
        }
        return pushData;
    }

    @NonNull
    public Map<String, String> getAdditionalFields() {
        return _additionalFields;
    }

    @Nullable
    public String getIssueId() {
        return _issueId;
    }

    @Nullable
    public String getIssueName() {
        return _issueName;
    }

    @Nullable
    public String getMessage() {
        return _message;
    }

    @Nullable
    public Date getSendingDate() {
        return _sendingDate;
    }

    @Nullable
    public String getTitleId() {
        return _titleId;
    }

    /**
     * Should Kiosk checks all the datas of the content before to update his template ?
     * It also means that the new content should be downloaded in background !
     *
     * @return true if there is new content available.
     */
    public boolean isContentAvailable() {
        return _isContentAvailable;
    }

    public boolean isNewContent() {
        return _isNewContent;
    }

    public boolean isSubscriber() {
        return _isSubscriber;
    }

    public void setAdditionalFields(@NonNull Map<String, String> additionalFields) {
        _additionalFields = additionalFields;
    }

    public void setContentAvailable(boolean b) {
        _isContentAvailable = b;
    }

    public void setIssueId(@Nullable String issueId) {
        _issueId = issueId;
    }

    public void setIssueName(@Nullable String issueName) {
        _issueName = issueName;
    }

    public void setMessage(@Nullable String message) {
        _message = message;
    }

    public void setNewContent(boolean b) {
        _isNewContent = b;
    }

    public void setSendingDate(@Nullable Date sendingDate) {
        _sendingDate = sendingDate;
    }

    public void setSubscriber(boolean subscriber) {
        _isSubscriber = subscriber;
    }

    public void setTitleId(@Nullable String titleId) {
        _titleId = titleId;
    }
}
