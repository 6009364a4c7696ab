/*
 * Converts the IssueInfo records fetched for one title into Issue models, their Source children
 * and the SKUs to refresh. Build it with the title and the records, call transform(), then read
 * the three getters. Before transform() runs, the getters return null.
 */
package com.ralvavan.dp.kioskkit.transformer;

import android.text.TextUtils;

import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.ArrayList;
import java.util.List;

/**
 * Transform list of (@link {@link IssueInfo}) to list of (@link {@link Issue}).
 */
public class IssueInfosToIssuesTransformer
{
    private Title              _title;
    private List<IssueInfo>    _issueInfoList;

    private List<Issue>        _issuesToSave;
    private List<Source>       _sourcesToSave;
    private List<String>       _skusToUpdate;

    public IssueInfosToIssuesTransformer(Title title, List<IssueInfo> issueInfos)
    {
        _title = title;
        _issueInfoList = issueInfos;
    }

    public List<Issue> getIssuesToSave()
    {
        return _issuesToSave;
    }

    public List<String> getSkusToUpdate()
    {
        return _skusToUpdate;
    }

    public List<Source> getSourcesToSave()
    {
        return _sourcesToSave;
    }

    /**
     * Each call replaces all three output lists, so earlier results are dropped; a null or empty
     * input leaves them empty rather than null.
     */
    public void transform()
    {
        _issuesToSave = new ArrayList<>();
        _sourcesToSave = new ArrayList<>();
        _skusToUpdate = new ArrayList<>();

        if (_issueInfoList != null && !_issueInfoList.isEmpty())
        {
            for (IssueInfo issueInfo : _issueInfoList)
            {
                Issue issueCurrent = Issue.getIssueFromIssueInfo(issueInfo);
                // Every issue produced is linked to the same title that was passed to the
                // constructor.
                issueCurrent.setTitle(_title);

                _issuesToSave.add(issueCurrent);

                // Add sources to issue & to list
                List<Source> sources = new ArrayList<>();
                for (SourceInfo sourceInfo : issueInfo.getSourceInfos())
                {
                    sources.add(new Source(issueCurrent, sourceInfo));
                }
                // Only issues with at least one source get setSourcesList; others keep whatever
                // list getIssueFromIssueInfo gave them.
                if (!sources.isEmpty())
                {
                    issueCurrent.setSourcesList(sources);
                    _sourcesToSave.addAll(sources);
                }

                // Collect SKUs to update
                if (!TextUtils.isEmpty(issueInfo.getSku()))
                {
                    // Blank SKUs are skipped and repeats are kept: records with SKUs "a", "" and
                    // "a" yield [a, a].
                    _skusToUpdate.add(issueInfo.getSku());
                }
            }
        }
    }

}
