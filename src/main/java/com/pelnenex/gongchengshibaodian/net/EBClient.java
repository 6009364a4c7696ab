/*
 * Wraps the app's REST backend for the UI. Each public method fills a request object from its
 * arguments plus the stored user id or the CCClient client id, and sends it through a Retrofit
 * MainApi built once in the constructor. The call runs on the io scheduler and its result is
 * delivered to the caller's CallbackObserver on the Android main thread. Every request passes
 * through AuthInterceptor, which attaches the saved bearer token and turns an invalid-token error
 * code into a ReSignInEvent. Login, purchase, binding and code-redemption calls add doOnNext hooks
 * that, before the observer sees the response, write the outcome into AppPrefs, the User and
 * OwnedIssue models and MemoryCache, and post EventBus events.
 */
package com.pelnenex.gongchengshibaodian.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelnenex.gongchengshibaodian.model.OwnedIssue;
import com.pelnenex.gongchengshibaodian.model.User;
import com.pelnenex.gongchengshibaodian.ui.model.MemoryCache;
import com.pelnenex.gongchengshibaodian.utils.ConfigDecoder;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.pelnenex.gongchengshibaodian.utils.Sha256Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import dto.AlipayPrePayRequest;
import dto.AlipayPrePayResponse;
import dto.AlipayVerifyRequest;
import dto.AlipayVerifyResponse;
import dto.BillRequest;
import dto.BillResponse;
import dto.BuyIssueRequest;
import dto.BuyIssueResponse;
import dto.ChangeMobileRequest;
import dto.ChangeMobileResponse;
import dto.ClientRequest;
import dto.CommentsByIdsRequest;
import dto.CommentsResponse;
import dto.BaseResponse;
import dto.HotKeywordsResponse;
import dto.InteractionsResponse;
import dto.IssueBoundRequest;
import dto.IssueBoundResponse;
import dto.IssueCommentsRequest;
import dto.IssueStatsRequest;
import dto.IssueStatsResponse;
import dto.LoginCcResponse;
import dto.LoginPasswordRequest;
import dto.LoginResponse;
import dto.LoginSmsRequest;
import dto.NewCommentRequest;
import dto.NewCommentResponse;
import dto.NotificationsRequest;
import dto.NotificationsResponse;
import dto.PostReplyRequest;
import dto.PostReplyResponse;
import dto.ProductsRequest;
import dto.ProductsResponse;
import dto.ProfileResponse;
import dto.RegisterRequest;
import dto.RegisterResponse;
import dto.RemoveInteractionRequest;
import dto.ResetPasswordRequest;
import dto.SmsRequest;
import dto.TouchKeywordRequest;
import dto.UpdateProfileRequest;
import dto.UpdateProfileResponse;
import dto.UploadAvatarRequest;
import dto.UploadAvatarResponse;
import dto.UseCodeRequest;
import dto.UseCodeResponse;
import dto.UserRequest;
import dto.WxPrePayRequest;
import dto.WxPrePayResponse;
import dto.WxVerifyRequest;
import dto.WxVerifyResponse;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import events.IssueBoundStateEvent;
import events.IssuePurchasedEvent;
import events.OnlineStateChangedEvent;
import events.ReSignInEvent;
import events.UseCodeEvent;

/**
 * AndroidAnnotations creates a single shared instance, so the login flags, the Retrofit interface
 * and the injected beans below are shared by every caller in the process.
 */
@EBean(scope = EBean.Scope.Singleton)
public class EBClient {



    /**
     * Server error codes compared with the err_code or errCode of responses. The public ones are
     * for callers that inspect responses themselves, and code 6 is the one AuthInterceptor reacts
     * to.
     */
    public static final int AppErrorInternalServerError = 1;
    public static final int AppErrorPaymentPending = 33;
    private static final int AppErrorInvalidJWTToken = 6;
    private static final int AppErrorDuplicatedTransaction = 19;

    private static final String ENV_LOCAL = "http://192.168.31.216:3000/";
    private static final String ENV_LOCAL_SHARE = "http://192.168.1.101:8081";
    private static final String ENV_DEV = ConfigDecoder.decrypt("");
    private static final String ENV_DEV_SHARE = ConfigDecoder.decrypt("");
    private static final String ENV_PROD = ConfigDecoder.decrypt("");
    private static final String ENV_PROD_SHARE = ConfigDecoder.decrypt("");

