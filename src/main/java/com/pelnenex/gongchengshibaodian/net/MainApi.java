/*
 * Retrofit interface for the main application service, with one POST method per endpoint. Each
 * method takes a JSON request object and returns an RxJava Observable of its response type. The
 * endpoints cover sign-in and registration, SMS codes and password reset, profile and mobile
 * changes, buying issues and redeeming codes, comments and replies, notifications, hot keywords,
 * issue statistics, avatar upload, and in-app payment through two providers' prepay and verify
 * steps. The paths are relative, so they resolve against the base URL of whichever Retrofit
 * instance creates this interface.
 */
package com.pelnenex.gongchengshibaodian.net;

import dto.AlipayPrePayRequest;
import dto.AlipayPrePayResponse;
import dto.AlipayVerifyRequest;
import dto.AlipayVerifyResponse;
import dto.BaseResponse;
import dto.BillRequest;
import dto.BillResponse;
import dto.BuyIssueRequest;
import dto.BuyIssueResponse;
import dto.ChangeMobileRequest;
import dto.ChangeMobileResponse;
import dto.CommentsResponse;
import dto.UserRequest;
import dto.CommentsByIdsRequest;
import dto.IssueCommentsRequest;
import dto.ProductsRequest;
import dto.IssueStatsRequest;
import dto.NotificationsRequest;
import dto.HotKeywordsResponse;
import dto.InteractionsResponse;
import dto.IssueBoundRequest;
import dto.IssueBoundResponse;
import dto.IssueStatsResponse;
import dto.LoginCcResponse;
import dto.LoginPasswordRequest;
import dto.ClientRequest;
import dto.LoginResponse;
import dto.LoginSmsRequest;
import dto.NewCommentRequest;
import dto.NewCommentResponse;
import dto.NotificationsResponse;
import dto.PostReplyResponse;
import dto.WxPrePayRequest;
import dto.ProductsResponse;
import dto.ProfileResponse;
import dto.RegisterRequest;
import dto.RegisterResponse;
import dto.RemoveInteractionRequest;
import dto.PostReplyRequest;
import dto.SmsRequest;
import dto.ResetPasswordRequest;
import dto.TouchKeywordRequest;
import dto.UpdateProfileRequest;
import dto.UpdateProfileResponse;
import dto.UploadAvatarRequest;
import dto.UploadAvatarResponse;
import dto.UseCodeRequest;
import dto.UseCodeResponse;
import dto.WxVerifyRequest;
import dto.WxPrePayResponse;
import dto.WxVerifyResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

// Retrofit 接口
public interface MainApi {
    /**
     * The v4 JWT, password and SMS sign-ins all return a LoginResponse. The JWT login and loginCc
     * need only a ClientRequest body.
     */
    @POST("v4/user/login_jwt")
    Observable<LoginResponse> loginJwt(@Body ClientRequest body);

    @POST("user/register")
    Observable<RegisterResponse> register(@Body RegisterRequest body);

    /**
     * Endpoints with nothing to return beyond an error code and message use plain BaseResponse.
     */
    @POST("user/request_sms")
    Observable<BaseResponse> requestSms(@Body SmsRequest body);

    @POST("user/reset_pwd")
    Observable<BaseResponse> resetPassword(@Body ResetPasswordRequest body);

    @POST("v4/user/login_pwd")
    Observable<LoginResponse> loginPassword(@Body LoginPasswordRequest body);

    @POST("v4/user/login_sms")
    Observable<LoginResponse> loginSms(@Body LoginSmsRequest body);

    @POST("v4/user/login_cc")
    Observable<LoginCcResponse> loginCc(@Body ClientRequest body);

    /**
     * Path prefixes are mixed. Logins, issue purchase, binding checks and stats sit under v4/, and
     * the other endpoints sit at the root, so an edited path must keep its prefix.
     */
    @POST("v4/issue/buy")
    Observable<BuyIssueResponse> buyIssue(@Body BuyIssueRequest body);

    @POST("user/use_code")
    Observable<UseCodeResponse> useCode(@Body UseCodeRequest body);

    @POST("user/update_profile")
    Observable<UpdateProfileResponse> updateProfile(@Body UpdateProfileRequest body);

    @POST("user/change_mobile")
    Observable<ChangeMobileResponse> changeMobile(@Body ChangeMobileRequest body);

    @POST("user/get_bill")
    Observable<BillResponse> getBill(@Body BillRequest body);

    @POST("v4/issue/is_user_bound")
    Observable<IssueBoundResponse> isUserBound(@Body IssueBoundRequest body);

    @POST("user/get_profile")
    Observable<ProfileResponse> getProfile(@Body UserRequest body);

    /**
     * Both comment reads return CommentsResponse: this one takes a list of ids, the next one takes
     * an issue.
     */
    @POST("comment/get_by_ids")
    Observable<CommentsResponse> getCommentsByIds(@Body CommentsByIdsRequest body);

    @POST("comment/get")
    Observable<CommentsResponse> getComments(@Body IssueCommentsRequest body);

    @POST("comment/reply")
    Observable<PostReplyResponse> replyComment(@Body PostReplyRequest body);

    @POST("comment/new")
    Observable<NewCommentResponse> newComment(@Body NewCommentRequest body);

    @POST("iap/get_products")
    Observable<ProductsResponse> getIapProducts(@Body ProductsRequest body);

    /**
     * UserRequest is shared by the endpoints that need only the user: profile, interaction comment
     * ids and hot keywords.
     */
    @POST("interaction/get_comment_ids")
    Observable<InteractionsResponse> getCommentIds(@Body UserRequest body);

    @POST("interaction/remove_comment_id")
    Observable<BaseResponse> removeCommentId(@Body RemoveInteractionRequest body);

    /**
     * Each payment provider has a prepay step and a verify step, and each step has its own request
     * and response types.
     */
    @POST("wx/prepay")
    Observable<WxPrePayResponse> prepayWechat(@Body WxPrePayRequest body);

    @POST("wx/verify")
    Observable<WxVerifyResponse> verifyWechat(@Body WxVerifyRequest body);

    @POST("alipay/prepay")
    Observable<AlipayPrePayResponse> prepayAlipay(@Body AlipayPrePayRequest body);

    @POST("alipay/verify")
    Observable<AlipayVerifyResponse> verifyAlipay(@Body AlipayVerifyRequest body);

    @POST("notification/get")
    Observable<NotificationsResponse> getNotifications(@Body NotificationsRequest body);

    @POST("keyword/get_hot")
    Observable<HotKeywordsResponse> getHotKeywords(@Body UserRequest body);

    @POST("keyword/touch")
    Observable<BaseResponse> touchKeyword(@Body TouchKeywordRequest body);

    @POST("v4/issue/get_stats")
    Observable<IssueStatsResponse> getIssueStats(@Body IssueStatsRequest body);

    @POST("user/upload_avatar")
    Observable<UploadAvatarResponse> uploadAvatar(@Body UploadAvatarRequest body);
}
