/*
 * A single shared client for the app's server API. Each public request method fills a request
 * model, usually with the user id stored in _prefs, runs the call on the io scheduler and delivers
 * the result to the given callback on the main thread. Every HTTP call goes through
 * AuthInterceptor, which attaches the stored bearer token and broadcasts a local re-sign-in intent
 * when the body carries the invalid-token code. The sign-in methods update _loggingIn and
 * _loggedIn through handleSignInResponse before the callback sees the response. getCategories
 * fills a cache that getCategoryInfo reads, and two helpers build avatar and share URLs from the
 * environment constants.
 */
package com.pelnenex.gongchengshibaodian.net;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.pelnenex.gongchengshibaodian.model.User;
import com.pelnenex.gongchengshibaodian.net.model.CategoryInfo;
import com.pelnenex.gongchengshibaodian.net.model.AlipayPrePayRequest;
import com.pelnenex.gongchengshibaodian.net.model.AlipayPrePayResponse;
import com.pelnenex.gongchengshibaodian.net.model.AlipayVerifyRequest;
import com.pelnenex.gongchengshibaodian.net.model.AlipayVerifyResponse;
import com.pelnenex.gongchengshibaodian.net.model.BuyIssueRequest;
import com.pelnenex.gongchengshibaodian.net.model.BuyIssueResponse;
import com.pelnenex.gongchengshibaodian.net.model.ChangeMobileRequest;
import com.pelnenex.gongchengshibaodian.net.model.ChangeMobileResponse;
import com.pelnenex.gongchengshibaodian.net.model.BillRequest;
import com.pelnenex.gongchengshibaodian.net.model.BillResponse;
import com.pelnenex.gongchengshibaodian.net.model.CategoriesRequest;
import com.pelnenex.gongchengshibaodian.net.model.CategoriesResponse;
import com.pelnenex.gongchengshibaodian.net.model.CommentsByIdsRequest;
import com.pelnenex.gongchengshibaodian.net.model.CommentsByIdsResponse;
import com.pelnenex.gongchengshibaodian.net.model.GlobalIssueDeltaRequest;
import com.pelnenex.gongchengshibaodian.net.model.GlobalIssueDeltaResponse;
import com.pelnenex.gongchengshibaodian.net.model.HotKeywordsResponse;
import com.pelnenex.gongchengshibaodian.net.model.InteractionsResponse;
import com.pelnenex.gongchengshibaodian.net.model.IssueCommentsRequest;
import com.pelnenex.gongchengshibaodian.net.model.IssueCommentsResponse;
import com.pelnenex.gongchengshibaodian.net.model.IssueStatsRequest;
import com.pelnenex.gongchengshibaodian.net.model.IssueStatsResponse;
import com.pelnenex.gongchengshibaodian.net.model.NotificationListRequest;
import com.pelnenex.gongchengshibaodian.net.model.NotificationListResponse;
import com.pelnenex.gongchengshibaodian.net.model.ProductListResponse;
import com.pelnenex.gongchengshibaodian.net.model.ProfileResponse;
import com.pelnenex.gongchengshibaodian.net.model.SmsRequest;
import com.pelnenex.gongchengshibaodian.net.model.WrittenIssuesResponse;
import com.pelnenex.gongchengshibaodian.net.model.LoginByPwdRequest;
import com.pelnenex.gongchengshibaodian.net.model.LoginBySmsRequest;
import com.pelnenex.gongchengshibaodian.net.model.LoginByTokenRequest;
import com.pelnenex.gongchengshibaodian.net.model.LoginByTokenResponse;
import com.pelnenex.gongchengshibaodian.net.model.PostCommentRequest;
import com.pelnenex.gongchengshibaodian.net.model.PostCommentResponse;
import com.pelnenex.gongchengshibaodian.net.model.PostReplyRequest;
import com.pelnenex.gongchengshibaodian.net.model.PostReplyResponse;
import com.pelnenex.gongchengshibaodian.net.model.RegisterWithSmsRequest;
import com.pelnenex.gongchengshibaodian.net.model.RegisterResponse;
import com.pelnenex.gongchengshibaodian.net.model.RemoveInteractionRequest;
import com.pelnenex.gongchengshibaodian.net.model.ResetPwdRequest;
import com.pelnenex.gongchengshibaodian.net.model.SearchIssueRequest;
import com.pelnenex.gongchengshibaodian.net.model.SearchIssueResponse;
import com.pelnenex.gongchengshibaodian.net.model.TouchKeywordRequest;
import com.pelnenex.gongchengshibaodian.net.model.UpdateProfileRequest;
import com.pelnenex.gongchengshibaodian.net.model.UpdateProfileResponse;
import com.pelnenex.gongchengshibaodian.net.model.UploadAvatarRequest;
import com.pelnenex.gongchengshibaodian.net.model.UploadAvatarResponse;
import com.pelnenex.gongchengshibaodian.net.model.WxPrePayRequest;
import com.pelnenex.gongchengshibaodian.net.model.WxPrePayResponse;
import com.pelnenex.gongchengshibaodian.net.model.WxVerifyRequest;
import com.pelnenex.gongchengshibaodian.net.model.WxVerifyResponse;
import com.pelnenex.gongchengshibaodian.net.model.BaseResponse;
import com.pelnenex.gongchengshibaodian.net.model.LoginResponse;
import com.pelnenex.gongchengshibaodian.net.model.UserIdRequest;
import com.pelnenex.gongchengshibaodian.net.model.GetProductsRequest;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * AndroidAnnotations singleton scope gives one Client for the app, so the login flags and the
 * category cache are shared by every caller. AuthInterceptor reads _prefs and _context only when a
 * request runs, not when the constructor builds it.
 */
