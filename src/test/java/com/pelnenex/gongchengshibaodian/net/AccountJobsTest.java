package com.pelnenex.gongchengshibaodian.net;

import dto.BaseResponse;
import dto.ChangeMobileResponse;
import dto.LoginResponse;
import dto.ProfileResponse;
import dto.RegisterResponse;
import dto.UpdateProfileResponse;
import dto.UploadAvatarResponse;

import events.ReSignInEvent;

import java.util.Arrays;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.pelnenex.gongchengshibaodian.net.Got.NATION;
import static com.pelnenex.gongchengshibaodian.net.Got.SERVER;
import static org.junit.Assert.assertArrayEquals;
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
    public void signUpWithSmsCodeThenSignInByPassword() {
        String mobile = "13700000001";
        Got.requestSms(mobile);
        Got<RegisterResponse> reg = new Got<RegisterResponse>() {};
        eb.registerWithSms(SERVER.smsCode(NATION, mobile), mobile, NATION, "pw-1", "", reg);
        assertEquals(0, reg.await().errCode);

        LoginResponse login = Got.signIn(mobile, "pw-1");
        assertEquals(0, login.errCode);
        assertEquals(reg.await().userId, login.userId);
        assertTrue(eb.isLoggedIn());
    }

    @Test
    public void signInBySmsCodeTakesTheCodeOnce() {
        String mobile = Got.signUp("pw-2");
        Got.requestSms(mobile);
        String code = SERVER.smsCode(NATION, mobile);
        Got<LoginResponse> first = new Got<LoginResponse>() {};
        eb.loginBySms(mobile, NATION, code, first);
        assertEquals(0, first.await().errCode);

        Got<LoginResponse> again = new Got<LoginResponse>() {};
        eb.loginBySms(mobile, NATION, code, again);
        assertTrue(again.await().errCode > 0);
        assertFalse(eb.isLoggedIn());
    }

    @Test
    public void signInByStoredToken() {
        LoginResponse login = Got.signIn(Got.signUp("pw-3"), "pw-3");
        Got<LoginResponse> got = new Got<LoginResponse>() {};
        eb.loginByToken(got);
        assertEquals(0, got.await().errCode);
        assertEquals(login.userId, got.await().userId);
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginResponse login = Got.signIn(Got.signUp("pw-4"), "not-pw-4");
        assertTrue(login.errCode > 0);
        assertFalse(login.errMsg.isEmpty());
        assertFalse(eb.isLoggedIn());
    }

    @Test
    public void resetPasswordThenOnlyTheNewOneSignsIn() {
        String mobile = Got.signUp("pw-5");
        Got.requestSms(mobile);
        Got<BaseResponse> reset = new Got<BaseResponse>() {};
        eb.resetPwd(NATION, mobile, SERVER.smsCode(NATION, mobile), "pw-5b", reset);
        assertEquals(0, reset.await().errCode);

        assertTrue(Got.signIn(mobile, "pw-5").errCode > 0);
        assertEquals(0, Got.signIn(mobile, "pw-5b").errCode);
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

    @Test
    public void changeMobileWithCodeSentToTheCurrentOne() {
        String mobile = Got.signUp("pw-7");
        Got.signIn(mobile, "pw-7");
        Got.requestSms(mobile);
        Got<ChangeMobileResponse> got = new Got<ChangeMobileResponse>() {};
        eb.changeMobile(NATION, "13600000007", SERVER.smsCode(NATION, mobile), got);
        assertEquals(0, got.await().errCode);

        assertEquals(0, Got.signIn("13600000007", "pw-7").errCode);
        assertTrue(Got.signIn(mobile, "pw-7").errCode > 0);
    }

    @Test
    public void updatedProfileIsReadBack() {
        String mobile = Got.signUp("pw-8");
        Got.signIn(mobile, "pw-8");
        Got<UpdateProfileResponse> update = new Got<UpdateProfileResponse>() {};
        eb.updateProfile(Collections.singletonMap("college", "Hill College"), update);
        assertEquals("Hill College", update.await().college);

        Got<ProfileResponse> got = new Got<ProfileResponse>() {};
        eb.getProfile(got);
        assertEquals("Hill College", got.await().college);
        assertEquals(mobile, got.await().mobile);
    }

    @Test
    public void uploadedAvatarIsServedAtTheAvatarUrl() throws Exception {
        String mobile = Got.signUp("pw-9");
        LoginResponse login = Got.signIn(mobile, "pw-9");
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        Got<UploadAvatarResponse> got = new Got<UploadAvatarResponse>() {};
        eb.uploadAvatar(jpeg, got);
        assertEquals(0, got.await().errCode);

        // signing in again brings the new avatar version into the avatar URL
        Got.signIn(mobile, "pw-9");
        String url = eb.getAvatarUrl(login.userId);
        assertTrue(url, url.endsWith("?v=1"));
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(url).build())
                .execute().body().bytes();
        assertArrayEquals(Arrays.toString(served), jpeg, served);
    }
}
