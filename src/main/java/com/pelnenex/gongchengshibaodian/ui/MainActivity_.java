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

/**
 * Subclass of MainActivity that assigns its resources and beans, finds its views and wires their
 * clicks.
 */
public final class MainActivity_ extends MainActivity
    implements HasViews, OnViewChangedListener
{

    private final Map<Class<?>, Object> componentMap = new HashMap<>();
    private final OnViewChangedNotifier viewHolder = new OnViewChangedNotifier();

    public MainActivity_()
    {
    }

    /**
     * Called before super.onCreate. init() is called last, so it sees every field assigned above.
     */
    private void initDependencies(Bundle bundle)
    {
        Resources resources = getResources();
        _prefs = new AppPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _str_signing_in = resources.getString(2131821343);
        _str_not_logged_in = resources.getString(2131821174);
        _str_my_works = resources.getString(2131821153);
        _str_wallet = resources.getString(2131821593);
        _str_profile = resources.getString(2131821262);
        _str_home = resources.getString(2131821069);
        _str_cancel = resources.getString(R.string.cancel);
        _str_from_camera = resources.getString(2131821056);
        _str_from_album = resources.getString(2131821055);
        _str_bill = resources.getString(2131820872);
        _str_recharge = resources.getString(2131821283);
        _left_terms_part_1 = resources.getString(2131821103);
        _left_terms_part_2 = resources.getString(2131821104);
        _left_terms_part_3 = resources.getString(2131821105);
        _user_agreement = resources.getString(2131821584);
        _privacy_policy = resources.getString(2131821259);
        _str_close = resources.getString(R.string.close);
        _err_storage_perm_not_granted = resources.getString(2131821034);
        _err_storage_perm_not_granted_2 = resources.getString(2131821035);
        _use_code = resources.getString(2131821582);
        _msg_input_major_code = resources.getString(2131821140);
        _msg_major_code_applied = resources.getString(2131821142);
        _primaryColor = ContextCompat.getColor(this, 2131099739);
        _helper = ResourceHelper.getInstance(this);
        _client = SingletonEBClient.getInstance(this);
        _imagePicker = org.cocos2dx.lib.CCImagePicker.getInstance(this);
        init();
    }

    @Override
    public void onViewChanged(HasViews viewfinder)
    {
        _drawerLayout = (DrawerLayout)viewfinder.internalFindViewById(2131296468);
        _navBar = (BGATitleBar)viewfinder.internalFindViewById(2131296657);
        _drawerScrollView = (ScrollView)viewfinder.internalFindViewById(2131296469);
        _btnSignIn = (Button)viewfinder.internalFindViewById(2131296835);
        _btnSignOut = (Button)viewfinder.internalFindViewById(2131296836);
        _btnSignUp = (Button)viewfinder.internalFindViewById(2131296837);
        _nameLabel = (TextView)viewfinder.internalFindViewById(2131296655);
        _avatarView = (CircleImageView)viewfinder.internalFindViewById(2131296359);
        _userProtocolLabel = (TextView)viewfinder.internalFindViewById(2131296994);
        _versionLabel = (TextView)viewfinder.internalFindViewById(2131297001);
        View homeTab = viewfinder.internalFindViewById(R.id.home);
        View secondTab = viewfinder.internalFindViewById(2131296662);
        View thirdTab = viewfinder.internalFindViewById(2131297007);
        View fourthTab = viewfinder.internalFindViewById(2131296654);
        View fifthTab = viewfinder.internalFindViewById(2131296725);
        View sixthTab = viewfinder.internalFindViewById(2131296992);
        View localTab = viewfinder.internalFindViewById(R.id.local);
        // Each listener is set only when its view exists in the current layout; absent views are
        // skipped without error.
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
        // All six tabs share onTabClicked, which receives the clicked view so it can tell the tabs
        // apart.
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
        // Runs after all views are found and listeners set, so initUI can use them.
        initUI();
    }

    @Override
    public <T extends View> T internalFindViewById(int i)
    {
        // Lookups go straight to the activity window and find nothing until a content view is set.
        return findViewById(i);
    }

    public void onCreate(Bundle bundle)
    {
        // Swap in this activity's notifier while its dependencies are injected
        OnViewChangedNotifier viewbinder = OnViewChangedNotifier.replaceNotifier(viewHolder);
        initDependencies(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(viewbinder);
        // Set after super.onCreate and after the notifier is restored. The overridden
        // setContentView then triggers view injection.
        setContentView(2131492894);
    }

    /**
     * Every setContentView overload notifies the binder, so views are found and wired again
     * whenever the content is replaced.
     */
    public void setContentView(int i)
    {
        super.setContentView(i);
        viewHolder.notifyViewChanged(this);
    }

    public void setContentView(View view)
    {
        super.setContentView(view);
        viewHolder.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        viewHolder.notifyViewChanged(this);
    }

    /**
     * Passes the call to MainThreadRunner with no delay instead of running it inline, so the
     * parent's showIssueFragment may run after this method returns.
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
     * Same hand-off for the overload that takes its arguments in the opposite order.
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
