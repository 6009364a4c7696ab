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
import dto.CommentsResponse2;
import dto.EmptyRequest;
import dto.GetCommentsByIdsRequest;
import dto.GetCommentsRequest;
import dto.GetIapProductsRequest;
import dto.GetIssueStatsRequest;
import dto.GetNotificationsRequest;
import dto.HotKeywordsResponse;
import dto.InteractionsResponse;
import dto.IsUserBoundRequest;
import dto.IssueBoundResponse;
import dto.IssueStatsResponse;
import dto.LoginCcResponse;
import dto.LoginPasswordRequest;
import dto.LoginRequest;
import dto.LoginResponse;
import dto.LoginSmsRequest;
import dto.NewCommentRequest;
import dto.NewCommentResponse;
import dto.NotificationsResponse;
import dto.PostReplyResponse;
import dto.PrepayWechatRequest;
import dto.ProductsResponse;
import dto.ProfileResponse;
import dto.RegisterRequest;
import dto.RegisterResponse;
import dto.RemoveCommentIdRequest;
import dto.ReplyCommentRequest;
import dto.RequestSmsRequest;
import dto.ResetPasswordRequest;
import dto.TouchKeywordRequest;
import dto.UpdateProfileRequest;
import dto.UpdateProfileResponse;
import dto.UploadAvatarRequest;
import dto.UploadAvatarResponse;
import dto.UseCodeRequest;
import dto.UseCodeResponse;
import dto.VerifyWechatRequest;
import dto.WxPrePayResponse;
import dto.WxVerifyResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

// Retrofit 接口
public interface MainApi {
    @POST("v4/user/login_jwt")
    Observable<LoginResponse> loginJwt(@Body LoginRequest body);

    @POST("user/register")
    Observable<RegisterResponse> register(@Body RegisterRequest body);

    @POST("user/request_sms")
    Observable<BaseResponse> requestSms(@Body RequestSmsRequest body);

    @POST("user/reset_pwd")
    Observable<BaseResponse> resetPassword(@Body ResetPasswordRequest body);

    @POST("v4/user/login_pwd")
    Observable<LoginResponse> loginPassword(@Body LoginPasswordRequest body);

    @POST("v4/user/login_sms")
    Observable<LoginResponse> loginSms(@Body LoginSmsRequest body);

    @POST("v4/user/login_cc")
    Observable<LoginCcResponse> loginCc(@Body LoginRequest body);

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
    Observable<IssueBoundResponse> isUserBound(@Body IsUserBoundRequest body);

    @POST("user/get_profile")
    Observable<ProfileResponse> getProfile(@Body EmptyRequest body);

    @POST("comment/get_by_ids")
    Observable<CommentsResponse> getCommentsByIds(@Body GetCommentsByIdsRequest body);

    @POST("comment/get")
    Observable<CommentsResponse2> getComments(@Body GetCommentsRequest body);

    @POST("comment/reply")
    Observable<PostReplyResponse> replyComment(@Body ReplyCommentRequest body);

    @POST("comment/new")
    Observable<NewCommentResponse> newComment(@Body NewCommentRequest body);

    @POST("iap/get_products")
    Observable<ProductsResponse> getIapProducts(@Body GetIapProductsRequest body);

    @POST("interaction/get_comment_ids")
    Observable<InteractionsResponse> getCommentIds(@Body EmptyRequest body);

    @POST("interaction/remove_comment_id")
    Observable<BaseResponse> removeCommentId(@Body RemoveCommentIdRequest body);

    @POST("wx/prepay")
    Observable<WxPrePayResponse> prepayWechat(@Body PrepayWechatRequest body);

    @POST("wx/verify")
    Observable<WxVerifyResponse> verifyWechat(@Body VerifyWechatRequest body);

    @POST("alipay/prepay")
    Observable<AlipayPrePayResponse> prepayAlipay(@Body AlipayPrePayRequest body);

    @POST("alipay/verify")
    Observable<AlipayVerifyResponse> verifyAlipay(@Body AlipayVerifyRequest body);

    @POST("notification/get")
    Observable<NotificationsResponse> getNotifications(@Body GetNotificationsRequest body);

    @POST("keyword/get_hot")
    Observable<HotKeywordsResponse> getHotKeywords(@Body EmptyRequest body);

    @POST("keyword/touch")
    Observable<BaseResponse> touchKeyword(@Body TouchKeywordRequest body);

    @POST("v4/issue/get_stats")
    Observable<IssueStatsResponse> getIssueStats(@Body GetIssueStatsRequest body);

    @POST("user/upload_avatar")
    Observable<UploadAvatarResponse> uploadAvatar(@Body UploadAvatarRequest body);
}
