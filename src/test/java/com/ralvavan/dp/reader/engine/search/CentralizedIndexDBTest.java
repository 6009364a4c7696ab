/*
 * Robolectric tests of the central search index kept under a temporary folder. Pages of several
 * issues are written with centralizeIssuePageAndText and then searched across issues, within one
 * issue, and after one issue is deleted. A query with an unclosed quote must give an empty result.
 * A TextSearch hit is rebuilt through SearchResultFactory from its information alone. The first
 * two tests open the database before writing and close it at the end.
 */
package com.ralvavan.dp.reader.engine.search;

import android.database.Cursor;

import com.ralvavan.dp.reader.engine.search.multisearch.searchresult.ISearchResult;
import com.ralvavan.dp.reader.engine.search.multisearch.searchresult.SearchResultFactory;
import com.ralvavan.dp.reader.engine.search.multisearch.searchtype.TextSearch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Search across downloaded issues: pages indexed into the central index (schema from the bundled
 * CentralizedIndexDB.sql) are found by prefix, per issue in page-preview order, and an issue
 * removed from the index is no longer found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class CentralizedIndexDBTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void searchAcrossIssuesThenRemoveOne() throws Exception {
        // The index is placed under the temporary folder's path.
        CentralizedIndexDB db = CentralizedIndexDB.getInstance(RuntimeEnvironment.getApplication(), tmp.getRoot().getAbsolutePath());
        db.openDatabase();
        // Issue1's page 1 is written before its page 0, so the preview order checked below comes
        // from the query and not from insertion order. Issue2 has one page with bridge and one
        // without it.
        db.centralizeIssuePageAndText("issue1", "0/P/1/0", "a.pdf", 1, "p2.jpg", "2", "0/P/1/0", "steel bridges of the river");
        db.centralizeIssuePageAndText("issue1", "0/P/0/0", "a.pdf", 0, "p1.jpg", "1", "0/P/0/0", "a bridge and a tunnel");
        db.centralizeIssuePageAndText("issue2", "0/P/0/0", "b.pdf", 0, "q1.jpg", "1", "0/P/0/0", "bridge design handbook");
        db.centralizeIssuePageAndText("issue2", "0/P/1/0", "b.pdf", 1, "q2.jpg", "2", "0/P/1/0", "concrete only");

        // Two rows come back, one for each issue; column 0 holds the issue id.
        assertEquals(2, issues(db.getKioskSearchResults("bridge")).size());

        // brid matches as a prefix, so both issue1 pages are found, one with bridges and one with
        // bridge.
        Cursor hits = db.getIssueSearchResults("issue1", "brid", 0);
        List<String> previews = new ArrayList<>();
        while (hits.moveToNext()) {
            // Column 3 holds the page preview image name.
            previews.add(hits.getString(3));
        }
        hits.close();
        assertEquals(2, previews.size());
        // p1.jpg, from page 0, comes first even though it was written second.
        assertEquals("p1.jpg", previews.get(0));

        // Only issue1's rows go; issue2 is still found afterwards.
        db.deleteIndexedIssue("issue1");
        List<String> left = issues(db.getKioskSearchResults("bridge"));
        assertEquals(1, left.size());
        assertEquals("issue2", left.get(0));
        db.closeDatabase();
    }

    @Test
    public void searchWithAnUnclosedQuoteEndsWithNoResult() throws Exception {
        CentralizedIndexDB db = CentralizedIndexDB.getInstance(RuntimeEnvironment.getApplication(), tmp.getRoot().getAbsolutePath());
        db.openDatabase();
        db.centralizeIssuePageAndText("issue3", "0/P/0/0", "c.pdf", 0, "r1.jpg", "1", "0/P/0/0", "steel pipes of 5 inches");

        // The query opens a quote and never closes it. The four-argument overload returns an empty
        // collection instead of throwing.
        assertTrue(db.getIssueSearchResults("issue3", "\"steel pipes", null, null).isEmpty());
        db.closeDatabase();
    }

    /**
     * Collects column 0 of each row and closes the cursor, so callers need not close it.
     */
    private static List<String> issues(Cursor cursor) {
        List<String> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void aTextHitWrittenOutIsReadBack() throws Exception {
        // TextSearch is pointed at the same folder before init, so it reads the index the next
        // statement writes.
        TextSearch search = new TextSearch(RuntimeEnvironment.getApplication());
        search.setCacheFolder(tmp.getRoot().getAbsolutePath());
        search.init();
        CentralizedIndexDB.getInstance(RuntimeEnvironment.getApplication(), tmp.getRoot().getAbsolutePath())
                .centralizeIssuePageAndText("issue4", "0/P/1/0", "d.pdf", 1, "s2.jpg", "2", "0/P/1/0", "welded joints");
        search.setUniqueIssueId("issue4");
        // The search runs inside issue4 only; the first hit for welded is taken.
        ISearchResult hit = search.fullSearch("welded", 0).get(0);

        // A fresh result is filled only from the hit's information. The stored path 0/P/1/0 comes
        // back as 0/1/0, and the issue id issue4 survives the round trip.
        ISearchResult copy = SearchResultFactory.getInstance(RuntimeEnvironment.getApplication()).createSearchResult("ralvavan.Text_SearchResult");
        copy.processSearchResult(hit.getInformations());
        assertEquals("0/1/0", copy.getPath());
        assertEquals("issue4", copy.getIssueId());
    }
}
