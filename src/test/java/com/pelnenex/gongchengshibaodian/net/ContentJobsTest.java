package com.pelnenex.gongchengshibaodian.net;

import dto.BaseResponse;
import dto.CommentsResponse;
import dto.GetCategoriesResponse;
import dto.GetIssueInfoResponse;
import dto.GetUpdatedIssueIdsResponse;
import dto.GetWrittenIssuesResponse;
import dto.HotKeywordsResponse;
import dto.InteractionsResponse;
import dto.IssueStatsResponse;
import dto.LoginCcResponse;
import dto.LoginResponse;
import dto.NewCommentResponse;
import dto.NotificationsResponse;
import dto.PostReplyResponse;
import dto.SearchIssueResponse;

import java.util.Arrays;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContentJobsTest {
    private final EBClient eb = Got.eb();
    private final CCClient cc = Got.cc();

    @Before
    public void signInToTheCatalogue() {
        Got<LoginCcResponse> got = new Got<LoginCcResponse>() {};
        eb.loginCC(got);
        assertEquals(0, got.await().errCode);
    }

    @Test
    public void commentsArePostedAndListed() {
        Got.signIn(Got.signUp("pw-c1"), "pw-c1");
        Got<NewCommentResponse> post = new Got<NewCommentResponse>() {};
        eb.postComment("1001", "Useful load tables", post);
        String id = post.await().comment._id;

        Got<CommentsResponse> got = new Got<CommentsResponse>() {};
        eb.getIssueComments("1001", 0, 10, 0, got);
        assertEquals(id, got.await().comments.get(0)._id);
        assertEquals("Useful load tables", got.await().comments.get(0).text);
    }

    @Test
    public void repliesReachTheAuthorsInteractions() {
        String author = Got.signUp("pw-c2");
        LoginResponse me = Got.signIn(author, "pw-c2");
        Got<NewCommentResponse> post = new Got<NewCommentResponse>() {};
        eb.postComment("1002", "Which bolt grade?", post);
        String id = post.await().comment._id;

        Got.signIn(Got.signUp("pw-c3"), "pw-c3");
        Got<PostReplyResponse> reply = new Got<PostReplyResponse>() {};
        eb.postReply(id, "Grade 8.8", me.userId, reply);
        assertEquals(0, reply.await().errCode);

        Got.signIn(author, "pw-c2");
        Got<InteractionsResponse> got = new Got<InteractionsResponse>() {};
        eb.getInteractions(got);
        assertEquals(Collections.singletonList(id), got.await().commentIds);
        Got<CommentsResponse> comments = new Got<CommentsResponse>() {};
        eb.getCommentByIds(got.await().commentIds, comments);
        assertEquals("Grade 8.8", comments.await().comments.get(0).reply.get(0));

        Got<BaseResponse> remove = new Got<BaseResponse>() {};
        eb.removeInteraction(id, remove);
        remove.await();
        Got<InteractionsResponse> after = new Got<InteractionsResponse>() {};
        eb.getInteractions(after);
        assertTrue(after.await().commentIds.isEmpty());
    }

    @Test
    public void notificationsComeNewestFirst() {
        Got<NotificationsResponse> got = new Got<NotificationsResponse>() {};
        eb.getNotifications(0, 10, 0, got);
        assertEquals(2, got.await().count);
        assertEquals("New handbook", got.await().notifications.get(0).title);
    }

    @Test
    public void searchedKeywordsBecomeHot() {
        for (int i = 0; i < 3; i++) {
            Got<BaseResponse> touch = new Got<BaseResponse>() {};
            eb.touchKeyword("steel", touch);
            touch.await();
        }
        Got<HotKeywordsResponse> got = new Got<HotKeywordsResponse>() {};
        eb.getHotKeywords(got);
        assertEquals("steel", got.await().keywords.get(0).keyword);
    }

    @Test
    public void searchFindsIssuesByKeyword() {
        Got<SearchIssueResponse> got = new Got<SearchIssueResponse>() {};
        cc.searchIssue("bridge", 0, 100, got);
        assertEquals(Arrays.asList("1001", "1002"), got.await().issueIds);
    }

    @Test
    public void categoriesByIds() {
        Got<GetCategoriesResponse> got = new Got<GetCategoriesResponse>() {};
        cc.getCategories(Arrays.asList("c2", "c1"), got);
        assertEquals("Bridges", got.await().categories.get(0).name);
        assertEquals(2, got.await().categories.get(1).issueCount);
    }

    @Test
    public void issueInfoAndStats() {
        Got<GetIssueInfoResponse> info = new Got<GetIssueInfoResponse>() {};
        cc.getIssueInfo("1002", info);
        assertEquals("2", info.await().issue.version);

        Got<IssueStatsResponse> stats = new Got<IssueStatsResponse>() {};
        eb.getIssueStats(Arrays.asList("1003", "1002"), stats);
        assertEquals(410, stats.await().stats.get(0).download);
        assertEquals("Steel bridges 2024", stats.await().names.get("1002"));
    }

    @Test
    public void issuesWrittenByTheSignedInAuthor() {
        Got.signIn("13800000000", "demo-pass");
        Got<GetWrittenIssuesResponse> got = new Got<GetWrittenIssuesResponse>() {};
        cc.getWrittenIssues(got);
        assertEquals(Arrays.asList("1001"), got.await().writtenIssues);
    }

    @Test
    public void issueIdsUpdatedAfterATime() {
        Got<GetUpdatedIssueIdsResponse> got = new Got<GetUpdatedIssueIdsResponse>() {};
        cc.getUpdatedIssueIdsAfter(1715000000000L, got);
        assertEquals(Arrays.asList("1002", "1003"), got.await().issueIds);
    }

    @Test
    public void updateCheckOffersANewerVersion() throws Exception {
        String url = eb.getCheckUpdateUrl() + "?versionCode=1&os=android";
        String body = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertEquals(1, new JSONObject(body).getInt("UpdateStatus"));
    }
}