@EBean(scope = EBean.Scope.Singleton)
public class Client {
    /**
     * Injected preferences that supply the userId, token and issueVersion values the request
     * methods send.
     */
    @Pref
    AppPrefs _prefs;

    /**
     * Context used only to get the LocalBroadcastManager that sends the online-state and
     * re-sign-in intents.
     */
    @RootContext
    Context _context;

    /**
     * Server error codes as they appear in a response's error code field; the public ones can also
     * be compared by code outside this class.
     */
    public static final int AppErrorInternalServerError = 1;
    public static final int AppErrorPaymentPending = 33;
    private static final int AppErrorDuplicatedTransaction = 19;
    /**
     * Each environment has an API base and a share host. Only ENV and ENV_SHARE are read below,
     * and both point at the production pair.
     */
    private static final String ENV_LOCAL = "http://192.168.1.101:3000";
    private static final String ENV_LOCAL_SHARE = "http://192.168.1.101:8081";
    private static final String ENV_DEV = "https://dev-api.example:3000";
    private static final String ENV_DEV_SHARE = "http://dev-share.example";
    private static final String ENV_PROD = "https://api.example:3000";
    private static final String ENV_PROD_SHARE = "http://share.example";
    private static final String ENV = ENV_PROD;
    private static final String ENV_SHARE = ENV_PROD_SHARE;
    /**
     * Code 6 triggers the "AppNotificationNeedReSignIn" broadcast, both in AuthInterceptor for any
     * response and in handleSignInResponse for sign-in responses.
     */
    private static final int AppErrorInvalidJWTToken = 6;

    /**
     * Set once by the constructor through createInterface and used by every request method.
     */
    private ApiService apiService = null;
    /**
     * True from the start of a login call until its response passes handleSignInResponse or its
     * error reaches clearLoggingInOnError.
     */
    private boolean _loggingIn;
    /**
     * True only after a sign-in response with errCode 0. Any other sign-in response, and signOut,
     * set it back to false.
     */
    private boolean _loggedIn;
    /**
     * Category cache keyed by categoryId, written by getCategories and read by getCategoryInfo. It
     * is only written inside doOnNext after observeOn, so writes happen on the main thread.
     */
    private Map<String, CategoryInfo> _categoryInfoMap;

    /**
     * Builds the Retrofit service and the empty cache before any request method can be called.
     */
    Client() {
        apiService = createInterface();
        _categoryInfoMap = new HashMap<>();
    }

