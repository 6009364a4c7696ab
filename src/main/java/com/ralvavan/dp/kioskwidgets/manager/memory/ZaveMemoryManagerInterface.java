/*
 * Declares queries over downloaded zave files, each described with its issue id and source id. The
 * queries give the total downloaded size, the size per issue or per issue and source, the largest
 * issue or source, the files older than a date or larger than a size, and a pick of the best file
 * to delete.
 */
package com.ralvavan.dp.kioskwidgets.manager.memory;

import android.support.annotation.Nullable;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.utils.zave.ZaveFileDescriptionInterface;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public interface ZaveMemoryManagerInterface {

    /**
     * A downloaded zave file, with the issue and source it belongs to.
     */
    interface IssueFileDescriptionInterface extends ZaveFileDescriptionInterface {
        String getIssueId();

        String getSourceId();
    }

    IssueFileDescriptionInterface getBestSourceToDelete();

    /**
     * This overload takes a Comparator that ranks the candidates for deletion.
     */
    IssueFileDescriptionInterface getBestSourceToDelete(Comparator<? super IssueFileDescriptionInterface> comparaison);

    long getDownloadedZaveSize();

    IssueFileDescriptionInterface getIssueAndSourceDescription(@Nullable Issue issue, @Nullable Source source);

    long getIssueAndSourceSize(@Nullable Issue issue, @Nullable Source source);

    List<IssueFileDescriptionInterface> getIssueFileDescriptionList();

    long getIssueSize(@Nullable Issue issue);

    String getLargestIssue();

    @Nullable IssueFileDescriptionInterface getLargestSource();

    List<IssueFileDescriptionInterface> getZaveLargerThan(long size);

    List<IssueFileDescriptionInterface> getZaveOlderThan(Date maxDate);
}

