/*
 * Runs EBClient's account calls against the AppServer that Got starts once per JVM. Each test
 * takes the client through Got.eb(), which clears the client singletons whenever Robolectric's
 * application changes, so each test starts with no session. Calls answer through Got callbacks,
 * and their await() pumps the main looper until a response arrives. The tests cover signing in
 * with an SMS code, a login after a failed connection, and a token that stops working after a
 * password reset.
 */
package com.pelnenex.gongchengshibaodian.net;

import android.os.Looper;

import dto.BaseResponse;
import dto.LoginResponse;

import events.ReSignInEvent;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import static com.pelnenex.gongchengshibaodian.net.Got.NATION;
import static com.pelnenex.gongchengshibaodian.net.Got.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountJobsTest {
    /**
     * Taken once per test instance, after Robolectric has made this test's application, so it is
     * that application's fresh client.
     */
    private final EBClient eb = Got.eb();

    public static class ReSignInListener {
        volatile boolean asked;

        @Subscribe
        public void onReSignIn(ReSignInEvent event) {
            asked = true;
        }
    }

    @Test
    public void signInBySmsCode() {
        String mobile = Got.signUp("pw-2");
        Got.requestSms(mobile);
        Got<LoginResponse> got = new Got<LoginResponse>() {};
        // The server records the code it sent for this nation and mobile, so the test can pass the
        // real code back.
        eb.loginBySms(mobile, NATION, SERVER.smsCode(NATION, mobile), got);
        assertEquals(0, got.await().errCode);
        assertTrue(eb.isLoggedIn());
    }

    @Test
    public void failedConnectionLoginLeavesNoUnhandledError() throws Exception {
        List<Throwable> unhandled = new ArrayList<>();
        // Errors that RxJava could not deliver to any observer land in this list, so the test can
        // prove the failure was consumed.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        // A trampoline scheduler makes work scheduled on io run on the calling thread, so the
        // failed call finishes before the assertions run.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            // no server listens on this port
            ServerSocket socket = new ServerSocket(0);
            // Binding port 0 gets a free port and closing it leaves nothing listening there, so
            // every connection to it is refused.
            socket.close();
            // The client's private Retrofit interface is swapped for one aimed at the closed port;
            // the converter and call adapter match the RxJava2 and Gson setup.
            Field intf = EBClient.class.getDeclaredField("_intf");
            intf.setAccessible(true);
            intf.set(eb, new Retrofit.Builder().baseUrl("http://127.0.0.1:" + socket.getLocalPort() + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(MainApi.class));
            boolean[] ran = {false};
            // afterLoginCC must not run its callback when the login behind it fails.
            eb.afterLoginCC(() -> ran[0] = true);
            // Delivers anything posted to the main thread, so a late callback run or a late error
            // would be seen by the assertions below.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.emptyList(), unhandled);
            assertFalse(ran[0]);
        } finally {
            // Restores RxJava's default handlers, so later tests do not run with the trampoline
            // scheduler or this error list.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void rejectedTokenAsksToSignInAgain() {
        String mobile = Got.signUp("pw-6");
        Got.signIn(mobile, "pw-6");
        // a password reset ends the session the stored token belongs to
        Got.requestSms(mobile);
        Got<BaseResponse> reset = new Got<BaseResponse>() {};
        // The new password differs from the one signed in with, so the token stored by signIn
        // belongs to an ended session.
        eb.resetPwd(NATION, mobile, SERVER.smsCode(NATION, mobile), "pw-6b", reset);
        reset.await();

        ReSignInListener listener = new ReSignInListener();
        EventBus.getDefault().register(listener);
        try {
            Got<LoginResponse> got = new Got<LoginResponse>() {};
            eb.loginByToken(got);
            // The stored token is refused with errCode 6; the client then posts ReSignInEvent and
            // no longer counts itself as logged in.
            assertEquals(6, got.await().errCode);
            assertTrue(listener.asked);
            assertFalse(eb.isLoggedIn());
        } finally {
            // Unregistered in finally, so the default EventBus keeps no listener from a failed
            // test.
            EventBus.getDefault().unregister(listener);
        }
    }
}