    // Base URLs come from settings (system properties), pointing at this machine by default.
    private static final String ENV = System.getProperty("eb.server.url", "http://127.0.0.1:3000/");

    /**
     * Unlike ENV, this default has no trailing slash, so getShareUrl inserts one. getAvatarUrl and
     * getCheckUpdateUrl, by contrast, rely on ENV ending in a slash.
     */
    private static final String ENV_SHARE = System.getProperty("eb.share.url", "http://127.0.0.1:8081");

    /**
     * AndroidAnnotations injects these fields after construction, so they are still null inside
     * the constructor and may only be read at call time.
     */
    @RootContext
    Context _context;

    @Bean
    CCClient _ccClient;



    /**
     * Retrofit proxy for all endpoints, set once by the constructor through createInterface and
     * not replaced afterwards.
     */
    private MainApi _intf = null;
    @Bean
     MemoryCache _mc;
    @Pref
     AppPrefs _prefs;

    /**
     * Kept only in memory, not in AppPrefs, so both start false in a new process until a login
     * call completes. _loggedIn becomes true only when a response with errCode 0 reaches
     * handleSignInResponse. _loggingIn is true from the start of a login call until its response
     * or error arrives.
     */
    private boolean _loggedIn;
    private boolean _loggingIn;



    /**
     * Builds the HTTP stack eagerly. This works before injection because the interceptor reads
     * _prefs only when a request actually runs.
     */
    EBClient() {
        _intf = createInterface();
    }

    // -----------------------------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------------------------

