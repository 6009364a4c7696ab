/*
 * Singleton client for the catalogue service. It builds one Retrofit CCApi over an OkHttp client
 * and holds the catalogue user id and token that callers set. Each request runs on the IO
 * scheduler and delivers its result to a CallbackObserver on the Android main thread. init() must
 * run before any request method, because it creates _intf and reads the device id. Every call
 * passes through AuthInterceptor, which adds the bearer token when one is set and checks each JSON
 * reply for the invalid-token code. Successful category replies are also copied into the injected
 * MemoryCache.
 */
package com.pelnenex.gongchengshibaodian.net;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenex.gongchengshibaodian.ui.model.MemoryCache;
import com.pelnenex.gongchengshibaodian.utils.ConfigDecoder;
import com.pelnenex.gongchengshibaodian.utils.DeviceIdProvider;

import dto.GetCategoriesRequest;
import dto.GetCategoriesResponse;
import dto.GetIssueInfoRequest;
import dto.GetIssueInfoResponse;
import dto.GetUpdatedIssueIdsRequest;
import dto.GetUpdatedIssueIdsResponse;
import dto.GetWrittenIssuesRequest;
import dto.GetWrittenIssuesResponse;
import dto.LoginResponse;
import dto.SearchIssueRequest;
import dto.SearchIssueResponse;

import events.CategoriesUpdatedEvent;
import events.ReSignInEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@EBean(scope = EBean.Scope.Singleton)
public class CCClient {

    /**
     * CallbackObserver.onError puts this same value into errCode when a request fails on the
     * client side.
     */
    public static final int AppErrorInternalServerError = 1;
    /**
     * The err_code value for which AuthInterceptor posts a ReSignInEvent.
     */
    private static final int AppErrorInvalidJWTToken = 6;
    private static final String ENV_LOCAL = "http://192.168.31.216:3003/";
    private static final String ENV_DEV = ConfigDecoder.decrypt("");
    private static final String ENV_PROD = ConfigDecoder.decrypt("");
    // The catalogue API is served from the same setting as EBClient's base URL (this machine by default).
    private static final String ENV = System.getProperty("eb.server.url", "http://127.0.0.1:3000/");

    /**
     * Injected before init() runs, and init reads it to get the device id.
     */
    @RootContext
    Context _context;

    /**
     * Receives the category infos from successful getCategories replies.
     */
    @Bean
    MemoryCache _mc;

    private CCApi _intf;
    /**
     * Set from the device id in init(); setClientId can overwrite it later.
     */
    private String _clientId;
    /**
     * Copied into the userId of every request body built below. It stays null until setCCUserId is
     * called.
     */
    private String _ccUserId;
    /**
     * AuthInterceptor reads this on each request, so a token set through setCCToken applies to the
     * next call without rebuilding the client.
     */
    private String _ccToken;

