/*
 * Subclass of MainActivity that fills its strings, color and singleton helpers, binds the main
 * layout's views and click handlers, and runs showIssueFragment on the UI thread. onCreate injects
 * dependencies while this activity's notifier is current, runs the superclass's onCreate, then
 * sets activity_main. Each setContentView override fires the notifier, which calls onViewChanged
 * to look up views, attach listeners and call initUI. Order matters: init() runs during injection
 * before super.onCreate, and views are bound only after it.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import org.androidannotations.api.UiThreadExecutor;
import cn.bingoogolapple.titlebar.BGATitleBar;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;

import java.util.HashMap;
import java.util.Map;

public final class MainActivity_ extends MainActivity
    implements HasViews, OnViewChangedListener
{

    private final Map<Class<?>, Object> componentMap = new HashMap<>();
    private final OnViewChangedNotifier viewHolder = new OnViewChangedNotifier();

    public MainActivity_()
    {
    }

    /**
     * Called before super.onCreate, so the superclass's onCreate already sees these fields. init()
     * runs last here, after every field is set but before any view is bound.
     */
    private void initDependencies(Bundle savedInstanceState)
    {
        Resources resources = getResources();
        _prefs = new AppPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _str_signing_in = resources.getString(R.string.signing_in);
        _str_not_logged_in = resources.getString(R.string.not_logged_in);
        _str_my_works = resources.getString(R.string.my_works);
        _str_wallet = resources.getString(R.string.wallet);
        _str_profile = resources.getString(R.string.profile);
        _str_home = resources.getString(R.string.home);
        _str_cancel = resources.getString(R.string.cancel);
        _str_from_camera = resources.getString(R.string.from_camera);
        _str_from_album = resources.getString(R.string.from_album);
        _str_bill = resources.getString(R.string.bill);
        _str_recharge = resources.getString(R.string.recharge);
        _left_terms_part_1 = resources.getString(R.string.left_terms_part_1);
        _left_terms_part_2 = resources.getString(R.string.left_terms_part_2);
        _left_terms_part_3 = resources.getString(R.string.left_terms_part_3);
        _user_agreement = resources.getString(R.string.user_agreement);
        _privacy_policy = resources.getString(R.string.privacy_policy);
        _str_close = resources.getString(R.string.close);
        _err_storage_perm_not_granted = resources.getString(R.string.err_storage_perm_not_granted);
        _err_storage_perm_not_granted_2 = resources.getString(R.string.err_storage_perm_not_granted_2);
        _use_code = resources.getString(R.string.use_code);
        _msg_input_major_code = resources.getString(R.string.msg_input_major_code);
        _msg_major_code_applied = resources.getString(R.string.msg_major_code_applied);
        _primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
        _helper = ResourceHelper.getInstance(this);
        _client = SingletonEBClient.getInstance(this);
        _imagePicker = org.cocos2dx.lib.CCImagePicker.getInstance(this);
        init();
    }

    /**
     * Any view the layout lacks stays null and gets no listener, so the layout decides which
     * buttons and tabs respond.
     */
    @Override
    public void onViewChanged(HasViews hasViews)
    {
        _drawerLayout = (DrawerLayout)hasViews.internalFindViewById(R.id.drawer_layout);
        _navBar = (BGATitleBar)hasViews.internalFindViewById(R.id.navbar);
        _drawerScrollView = (ScrollView)hasViews.internalFindViewById(R.id.drawer_scrollview);
        _btnSignIn = (Button)hasViews.internalFindViewById(R.id.sign_in);
        _btnSignOut = (Button)hasViews.internalFindViewById(R.id.sign_out);
        _btnSignUp = (Button)hasViews.internalFindViewById(R.id.sign_up);
        _nameLabel = (TextView)hasViews.internalFindViewById(R.id.name);
        _avatarView = (CircleImageView)hasViews.internalFindViewById(R.id.avatar);
        _userProtocolLabel = (TextView)hasViews.internalFindViewById(R.id.user_protocol);
        _versionLabel = (TextView)hasViews.internalFindViewById(R.id.version);
        // These tab views are kept only in locals; the listeners attached below are all that ties
        // them to behavior.
        View homeTab = hasViews.internalFindViewById(R.id.home);
        View secondTab = hasViews.internalFindViewById(R.id.news);
        View thirdTab = hasViews.internalFindViewById(R.id.wallet);
        View fourthTab = hasViews.internalFindViewById(R.id.my_works);
        View fifthTab = hasViews.internalFindViewById(R.id.profile);
        View sixthTab = hasViews.internalFindViewById(R.id.use_code);
        View localTab = hasViews.internalFindViewById(R.id.local);
        if(_avatarView != null)
            _avatarView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView)
                {
                    onAvatarClicked();
                }
            });
        if(_btnSignIn != null)
            _btnSignIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView)
                {
                    onSignInClicked();
                }
            });
        if(_btnSignOut != null)
            _btnSignOut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView)
                {
                    onSignOutClicked();
                }
            });
        if(_btnSignUp != null)
            _btnSignUp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView)
                {
                    onSignUpClicked();
                }
            });
        // All seven tabs share onTabClicked and pass the clicked view, so that handler tells them
        // apart by the view itself.
        if(homeTab != null)
            homeTab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView)
                {
                    onTabClicked(clickedView);
                }
            });
        if(secondTab != null)
            secondTab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView)
                {
                    onTabClicked(clickedView);
                }
            });
        if(thirdTab != null)
            thirdTab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView)
                {
                    onTabClicked(clickedView);
                }
            });
        if(fourthTab != null)
            fourthTab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView)
                {
                    onTabClicked(clickedView);
                }
            });
        if(fifthTab != null)
            fifthTab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView)
                {
                    onTabClicked(clickedView);
                }
            });
        if(sixthTab != null)
            sixthTab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView)
                {
                    onTabClicked(clickedView);
                }
            });
        if(localTab != null)
            localTab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView)
                {
                    onTabClicked(clickedView);
                }
            });
        // initUI runs after every field and listener above is set, so it can use any bound view.
        // Each setContentView call triggers this method, so a second call rebinds the views,
        // replaces the listeners and runs initUI again.
        initUI();
    }

    /**
     * Delegates to the activity's own lookup, which searches the current content view.
     */
    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        return findViewById(id);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Swap in this activity's notifier while its dependencies are injected
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewHolder);
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The previous notifier is restored before setContentView runs, but viewHolder still holds
        // this activity as its listener. Notifications fired from setContentView therefore still
        // reach onViewChanged.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Content is set after super.onCreate, so the superclass's onCreate runs with all view
        // fields still null.
        setContentView(R.layout.activity_main);
    }

    /**
     * Each overload fires the notifier after the content is in place, so the lookups see the new
     * views.
     */
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        viewHolder.notifyViewChanged(this);
    }

    public void setContentView(View view)
    {
        super.setContentView(view);
        viewHolder.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        viewHolder.notifyViewChanged(this);
    }

    /**
     * Posts the superclass call to the main thread with zero delay. The fragment change therefore
     * runs later on that thread rather than within this call, whichever thread the caller is on.
     */
    public void showIssueFragment(final String issueId, final boolean immediate)
    {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run()
            {
                MainActivity_.super.showIssueFragment(issueId, immediate);
            }
        }, 0L);
    }

    /**
     * Makes the same hop to the main thread for the overload with the argument order reversed;
     * both overloads use the empty task id.
     */
    public void showIssueFragment(final boolean immediate, final String issueId)
    {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run()
            {
                MainActivity_.super.showIssueFragment(immediate, issueId);
            }
        }, 0L);
    }
}