    private static String bodyToString(final Request request){

        // Serializes a copy of the request's body as UTF-8 text. A request without a body, or a
        // write that throws IOException, yields the literal string "null" rather than a null
        // reference.
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            final RequestBody body = copy.body();
            if(body != null) {
                body.writeTo(buffer);
                return buffer.readUtf8();
            }

        } catch (final IOException e) {
        }
        return "null";
    }

    /**
     * Returns the cached interface when one exists, so the OkHttp client and Retrofit are built
     * only once. The client uses 15-second connect, read and write timeouts and does not retry
     * after a connection failure, so a dropped connection reaches the caller's observer as
     * onError.
     */
    private MainApi createInterface() {

        if (_intf == null) {
            // set interceptor for all call
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .addInterceptor(new AuthInterceptor())
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();

            // Paths declared in MainApi resolve against ENV, and Gson maps the request and
            // response DTOs to JSON. The RxJava2 adapter lets each MainApi method return an
            // Observable that emits the decoded body.
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(EBClient.ENV)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    // for RxJava Observable response.body mapping
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create());

            _intf = builder
                    .build()
                    .create(MainApi.class);
        }

        return _intf;
    }

    // -----------------------------------------------------------------------------------------
    // Interceptor
    // -----------------------------------------------------------------------------------------

    public class AuthInterceptor implements Interceptor {

        /**
         * Runs for every call made through the client. It adds the token header when a token is
         * stored, then reads the whole response body as JSON to check for the invalid-token code
         * before passing the body on.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {

            Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder();

            // getOr("") yields an empty string when no token is saved, for example after signOut,
            // and then the request goes out without an Authorization header.
            String token = _prefs.getToken().getOr("");
            if (!token.isEmpty()) {
                // addHeader changes requestBuilder itself, so the build passed to proceed carries
                // the header even though this local request object is never used.
                Request request = requestBuilder
                        .addHeader("Authorization", String.format("Bearer %s", token))
                        .build();
            }

            Response response = chain.proceed(requestBuilder.build());

            // parse json
            String json = response.body().string();
            // string() consumes the body stream, which is why a new body has to be built below.
            // Any body that is not a JSON object, including an empty body or a JSON array, raises
            // JSONException and fails the call with IOException, so the observer gets onError.
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json);
                // optInt gives 0 when err_code is absent or not a number, so only an explicit 6
                // triggers re-sign-in. The response is still returned afterwards, so the caller's
                // observer also sees that error code.
                int errCode = jsonObject.optInt("err_code");
                if (errCode == AppErrorInvalidJWTToken) {
                    EventBus.getDefault().post(new ReSignInEvent());
                }
            } catch (JSONException e) {
                throw new IOException(e.getLocalizedMessage());
            }

            // The original content type is kept, but the text passed on is the JSONObject
            // re-serialized, not the raw string read above.
            ResponseBody newBody = ResponseBody.create(response.body().contentType(), jsonObject.toString());

            // Re-create the response before returning it because body can be read only once
            return response.newBuilder().body(newBody).build();
        }
    }



    // -----------------------------------------------------------------------------------------
    // Public Interfaces
    // -----------------------------------------------------------------------------------------

    public void afterLoginCC(Runnable runnable) {

        // Runs the runnable at once when both CC credentials are already held. Otherwise it first
        // performs the CC login, stores the returned id and token, and only then runs the runnable
        // on the main thread. A null runnable is allowed on both paths. Two calls made before the
        // first response arrives each send their own login request.
        if (TextUtils.isEmpty(_ccClient.getCCUserId())
                || TextUtils.isEmpty(_ccClient.getCCToken())) {

            ClientRequest req = new ClientRequest();
            req.clientId = _ccClient.getClientId();

            // The doOnNext order matters: credentials are stored before the runnable runs, so code
            // inside the runnable can read them from _ccClient.
            _intf.loginCc(req)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    // A failed login ends here and runs nothing; the next call logs in again.
                    .onErrorResumeNext(Observable.<LoginCcResponse>empty())
                    .doOnNext(loginCcResponse -> handleCCLoginResponse(loginCcResponse))
                    .doOnNext(loginCcResponse -> {
                        if (runnable != null) {
                            runnable.run();
                        }
                    })
                    .subscribe();

        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Sends only the stored user id and the product id. The response goes straight to the observer
     * with no local bookkeeping, unlike buyIssue.
     */
    public void alipayPrePay(String productId, CallbackObserver<AlipayPrePayResponse> observer) {

        AlipayPrePayRequest req = new AlipayPrePayRequest();
        req.userId = _prefs.getUserId().get();
        req.productId = productId;

        _intf.prepayAlipay(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

    }

    /**
     * Nothing in this class updates coins or owned issues after verification; the observer
     * receives the server's response as is.
     */
    public void alipayVerify(String tradeNo, CallbackObserver<AlipayVerifyResponse> observer) {

        AlipayVerifyRequest req = new AlipayVerifyRequest();
        req.userId = _prefs.getUserId().get();
        req.tradeNo = tradeNo;

        _intf.verifyAlipay(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The response passes through handleBuyIssueResponse before the observer. By the time onNext
     * runs, the coin balance, owned issues and cached login response already reflect a successful
     * purchase. The price is sent as given, without any local balance check.
     */
    public void buyIssue(final String issueId, final int price, CallbackObserver<BuyIssueResponse> observer) {

        BuyIssueRequest req = new BuyIssueRequest();
        req.clientId = _ccClient.getClientId();
        req.userId = _prefs.getUserId().get();
        req.issueId = issueId;
        req.price = price;

        _intf.buyIssue(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(response -> {
                    handleBuyIssueResponse(response);
                })
                .subscribe(observer);


    }

    /**
     * Only the server is told about the new number; the stored user record and prefs are left
     * unchanged here.
     */
    public void changeMobile(String nationCode,
                             String mobile,
                             String sms,
                             CallbackObserver<ChangeMobileResponse> observer) {

        ChangeMobileRequest req = new ChangeMobileRequest();
        req.userId = _prefs.getUserId().get();
        req.mobile = mobile;
        req.nationCode = nationCode;
        req.sms = sms;

        _intf.changeMobile(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The version query parameter changes whenever the stored avatar version changes, so URL-keyed
     * image caches fetch the new picture. For user id u1 with avatar version 3, the result is ENV
     * followed by avatar/u1.jpg?v=3.
     */
    public String getAvatarUrl(final String userId) {

        User user = User.getOrCreate(userId);
        int avatarVersion = user.getAvatarVersion();

        // add avatar version in get parameters
        String urlTemplate = "%savatar/%s.jpg?v=%d";
        String avatarUrl = String.format(urlTemplate, ENV ,userId, avatarVersion);

        return avatarUrl;
    }

    public String getBaseUrl() {
        return ENV;
    }

    /**
     * Page, limit and type are passed through unchanged, and the result is not cached here.
     */
    public void getBill(String type,
                        int page,
                        int limit,
                        CallbackObserver<BillResponse> observer) {

        BillRequest req = new BillRequest();
        req.userId = _prefs.getUserId().get();
        req.type = type;
        req.page = page;
        req.limit = limit;

        _intf.getBill(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Built from ENV alone, so it follows the eb.server.url property; for example, it gives ENV
     * followed by sys/check_update.
     */
    public String getCheckUpdateUrl() {
        return String.format("%ssys/check_update", ENV);
    }



    /**
     * Fetches the given comments in one request. The list is sent as passed, so its ordering and
     * any duplicates are up to the caller.
     */
    public void getCommentByIds(List<String> commentIds, CallbackObserver<CommentsResponse> observer) {

        CommentsByIdsRequest req = new CommentsByIdsRequest();
        req.userId = _prefs.getUserId().get();
        req.commentIds = commentIds;

        _intf.getCommentsByIds(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void getHotKeywords(CallbackObserver<HotKeywordsResponse> observer) {

        UserRequest req = new UserRequest();
        req.userId = _prefs.getUserId().get();

        _intf.getHotKeywords(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Calls the getCommentIds endpoint, whose response type is InteractionsResponse.
     * removeInteraction is the matching call that drops one comment id.
     */
    public void getInteractions(CallbackObserver<InteractionsResponse> observer) {

        UserRequest req = new UserRequest();
        req.userId = _prefs.getUserId().get();

        _intf.getCommentIds(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Page, limit and offset are all sent together as given; this method does not reconcile them.
     */
    public void getIssueComments(String issueId,
                                 int page,
                                 int limit,
                                 int offset,
                                 CallbackObserver<CommentsResponse> observer) {

        IssueCommentsRequest req = new IssueCommentsRequest();
        req.userId = _prefs.getUserId().get();
        req.page = page;
        req.limit = limit;
        req.offset = offset;
        req.issueId = issueId;

        _intf.getComments(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Keyed by the CC client id instead of the user id, so it does not depend on a logged-in user.
     */
    public void getIssueStats(List<String> issueIds,
                              CallbackObserver<IssueStatsResponse> observer) {

        IssueStatsRequest req = new IssueStatsRequest();
        req.clientId = _ccClient.getClientId();
        req.issueIds = issueIds;

        _intf.getIssueStats(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Only the paging values come from the caller. The method always asks for a partial list
     * sorted by validAt, newest first.
     */
    public void getNotifications(int page,
                                 int limit,
                                 int offset,
                                 CallbackObserver<NotificationsResponse> observer) {

        NotificationsRequest req = new NotificationsRequest();
        req.userId = _prefs.getUserId().get();
        req.page = page;
        req.limit = limit;
        req.offset = offset;
        req.getAll = false;
        req.sortBy = "validAt";
        req.ascending = false;

        _intf.getNotifications(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Sends an empty ProductsRequest, needing neither a user id nor a client id.
     */
    public void getProducts(CallbackObserver<ProductsResponse> observer) {

        ProductsRequest req = new ProductsRequest();

        _intf.getIapProducts(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void getProfile(CallbackObserver<ProfileResponse> observer) {

        UserRequest req = new UserRequest();
        req.userId = _prefs.getUserId().get();

        _intf.getProfile(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * For issue id 42, the result is ENV_SHARE followed by /issue/42.
     */
    public String getShareUrl(String issueId) {

        String suffix = String.format("%s/issue/%s", ENV_SHARE, issueId);

        return suffix;
    }

    /**
     * No user id is sent. The template name and User.username() go into the extra map, which must
     * already exist on SmsRequest because it is written to directly.
     */
    public void getSms(String mobile,
                       String nationCode,
                       String template,
                       CallbackObserver<BaseResponse> observer) {

        SmsRequest req = new SmsRequest();
        req.mobile = mobile;
        req.nationCode = nationCode;
        req.extra.put("template", template);
        req.extra.put("username", User.username());

        _intf.requestSms(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * A successful result is cached in MemoryCache and announced by IssueBoundStateEvent before
     * the observer sees it. A nonzero errCode reaches the observer without touching the cache.
     */
    public void isIssueBound(String issueId, CallbackObserver<IssueBoundResponse> observer) {

        IssueBoundRequest req = new IssueBoundRequest();
        req.clientId = _ccClient.getClientId();
        req.userId = _prefs.getUserId().get();
        req.issueId = issueId;

        _intf.isUserBound(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(issueBoundResponse -> handleIssueBoundResponse(issueBoundResponse))
                .subscribe(observer);
    }

    /**
     * Reflects only the last sign-in result or signOut in this process.
     */
    public boolean isLoggedIn() {
        return _loggedIn;
    }

    public boolean isLoggingIn() {
        return _loggingIn;
    }

    /**
     * _loggingIn is set before the request is built, so isLoggingIn reports true while it is in
     * flight. The password is sent as a Base64 SHA-256 hash, the same form that resetPwd sends.
     */
    public void loginByPwd(String mobile,
                           String nationCode,
                           String password,
                           CallbackObserver<LoginResponse> observer)
    {

        _loggingIn = true;

        LoginPasswordRequest req = new LoginPasswordRequest();
        req.clientId = _ccClient.getClientId();
        req.mobile = mobile;
        req.nationCode = nationCode;
        req.password = Sha256Utils.sha256Base64(password);

        // On error, only _loggingIn is cleared and _loggedIn keeps its earlier value. On a
        // response, handleSignInResponse sets both flags before the observer's onNext runs.
        _intf.loginPassword(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> _loggingIn = false)
                .doOnNext(loginResponse -> handleSignInResponse(loginResponse))
                .subscribe(observer);
    }

    /**
     * Follows the same flow as loginByPwd, with the SMS code sent as given.
     */
    public void loginBySms(String mobile,
                           String nationCode,
                           String sms,
                           CallbackObserver<LoginResponse> observer)
    {

        _loggingIn = true;
        LoginSmsRequest req = new LoginSmsRequest();
        req.clientId = _ccClient.getClientId();
        req.mobile = mobile;
        req.nationCode = nationCode;
        req.sms = sms;

        _intf.loginSms(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> _loggingIn = false)
                .doOnNext(loginResponse -> handleSignInResponse(loginResponse))
                .subscribe(observer);
    }

    /**
     * Sends no credential in the body. The stored token reaches the server only through the
     * Authorization header that AuthInterceptor adds, so with no saved token the request goes out
     * without one.
     */
    public void loginByToken(CallbackObserver<LoginResponse> observer) {

        _loggingIn = true;

        ClientRequest req = new ClientRequest();
        req.clientId = _ccClient.getClientId();
        req.userId = _prefs.getUserId().get();

        _intf.loginJwt(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> _loggingIn = false)
                .doOnNext(loginResponse -> handleSignInResponse(loginResponse))
                .subscribe(observer);
    }

    /**
     * Unlike afterLoginCC, this always logs in, even when credentials are already held, and errors
     * reach the observer instead of being dropped.
     */
    public void loginCC(CallbackObserver<LoginCcResponse> observer) {

        ClientRequest req = new ClientRequest();
        req.clientId = _ccClient.getClientId();

        _intf.loginCc(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(loginCcResponse -> handleCCLoginResponse(loginCcResponse))
                .subscribe(observer);
    }

    /**
     * Sends the new comment under the stored user id; the response goes straight to the observer.
     */
    public void postComment(String issueId,
                            String content,
                            CallbackObserver<NewCommentResponse> observer)
    {

        NewCommentRequest req = new NewCommentRequest();
        req.userId = _prefs.getUserId().get();
        req.issueId = issueId;
        req.text = content;

        _intf.newComment(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * replyTargetId is passed through as given, alongside the comment being replied to.
     */
    public void postReply(String commentId,
                          String text,
                          String replyTargetId,
                          CallbackObserver<PostReplyResponse> observer)
    {

        PostReplyRequest req = new PostReplyRequest();
        req.userId = _prefs.getUserId().get();
        req.commentId = commentId;
        req.text = text;
        req.replyTargetId = replyTargetId;

        _intf.replyComment(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Does not sign the user in: no prefs, flags or cached data change, so a separate login call
     * is needed afterwards.
     */
    public void registerWithSms(String sms,
                                String mobile,
                                String nation,
                                String password,
                                String invite,
                                CallbackObserver<RegisterResponse> observer)
    {

        RegisterRequest req = new RegisterRequest();
        req.mobile = mobile;
        req.nationCode = nation;
        req.inviteCode = invite;
        req.sms = sms;
        req.password = password;

        _intf.register(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Removes one comment id from the user's interactions on the server; nothing is changed
     * locally.
     */
    public void removeInteraction(String commentId,
                                  CallbackObserver<BaseResponse> observer) {

        RemoveInteractionRequest req = new RemoveInteractionRequest();
        req.userId = _prefs.getUserId().get();
        req.commentId = commentId;

        _intf.removeCommentId(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Hashes the new password the same way loginByPwd does and marks it with encrypted = true. The
     * current login state is not changed.
     */
    public void resetPwd(String nationCode,
                         String mobile,
                         String sms,
                         String password,
                         CallbackObserver<BaseResponse> observer)
    {

        ResetPasswordRequest req = new ResetPasswordRequest();
        req.mobile = mobile;
        req.nationCode = nationCode;
        req.sms = sms;
        req.password = Sha256Utils.sha256Base64(password);
        req.encrypted = true;

        _intf.resetPassword(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Clears the stored user id and token, so later requests carry neither. It then resets both
     * flags, posts the online-state event and, after that, empties the cached bound states.
     */
    public void signOut() {
        _prefs.getUserId().remove();
        _prefs.getToken().remove();
        _loggedIn = false;
        _loggingIn = false;
        EventBus.getDefault().post(new OnlineStateChangedEvent());
        // clear bound states
        _mc.clearBoundStates();
    }

    /**
     * Sends the keyword with the stored user id; nothing is cached locally.
     */
    public void touchKeyword(String keyword,
                             CallbackObserver<BaseResponse> observer)
    {

        TouchKeywordRequest req = new TouchKeywordRequest();
        req.userId = _prefs.getUserId().get();
        req.keyword = keyword;

        _intf.touchKeyword(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The map is handed to setFields as given; the local User record is not updated here.
     */
    public void updateProfile(Map<String, String> fields,
                              CallbackObserver<UpdateProfileResponse> observer) {

        UpdateProfileRequest req = new UpdateProfileRequest();
        req.userId = _prefs.getUserId().get();
        req.setFields(fields);

        _intf.updateProfile(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The image bytes travel as one Base64 string without line breaks inside the JSON body. The
     * avatar version that getAvatarUrl reads is not changed here.
     */
    public void uploadAvatar(byte[] bytes,
                             CallbackObserver<UploadAvatarResponse> observer) {

        UploadAvatarRequest req = new UploadAvatarRequest();
        req.userId = _prefs.getUserId().get();
        req.avatar = Base64.encodeToString(bytes, Base64.NO_WRAP);

        _intf.uploadAvatar(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * handleUseCodeResponse updates the stored coins and the cached login response before the
     * observer receives the result.
     */
    public void useCode(String code, CallbackObserver<UseCodeResponse> observer) {

        UseCodeRequest req = new UseCodeRequest();
        req.userId = _prefs.getUserId().get();
        req.code = code;

        _intf.useCode(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(useCodeResponse -> handleUseCodeResponse(useCodeResponse))
                .subscribe(observer);
    }

    /**
     * Works like alipayPrePay, sending the stored user id and the product id with no local
     * bookkeeping.
     */
    public void wxPrePay(final String productId, CallbackObserver<WxPrePayResponse> observer) {

        WxPrePayRequest req = new WxPrePayRequest();
        req.userId = _prefs.getUserId().get();
        req.productId = productId;

        _intf.prepayWechat(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Works like alipayVerify; the observer receives the server's response without local updates.
     */
    public void wxVerify(String tradeNo, CallbackObserver<WxVerifyResponse> observer) {

        WxVerifyRequest req = new WxVerifyRequest();
        req.userId = _prefs.getUserId().get();
        req.tradeNo = tradeNo;

        _intf.verifyWechat(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    // ------------------------------------------------------------------------
    // callback post processing
    // ------------------------------------------------------------------------

    private void handleBuyIssueResponse(BuyIssueResponse response) {

        // Only errCode 0 changes anything. The coin value from the server replaces the local one,
        // rather than the price being subtracted locally.
        if (response.errCode == 0) {
            // 重新计算用户硬币
            User user = User.me();
            user.setCoin(response.coin);
            user.save();
            // 重新计算用户课程
            OwnedIssue.findOrCreate(response.issueId);
            LoginResponse resp = _mc.getLoginResponse();
            if (resp != null) {
                // The cached login response may have no owned list, so one is created before the
                // purchased paths are appended. Entries already present are neither removed nor
                // deduplicated.
                if (resp.ownedIssues == null) {
                    resp.ownedIssues = new ArrayList<>();
                }
                resp.ownedIssues.addAll(response.issuePaths);
            }
            // 发送事件通知课程购买状态
            IssuePurchasedEvent event = new IssuePurchasedEvent();
            event.issueId = response.issueId;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Stores the id and token without checking errCode. Whatever the server returns, even empty
     * values, replaces the held credentials and decides whether afterLoginCC logs in again next
     * time.
     */
    private void handleCCLoginResponse(LoginCcResponse response) {
        _ccClient.setCCUserId(response.ccUserId);
        _ccClient.setCCToken(response.token);
    }

    private void handleIssueBoundResponse(IssueBoundResponse response) {

        // A nonzero errCode leaves both the cache and the UI untouched.
        if (response.errCode == 0) {
            // 内部缓存
            _mc.setIssueBound(response.issueId, response.bound);
            // 通知界面
            EventBus.getDefault().post(new IssueBoundStateEvent(response.issueId));
        }
    }

    private void handleSignInResponse(LoginResponse response) {

        // Any nonzero errCode clears _loggedIn, even if an earlier login in this process had
        // succeeded.
        _loggedIn = response.errCode == 0;
        _loggingIn = false;
        if (_loggedIn) {
            // Cached before the event below is posted, so listeners reacting to the online-state
            // change can read it.
            _mc.setLoginResponse(response);

            // 更新用户配置
            _prefs.getEditor()
                    .tokenPref().put(response.token)
                    .userIdPref().put(response.userId)
                    .apply();

            // 更新用户数据
            User user = User.getOrCreate(response.userId);
            // Every profile field is overwritten from the response, including with null values if
            // the server omits them.
            user.setName(response.username);
            user.setCoin(response.coin);
            user.setAvatarVersion(response.avatarVersion);
            user.setRole(response.role);
            user.setOrgCode(response.orgCode);
            user.setCollege(response.college);
            user.setOrganization(response.organization);
            user.setProfession(response.profession);
            user.save();
            OwnedIssue.updateOwnedIssues(response.ownedIssues);

        }

        // 发送登录状态变化事件
        EventBus.getDefault().post(new OnlineStateChangedEvent());
        // The event and the clearing of bound states happen on success and failure alike, so
        // binding results cached for the previous session are dropped either way.
        _mc.clearBoundStates();
    }

    private void handleUseCodeResponse(UseCodeResponse response) {

        if (response.errCode == 0) {
            // 更新数据库
            User user = User.getOrCreate(response.userId);
            user.setCoin(response.coin);
            user.save();
            // 更新内存
            LoginResponse lResp = _mc.getLoginResponse();
            // Applied only when a login response is cached; otherwise only the database record
            // changes.
            if (lResp != null) {
                lResp.coin = response.coin;
                lResp.majorCode = response.majorCode;
                lResp.binding = response.binding;
                lResp.bannerPath = response.bannerPath;
            }
            // 发送事件
            EventBus.getDefault().post(new UseCodeEvent());
        }

    }

}