    private static String bodyToString(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            final RequestBody body = copy.body();

            if (body != null) {
                body.writeTo(buffer);
            } else {
                return "null";
            }

            return buffer.readUtf8();
        } catch (final IOException e) {
            return "null";
        }
    }

    private CCApi createInterface() {
        // The client is built only once; later calls return the cached _intf.
        if (_intf == null) {
            // Connect, read and write are each limited to 15 seconds. With
            // retryOnConnectionFailure(false), a failed connection reaches the callback as an
            // error instead of being retried.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new AuthInterceptor())
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
            // Gson maps the JSON bodies to the dto classes, and the RxJava2 adapter lets the CCApi
            // methods return Observables.
            final Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ENV)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();

            _intf = retrofit.create(CCApi.class);
        }

        return _intf;
    }

    public String getCCToken() {
        return _ccToken;
    }

    public String getCCUserId() {
        return _ccUserId;
    }

    public void getCategories(final List<String> categoryIds, final CallbackObserver<GetCategoriesResponse> callback) {
        GetCategoriesRequest req = new GetCategoriesRequest();
        req.userId = _ccUserId;
        req.categoryIds = categoryIds;

        // doOnNext comes after observeOn, so the cache update and the event both happen on the
        // main thread, before the callback receives the same response.
        _intf.getCategoriesByIds(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<GetCategoriesResponse>() {
                    @Override
                    public void accept(final GetCategoriesResponse response) throws Exception {
                        // Only errCode 0 updates the cache. Any other reply still reaches the
                        // callback unchanged.
                        if (response.errCode == 0) {
                            _mc.addCategoryInfos(response.categories);
                            EventBus.getDefault().post(new CategoriesUpdatedEvent());
                        }
                    }
                })
                .subscribe(callback);
    }

    public String getClientId() {
        return _clientId;
    }

    /**
     * Same pattern as every request here: the network call runs on Schedulers.io() and the
     * callback runs on the main thread.
     */
    public void getIssueInfo(final String issueId, final CallbackObserver<GetIssueInfoResponse> callback) {
        final GetIssueInfoRequest req = new GetIssueInfoRequest();
        req.userId = _ccUserId;
        req.issueId = issueId;

        _intf.fetchIssueInfo(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    public void getUpdatedIssueIdsAfter(final long time, final CallbackObserver<GetUpdatedIssueIdsResponse> callback) {
        final GetUpdatedIssueIdsRequest req = new GetUpdatedIssueIdsRequest();
        req.userId = _ccUserId;
        req.time = time;

        _intf.fetchUpdatedIssueIds(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    public void getWrittenIssues(final CallbackObserver<GetWrittenIssuesResponse> callback) {
        final LoginResponse user = _mc.getLoginResponse();
        final GetWrittenIssuesRequest req = new GetWrittenIssuesRequest();
        req.userId = _ccUserId;
        // Without a cached login response, role and name are left unset and the request carries
        // only userId.
        if (user != null) {
            req.role = user.role;
            req.name = user.realName;
        }

        _intf.fetchWrittenIssues(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Runs after AndroidAnnotations has injected _context and _mc. SingletonCCClient sets both
     * fields by hand and then calls this method itself.
     */
    @AfterInject
    void init() {
        _intf = createInterface();
        _clientId = DeviceIdProvider.getDeviceId(_context);
    }

    public void searchIssue(final String keyword, final int page, final int limit, final CallbackObserver<SearchIssueResponse> callback) {
        final SearchIssueRequest req = new SearchIssueRequest();
        // keyword, page and limit go into the request as given; no bounds are applied here.
        req.userId = _ccUserId;
        req.keyword = keyword;
        req.page = page;
        req.limit = limit;

        _intf.searchIssues(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    public void setCCToken(String ccToken) {
        _ccToken = ccToken;
    }

    public void setCCUserId(String ccUserId) {
        _ccUserId = ccUserId;
    }

    public void setClientId(String clientId) {
        _clientId = clientId;
    }

    /**
     * Inner, non-static class, so it can read the enclosing client's current _ccToken on each
     * call.
     */
    public class AuthInterceptor implements Interceptor {
        @Override
        public Response intercept(final Chain chain) throws IOException {
            final Request request = chain.request();
            final Request.Builder builder = request.newBuilder();

            // While the token is null or empty, no Authorization header is sent.
            if (!TextUtils.isEmpty(_ccToken)) {
                builder.addHeader("Authorization", String.format("Bearer %s", _ccToken)).build();
            }

            final okhttp3.Response response = chain.proceed(builder.build());
            // string() reads and closes the whole body. That is why a fresh body is built at the
            // end before the response is returned.
            final String bodyString = response.body().string();
            final JSONObject bodyObj;
            try {
                bodyObj = new JSONObject(bodyString);
                // optInt returns 0 when err_code is missing, so a reply without the field never
                // triggers re-sign-in.
                int errCode = bodyObj.optInt("err_code");
                // The event is posted, but the reply still goes on to the caller, so the callback
                // also sees the error code.
                if (errCode == AppErrorInvalidJWTToken) {
                    EventBus.getDefault().post(new ReSignInEvent());
                }
            } catch (JSONException e) {
                // A body that is not a JSON object becomes an IOException, which the Observable
                // reports through the CallbackObserver's onError.
                throw new IOException(e.getLocalizedMessage());
            }

            // The new body holds the re-serialised JSON object under the original content type.
            final ResponseBody newBody = ResponseBody.create(response.body().contentType(), bodyObj.toString());
            return response.newBuilder().body(newBody).build();
        }
    }
}