    // Adds the stored bearer token and asks for a new sign-in when the server rejects it.
    public class AuthInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder builder = request.newBuilder();
            // With token "abc" the request gets the header "Authorization: Bearer abc". With an
            // empty token the request goes out with no Authorization header.
            String token = _prefs.token().a("");
            if (!token.isEmpty()) {
                builder.addHeader("Authorization", String.format("Bearer %s", token));
                builder.build();
            }
            Response response = chain.proceed(builder.build());
            // The whole body is read into memory as a string. An OkHttp body can be read only
            // once, which is why a new body is built from the parsed JSON at 148.
            String body = response.body().string();
            JSONObject bodyJSON;
            try {
                bodyJSON = new JSONObject(body);
                // optInt gives 0 when err_code is absent or not a number, so such responses pass
                // through with no broadcast.
                int errCode = bodyJSON.optInt("err_code");
                if (errCode == AppErrorInvalidJWTToken) {
                    // The broadcast does not stop the response. The caller's callback still
                    // receives it with the invalid-token code.
                    LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent("AppNotificationNeedReSignIn"));
                }
            } catch (JSONException e) {
                // A body that is not a JSON object, such as an empty body or a JSON array, becomes
                // an IOException, which reaches the callback as an error instead of a response.
                throw new IOException(e.getLocalizedMessage());
            }
            // The replacement body is the parsed object serialized again under the original
            // content type, so downstream converters see the same fields.
            okhttp3.ResponseBody responseBody = okhttp3.ResponseBody.create(response.body().contentType(), bodyJSON.toString());
            return response.newBuilder().body(responseBody).build();
        }
    }

    /**
     * The null check means a second call returns the existing service instead of building another
     * client.
     */
    private ApiService createInterface() {
        if (apiService == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // The logging interceptor is added first, so it sees the request before
            // AuthInterceptor adds the token and the response after its body is rebuilt. Read,
            // write and connect each time out after 15 seconds. With
            // retryOnConnectionFailure(false), a failed connection comes to the callback as an
            // error instead of being retried by OkHttp.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .addInterceptor(new AuthInterceptor())
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
            // ENV is the base URL that ApiService paths resolve against. The RxJava2 call adapter
            // lets each ApiService method return a stream that the request methods below can
            // schedule and subscribe to.
            apiService = new Retrofit.Builder()
                    .baseUrl(ENV)
                    .client(httpClient)
                    .addConverterFactory(retrofit2.a.a.a.a())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.a())
                    .build().create(ApiService.class);
        }
        return apiService;
    }

    /**
     * Sends only the stored user id. The response arrives on the main thread through callback.
     */
    public void getHotKeywords(BuyIssueCallback<HotKeywordsResponse> callback) {
        UserIdRequest request = new UserIdRequest();
        request.userId = _prefs.userId().a();
        apiService.getHotKeywords(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callback);
    }

    /**
     * For userId "42" this returns ENV followed by "/avatar/42.jpg". No request is made and userId
     * is not checked.
     */
    public String getAvatarUrl(String userId) {
        return String.format("%s/avatar/%s.jpg", ENV, userId);
    }

    /**
     * Sets _loggingIn at once on the caller's thread. doOnError and doOnNext sit after observeOn,
     * so both run on the main thread before callback is notified. doOnNext also runs for responses
     * with a non-zero errCode, and handleSignInResponse then sets _loggedIn false.
     */
    public void loginByPwd(String mobile, String nationCode, String pwd, BuyIssueCallback<LoginResponse> callback) {
        _loggingIn = true;
        LoginByPwdRequest request = new LoginByPwdRequest();
        request.mobile = mobile;
        request.nationCode = nationCode;
        request.password = pwd;
        apiService.loginByPwd(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(clearLoggingInOnError())
                .doOnNext(new Consumer<LoginResponse>() {
                    @Override
                    public void accept(LoginResponse response) {
                        onSignInFetched(response);
                    }

                    void onSignInFetched(LoginResponse response) {
                        handleSignInResponse(response);
                    }
                })
                .subscribe(callback);
    }

    /**
     * Shared by the three login methods. With errCode 0, _loggedIn becomes true and only the
     * online-state intent is sent. With errCode 6, _loggedIn is false and
     * "AppNotificationNeedReSignIn" follows the online-state intent. With any other code,
     * _loggedIn is false and only the online-state intent is sent.
     */
    private void handleSignInResponse(BaseResponse response) {
        _loggedIn = response.errCode == 0;
        _loggingIn = false;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(_context);
        manager.sendBroadcast(new Intent("AppNotificationOnlineStateChanged"));
        if (response.errCode == AppErrorInvalidJWTToken) {
            _loggingIn = false;
            _loggedIn = false;
            manager.sendBroadcast(new Intent("AppNotificationNeedReSignIn"));
        }
    }

    /**
     * Same flow as loginByPwd, with the SMS code in place of the password, so the login flags and
     * broadcasts behave the same way.
     */
    public void loginBySms(String mobile, String nationCode, String sms, BuyIssueCallback<LoginResponse> callback) {
        _loggingIn = true;
        LoginBySmsRequest request = new LoginBySmsRequest();
        request.mobile = mobile;
        request.nationCode = nationCode;
        request.sms = sms;
        apiService.loginBySms(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(clearLoggingInOnError())
                .doOnNext(new Consumer<LoginResponse>() {
                    @Override
                    public void accept(LoginResponse response) {
                        onSignInFetched(response);
                    }

                    void onSignInFetched(LoginResponse response) {
                        handleSignInResponse(response);
                    }
                })
                .subscribe(callback);
    }

    /**
     * Sends an empty GetProductsRequest with no user id, so it does not depend on sign-in state.
     */
    public void getProducts(BuyIssueCallback<ProductListResponse> callback) {
        GetProductsRequest request = new GetProductsRequest();
        apiService.getProducts(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Sends the registration fields as given. It does not touch _loggingIn or _loggedIn and sends
     * no broadcast.
     */
    public void registerWithSms(String sms, String mobile, String nationCode, String pwd, String inviteCode, BuyIssueCallback<RegisterResponse> callback) {
        RegisterWithSmsRequest request = new RegisterWithSmsRequest();
        request.mobile = mobile;
        request.nationCode = nationCode;
        request.inviteCode = inviteCode;
        request.sms = sms;
        request.password = pwd;
        apiService.registerWithSms(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Relies on SmsRequest creating its extra map. The template name and the current
     * User.username() go in that map, not in top-level fields.
     */
    public void getSms(String mobile, String nationCode, String template, BuyIssueCallback<BaseResponse> callback) {
        SmsRequest request = new SmsRequest();
        request.mobile = mobile;
        request.nationCode = nationCode;
        request.extra.put("template", template);
        request.extra.put("username",  User.username());
        apiService.getSms(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Identifies the account by nationCode and mobile, with no stored user id. The parameter order
     * here (nationCode, mobile) is the reverse of loginBySms and loginByPwd.
     */
    public void resetPwd(String nationCode, String mobile, String sms, String pwd, BuyIssueCallback<BaseResponse> callback) {
        ResetPwdRequest request = new ResetPwdRequest();
        request.mobile = mobile;
        request.nationCode = nationCode;
        request.sms = sms;
        request.password = pwd;
        apiService.resetPwd(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Sends only the stored userId. The credential travels as the Authorization header added by
     * AuthInterceptor, so with no stored token the request goes out without one.
     */
    public void loginByToken(BuyIssueCallback<LoginByTokenResponse> callback) {
        _loggingIn = true;
        LoginByTokenRequest request = new LoginByTokenRequest();
        request.userId = _prefs.userId().a();
        apiService.loginByToken(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(clearLoggingInOnError())
                .doOnNext(new Consumer<LoginByTokenResponse>() {
                    @Override
                    public void accept(LoginByTokenResponse response) {
                        onTokenSignInFetched(response);
                    }

                    void onTokenSignInFetched(LoginByTokenResponse response) {
                        handleSignInResponse(response);
                    }
                })
                .subscribe(callback);
    }

    /**
     * For issueId "abc" this returns ENV_SHARE followed by "/issue/abc". It uses the share host,
     * not the API base.
     */
    public String getShareUrl(String issueId) {
        return String.format("%s/issue/%s", ENV_SHARE, issueId);
    }

    /**
     * Sends the issue version held in _prefs. Storing the version from the response is left to
     * whoever handles callback.
     */
    public void getGlobalIssueDelta(BuyIssueCallback<GlobalIssueDeltaResponse> callback) {
        GlobalIssueDeltaRequest request = new GlobalIssueDeltaRequest();
        request.version = _prefs.issueVersion().a();
        apiService.getGlobalIssueDelta(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * The id list is sent as given; an empty list is not filtered out here.
     */
    public void getIssueStats(List<String> ids, BuyIssueCallback<IssueStatsResponse> callback) {
        IssueStatsRequest request = new IssueStatsRequest();
        request.issueIds = ids;
        apiService.getIssueStats(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Sends page, limit and offset unchanged together with the stored user id and the issue id.
     */
    public void getIssueComments(String issueId, int page, int limit, int offset, BuyIssueCallback<IssueCommentsResponse> callback) {
        IssueCommentsRequest request = new IssueCommentsRequest();
        request.userId = _prefs.userId().a();
        request.page = page;
        request.limit = limit;
        request.offset = offset;
        request.issueId = issueId;
        apiService.getIssueComments(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Looks up comments by id for the stored user.
     */
    public void getCommentByIds(List<String> ids, BuyIssueCallback<CommentsByIdsResponse> callback) {
        CommentsByIdsRequest request = new CommentsByIdsRequest();
        request.userId = _prefs.userId().a();
        request.commentIds = ids;
        apiService.getCommentByIds(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Local only, with no server call. It works on the stored userId and token, resets both login
     * flags and broadcasts the online-state change so listeners can refresh.
     */
    public void signOut() {
        _prefs.userId().b();
        _prefs.token().b();
        _loggedIn = false;
        _loggingIn = false;
        LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent("AppNotificationOnlineStateChanged"));
    }

    /**
     * Posts text on the issue as the stored user id.
     */
    public void postComment(String issueId, String text, BuyIssueCallback<PostCommentResponse> callback) {
        PostCommentRequest request = new PostCommentRequest();
        request.userId = _prefs.userId().a();
        request.issueId = issueId;
        request.text = text;
        apiService.postComment(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * replyTargetId is sent alongside commentId, so one call can name both the comment and the
     * reply target.
     */
    public void postReply(String commentId, String text, String replyTargetId, BuyIssueCallback<PostReplyResponse> callback) {
        PostReplyRequest request = new PostReplyRequest();
        request.userId = _prefs.userId().a();
        request.commentId = commentId;
        request.text = text;
        request.replyTargetId = replyTargetId;
        apiService.postReply(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Fetches interactions for the stored user id.
     */
    public void getInteractions(BuyIssueCallback<InteractionsResponse> callback) {
        UserIdRequest request = new UserIdRequest();
        request.userId = _prefs.userId().a();
        apiService.getInteractions(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * The interaction id is sent in the request's commentId field.
     */
    public void removeInteraction(String interactionId, BuyIssueCallback<BaseResponse> callback) {
        RemoveInteractionRequest request = new RemoveInteractionRequest();
        request.userId = _prefs.userId().a();
        request.commentId = interactionId;
        apiService.removeInteraction(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Sends the keyword with the stored user id, and only the base response is expected back.
     */
    public void touchKeyword(String keyword, BuyIssueCallback<BaseResponse> callback) {
        TouchKeywordRequest request = new TouchKeywordRequest();
        request.userId = _prefs.userId().a();
        request.keyword = keyword;
        apiService.touchKeyword(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Unlike the other list calls, the search request carries no user id, only the keyword and the
     * paging values.
     */
    public void searchIssue(String keyword, int page, int limit, BuyIssueCallback<SearchIssueResponse> callback) {
        SearchIssueRequest request = new SearchIssueRequest();
        request.keyword = keyword;
        request.page = page;
        request.limit = limit;
        apiService.searchIssue(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Read by callers to avoid starting a second login while one is in flight.
     */
    public boolean isLoggingIn() {
        return _loggingIn;
    }

    /**
     * Reflects the last sign-in response or signOut; nothing here checks the token itself.
     */
    public boolean isLoggedIn() {
        return _loggedIn;
    }

    /**
     * Clears only _loggingIn. _loggedIn keeps its previous value after a network or parse error.
     */
    private Consumer<Throwable> clearLoggingInOnError() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                _loggingIn = false;
            }
        };
    }

    /**
     * Fetches the stored user's written issues.
     */
    public void getWrittenIssues(BuyIssueCallback<WrittenIssuesResponse> callback) {
        UserIdRequest request = new UserIdRequest();
        request.userId = _prefs.userId().a();
        apiService.getWrittenIssues(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Fetches the profile for the stored user id.
     */
    public void getProfile(BuyIssueCallback<ProfileResponse> callback) {
        UserIdRequest request = new UserIdRequest();
        request.userId = _prefs.userId().a();
        apiService.getProfile(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * The params map is passed to setFields on the request together with the stored user id.
     */
    public void updateProfile(Map<String, String> params, BuyIssueCallback<UpdateProfileResponse> callback) {
        UpdateProfileRequest request = new UpdateProfileRequest();
        request.userId = _prefs.userId().a();
        request.setFields(params);
        apiService.updateProfile(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Paging values come from the caller, while the filter and order are fixed here: getAll false,
     * sorted by "validAt" with ascending false.
     */
    public void getNotifications(int page, int limit, int offset, BuyIssueCallback<NotificationListResponse> callback) {
        NotificationListRequest request = new NotificationListRequest();
        request.userId = _prefs.userId().a();
        request.page = page;
        request.limit = limit;
        request.offset = offset;
        request.getAll = false;
        request.sortBy = "validAt";
        request.ascending = false;
        apiService.getNotifications(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * On a cache miss it returns a new placeholder named "Unknown" with the asked id, without
     * storing it. For example, a call for id "7" before getCategories has returned gives name
     * "Unknown", and the real entry is used once it has been fetched.
     */
    public CategoryInfo getCategoryInfo(String categoryId) {
        CategoryInfo info = _categoryInfoMap.get(categoryId);
        if (info == null) {
            info = new CategoryInfo();
            info.categoryId = categoryId;
            info.name = "Unknown";
        }
        return info;
    }

    /**
     * The cache is updated before callback runs, so the callback can already use getCategoryInfo
     * for these ids. Entries are added or replaced only when errCode is 0 and are never removed.
     */
    public void getCategories(List<String> ids, BuyIssueCallback<CategoriesResponse> callback) {
        CategoriesRequest request = new CategoriesRequest();
        request.categoryIds = ids;
        apiService.getCategories(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<CategoriesResponse>() {
                    @Override
                    public void accept(CategoriesResponse response) {
                        onCategoriesFetched(response);
                    }

                    void onCategoriesFetched(CategoriesResponse response) {
                        if (response.errCode == 0) {
                            for (CategoryInfo info :response.categories) {
                                _categoryInfoMap.put(info.categoryId, info);
                            }
                        }
                    }
                })
                .subscribe(callback);
    }

    /**
     * Sends the bill type and paging values with the stored user id.
     */
    public void getBill(String type, int page, int limit, BuyIssueCallback<BillResponse> callback) {
        BillRequest request = new BillRequest();
        request.userId = _prefs.userId().a();
        request.type = type;
        request.page = page;
        request.limit = limit;
        apiService.getBill(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Parameter order is nationCode, then mobile, then sms. The stored user id identifies the
     * account whose number changes.
     */
    public void changeMobile(String nationCode, String mobile, String sms, BuyIssueCallback<ChangeMobileResponse> callback) {
        ChangeMobileRequest request = new ChangeMobileRequest();
        request.userId = _prefs.userId().a();
        request.mobile = mobile;
        request.nationCode = nationCode;
        request.sms = sms;
        apiService.changeMobile(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * NO_WRAP encodes the image as one line without newline characters. Every 3 bytes become 4
     * characters, so 1000 bytes give 1336 characters in the JSON body.
     */
    public void uploadAvatar(byte[] data, BuyIssueCallback<UploadAvatarResponse> callback) {
        UploadAvatarRequest request = new UploadAvatarRequest();
        request.userId = _prefs.userId().a();
        request.avatar = Base64.encodeToString(data, Base64.NO_WRAP);
        apiService.uploadAvatar(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Sends price unchanged as an int, next to the issue id and the stored user id.
     */
    public void buyIssue(String issueId, int price, BuyIssueCallback<BuyIssueResponse> callback) {
        BuyIssueRequest request = new BuyIssueRequest();
        request.userId = _prefs.userId().a();
        request.issueId = issueId;
        request.price = price;
        apiService.buyIssue(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Sends the product id and the stored user id to the wxPrePay endpoint; the response type
     * holds whatever the server returns.
     */
    public void wxPrePay(String productId, BuyIssueCallback<WxPrePayResponse> callback) {
        WxPrePayRequest request = new WxPrePayRequest();
        request.userId = _prefs.userId().a();
        request.productId = productId;
        apiService.wxPrePay(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Sends the tradeNo passed in, with the stored user id, to the wxVerify endpoint.
     */
    public void wxVerify(String tradeNo, BuyIssueCallback<WxVerifyResponse> callback) {
        WxVerifyRequest request = new WxVerifyRequest();
        request.userId = _prefs.userId().a();
        request.tradeNo = tradeNo;
        apiService.wxVerify(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Sends the product id and the stored user id to the alipayPrePay endpoint.
     */
    public void alipayPrePay(String productId, BuyIssueCallback<AlipayPrePayResponse> callback) {
        AlipayPrePayRequest request = new AlipayPrePayRequest();
        request.userId = _prefs.userId().a();
        request.productId = productId;
        apiService.alipayPrePay(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Sends the tradeNo passed in, with the stored user id, to the alipayVerify endpoint. The
     * result reaches callback on the main thread like every other call.
     */
    public void alipayVerify(String tradeNo, BuyIssueCallback<AlipayVerifyResponse> callback) {
        AlipayVerifyRequest request = new AlipayVerifyRequest();
        request.userId = _prefs.userId().a();
        request.tradeNo = tradeNo;
        apiService.alipayVerify(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }
}
