package com.ralvavan.dp.kioskwidgets.presentation.issue;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

/**
 * Combines an issue lookup with a lookup of that issue's title and reports both to one listener.
 * The managers are injected once through the setters and must be set before retrieval starts.
 */
public class IssuePresentationImpl implements IssuePresentationInterface {
    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;

    /*************************************************************************************************************************************
     * PRESENTATION INTERFACE
     *************************************************************************************************************************************/

    @Override
    public void retrieveIssueAndTitleOnce(String bundleId, final IssueAndTitleListener listener){
        // The listener hears only from non-partial callbacks. Partial callbacks just fill the kept
        // issue and title.
        _issueManager.retrieveIssueKiosk(bundleId, 259, new Callback<IssueKiosk>() {
            private IssueKiosk _tmpIssueKiosk; // Used to keep issue kiosk in case of a call to onIssueAndTitleGot (partial) is done

            @Override
            public void callback(@Nullable IssueKiosk issueKiosk, int flags, @NonNull ConnectionError error) {
                if(issueKiosk != null) {
                    // A later callback that carries no issue keeps the last one received, so a
                    // final callback without data still reports the earlier partial result.
                    _tmpIssueKiosk = issueKiosk;
                }
                // Flag 0x10000 marks a partial callback
                if(_tmpIssueKiosk != null && (flags & 0x10000) == 0){ // Only launch query if we have an issueKiosk and if callback is not partial
                    // Each non-partial issue callback that has a kept issue starts its own title
                    // query.
                    _titleManager.retrieveTitleByBundleID(_tmpIssueKiosk.getTitleBundleId(), 259, new Callback<Title>() {
                        private Title _tmpTitle; // Used to keep title in case of a call to onIssueAndTitleGot (complete or exception caused by another query) is done

                        @Override
                        public void callback(@Nullable Title title, int flags, @NonNull ConnectionError error) {
                            if(title != null){
                                // Keeps the last title received, for the same reason as the kept
                                // issue.
                                _tmpTitle = title;
                            }
                            if( (flags & 0x10000) == 0 && listener != null ){ // Only notify listeners if callback is complete or exception caused by another query
                                // The error passed here comes from the title query, not from the
                                // issue query.
                                listener.onIssueAndTitleGot(_tmpIssueKiosk, _tmpTitle, error);
                            }
                        }
                    });
                }
                else { // IssueKiosk and title are null
                    if( (flags & 0x10000) == 0 ){ // Only notify listeners if callback is complete or exception caused by another query
                        if (listener != null) {
                            // The issue query's error reaches the listener here, with neither
                            // issue nor title.
                            listener.onIssueAndTitleGot(null, null, error);
                        }
                    }
                }
            }
        });
    }

    /*************************************************************************************************************************************
     * MANAGERS GETTER AND SETTERS
     *************************************************************************************************************************************/

    @Override
    public void setIssueManager(IssueManagerInterface issueManager) {
        // Only the first manager is kept. Later calls print a stack trace and are ignored rather
        // than thrown.
        if(_issueManager == null){
            _issueManager = issueManager;
        }
        else{
            (new RuntimeException("KioskKit Issue Manager " + _issueManager.getClass() + " has already been set. Set this manager only once when application is starting.")).printStackTrace();
        }
    }

    @Override
    public void setTitleManager(TitleManagerInterface titleManager) {
        if(_titleManager == null){
            _titleManager = titleManager;
        }
        else{
            (new RuntimeException("KioskKit Title Manager " + _titleManager.getClass() + " has already been set. Set this manager only once when application is starting.")).printStackTrace();
        }
    }
}
