/*
 * Drives the app's screens under Robolectric, starting from the intents a user would send, against
 * a local AppServer and an in-process catalogue server. Before each test, newProcess clears the
 * static singletons and cache settings so the new application starts as a new process would.
 * Screens are opened through start(), which records each controller so closeScreens can take them
 * down afterwards. Waiting happens either in idle(), which pumps the main looper for about two
 * seconds, or in Await.await, which polls a condition. Accounts are signed in through the client
 * directly, so a screen started afterwards finds the session already there.
 */
package com.pelnenex.gongchengshibaodian.ui;

import app.kiosk.catalog.CatalogRequestQueue;
import app.listeners.KioskCategoriesLogListener;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.model.OwnedIssue;
import com.pelnenex.gongchengshibaodian.model.User;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.net.SingletonCCClient;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient;
import com.pelnenex.gongchengshibaodian.server.AppServer;
import com.pelnenex.gongchengshibaodian.ui.model.AppMemoryCache;
import com.pelnenex.gongchengshibaodian.utils.ContextKioskUtils;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.tasks.TasksManagerService;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.zhy.view.flowlayout.TagFlowLayout;

import cn.bingoogolapple.titlebar.BGATitleBar;

import host.Await;

import dto.BaseResponse;
import dto.LoginResponse;
import dto.NewCommentResponse;
import dto.PostReplyResponse;
import dto.RegisterResponse;
import dto.UseCodeResponse;
import events.ReSignInEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's screens as the user reaches them from the start, against the app server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScreensTest {

    /**
     * Every controller that start() launched, in order; closeScreens pauses, stops and destroys
     * each one, so no screen from one test keeps receiving events in the next.
     */
    private final List<ActivityController<?>> _started = new ArrayList<>();

    /** The app server stand-in started here, which also tells the SMS codes it sent. */
    private static AppServer _server;
    /**
     * Static counter behind signUpAndIn's mobiles, so each call in the class gets a new number:
     * the first gives 13700000001, the second 13700000002.
     */
    private static int _accounts;

    /**
     * Runs once for the class; it starts an AppServer only when no base URL property has been set
     * yet, so all clients in the JVM read a single URL.
     */
    @BeforeClass
    public static void server() throws IOException {
        if (System.getProperty("eb.server.url") == null) {
            _server = new AppServer(0).start();
            System.setProperty("eb.server.url", _server.url());
        }
        // The catalogue server runs inside the test JVM, which gives the kiosk SDK its catalogue
        // without any network.
        CatalogueServer.startInProcess();
    }

    /** Each test runs a new application, which gets new singletons as a new process would. */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        // Each class here holds its singleton in a static field named instance; clearing it makes
        // the next getInstance build a new one for this test's application rather than reuse one
        // bound to an earlier application.
        Class<?>[] singletons = {SingletonEBClient.class, SingletonCCClient.class, AppMemoryCache.class, ResourceHelper.class, ContextKioskUtils.class, CatalogRequestQueue.class};
        for (Class<?> singleton : singletons) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Helper's static _hud is cleared in the same way, so nothing created under an earlier
        // application's context is kept.
        Field hud = Helper.class.getDeclaredField("_hud");
        hud.setAccessible(true);
        hud.set(null, null);
        // a new process keeps its downloads in its own storage, with the settings that go with them
        Field downloads = ZaveDownloadManager.class.getDeclaredField("_cacheDir");
        downloads.setAccessible(true);
        downloads.set(null, RuntimeEnvironment.getApplication().getExternalCacheDir());
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : _started) {
            c.pause().stop().destroy();
        }
    }

    /**
     * Each of the 100 passes runs the queued main-thread work and then sleeps 20 ms, which gives
     * background threads about two seconds to post back results; an interrupt ends the wait early.
     */
    private static void idle() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle() after
        // it lets any loading it began finish.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        _started.add(c);
        idle();
        return c.get();
    }

    private static String next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so two calls in a row see two
        // different starts; the result is null when nothing was started.
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Signs the demo account of the server stand-in in, as the sign-in screen does. */
    private static LoginResponse signIn() throws Exception {
        Answer<LoginResponse> login = new Answer<LoginResponse>() {};
        // Signs in through the client rather than the sign-in screen, with the demo account that
        // the server already knows.
        client().loginByPwd("13800000000", "+86", "demo-pass", login);
        return login.get();
    }

    /** An awaited answer of the app's client: use as {@code new Answer<LoginResponse>() {}}. */
    private abstract static class Answer<T extends BaseResponse> extends CallbackObserver<T> {
        /**
         * The answer is set on whatever thread delivers it and read through Await on the test
         * thread, so it is held in an AtomicReference.
         */
        private final AtomicReference<T> _got = new AtomicReference<>();

        @Override
        protected void onResult(T response) {
            _got.set(response);
        }

        T get() throws Exception {
            T response = Await.await(_got);
            // A nonzero errCode fails the test with the server's errMsg as the message, so every
            // helper built on get() requires success.
            assertEquals(response.errMsg, 0, response.errCode);
            return response;
        }
    }

    private static EBClient client() {
        // After newProcess has cleared the singleton, the first call in a test builds a new client
        // for this test's application.
        return SingletonEBClient.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Asks the stand-in for an SMS code to a number and returns the code it sent. */
    private static String sms(String mobile) throws Exception {
        Answer<BaseResponse> sent = new Answer<BaseResponse>() {};
        client().getSms(mobile, "+86", "sign_in", sent);
        sent.get();
        // The server records each code it sends by nation and mobile, so the code can be read back
        // once the request has succeeded.
        return _server.smsCode("+86", mobile);
    }

    /** Registers a new account (password "pass-1234") and signs it in; returns its mobile. */
    private static String signUpAndIn() throws Exception {
        // The 137 prefix keeps these numbers apart from the 139 numbers that Got's accounts use.
        String mobile = String.format("137%08d", ++_accounts);
        Answer<RegisterResponse> registered = new Answer<RegisterResponse>() {};
        client().registerWithSms(sms(mobile), mobile, "+86", "pass-1234", "", registered);
        registered.get();
        Answer<LoginResponse> login = new Answer<LoginResponse>() {};
        client().loginByPwd(mobile, "+86", "pass-1234", login);
        login.get();
        return mobile;
    }

    /** Picks a drawer entry; its work runs once the drawer has closed. */
    private static void drawer(MainActivity_ main, int id) {
        main.findViewById(id).performClick();
        // Calling onDrawerClosed directly stands in for the end of the close animation, which is
        // what lets the picked entry do its work.
        main.onDrawerClosed(null);
        idle();
    }

    /** Enters a code in the drawer's code dialog and confirms it. */
    private static void useCode(MainActivity_ main, String code) {
        drawer(main, R.id.use_code);
        // The latest AlertDialog is the one the use_code entry has just opened; its EditText
        // carries the id input.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Fragment shown(MainActivity_ main, int container) {
        // Whatever fragment currently fills the given container, or null when none does.
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /** Opens an issue page from a link, as a fresh start of the app does; returns once the page shows its issue. */
    private MainActivity_ openIssue(String id) throws Exception {
        // A VIEW intent with an ebhandbook link, as another app would send; the last path segment
        // is the issue id.
        MainActivity_ main = start(MainActivity_.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ebhandbook://issue/" + id)));
        // The page loads its issue in the background, so this waits until the title holds some
        // text.
        Await.await(() -> ((TextView) issueView(main, R.id.title)).length() > 0);
        return main;
    }

    private static View issueView(MainActivity_ main, int id) {
        return shown(main, R.id.issue_container).getView().findViewById(id);
    }

    /** A row of a list as laid out on the screen, scrolled to first. */
    private static View onScreen(RecyclerView list, int position) {
        // A row exists as a view only after the scroll has been laid out, hence the idle() before
        // the look-up; the holder is null if the row still is not laid out.
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is not on the screen", holder);
        return holder.itemView;
    }

    /** The text of a view as the user sees it: it must be shown with some height. */
    private static String seen(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Fails when the view is hidden or has zero height, so text that has been laid out but
        // cannot be seen does not pass.
        assertTrue(view.getResources().getResourceEntryName(id) + " is not seen: height " + view.getHeight(), view.isShown() && view.getHeight() > 0);
        return view.getText().toString();
    }

    /** A row of a list as its adapter makes and binds it. */
    private static View row(RecyclerView list, int position) {
        // The holder is made and bound outside any layout, so this works for rows that are off the
        // screen; the returned view is never attached to the list.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void deepLinkOpensTheIssuePage() throws Exception {
        MainActivity_ main = openIssue("1002");
        // The issue page goes into its own container, leaving the main container as it was.
        assertTrue(shown(main, R.id.issue_container) instanceof IssueFragment);
        assertEquals("Steel bridges 2024", ((TextView) issueView(main, R.id.title)).getText().toString());
        issueView(main, R.id.share).performClick();
        // Share offers a chooser rather than starting a single app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // the paper book is sold on JD only: its button opens the JD app at the book
        issueView(main, R.id.jd).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("skuId%22:%22100012345"));
    }

    @Test
    public void linkWithoutAnIssueOpensHome() {
        // With no id after the host, the link only brings up home, and the issue container stays
        // empty.
        MainActivity_ main = start(MainActivity_.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ebhandbook://issue")));
        assertTrue(shown(main, R.id.main_container) instanceof HomeFragment);
        assertEquals(null, shown(main, R.id.issue_container));
    }

    @Test
    public void commentWhenSignedOutAsksForSignInFirst() throws Exception {
        MainActivity_ main = openIssue("1001");
        // Signed out, the comment button opens SignInActivity_ instead of a comment dialog.
        issueView(main, R.id.comment).performClick();
        idle();
        assertEquals(SignInActivity_.class.getName(), next(main));
    }

    @Test
    public void issueIsBoughtWithTheWalletAndCommented() throws Exception {
        // Marks external storage as mounted so that the issue package can be downloaded and
        // stored.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn();
        MainActivity_ main = openIssue("1002");
        assertEquals("30 coins", ((TextView) issueView(main, R.id.price)).getText().toString());
        // with a preview, buy stands beside the trial button
        issueView(main, R.id.buy).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Buy this issue for 30 coins?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After a confirmed purchase, the price field shows the purchased text.
        assertEquals(main.getString(R.string.purchased), ((TextView) issueView(main, R.id.price)).getText().toString());
        // the catalogue hears of the purchase from the app server: the bought issue opens from "Read now"
        issueView(main, R.id.buy).performClick();
        assertReaderOpens(main, "com.ralvavan.dp.reader.Reader");

        issueView(main, R.id.comment).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Clear girder tables");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        RecyclerView list = (RecyclerView) issueView(main, R.id.list);
        // Issue 1002 starts with no comments, so one comment gives 1 issue row + 2 rows for the
        // comment + 1 footer = 4.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void buyingWithTooFewCoinsShowsTheBalanceAndOffersARecharge() throws Exception {
        signUpAndIn();
        MainActivity_ main = openIssue("1002");
        issueView(main, R.id.buy).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A newly registered account has 0 coins, so the 30-coin issue leads to a recharge offer
        // instead of a purchase.
        assertEquals("Your balance is 0 coins, not enough for this issue. Recharge your wallet?", shadowOf(dialog).getMessage().toString());
        assertEquals(main.getString(R.string.recharge), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void commentsLoadPageByPageAndAReplyShowsUnderItsComment() throws Exception {
        signIn();
        MainActivity_ main = openIssue("1001");
        RecyclerView list = (RecyclerView) issueView(main, R.id.list);
        for (int i = 0; i < 3; i++) {
            // Reaching the last row loads the next page of comments; three passes load more than
            // the two pages that 11 comments need.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            idle();
        }
        // 11 comments in pages of 10: the issue row, a comment row and a separator each, the footer
        assertEquals(24, list.getAdapter().getItemCount());

        // Rows run issue at 0, then comment i at 2i-1 with its separator at 2i, so row 21 is the
        // eleventh comment and row 23 is the footer.
        row(list, 21).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Thanks, fixed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the reply goes in under its comment with an arrow and a space
        assertEquals(27, list.getAdapter().getItemCount());
        TextView reply = row(list, 23).findViewById(R.id.text);
        assertTrue(reply.getText().toString(), reply.getText().toString().endsWith(": Thanks, fixed"));
    }


    @Test
    public void freeComicOpensInTheComicPlayer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity_ main = openIssue("1003");
        // Issue 1003 is free, and its package opens in the comic player rather than in the page
        // reader.
        issueView(main, R.id.centered_buy).performClick();
        assertReaderOpens(main, "com.ralvavan.playerscreen.PlayerScreenActivity");
    }

    @Test
    public void previewOfAPaidIssueOpensInTheReaderSignedOut() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity_ main = openIssue("1002");
        // The view id is trail; for a paid issue that has a preview it is shown even to a
        // signed-out user.
        View trial = issueView(main, R.id.trail);
        assertEquals(View.VISIBLE, trial.getVisibility());
        trial.performClick();
        assertReaderOpens(main, "com.ralvavan.dp.reader.Reader");
    }

    /** The issue's package downloads and the reader named opens on it. */
    private static Intent assertReaderOpens(MainActivity_ main, String expected) {
        Intent reader = null;
        // Polls for up to 30 seconds, since the download runs in the background and may take
        // several passes to finish.
        long end = System.currentTimeMillis() + 30000;
        while (reader == null && System.currentTimeMillis() < end) {
            // the download runs in a service: start it as the system would
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                // Robolectric does not run started services by itself, so each queued intent is
                // handed to a new TasksManagerService through create and startCommand.
                Robolectric.buildService(TasksManagerService.class, service).create().startCommand(0, 1);
            }
            idle();
            reader = shadowOf(main).getNextStartedActivity();
        }
        String name = reader == null ? null : reader.getComponent().getClassName();
        // A prefix match, so a reader class whose name merely begins with the expected name, such
        // as ReaderPrivateActivity, also passes.
        assertTrue(name, name != null && name.startsWith(expected));
        return reader;
    }

    @Test
    public void startOpensMainWithDrawerAndHome() {
        // Storage permissions are granted before the splash starts, so it moves straight on to
        // MainActivity_.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity_ splash = start(SplashActivity_.class, new Intent());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());

        MainActivity_ main = start(MainActivity_.class, next);
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertTrue(shown(main, R.id.main_container) instanceof HomeFragment);
        // the title bar shows the drawer button and the search button, each with its icon and word
        BGATitleBar bar = main.findViewById(R.id.navbar);
        assertEquals(main.getString(R.string.home), bar.getTitleCtv().getText().toString());
        TextView drawerButton = bar.getLeftCtv(), searchButton = bar.getRightCtv();
        // Index 0 of the compound drawables is the left one and index 2 the right one, so the icon
        // sits before the drawer word and after the search word.
        assertNotNull(drawerButton.getCompoundDrawables()[0]);
        assertNotNull(searchButton.getCompoundDrawables()[2]);
        assertEquals(main.getString(R.string.drawer_menu), shownWord(drawerButton));
        assertEquals(main.getString(R.string.action_search), shownWord(searchButton));
        drawerButton.performClick();
        // the drawer slides open as frames are drawn
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Moving the clock ahead by one second and then calling computeScroll lets the drawer's
        // slide reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        searchButton.performClick();
        assertEquals(SearchActivity_.class.getName(), next(main));
    }

    /** The word a title-bar control shows beside its icon (its text, or the hint while it has none). */
    private static String shownWord(TextView control) {
        assertTrue(control.isShown() && control.getWidth() > 0);
        // Fails when the control is not shown or has no width; a control with no text reports its
        // hint instead.
        return (control.length() > 0 ? control.getText() : control.getHint()).toString();
    }

    @Test
    public void homeTabsSwitchBetweenMajorAndAllLists() {
        MainActivity_ main = start(MainActivity_.class, new Intent());
        View myList = main.findViewById(R.id.my_list_panel);
        main.findViewById(R.id.tab_all).performClick();
        // The major list is hidden with INVISIBLE, not GONE, when the all tab is chosen.
        assertEquals(View.INVISIBLE, myList.getVisibility());
        main.findViewById(R.id.tab_major).performClick();
        assertEquals(View.VISIBLE, myList.getVisibility());
    }

    @Test
    public void homeLeftWhileTheKioskStartsIsNoLongerToldOfItsStart() throws Exception {
        EBApp app = (EBApp) RuntimeEnvironment.getApplication();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        // Local replaces the home page, whose view goes
        drawer(main, R.id.local);
        // The private list of listeners waiting on the kiosk start must be empty once the home
        // page has been replaced.
        Field listeners = EBApp.class.getDeclaredField("_onInitializedListeners");
        listeners.setAccessible(true);
        assertEquals(0, ((List<?>) listeners.get(app)).size());
    }

    @Test
    public void termsLinkInTheDrawerOpensTheTermsDialog() {
        MainActivity_ main = start(MainActivity_.class, new Intent());
        TextView label = main.findViewById(R.id.user_protocol);
        ClickableSpan[] links = ((Spanned) label.getText()).getSpans(0, label.length(), ClickableSpan.class);
        // The drawer's agreement label holds two links; the first opens the terms dialog.
        assertEquals(2, links.length);
        links[0].onClick(label);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchShowsHotKeywords() {
        SearchActivity_ a = start(SearchActivity_.class, new Intent());
        TagFlowLayout tags = a.findViewById(R.id.flowlayout);
        assertTrue(tags.getChildCount() > 0);
    }

    @Test
    public void signInRefusesEmptyAndShortFields() {
        SignInActivity_ a = start(SignInActivity_.class, new Intent());
        Button err = a.findViewById(R.id._btnErrMsg);
        a.findViewById(R.id._signInBtn).performClick();
        assertEquals(View.VISIBLE, err.getVisibility());
        // With both fields empty, the mobile is checked first.
        assertEquals(a.getString(R.string.err_please_input_mobile), err.getText().toString());

        ((EditText) a.findViewById(R.id._mobileEdit)).setText("13800000000");
        ((EditText) a.findViewById(R.id._pwdEdit)).setText("123");
        a.findViewById(R.id._signInBtn).performClick();
        assertEquals(a.getString(R.string.err_password_too_short), err.getText().toString());
    }

    @Test
    public void signInWithPasswordClosesWithOk() {
        SignInActivity_ a = start(SignInActivity_.class, new Intent());
        ((EditText) a.findViewById(R.id._mobileEdit)).setText("13800000000");
        ((EditText) a.findViewById(R.id._pwdEdit)).setText("demo-pass");
        ((android.widget.CheckBox) a.findViewById(R.id._userProtocolCheckbox)).setChecked(true);
        a.findViewById(R.id._signInBtn).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void signUpRefusesWeakOrMismatchedPasswords() {
        SignUpActivity_ a = start(SignUpActivity_.class, new Intent());
        Button err = a.findViewById(R.id.btn_err_msg);
        ((EditText) a.findViewById(R.id.edit_mobile)).setText("13900000001");
        ((EditText) a.findViewById(R.id.edit_sms)).setText("123456");
        ((EditText) a.findViewById(R.id.edit_pwd)).setText("abcdefgh");
        a.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(a._err_password_format_invalid, err.getText().toString());

        ((EditText) a.findViewById(R.id.edit_pwd)).setText("abcd1234");
        ((EditText) a.findViewById(R.id.edit_pwd_confirm)).setText("abcd12345");
        a.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(a._err_two_password_not_same, err.getText().toString());
    }

    @Test
    public void signedOutDrawerEntriesAskForSignIn() {
        MainActivity_ main = start(MainActivity_.class, new Intent());
        drawer(main, R.id.wallet);
        assertEquals(SignInActivity_.class.getName(), next(main));
        drawer(main, R.id.use_code);
        assertEquals(SignInActivity_.class.getName(), next(main));
    }

    @Test
    public void reSignInEventOpensSignIn() {
        MainActivity_ main = start(MainActivity_.class, new Intent());
        // The event goes on the default EventBus, which the main screen listens to.
        EventBus.getDefault().post(new ReSignInEvent());
        idle();
        assertEquals(SignInActivity_.class.getName(), next(main));
    }

    @Test
    public void signedInDrawerOpensProfileWorksNewsAndWallet() throws Exception {
        LoginResponse login = signIn();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        drawer(main, R.id.profile);
        assertTrue(shown(main, R.id.main_container) instanceof ProfileFragment);
        drawer(main, R.id.my_works);
        assertTrue(shown(main, R.id.main_container) instanceof MyWorksFragment);
        drawer(main, R.id.news);
        assertTrue(shown(main, R.id.main_container) instanceof NewsFragment);
        drawer(main, R.id.wallet);
        assertTrue(shown(main, R.id.main_container) instanceof WalletFragment);
        // The balance shown equals the coin count that the sign-in returned.
        assertEquals(String.valueOf(login.coin), ((TextView) main.findViewById(R.id.balance)).getText().toString());
        // Drawer destinations replace one another, so back from any of them is home.
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void rechargeFromTheWalletEndsUnpaidAtThePaymentStep() throws Exception {
        signIn();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        drawer(main, R.id.wallet);
        ((RecyclerView) main.findViewById(R.id.op_list)).getChildAt(0).performClick();
        idle();
        RechargeFragment recharge = (RechargeFragment) shown(main, R.id.main_container);
        RecyclerView products = main.findViewById(R.id.listView);
        assertTrue(products.getAdapter().getItemCount() > 0);
        products.getChildAt(0).findViewById(R.id.priceButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(recharge._str_msg_wechat_not_install, message.getText().toString());
    }

    @Test
    public void freeIssueReadShowsInLocalAndDeleteTakesItOutOfRecentRead() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity_ main = openIssue("1001");
        issueView(main, R.id.centered_buy).performClick();
        assertReaderOpens(main, "com.ralvavan.dp.reader.Reader");
        // back from the issue page, the drawer opens Local
        main.onBackPressed();
        idle();
        drawer(main, R.id.local);
        assertTrue(shown(main, R.id.main_container) instanceof LocalFragment);
        RecyclerView list = main.findViewById(R.id.list);
        // Row 2 is the recent-read row; after the read its first slot, container1, is shown.
        assertEquals(View.VISIBLE, onScreen(list, 2).findViewById(R.id.container1).getVisibility());
        // the title bar's right control enters delete mode, which ends with a Delete row
        main.getNavBar().getRightCtv().performClick();
        idle();
        ArrayList<View> words = new ArrayList<>();
        onScreen(list, list.getAdapter().getItemCount() - 1).findViewsWithText(words, main.getString(R.string.issue_detail_delete_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, words.size());
        View delete = list.findContainingItemView(words.get(0));
        delete.performClick();
        idle();
        // Delete with nothing ticked only shows a snackbar and removes nothing.
        assertEquals(main.getString(R.string.msg_no_issue_selected), seen(main.getWindow().getDecorView(), R.id.snackbar_text));
        // with its recent cover ticked, Delete takes the read issue out of the recent row
        onScreen(list, 2).findViewById(R.id.cover1).performClick();
        delete.performClick();
        idle();
        assertEquals(main.getString(R.string.empty_recent_read), seen(onScreen(list, 2), R.id.label));
    }

    @Test
    public void hiddenOwnedIssueStaysHiddenInTheStore() throws Exception {
        signIn();
        // Hides the owned issue and checks that reading it back reports it as hidden.
        OwnedIssue.hideOwnedIssue("1002");
        assertTrue(OwnedIssue.withId("1002").isHidden());
    }

    @Test
    public void codeFromTheDrawerIsAppliedOnceKnown() throws Exception {
        signIn();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        useCode(main, "NO-SUCH-CODE");
        // An unknown code shows the server's error text in a toast.
        assertEquals("code unknown or already used", ShadowToast.getTextOfLatestToast());

        useCode(main, "GIFT50");
        // A known code shows the app's applied message instead.
        assertEquals(main._msg_major_code_applied, ShadowToast.getTextOfLatestToast());
        // the home page shows the code's banner
        View banner = main.findViewById(R.id.banner_image);
        Await.await(() -> banner.getVisibility() == View.VISIBLE);
    }

    @Test
    public void signOutFromTheDrawerLeavesHomeSignedOut() throws Exception {
        signIn();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        View signOut = main.findViewById(R.id.sign_out);
        assertEquals(View.VISIBLE, signOut.getVisibility());
        signOut.performClick();
        idle();
        // After signing out, the sign-out entry is hidden with INVISIBLE.
        assertEquals(View.INVISIBLE, signOut.getVisibility());
        main.findViewById(R.id.tab_major).performClick();
        // The major tab then shows the text for a signed-out user.
        assertEquals(main.getString(R.string.message_empty_major_not_sign_in), ((TextView) main.findViewById(R.id.empty_major_label)).getText().toString());
        drawer(main, R.id.wallet);
        assertEquals(SignInActivity_.class.getName(), next(main));
    }

    @Test
    public void signOutFromTheWalletBringsTheTitleBarBackHome() throws Exception {
        signIn();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        drawer(main, R.id.wallet);
        main.findViewById(R.id.sign_out).performClick();
        idle();
        // Signing out from the wallet puts home back in the main container and its title in the
        // bar.
        assertTrue(shown(main, R.id.main_container) instanceof HomeFragment);
        assertEquals(main.getString(R.string.home), main.getNavBar().getTitleCtv().getText().toString());
    }

    @Test
    public void homeCategoryExpandsOrOpensItsIssuesAndAnIssueRowOpensItsPage() throws Exception {
        // A first start, once the kiosk is connected (while it connects the home shows its reload
        // panel): every root category of the store model is listed, however long the catalogue's
        // categories take to be stored (here the database stays locked while the home starts).
        EBApp app = (EBApp) RuntimeEnvironment.getApplication();
        // Waits until the kiosk SDK reports that it is connected, so home does not show its reload
        // panel.
        Await.await(app::isSDKConnected);
        Field database = app.getKioskKitController().getClass().getDeclaredField("_dataController");
        database.setAccessible(true);
        MainActivity_ main;
        // Holding the data controller's monitor while home starts blocks every thread that
        // synchronizes on that object, so storing the categories is held up until start() returns.
        synchronized (database.get(app.getKioskKitController())) {
            main = start(MainActivity_.class, new Intent());
        }
        RecyclerView all = main.findViewById(R.id.all_list_view);
        // Two root categories are listed before anything is expanded.
        Await.await(() -> all.getAdapter() != null && all.getAdapter().getItemCount() == 2);
        // Civil engineering has a sub-category: it expands in place, a grid of its sub-categories under it
        onScreen(all, 0).performClick();
        // Expanding the first category inserts one grid row, so 2 rows become 3.
        Await.await(() -> all.getAdapter().getItemCount() == 3);
        assertEquals("Bridges", ((TextView) ((ViewGroup) onScreen(all, 1)).getChildAt(0)).getText().toString());
        // Electrical engineering holds issues: their list opens
        onScreen(all, 2).performClick();
        // The category that holds issues opens IssuesFragment in the main container instead of
        // expanding.
        Await.await(() -> shown(main, R.id.main_container) instanceof IssuesFragment);
        RecyclerView issues = main.findViewById(R.id.issue_list);
        View row = onScreen(issues, 0);
        assertEquals(1, issues.getAdapter().getItemCount());
        assertEquals("Wiring rules 2024", seen(row, R.id.name));
        assertEquals("Min Zhao", seen(row, R.id.author));
        assertEquals(main.getString(R.string.free), seen(row, R.id.price));
        row.performClick();
        idle();
        // An issue row opens its page in fragment_container, which is not the container deep links
        // use.
        View page = shown(main, R.id.fragment_container).getView();
        Await.await(() -> ((TextView) page.findViewById(R.id.title)).length() > 0);
        assertEquals("Wiring rules 2024", seen(page, R.id.title));
    }

    @Test
    public void homeStartsFromItsSavedCategoriesWhenOneIsNoLongerStored() throws Exception {
        // A later start lists the root categories saved by the last one at once; c5 has left the catalogue since.
        RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).edit()
                .putBoolean("appInited", true).putString("storeModelCategoryList", "[\"c1\",\"c5\"]").commit();
        Await.await(((EBApp) RuntimeEnvironment.getApplication())::isSDKConnected);
        MainActivity_ main = start(MainActivity_.class, new Intent());
        RecyclerView all = main.findViewById(R.id.all_list_view);
        // Two rows are still expected.
        Await.await(() -> all.getAdapter() != null && all.getAdapter().getItemCount() == 2);
    }

    @Test
    public void myWorksListsTheAuthorsIssuesWithTheirStats() throws Exception {
        signIn();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        drawer(main, R.id.my_works);
        RecyclerView list = main.findViewById(R.id.list_view);
        // two spacers and a header, then the one issue the demo author wrote
        Await.await(() -> list.getAdapter().getItemCount() == 4);
        // Row 3 is the issue, after the two spacers and the header.
        View row = onScreen(list, 3);
        assertEquals("Concrete structures 2024", seen(row, R.id.title));
        // Downloads show 120 and purchases 0.
        assertEquals("120", seen(row, R.id.download));
        assertEquals("0", seen(row, R.id.buy));
    }

    @Test
    public void newsListsTheNotificationsAlreadyValid() throws Exception {
        signIn();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        drawer(main, R.id.news);
        RecyclerView list = main.findViewById(R.id.notification_list_view);
        // the third notification is valid only from a later date
        Await.await(() -> list.getAdapter().getItemCount() == 2);
        // both rows are on the screen together
        idle();
        // Counting the list's children checks that both rows are laid out at once, not only that
        // they are in the adapter.
        assertEquals(2, list.getChildCount());
        View row = onScreen(list, 0);
        assertEquals("New handbook", seen(row, R.id.title));
        assertEquals("Steel bridges 2024 has a new edition.", seen(row, R.id.msg));
    }

    @Test
    public void newsInteractionIsRepliedToAndRemoved() throws Exception {
        signIn();
        // The demo account comments on 1003, then a new account replies to that comment, and the
        // demo account signs back in to see the reply as an interaction.
        Answer<NewCommentResponse> comment = new Answer<NewCommentResponse>() {};
        client().postComment("1003", "Which breaker for a kitchen?", comment);
        String commentId = comment.get().comment._id;
        // another reader answers it: the comment joins the demo account's interactions
        signUpAndIn();
        Answer<PostReplyResponse> answer = new Answer<PostReplyResponse>() {};
        client().postReply(commentId, "A 20 A one", null, answer);
        answer.get();
        signIn();

        MainActivity_ main = start(MainActivity_.class, new Intent());
        drawer(main, R.id.news);
        // The second segment of the news title switches to interactions.
        main.getNewsTitleSegment().getChildAt(1).performClick();
        RecyclerView list = main.findViewById(R.id.interaction_list_view);
        // the comment, an arrow, the reply, a space and a line
        Await.await(() -> list.getAdapter().getItemCount() == 5);
        // the interaction's rows are on the screen together
        idle();
        assertEquals(5, list.getChildCount());
        View reply = onScreen(list, 2);
        // The reply text reads as a name, then ": ", then the reply; element 1 of the split is the
        // reply itself.
        assertEquals("A 20 A one", seen(reply, R.id.reply_text).split(": ")[1]);
        View tapped = reply.findViewById(R.id.reply_container);
        assertTrue(tapped.isShown() && tapped.getHeight() > 0);
        tapped.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Thanks");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The demo account's own reply adds one row, so 5 becomes 6, and it shows at row 3.
        Await.await(() -> list.getAdapter().getItemCount() == 6);
        assertTrue(seen(onScreen(list, 3), R.id.reply_text).endsWith(": Thanks"));

        onScreen(list, 0).performClick();
        // Tapping the comment opens a list of choices, and the first one removes the interaction,
        // which leaves the list empty.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Await.await(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void profileShowsTheAccountAndSavesAnEditedFieldOnLeaving() throws Exception {
        signIn();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        drawer(main, R.id.profile);
        RecyclerView list = main.findViewById(R.id.list);
        // Row 4 shows the mobile with its nation code in front of it.
        Await.await(() -> "+8613800000000".equals(seen(onScreen(list, 4), R.id.value)));
        assertEquals("demo", ((EditText) onScreen(list, 0).findViewById(R.id.input)).getText().toString());
        ((EditText) onScreen(list, 1).findViewById(R.id.input)).setText("Bridge engineer");
        // Leaving the profile saves the edited field; User.profession() then reports the value the
        // server took.
        drawer(main, R.id.home);
        Await.await(() -> "Bridge engineer".equals(User.profession()));
        // the profile shown again is the server's
        drawer(main, R.id.profile);
        RecyclerView again = main.findViewById(R.id.list);
        Await.await(() -> "Bridge engineer".equals(((EditText) onScreen(again, 1).findViewById(R.id.input)).getText().toString()));
    }

    @Test
    public void billListsTheWalletMovements() throws Exception {
        signUpAndIn();
        Answer<UseCodeResponse> code = new Answer<UseCodeResponse>() {};
        // The code adds 100 coins to a new account, and this shows up as the only bill row.
        client().useCode("WELCOME100", code);
        code.get();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        drawer(main, R.id.wallet);
        onScreen(main.findViewById(R.id.op_list), 1).performClick();
        idle();
        assertTrue(shown(main, R.id.main_container) instanceof BillFragment);
        RecyclerView list = main.findViewById(R.id.list);
        Await.await(() -> list.getAdapter().getItemCount() == 1);
        View row = onScreen(list, 0);
        assertEquals(main.getString(R.string.recharge), seen(row, R.id.title));
        // The amount is signed and followed by the coin unit.
        assertEquals("+100 " + main.getString(R.string.ebc), seen(row, R.id.amount));
    }

    @Test
    public void searchListsMatchingIssuesAndOneOpensItsPage() throws Exception {
        SearchActivity_ a = start(SearchActivity_.class, new Intent());
        ((EditText) a.findViewById(R.id.keyword_text)).setText("Wiring");
        RecyclerView list = a.findViewById(R.id.list);
        // the search is over once its loading row has gone
        Await.await(() -> list.getAdapter().getItemCount() == 1 && list.getAdapter().getItemViewType(0) == 1);
        View row = onScreen(list, 0);
        assertEquals("Wiring rules 2024", seen(row, R.id.title));
        assertTrue(a.findViewById(R.id.keyword_text).isShown());
        row.performClick();
        idle();
        View page = a.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        Await.await(() -> ((TextView) page.findViewById(R.id.title)).length() > 0);
        assertEquals("Wiring rules 2024", seen(page, R.id.title));
        // The issue page opens in the activity's content container, not inside a row of the list.
        assertEquals(null, list.findContainingItemView(page));
    }

    @Test
    public void resetPasswordWithAnSmsCodeSignsInWithTheNewOne() throws Exception {
        String mobile = signUpAndIn();
        // Signing out first means the sign-in screen starts with no session.
        client().signOut();
        SignInActivity_ signIn = start(SignInActivity_.class, new Intent());
        signIn.findViewById(R.id._forgetPwdBtn).performClick();
        // The forgot-password button starts the reset screen for a result, and its intent is
        // reused to start that screen here.
        Intent forgot = shadowOf(signIn).getNextStartedActivityForResult().intent;
        ResetPasswordActivity_ a = start(ResetPasswordActivity_.class, forgot);
        ((EditText) a.findViewById(R.id.mobileEdit)).setText(mobile);
        a.findViewById(R.id.btn_get_sms).performClick();
        // Polls until the server has recorded a code for this mobile, which happens only after the
        // reset screen's request has arrived.
        String code = Await.await(() -> _server.smsCode("+86", mobile));
        ((EditText) a.findViewById(R.id.smsEdit)).setText(code);
        ((EditText) a.findViewById(R.id.pwdEdit)).setText("new-pass-1");
        ((EditText) a.findViewById(R.id.pwdConfirmEdit)).setText("new-pass-1");
        a.findViewById(R.id.btn_reset).performClick();
        Await.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(client().isLoggedIn());
        // signed in with the new password: the sign-in screen closes too
        shadowOf(signIn).receiveResult(forgot, Activity.RESULT_OK, null);
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void changeMobileFromTheProfileMovesTheAccountToTheNewNumber() throws Exception {
        String mobile = signUpAndIn();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        drawer(main, R.id.profile);
        onScreen(main.findViewById(R.id.list), 4).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChangeMobileActivity_.class.getName(), next.getComponent().getClassName());
        ChangeMobileActivity_ a = start(ChangeMobileActivity_.class, next);
        assertEquals(mobile, ((EditText) a.findViewById(R.id.edit_mobile)).getText().toString());
        a.findViewById(R.id.btn_get_sms).performClick();
        String code = Await.await(() -> _server.smsCode("+86", mobile));
        // Keeps the last digits and swaps the prefix: 13700000003 becomes 13600000003.
        String newMobile = "136" + mobile.substring(3);
        ((EditText) a.findViewById(R.id.edit_new_mobile)).setText(newMobile);
        ((EditText) a.findViewById(R.id.edit_sms)).setText(code);
        a.findViewById(R.id.btn_finish).performClick();
        Await.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(newMobile, User.mobile());
    }

    @Test
    public void avatarPickedFromTheAlbumIsUploaded() throws Exception {
        LoginResponse login = signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity_ main = start(MainActivity_.class, new Intent());
        main.findViewById(R.id.avatar).performClick();
        // Item 1 of the avatar dialog is the album, which starts an ACTION_PICK for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the album hands back a photo
        Uri photo = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 512 by 512 bitmap compressed as PNG supplies the photo's bytes.
        Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver serves those bytes for the photo's URI, as the album would.
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // the server now serves it as the account's avatar
        URL avatar = new URL(client().getBaseUrl() + "avatar/" + login.userId + ".jpg");
        // Polls the avatar URL until the server answers 200, since the upload runs in the
        // background.
        Await.await(() -> ((HttpURLConnection) avatar.openConnection()).getResponseCode() == 200);
    }

    @Test
    public void myMajorListsTheCodesCategoryAndIssueAndItsBanner() throws Exception {
        signUpAndIn();
        MainActivity_ main = start(MainActivity_.class, new Intent());
        useCode(main, "MAJOR-STEEL");
        // the code binds Civil engineering > Structures > Steel bridges 2024
        RecyclerView my = main.findViewById(R.id.my_list_view);
        // The code binds a single top category, so my list has one row.
        Await.await(() -> my.getAdapter().getItemCount() == 1);
        View row = onScreen(my, 0);
        assertEquals("Civil engineering", seen(row, R.id.name));
        // The issue count of the bound category begins with 1.
        assertTrue(seen(row, R.id.mag_count).startsWith("1"));
        row.performClick();
        // Tapping the row expands it in place, adding the sub-category grid as a second row.
        Await.await(() -> my.getAdapter().getItemCount() == 2);
        TextView sub = (TextView) ((ViewGroup) onScreen(my, 1)).getChildAt(0);
        assertEquals("Structures", sub.getText().toString());
        View banner = main.findViewById(R.id.banner_image);
        Await.await(() -> banner.getVisibility() == View.VISIBLE);
        // the sub-category lists the bound issue, which opens its page
        sub.performClick();
        Await.await(() -> shown(main, R.id.main_container) instanceof IssuesFragment);
        onScreen(main.findViewById(R.id.issue_list), 0).performClick();
        idle();
        View page = shown(main, R.id.fragment_container).getView();
        Await.await(() -> ((TextView) page.findViewById(R.id.title)).length() > 0);
        assertEquals("Steel bridges 2024", seen(page, R.id.title));
    }

    @Test
    public void titleOfACategoryOpensItsIssuePage() throws Exception {
        // Waits for the SDK connection so the category list can load.
        Await.await(((EBApp) RuntimeEnvironment.getApplication())::isSDKConnected);
        MainActivity_ main = start(MainActivity_.class, new Intent());
        RecyclerView all = main.findViewById(R.id.all_list_view);
        Await.await(() -> all.getAdapter() != null && all.getAdapter().getItemCount() == 2);
        // Bridges, under Civil engineering, lists titles
        onScreen(all, 0).performClick();
        Await.await(() -> all.getAdapter().getItemCount() == 3);
        ((ViewGroup) onScreen(all, 1)).getChildAt(0).performClick();
        Await.await(() -> shown(main, R.id.main_container) instanceof TitlesFragment);
        // The first button in the titles layout is the first title of the category.
        Button title = (Button) ((ViewGroup) main.findViewById(R.id.layout)).getChildAt(0);
        assertEquals("Bridge design handbook", title.getText().toString());
        title.performClick();
        // the title's latest issue opens
        Await.await(() -> shown(main, R.id.fragment_container) instanceof IssueFragment);
        View page = shown(main, R.id.fragment_container).getView();
        Await.await(() -> ((TextView) page.findViewById(R.id.title)).length() > 0);
        assertEquals("Steel bridges 2024", seen(page, R.id.title));
        // its comments have loaded under it
        RecyclerView comments = page.findViewById(R.id.list);
        // Waits until the footer no longer shows the loading text, which means the first page of
        // comments has arrived.
        Await.await(() -> !main.getString(R.string.loading_more_comments).equals(((TextView) row(comments, comments.getAdapter().getItemCount() - 1).findViewById(R.id.footer_text)).getText().toString()));
    }

    @Test
    public void searchFindsAnIssueByItsKeyword() throws Exception {
        SearchActivity_ a = start(SearchActivity_.class, new Intent());
        ((EditText) a.findViewById(R.id.keyword_text)).setText("girder");
        RecyclerView list = a.findViewById(R.id.list);
        Await.await(() -> list.getAdapter().getItemCount() == 1 && list.getAdapter().getItemViewType(0) == 1);
        assertEquals("Steel bridges 2024", seen(onScreen(list, 0), R.id.title));
    }

    /** Starts the reader the app asked for; returns once it shows its issue's pages or has closed. */
    private ReaderActivity read(Intent intent) throws Exception {
        // Starts ReaderPrivateActivity with the intent the app made and waits until it either
        // shows a reader view or is finishing.
        ReaderActivity reader = start(ReaderPrivateActivity.class, intent);
        Await.await(() -> reader.getReaderView() != null || reader.isFinishing());
        idle();
        return reader;
    }

    @Test
    public void backLeavesTheReaderAndReadNowOpensItAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity_ main = openIssue("1001");
        View readNow = issueView(main, R.id.centered_buy);
        readNow.performClick();
        ReaderActivity reader = read(assertReaderOpens(main, "com.ralvavan.dp.reader.Reader"));
        assertNotNull(reader.getReaderView());

        reader.onBackPressed();
        // the app closes the reader right after it hears of it
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        assertTrue(reader.isFinishing());
        // Read now works again once the reader has been closed.
        readNow.performClick();
        assertReaderOpens(main, "com.ralvavan.dp.reader.Reader");
    }

    @Test
    public void aDownloadedIssueWhoseFilesDoNotGiveItsHashIsRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity_ main = openIssue("1001");
        issueView(main, R.id.centered_buy).performClick();
        Intent intent = assertReaderOpens(main, "com.ralvavan.dp.reader.Reader");
        // The document path extra points at the unpacked issue; adding a file there means its
        // files no longer give the expected hash.
        File added = new File(intent.getStringExtra("ExtraDocumentPath"), "added.xml");
        try {
            assertTrue(added.createNewFile());
            ReaderActivity reader = read(intent);
            // The reader refuses the issue: it finishes without ever making a reader view.
            assertTrue(reader.isFinishing());
            assertEquals(null, reader.getReaderView());
        } finally {
            // Deleting the file in finally keeps the unpacked issue unchanged for the tests that
            // follow.
            added.delete();
        }
    }
}
