package com.pelnenex.gongchengshibaodian.net;

import android.app.Application;
import android.os.Looper;

import com.pelnenex.gongchengshibaodian.server.AppServer;
import com.pelnenex.gongchengshibaodian.ui.model.AppMemoryCache;

import dto.BaseResponse;
import dto.LoginResponse;
import dto.RegisterResponse;

import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Callback of a test call: keeps the answer, await() runs the main looper until it arrives.
 * Use as {@code new Got<LoginResponse>() {}} so CallbackObserver can read the answer type.
 * SERVER is the app server stand-in, started once for all tests on a free port before the
 * clients read their base URL; signUp/signIn are the account steps other tests start from.
 */
abstract class Got<T extends BaseResponse> extends CallbackObserver<T> {
    static final AppServer SERVER = startServer();

    static final String NATION = "+86";
    private static int _users;
    private static Application _app;

    private T _resp;

    private static AppServer startServer() {
        try {
            AppServer server = new AppServer(0).start();
            System.setProperty("eb.server.url", server.url());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's one client. Each test runs a new application, which gets new singletons as a new
     * process would.
     */
    static EBClient eb() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != _app) {
            _app = app;
            Class<?>[] singletons = {SingletonEBClient.class, SingletonCCClient.class, AppMemoryCache.class};
            for (Class<?> singleton : singletons) {
                try {
                    Field instance = singleton.getDeclaredField("instance");
                    instance.setAccessible(true);
                    instance.set(null, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return SingletonEBClient_.getInstance_(app);
    }

    /** Registers a new account with an SMS code; returns its mobile. */
    static String signUp(String password) {
        String mobile = String.format("139%08d", ++_users);
        requestSms(mobile);
        Got<RegisterResponse> got = new Got<RegisterResponse>() {};
        eb().registerWithSms(SERVER.smsCode(NATION, mobile), mobile, NATION, password, "", got);
        assertEquals(0, got.await().errCode);
        return mobile;
    }

    static void requestSms(String mobile) {
        Got<BaseResponse> got = new Got<BaseResponse>() {};
        eb().getSms(mobile, NATION, "sign_in", got);
        assertEquals(0, got.await().errCode);
    }

    static LoginResponse signIn(String mobile, String password) {
        Got<LoginResponse> got = new Got<LoginResponse>() {};
        eb().loginByPwd(mobile, NATION, password, got);
        return got.await();
    }

    @Override
    protected void onResult(T resp) {
        _resp = resp;
    }

    T await() {
        long end = System.currentTimeMillis() + 20000;
        while (_resp == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        if (_resp == null) {
            throw new AssertionError("no answer");
        }
        return _resp;
    }
}
