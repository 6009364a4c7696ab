package com.pelnenex.gongchengshibaodian.net;

import dto.BaseResponse;
import dto.LoginResponse;

import events.ReSignInEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.pelnenex.gongchengshibaodian.net.Got.NATION;
import static com.pelnenex.gongchengshibaodian.net.Got.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountJobsTest {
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
        eb.loginBySms(mobile, NATION, SERVER.smsCode(NATION, mobile), got);
        assertEquals(0, got.await().errCode);
        assertTrue(eb.isLoggedIn());
    }

    @Test
    public void rejectedTokenAsksToSignInAgain() {
        String mobile = Got.signUp("pw-6");
        Got.signIn(mobile, "pw-6");
        // a password reset ends the session the stored token belongs to
        Got.requestSms(mobile);
        Got<BaseResponse> reset = new Got<BaseResponse>() {};
        eb.resetPwd(NATION, mobile, SERVER.smsCode(NATION, mobile), "pw-6b", reset);
        reset.await();

        ReSignInListener listener = new ReSignInListener();
        EventBus.getDefault().register(listener);
        try {
            Got<LoginResponse> got = new Got<LoginResponse>() {};
            eb.loginByToken(got);
            assertEquals(6, got.await().errCode);
            assertTrue(listener.asked);
            assertFalse(eb.isLoggedIn());
        } finally {
            EventBus.getDefault().unregister(listener);
        }
    }
}
