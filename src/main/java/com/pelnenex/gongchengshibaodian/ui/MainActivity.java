/*
 * Runs the app's main screen: a side drawer, a title bar and a main fragment container whose back
 * stack starts with a home page. A drawer click only records a pending operation, which runs once
 * the drawer has closed, or again after a sign-in screen returns OK when the target page needs a
 * login. Each page put into the main container also pushes one entry onto five parallel stacks
 * (title, left text, left icon, right icon and title-bar delegate). popNavBarState pops all five
 * together and restores the bar from the new top entry. A back press goes first to registered
 * fragment listeners, then to an open action sheet, then to the fragment back stack. Event-bus
 * handlers react to login-state changes, forced re-sign-in and requests to open an issue page, and
 * the avatar can be replaced from the camera or the album and uploaded.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ViewStubCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.kiosk.catalog.CatalogRequestQueue;

import cn.bingoogolapple.titlebar.BGATitleBar;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.kiosk.R;
import com.baoyz.actionsheet.ActionSheet;
import com.pelnenex.gongchengshibaodian.model.User;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.ui.model.EBCategory;
import com.pelnenex.gongchengshibaodian.ui.shared.BackClickListener;
import com.pelnenex.gongchengshibaodian.ui.shared.BackClickRegistry;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.pelnenex.gongchengshibaodian.utils.ImageLoader2;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.mob.MobSDK;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import de.hdodenhof.circleimageview.CircleImageView;

import dpconnect.ConnectionInjector;

import events.OnlineStateChangedEvent;
import events.OpenIssueEvent;
import events.ReSignInEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.cocos2dx.lib.CCImagePicker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dto.IssueBoundResponse;
import dto.LoginCcResponse;
import dto.LoginResponse;
import dto.UploadAvatarResponse;
import dto.UseCodeResponse;

import update.UpdateChecker;

@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity implements BGATitleBar.Delegate, DrawerLayout.DrawerListener, BackClickRegistry, ActionSheet.ActionSheetListener, CCImagePicker.Listener {
    /**
     * Request code passed to startActivityForResult when a drawer target needs a login;
     * onActivityResult matches on it to run the stored pending operation again.
     */
    private static final int REQ_SIGN_IN = 1000;
    /**
     * The camera and album permission prompts use different codes, so onRequestPermissionsResult
     * knows which picker to start once access is granted.
     */
    private static final int REQ_CAMERA_ACCESS = 1001;
    private static final int REQ_ALBUM_ACCESS = 1002;
    /**
     * A drawer action chosen by a click but deferred. The click stores it and closes the drawer,
     * and onDrawerClosed runs it through handlePendingOp. That method resets it to NONE at the
     * end, except when it returns early to ask for sign-in.
     */
    private enum PendingOp {
        NONE, GOTO_SIGN_IN, GOTO_SIGN_UP, GOTO_WALLET, GOTO_RECHARGE, GOTO_MY_WORKS, GOTO_PROFILE, GOTO_NEWS, USE_CODE, GOTO_LOCAL,
    }

    @StringRes(R.string.cancel)
    String _str_cancel;
    @StringRes(R.string.close)
    String _str_close;
    @StringRes(R.string.home)
    String _str_home;
    @StringRes(R.string.profile)
    String _str_profile;
    @StringRes(R.string.my_works)
    String _str_my_works;
    @StringRes(R.string.bill)
    String _str_bill;
    @StringRes(R.string.wallet)
    String _str_wallet;
    @StringRes(R.string.recharge)
    String _str_recharge;
    @StringRes(R.string.use_code)
    String _use_code;
    @StringRes(R.string.msg_input_major_code)
    String _msg_input_major_code;
    @StringRes(R.string.msg_major_code_applied)
    String _msg_major_code_applied;
    @StringRes(R.string.err_storage_perm_not_granted)
    String _err_storage_perm_not_granted;
    @StringRes(R.string.err_storage_perm_not_granted_2)
    String _err_storage_perm_not_granted_2;
    @StringRes(R.string.from_album)
    String _str_from_album;
    @StringRes(R.string.from_camera)
    String _str_from_camera;
    @StringRes(R.string.not_logged_in)
    String _str_not_logged_in;
    @StringRes(R.string.signing_in)
    String _str_signing_in;
    @StringRes(R.string.left_terms_part_1)
    String _left_terms_part_1;
    @StringRes(R.string.left_terms_part_2)
    String _left_terms_part_2;
    @StringRes(R.string.left_terms_part_3)
    String _left_terms_part_3;
    @StringRes(R.string.user_agreement)
    String _user_agreement;
    @StringRes(R.string.privacy_policy)
    String _privacy_policy;
    /**
     * Colour given to the status bar in initUI.
     */
    @ColorRes(R.color.colorPrimary)
    int _primaryColor;

    @ViewById(R.id.title_bar)
    BGATitleBar _navBar;
    @ViewById(R.id.drawer_layout)
    DrawerLayout _drawerLayout;
    @ViewById(R.id.drawer_sv)
    ScrollView _drawerScrollView;
    @ViewById(R.id.avatar)
    CircleImageView _avatarView;
    @ViewById(R.id.name)
    TextView _nameLabel;
    @ViewById(R.id.btn_sign_in)
    Button _btnSignIn;
    @ViewById(R.id.btn_sign_up)
    Button _btnSignUp;
    @ViewById(R.id.btn_sign_out)
    Button _btnSignOut;
    @ViewById(R.id.user_protocol)
    TextView _userProtocolLabel;
    @ViewById(R.id.version)
    TextView _versionLabel;

    @Bean
    CCImagePicker _imagePicker;
    @Bean
    EBClient _client;
    @Bean
    Helper _helper;
    @Pref
    AppPrefs _prefs;

    /**
     * The drawer action waiting for the drawer to close or for a sign-in result; NONE means there
     * is nothing to run.
     */
    private PendingOp _pendingOp = PendingOp.NONE;
    /**
     * Used only to post the delayed rerun of the pending operation after sign-in succeeds.
     */
    private Handler _handler = new Handler();
    /**
     * Weak references, so a fragment that registers is not kept alive by this list. Cleared
     * entries are skipped when back is pressed.
     */
    private ArrayList<WeakReference<BackClickListener>> _backClickListeners = new ArrayList<>();
    /**
     * Non-null only while the avatar action sheet is showing. onDismiss clears it, and
     * onBackPressed dismisses it before touching the back stack.
     */
    private ActionSheet _actionSheet;
    /**
     * Segmented control inflated once into the title bar and left invisible here; the news page
     * reaches it through getNewsTitleSegment.
     */
    SegmentedButtonGroup _titleSegment;
    /**
     * These five stacks move in step. Each page shown in the main container pushes one entry onto
     * each, and each back step pops one from each, so the tops describe the bar for the page on
     * screen.
     */
    private Stack<String> _navTitleStack = new Stack<>();
    private Stack<String> _leftTextStack = new Stack<>();
    private Stack<Integer> _leftDrawableStack = new Stack<>();
    private Stack<Integer> _rightDrawableStack = new Stack<>();
    /**
     * One weak delegate per page. The reference is null when the page is not a title-bar delegate;
     * for home it is the activity itself, which the forwarding methods skip.
     */
    private Stack<WeakReference<BGATitleBar.Delegate>> _navDelegates = new Stack<>();

    /**
     * Runs after bean injection and before views are bound. The event-bus registration and the
     * catalog queue started here are both undone in onDestroy.
     */
    @AfterInject
    void init() {
        EventBus.getDefault().register(this);

        CatalogRequestQueue catalogRequestQueue = CatalogRequestQueue.getInstance(this);
        catalogRequestQueue.start();

        // The result is not used here. Later calls that need this login to have finished wrap
        // themselves in afterLoginCC.
        _client.loginCC(new CallbackObserver<LoginCcResponse>() {
            @Override
            protected void onResult(LoginCcResponse response) {
            }
        });

        // The analytics key and channel are read from manifest meta-data through the helper.
        UMConfigure.init(this, _helper.getMetaStringValue(this, "UMENG_APPKEY"), _helper.getMetaStringValue(this, "UMENG_CHANNEL"), UMConfigure.DEVICE_TYPE_PHONE, "");

        MobSDK.submitPolicyGrantResult(true, null);
    }

    @SuppressLint("RestrictedApi")
    @AfterViews
    void initUI() {
        // Applies the app theme.
        setTheme(R.style.AppTheme);

        Window w = getWindow();
        w.setBackgroundDrawable(null);
        // setStatusBarColor takes effect only when the window draws the system bar backgrounds, so
        // the flag is added before the colour is set.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(_primaryColor);

        ConnectionInjector.inject(this);

        //Nav Bar
        _navBar.setDelegate(this);

        // A ViewStubCompat can be inflated only once. After this call the inflated layout replaces
        // the stub and stays reachable through _titleSegment.
        ViewStubCompat vs = _navBar.findViewById(R.id.segment_vs);
        vs.setLayoutResource(R.layout.segment_titlebar_news);
        View inflated = vs.inflate();

        _titleSegment = inflated.findViewById(R.id.segmented2);
        _titleSegment.setVisibility(View.INVISIBLE);

        FragmentManager fm = getSupportFragmentManager();

        HomeFragment homeFragment = HomeFragment_.builder().build();
        // Home is the base back-stack entry, named "home". onBackPressed finishes when it is the
        // only entry left, and popToHome and updateUI stop popping at one entry.
        fm.beginTransaction().replace(R.id.main_container, homeFragment).addToBackStack("home").commit();

        // Transparent scrim, so the content behind an open drawer is not dimmed.
        _drawerLayout.setScrimColor(0x0);
        _drawerLayout.addDrawerListener(this);

        DisplayMetrics d = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = _drawerScrollView.getLayoutParams();
        // The drawer takes two thirds of the screen width, multiplied before the integer division;
        // for example, a 1080 px wide display gives 2 * 1080 / 3 = 720 px.
        params.width = 2 * d.widthPixels / 3;
        _drawerScrollView.setLayoutParams(params);

        // Hidden until updateUI finds a logged-in user.
        _btnSignOut.setVisibility(View.INVISIBLE);

        // Seeds every nav stack with the home entry, matching the home fragment. popNavBarState
        // peeks after popping, so this base entry must stay. Its left icon, nav_ic_back_normal,
        // makes onClickLeftCtv open the drawer, and its delegate is the activity itself.
        _navTitleStack.push(_str_home);
        _leftDrawableStack.push(R.drawable.nav_ic_back_normal);
        _rightDrawableStack.push(R.drawable.nav_drawable_search);
        _leftTextStack.push("");
        _navDelegates.push(new WeakReference<BGATitleBar.Delegate>(this));

        // With a stored token, logs in again once the CC login completes. An errCode above zero
        // means the token was rejected, so it is removed and the next launch skips this step.
        if (!TextUtils.isEmpty(_prefs.getToken().get())) {
            _client.afterLoginCC(() -> {
                _client.loginByToken(new CallbackObserver<LoginResponse>() {
                    @Override
                    public void onResult(LoginResponse response) {
                        if (response.errCode > 0) {
                            _prefs.getToken().remove();
                        }
                    }
                });
            });
        }

        Uri uri = getIntent().getData();
        // A deep link opens the issue named by the last path segment; for example, a path ending
        // in /issue/42 gives the id "42". needsLogin is false, so no progress dialog is shown.
        if (uri != null && !uri.getPathSegments().isEmpty()) {
            List<String> segments = uri.getPathSegments();
            showIssueFragment(false, segments.get(segments.size() - 1));
        }

        // The label text is five strings joined together. The two clickable spans are placed by
        // adding up their lengths.
        SpannableString t = new SpannableString(_left_terms_part_1 + _user_agreement + _left_terms_part_2 + _privacy_policy + _left_terms_part_3);
        ClickableSpan agreement = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                WebView webView = new WebView(MainActivity.this);
                String termsAndConditions = "termsAndConditions.html";
                String url = "file:///android_asset/" + termsAndConditions;
                // Loads a page bundled in the app's assets folder into the dialog.
                webView.loadUrl(url);

                // Returning true after loadUrl keeps followed links inside this dialog's WebView
                // instead of handing them to another app.
                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                builder.setView(webView);
                builder.setNegativeButton(_str_close, (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                });
                builder.show();
            }
        };
        // The agreement span covers [len1, len1 + lenA); for example, a first part of 6 chars and
        // an agreement of 4 chars mark chars 6 to 9.
        t.setSpan(agreement, _left_terms_part_1.length(), _left_terms_part_1.length() + _user_agreement.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                WebView webView = new WebView(MainActivity.this);
                String termsAndConditions = "privacy.html";
                String url = "file:///android_asset/" + termsAndConditions;
                // Same dialog as the agreement, built around the bundled privacy page.
                webView.loadUrl(url);

                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                builder.setView(webView);
                builder.setNegativeButton(_str_close, (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                });
                builder.show();
            }
        };
        // The privacy span starts after part 1, the agreement and part 2; for example, 6 + 4 + 3 =
        // 13, and a 4-char privacy title ends at 17.
        t.setSpan(privacy, _left_terms_part_1.length() + _user_agreement.length() + _left_terms_part_2.length(),
                _left_terms_part_1.length() + _user_agreement.length() + _left_terms_part_2.length() + _privacy_policy.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);

        _userProtocolLabel.setText(t);
        // ClickableSpans receive taps only when the TextView uses LinkMovementMethod.
        _userProtocolLabel.setMovementMethod(LinkMovementMethod.getInstance());
        // For example, version name "2.1" and version code 21 give "v2.1/Build 21".
        _versionLabel.setText(String.format("v%s/Build %d", _helper.getAppVersionName(), _helper.getAppVersionCode()));

        _helper.checkIntegrity(this);

        // Checks for an app update against the URL supplied by the client.
        UpdateChecker.with(this)
                .url(_client.getCheckUpdateUrl())
                .check();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sign-in result is handled here. handlePendingOp returned early without
        // resetting _pendingOp, so on RESULT_OK the same operation runs again 10 ms later through
        // the handler.
        switch (requestCode) {
            case REQ_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handlePendingOp();
                        }
                    }, 10);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Refreshes the drawer for the new login state; on logout this also pops every page above
     * home.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOnlineStateChangedEvent(OnlineStateChangedEvent e) {
        updateUI();
    }

    /**
     * Tells the user the account must sign in again and opens the sign-in screen sliding up from
     * the bottom.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReSignInEvent(ReSignInEvent e) {
        Toast.makeText(this, R.string.account_merged_need_relogin, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, SignInActivity_.class));
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
    }

    /**
     * This event arrives on a background thread. showIssueFragment carries the UiThread
     * annotation, so the generated subclass runs it on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onRequestToShowIssueView(OpenIssueEvent e) {
        showIssueFragment(e.fromComment, e.issueId);
    }

    /**
     * Logged in: shows a sheet whose buttons reach onOtherButtonClick as index 0 for camera and 1
     * for album. Logged out: stores a sign-in request, which runs when the drawer finishes
     * closing.
     */
    @Click(R.id.avatar)
    void onAvatarClicked() {
        if (_client.isLoggedIn()) {
            _actionSheet = ActionSheet.createBuilder(MainActivity.this, getSupportFragmentManager())
                    .setCancelButtonTitle(_str_cancel)
                    .setOtherButtonTitles(_str_from_camera, _str_from_album)
                    .setCancelableOnTouchOutside(true)
                    .setListener(MainActivity.this)
                    .show();
        } else {
            _pendingOp = PendingOp.GOTO_SIGN_IN;
            _drawerLayout.closeDrawer(Gravity.LEFT, true);
        }
    }

    /**
     * Every tab except home only stores an operation for onDrawerClosed. Home pops back to the
     * home page at once, and the drawer still closes afterwards.
     */
    @Click({R.id.home, R.id.my_works, R.id.news, R.id.profile, R.id.wallet, R.id.use_code, R.id.local})
    void onTabClicked(View v) {
        switch (v.getId()) {
            case R.id.my_works:
                _pendingOp = PendingOp.GOTO_MY_WORKS;
                break;
            case R.id.news:
                _pendingOp = PendingOp.GOTO_NEWS;
                break;
            case R.id.profile:
                _pendingOp = PendingOp.GOTO_PROFILE;
                break;
            case R.id.wallet:
                _pendingOp = PendingOp.GOTO_WALLET;
                break;
            case R.id.use_code:
                _pendingOp = PendingOp.USE_CODE;
                break;
            case R.id.local:
                _pendingOp = PendingOp.GOTO_LOCAL;
                break;
            case R.id.home:
                popToHome();
                break;
        }

        _drawerLayout.closeDrawer(Gravity.LEFT, true);
    }

    @Click(R.id.btn_sign_in)
    void onSignInClicked() {
        _pendingOp = PendingOp.GOTO_SIGN_IN;
        _drawerLayout.closeDrawer(Gravity.LEFT, true);
    }

    @Click(R.id.btn_sign_up)
    void onSignUpClicked() {
        _pendingOp = PendingOp.GOTO_SIGN_UP;
        _drawerLayout.closeDrawer(Gravity.LEFT, true);
    }

    @Click(R.id.btn_sign_out)
    void onSignOutClicked() {
        // The drawer labels are not changed here; they change only when updateUI runs, on an
        // online-state event.
        _client.signOut();
    }

    @Override
    public void onClickLeftCtv() {
        // The default left icon opens the drawer; any other one navigates back.
        if (_leftDrawableStack.peek() != R.drawable.nav_ic_back_normal) {
            // The page's delegate sees the left click before the page is popped. The call is
            // skipped when the reference is null or cleared, or is the activity itself, which
            // would call back into this method.
            BGATitleBar.Delegate d = _navDelegates.peek().get();
            if (d != null && d != this) {
                d.onClickLeftCtv();
            }

            FragmentManager fm = getSupportFragmentManager();
            // popBackStack is queued, so the nav entry is popped right away to update the bar
            // without waiting for the transaction.
            fm.popBackStack();

            popNavBarState();
        } else {
            _drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void onClickRightCtv() {
        // Home, titles and issues pages carry the search icon, which opens search. Any other right
        // icon is forwarded to the current page's delegate.
        if (_rightDrawableStack.peek() == R.drawable.nav_drawable_search) {
            Intent i = new Intent(this, SearchActivity_.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
        } else {
            BGATitleBar.Delegate d = _navDelegates.peek().get();
            if (d != null && d != this) {
                d.onClickRightCtv();
            }
        }
    }

    @Override
    public void onClickRightSecondaryCtv() {
        // The activity has no behaviour of its own for this click or the title click; both go only
        // to the top page delegate, when there is one.
        BGATitleBar.Delegate d = _navDelegates.peek().get();
        if (d != null && d != this) {
            d.onClickRightSecondaryCtv();
        }
    }

    @Override
    public void onClickTitleCtv() {
        BGATitleBar.Delegate d = _navDelegates.peek().get();
        if (d != null && d != this) {
            d.onClickTitleCtv();
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: a fragment listener can take the press first, then an open action sheet
        // is dismissed, and only then is the back stack touched.
        if (fragmentsBackKeyIntercept()) {
            return;
        }

        if (_actionSheet != null) {
            _actionSheet.dismiss();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();

        // One entry means only home remains, so the activity finishes instead of popping the last
        // fragment and leaving an empty container. Otherwise one page and its nav entry are
        // popped.
        if (count == 1) {
            finish();
        } else {
            super.onBackPressed();
            popNavBarState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_CAMERA_ACCESS:
                // Only the first result is examined. In the camera case it is CAMERA whenever
                // camera access was among those requested; a denial starts nothing. The picker
                // gets the same arguments as the direct path in onOtherButtonClick.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _imagePicker.pickFromCamera("avatar.jpg", 256, 256, true, false, this);
                }
                break;
            case REQ_ALBUM_ACCESS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _imagePicker.pickFromAlbum("avatar.jpg", 256, 256, false, this);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Runs any action stored by a drawer click. A close by swipe also runs it.
        handlePendingOp();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics session is opened here and closed in onPause, so the calls stay paired.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the catalog queue started in init and unregisters from the event bus so no further
        // events reach a destroyed activity.
        CatalogRequestQueue.getInstance(this).setStopped(true);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onImagePicked(String imagePath) {
        try {
            File f = new File(imagePath);
            Uri photoUri = Uri.fromFile(f);
            int size = (int) f.length();
            final byte[] bytes = new byte[size];
            // try-with-resources closes both the stream and the file descriptor, even if the read
            // throws.
            try (ParcelFileDescriptor d = getContentResolver().openFileDescriptor(photoUri, "r");
                 FileInputStream inputStream = new FileInputStream(d.getFileDescriptor())) {
                inputStream.read(bytes, 0, size);
            }

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            _avatarView.setImageBitmap(bitmap);

            _client.uploadAvatar(bytes, new CallbackObserver<UploadAvatarResponse>() {
                @Override
                public void onResult(UploadAvatarResponse response) {
                    // An errCode above zero is only logged; the preview already set on the avatar
                    // is not reverted.
                    if (response.errCode > 0) {
                        Log.e("EngineerBible", "error when update avatar: " + response.errMsg);
                        return;
                    }

                    Log.d("EngineerBible", "avatar upload ok!");
                }
            });
        } catch (IOException e) {
        }
    }

    @Override
    public void onImagePickingCancelled() {
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        switch (index) {
            case 0:
                List<String> camPermissions = new ArrayList<>();
                int sdkVersion = Build.VERSION.SDK_INT;
                if (sdkVersion >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        camPermissions.add(Manifest.permission.CAMERA);
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        camPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        camPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                }

                if (camPermissions.isEmpty()) {
                    _imagePicker.pickFromCamera("avatar.jpg", 256, 256, true, false, this);
                } else {
                    // requestPermissions exists only from API 23, so the call stays inside the
                    // version check.
                    if (sdkVersion >= Build.VERSION_CODES.M) {
                        requestPermissions(camPermissions.toArray(new String[]{}), REQ_CAMERA_ACCESS);
                    }
                }
                break;
            case 1:
                // The album path needs only the two storage permissions, not the camera.
                List<String> sdPermissions = new ArrayList<>();
                sdkVersion = Build.VERSION.SDK_INT;
                if (sdkVersion >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        sdPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        sdPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                }

                if (sdPermissions.isEmpty()) {
                    _imagePicker.pickFromAlbum("avatar.jpg", 256, 256, false, this);
                } else {
                    if (sdkVersion >= Build.VERSION_CODES.M) {
                        requestPermissions(sdPermissions.toArray(new String[]{}), REQ_ALBUM_ACCESS);
                    }
                }
                break;
        }
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        // Clearing the reference means a later back press is not used up by a sheet that is
        // already gone.
        _actionSheet = null;
    }

    @Override
    public void addBackClickListener(BackClickListener l) {
        // Duplicates are allowed; each call adds its own entry.
        _backClickListeners.add(new WeakReference<>(l));
    }

    @Override
    public void removeBackClickListener(BackClickListener l) {
        // Removes every entry that points to l. Entries whose referent has been collected stay in
        // the list.
        Iterator<WeakReference<BackClickListener>> it = _backClickListeners.iterator();
        while (it.hasNext()) {
            WeakReference<BackClickListener> ref = it.next();
            if (ref.get() == l) {
                it.remove();
            }
        }
    }

    public BGATitleBar getNavBar() {
        return _navBar;
    }

    public SegmentedButtonGroup getNewsTitleSegment() {
        return _titleSegment;
    }

    /**
     * Accepts an EBCategory or a Title; anything that is not an EBCategory is cast to Title. A
     * category passes its id, plus its issue ids when it is a leaf or flat; a title passes its
     * title id.
     */
    public void showIssuesFragment(Object o) {
        EBCategory category = null;
        Title title = null;

        if (o instanceof EBCategory) {
            category = (EBCategory)o;
        } else {
            title = (Title)o;
        }

        IssuesFragment_.IssuesFragmentBuilder builder = new IssuesFragment_.IssuesFragmentBuilder();
        if (category != null) {
            builder.arg("category_id", category.getCategoryId());
            if (category.isLeaf() || category.isFlat()) {
                builder.arg("issues", category.getIssueIds());
            }
        } else {
            builder.arg("title_id", title.getId());
        }

        IssuesFragment f = builder.build();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.main_container, f)
                .addToBackStack("issues")
                .commit();

        _navBar.setLeftDrawable(R.drawable.nav_ic_back_normal);
        _navBar.setRightDrawable(R.drawable.nav_drawable_search);

        _navBar.setTitleText(category != null ? category.getName() : title.getName());
        // The back label is the title of the page below. For example, opening issues from a titles
        // page named "Bridges" shows "Bridges"; an empty stack falls back to the home string.
        String leftText = _navTitleStack.empty() ? _str_home : _navTitleStack.peek();
        _navBar.setLeftText(leftText);

        _leftDrawableStack.push(R.drawable.nav_ic_back_normal);
        _rightDrawableStack.push(R.drawable.nav_drawable_search);
        _navTitleStack.push(category != null ? category.getName() : title.getName());
        _leftTextStack.push(leftText);
        // A fragment that is not a delegate still gets a null entry, so all five stacks keep the
        // same depth.
        if (f instanceof BGATitleBar.Delegate) {
            _navDelegates.push(new WeakReference<>((BGATitleBar.Delegate)f));
        } else {
            _navDelegates.push(new WeakReference<BGATitleBar.Delegate>(null));
        }
    }

    /**
     * Unlike the issues page, the titles page always uses the home string as its back label,
     * whatever page is below it.
     */
    public void showTitlesFragment(EBCategory c) {
        TitlesFragment_.TitlesFragmentBuilder builder = new TitlesFragment_.TitlesFragmentBuilder();
        builder.arg("category_id", c.getCategoryId());

        TitlesFragment f = builder.build();

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.main_container, f)
                .addToBackStack("titles")
                .commit();

        _navBar.setLeftDrawable(R.drawable.nav_ic_back_normal);
        _navBar.setRightDrawable(R.drawable.nav_drawable_search);

        _navBar.setTitleText(c.getName());
        _navBar.setLeftText(_str_home);

        _leftDrawableStack.push(R.drawable.nav_ic_back_normal);
        _rightDrawableStack.push(R.drawable.nav_drawable_search);
        _navTitleStack.push(c.getName());
        _leftTextStack.push(_str_home);
        if (f instanceof BGATitleBar.Delegate) {
            _navDelegates.push(new WeakReference<>((BGATitleBar.Delegate)f));
        } else {
            _navDelegates.push(new WeakReference<BGATitleBar.Delegate>(null));
        }
    }

    @UiThread
    public void showIssueFragment(boolean needsLogin, String issueId) {
        if (_client.isLoggedIn()) {
            if (needsLogin) {
                _helper.showProgress(this);
            }
            _client.afterLoginCC(()->{
                _client.isIssueBound(issueId, new CallbackObserver<IssueBoundResponse>() {
                    @Override
                    protected void onResult(IssueBoundResponse response) {
                        boolean bound = false;
                        if (response.errCode == 0) {
                            bound = response.bound;
                        }
                        if (needsLogin) {
                            _helper.hideProgress();
                        }
                        // The arguments are in the other order, so this calls the (String,
                        // boolean) overload that builds the page.
                        showIssueFragment(issueId, bound);
                    }
                });
            });
        } else {
            showIssueFragment(issueId, false);
        }
    }

    @UiThread
    public void showIssueFragment(String issueId, boolean bound) {
        // The issue page goes into a separate issue_container under the back-stack name "issue"
        // and pushes no nav entry; updateUI relies on that name.
        IssueFragment_.IssueFragmentBuilder builder = new IssueFragment_.IssueFragmentBuilder();
        builder.arg("issue_id", issueId);
        builder.arg("bound", bound);
        IssueFragment f = builder.build();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.issue_container, f)
                .addToBackStack("issue")
                .commit();
    }

    /**
     * The white back icon differs from nav_ic_back_normal, so a left click pops back instead of
     * opening the drawer. A right icon of 0 means none, and the back label reads wallet.
     */
    public void showBillFragment() {
        BillFragment f = new BillFragment_.BillFragmentBuilder().build();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.main_container, f)
                .addToBackStack("bill")
                .commit();

        _navBar.setLeftDrawable(R.drawable.nav_ic_back_white);
        _navBar.setRightDrawable(null);

        _navBar.setTitleText(_str_bill);
        _navBar.setLeftText(_str_wallet);

        _leftDrawableStack.push(R.drawable.nav_ic_back_white);
        _rightDrawableStack.push(0);
        _navTitleStack.push(_str_bill);
        _leftTextStack.push(_str_wallet);
        if (f instanceof BGATitleBar.Delegate) {
            _navDelegates.push(new WeakReference<>((BGATitleBar.Delegate)f));
        } else {
            _navDelegates.push(new WeakReference<BGATitleBar.Delegate>(null));
        }
    }

    /**
     * Same bar setup as the bill page. handlePendingOp puts it on top of the wallet page for
     * GOTO_RECHARGE.
     */
    public void showRechargeFragment() {
        RechargeFragment f = new RechargeFragment_.RechargeFragmentBuilder().build();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.main_container, f)
                .addToBackStack("recharge")
                .commit();

        _navBar.setLeftDrawable(R.drawable.nav_ic_back_white);
        _navBar.setRightDrawable(null);

        _navBar.setTitleText(_str_recharge);
        _navBar.setLeftText(_str_wallet);

        _leftDrawableStack.push(R.drawable.nav_ic_back_white);
        _rightDrawableStack.push(0);
        _navTitleStack.push(_str_recharge);
        _leftTextStack.push(_str_wallet);
        if (f instanceof BGATitleBar.Delegate) {
            _navDelegates.push(new WeakReference<>((BGATitleBar.Delegate)f));
        } else {
            _navDelegates.push(new WeakReference<BGATitleBar.Delegate>(null));
        }
    }

    private boolean fragmentsBackKeyIntercept() {
        // Listeners are asked in registration order; the first that returns true ends the loop,
        // and later ones are not asked.
        for (WeakReference<BackClickListener> l : _backClickListeners) {
            BackClickListener listener = l.get();
            if (listener == null) {
                continue;
            }

            boolean intercepted = listener.onBackClick();
            if (intercepted) {
                return true;
            }
        }

        return false;
    }

    private void updateUI() {
        // Three states: the user name when logged in, the signing-in text during a login,
        // otherwise the not-logged-in text.
        _nameLabel.setText(_client.isLoggedIn() ? User.username() : (_client.isLoggingIn() ? _str_signing_in : _str_not_logged_in));
        _btnSignIn.setVisibility(_client.isLoggedIn() ? View.INVISIBLE : View.VISIBLE);
        _btnSignUp.setVisibility(_client.isLoggedIn() ? View.INVISIBLE : View.VISIBLE);
        _btnSignOut.setVisibility(_client.isLoggedIn() ? View.VISIBLE : View.INVISIBLE);

        if (_client.isLoggedIn()) {
            // Loads the avatar of the stored user id, showing the default image until it arrives.
            ImageLoader2.loadImageWithPlaceholder(this, _client.getAvatarUrl(_prefs.getUserId().get()), _avatarView, R.drawable.default_avatar);
        } else {
            _avatarView.setImageResource(R.drawable.default_avatar);
            FragmentManager fm = getSupportFragmentManager();
            // popBackStackImmediate drops an entry on each pass, so the count falls and the loop
            // ends at the home entry.
            while (fm.getBackStackEntryCount() > 1) {
                // An issue page pushes no title-bar entry, so only the others pop one.
                boolean issue = topFragmentName().equals("issue");
                fm.popBackStackImmediate();
                if (!issue) {
                    popNavBarState();
                }
            }
        }
    }

    /**
     * Runs the stored drawer action. For example, choosing profile while logged out starts sign-in
     * for a result and returns with _pendingOp still GOTO_PROFILE; after RESULT_OK,
     * onActivityResult runs this again and the profile page opens. Choosing the page already on
     * top does nothing.
     */
    private void handlePendingOp() {
        String topName;
        Fragment f;
        String title;
        switch (_pendingOp) {
            case GOTO_SIGN_IN:
                startActivity(new Intent(this, SignInActivity_.class));
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
                break;
            case GOTO_SIGN_UP:
                startActivity(new Intent(this, SignUpActivity_.class));
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
                break;
            case GOTO_MY_WORKS:
                topName = topFragmentName();
                if (topName.equalsIgnoreCase("myworks")) {
                    break;
                }

                if (!_client.isLoggedIn()) {
                    Intent i = new Intent(this, SignInActivity_.class);
                    startActivityForResult(i, REQ_SIGN_IN);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
                    return;
                }

                f = new MyWorksFragment_.FragmentBuilder_().build();
                title = _str_my_works;
                showFragmentWithIdAndTitle(f, "myworks", title, 0);
                break;
            case GOTO_WALLET:
            // Both cases open the wallet. Recharge then adds its own page on top, reading
            // _pendingOp before the reset at the end.
            case GOTO_RECHARGE:
                topName = topFragmentName();
                if (topName.equalsIgnoreCase("wallet")) {
                    break;
                }

                if (!_client.isLoggedIn()) {
                    Intent i = new Intent(this, SignInActivity_.class);
                    startActivityForResult(i, REQ_SIGN_IN);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
                    return;
                }

                f = new WalletFragment_.WalletFragmentBuilder().build();
                showFragmentWithIdAndTitle(f, "wallet", _str_wallet, 0);
                if (_pendingOp == PendingOp.GOTO_RECHARGE) {
                    showRechargeFragment();
                }
                break;
            case GOTO_PROFILE:
                topName = topFragmentName();
                if (topName.equalsIgnoreCase("profile")) {
                    break;
                }

                if (!_client.isLoggedIn()) {
                    Intent i = new Intent(this, SignInActivity_.class);
                    startActivityForResult(i, REQ_SIGN_IN);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
                    return;
                }

                f = new ProfileFragment_.ProfileFragmentBuilder().build();
                title = _str_profile;
                showFragmentWithIdAndTitle(f, "profile", title, 0);
                break;
            case GOTO_NEWS:
                topName = topFragmentName();
                if (topName.equalsIgnoreCase("news")) {
                    break;
                }

                if (!_client.isLoggedIn()) {
                    Intent i = new Intent(this, SignInActivity_.class);
                    startActivityForResult(i, REQ_SIGN_IN);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
                    return;
                }

                f = new NewsFragment_.FragmentBuilder_().build();
                showFragmentWithIdAndTitle(f, "news", "", 0);
                SegmentedButtonGroup tabSegment = getNewsTitleSegment();
                // The corner radius is half the control's height, giving rounded ends; for
                // example, a height of 64 px gives a radius of 32.
                tabSegment.setRadius(tabSegment.getHeight() / 2);
                break;
            // Asks for a code; empty input sends nothing. The toast shows the server's errMsg when
            // errCode is above zero, otherwise the applied message, and the progress dialog is
            // then hidden.
            case USE_CODE:
                if (!_client.isLoggedIn()) {
                    Intent i = new Intent(this, SignInActivity_.class);
                    startActivityForResult(i, REQ_SIGN_IN);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
                    return;
                }

                _helper.showInputDialog(this,
                        _use_code,
                        _msg_input_major_code,
                        null,
                        (String[] result) -> {
                            if (!TextUtils.isEmpty(result[0])) {
                                _helper.showProgress(MainActivity.this);
                                _client.useCode(result[0], new CallbackObserver<UseCodeResponse>() {
                                    @Override
                                    protected void onResult(UseCodeResponse response) {
                                        _helper.showToast(response.errCode > 0 ? response.errMsg : _msg_major_code_applied);
                                        _helper.hideProgress();
                                    }
                                });
                            }

                            return true;
                        });
                break;
            case GOTO_LOCAL:
                // The local page needs no sign-in. Its right icon is eb_delete, and
                // onClickRightCtv forwards clicks on it to the page's delegate.
                if (topFragmentName().equalsIgnoreCase("local")) {
                    break;
                }

                f = new LocalFragment_.FragmentBuilder().build();
                showFragmentWithIdAndTitle(f, "local", getString(R.string.drawer_local), R.drawable.eb_delete);
                break;
            case NONE:
                break;
        }

        // Reached by every case that did not return early to ask for sign-in.
        _pendingOp = PendingOp.NONE;
    }

    /**
     * Returns the name passed to addToBackStack for the newest entry; the home entry added in
     * initUI keeps the count from being zero.
     */
    private String topFragmentName() {
        FragmentManager fm = getSupportFragmentManager();
        int idx = fm.getBackStackEntryCount() - 1;
        FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(idx);
        return entry.getName();
    }

    /**
     * Drawer pages replace each other instead of stacking. If the top entry is one of the five
     * drawer pages, it is popped along with its nav entry first; for example, home, then profile,
     * then wallet leaves [home, wallet], and back returns home. A rightDrawable of 0 means no
     * right icon.
     */
    private void showFragmentWithIdAndTitle(Fragment f, String id, String title, int rightDrawable) {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count - 1);
            String name = entry.getName();
            if (name.equalsIgnoreCase("local") || name.equalsIgnoreCase("myworks") || name.equalsIgnoreCase("news") || name.equalsIgnoreCase("profile") || name.equalsIgnoreCase("wallet")) {
                fm.popBackStack();
                _navTitleStack.pop();
                _leftDrawableStack.pop();
                _rightDrawableStack.pop();
                _leftTextStack.pop();
                _navDelegates.pop();
            }
        }

        fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.main_container, f)
                .addToBackStack(id)
                .commit();
        // Runs the queued pop and replace now, so topFragmentName and the next drawer action see
        // the new entry straight away.
        fm.executePendingTransactions();

        // This is the same icon as home, so a left click on these pages opens the drawer instead
        // of going back.
        _navBar.setLeftDrawable(R.drawable.nav_ic_back_normal);

        if (rightDrawable > 0) {
            _navBar.setRightDrawable(rightDrawable);
        } else {
            _navBar.setRightDrawable(null);
        }

        _navBar.setTitleText(title);
        _navBar.setLeftText("");

        _leftDrawableStack.push(R.drawable.nav_ic_back_normal);
        _rightDrawableStack.push(rightDrawable);
        _navTitleStack.push(title);
        _leftTextStack.push("");
        if (f instanceof BGATitleBar.Delegate) {
            _navDelegates.push(new WeakReference<>((BGATitleBar.Delegate)f));
        } else {
            _navDelegates.push(new WeakReference<BGATitleBar.Delegate>(null));
        }
    }

    /**
     * Needs at least two entries: after popping it peeks the new top, which is home at the lowest.
     */
    private void popNavBarState() {
        _navTitleStack.pop();
        _leftDrawableStack.pop();
        _rightDrawableStack.pop();
        _leftTextStack.pop();
        _navDelegates.pop();
        _navBar.setLeftText(_leftTextStack.peek());
        _navBar.setTitleText(_navTitleStack.peek());
        _navBar.setLeftDrawable(_leftDrawableStack.peek());
        // A stored 0 means the page has no right icon.
        if (_rightDrawableStack.peek() > 0) {
            _navBar.setRightDrawable(_rightDrawableStack.peek());
        } else {
            _navBar.setRightDrawable(null);
        }
    }

    /**
     * Called by the home tab. Each pass hands one back step to the base class and drops one nav
     * entry, until only home is left.
     */
    private void popToHome() {
        FragmentManager fm = getSupportFragmentManager();
        while (fm.getBackStackEntryCount() > 1) {
            super.onBackPressed();
            popNavBarState();
        }
    }
}
