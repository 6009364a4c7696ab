/*
 * Retrofit interface for the catalogue service. Every call is a POST with a JSON body object and
 * returns an RxJava Observable of the matching response type. The paths are relative and resolve
 * against the base URL that CCClient.createInterface gives Retrofit when it turns this interface
 * into a working client.
 */
package com.pelnenex.gongchengshibaodian.net;

import dto.GetCategoriesRequest;
import dto.GetCategoriesResponse;
import dto.GetIssueInfoRequest;
import dto.GetIssueInfoResponse;
import dto.GetUpdatedIssueIdsRequest;
import dto.GetUpdatedIssueIdsResponse;
import dto.GetWrittenIssuesRequest;
import dto.GetWrittenIssuesResponse;
import dto.SearchIssueRequest;
import dto.SearchIssueResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CCApi {
    @POST("cc/issue/search")
    Observable<SearchIssueResponse> searchIssues(@Body SearchIssueRequest body);

    @POST("cc/category/get_by_ids")
    Observable<GetCategoriesResponse> getCategoriesByIds(@Body GetCategoriesRequest body);

    @POST("cc/issue/get_written_by")
    Observable<GetWrittenIssuesResponse> fetchWrittenIssues(@Body GetWrittenIssuesRequest body);

    @POST("cc/issue/get_info")
    Observable<GetIssueInfoResponse> fetchIssueInfo(@Body GetIssueInfoRequest body);

    @POST("cc/issue/get_update_ids_after")
    Observable<GetUpdatedIssueIdsResponse> fetchUpdatedIssueIds(@Body GetUpdatedIssueIdsRequest body);
}
