/*
 * Extends ProfileFragment to fill its resource, singleton and view fields before and after the
 * superclass runs. onCreate makes this instance's notifier the current one, registers the fragment
 * with it while loading six strings, the divider drawable and the app, helper and client
 * instances, and then restores the previous notifier after super.onCreate. onCreateView keeps the
 * root view, and onViewCreated fires the notifier so onViewChanged resolves the RecyclerView
 * through internalFindViewById. onDestroyView clears both view references, and the nested builder
 * returns this subclass carrying the supplied arguments.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.EBApp_;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class ProfileFragment_
    extends ProfileFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Set in onCreateView and cleared in onDestroyView; view lookups depend on it being set.
     */
    private View rootView;
    private final OnViewChangedNotifier componentHelper = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> objectsByClass = new HashMap<Class<?> , Object>();

    /**
     * Needs an attached activity, since getActivity() supplies both the resources and the context.
     * It runs before super.onCreate so the superclass already sees filled fields. The registration
     * call attaches this fragment to whichever notifier is current, which onCreate has just made
     * componentHelper.
     */
    private void initInjectedFields(Bundle savedInstanceBundle) {
        Resources resources_ = this.getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _str_username = resources_.getString(R.string.username);
        _str_profession = resources_.getString(R.string.profession);
        _str_college = resources_.getString(R.string.college);
        _str_organization = resources_.getString(R.string.organization);
        _str_mobile = resources_.getString(R.string.mobile);
        _str_reset_pwd = resources_.getString(R.string.reset_pwd);
        _lineDivider = ContextCompat.getDrawable(this.getActivity(), R.drawable.line_divider);
        _app = EBApp_.getInstance();
        _helper = ResourceHelper.getInstance(this.getActivity());
        _client = SingletonEBClient.getInstance(this.getActivity());
    }

    @Override
    public void onViewChanged(HasViews finder) {
        _listView = ((RecyclerView) finder.internalFindViewById(R.id.list));
    }

    @Override
    public<T extends View >T internalFindViewById(int id) {
        // Outside the window from onCreateView to onDestroyView there is no root, so lookups
        // return null instead of failing.
        if (rootView == null) {
            return null;
        } else {
            return ((T) rootView.findViewById(id));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current so it can be put back after
        // super.onCreate. This keeps this fragment's registration out of another component's
        // notifier.
        OnViewChangedNotifier previousActivitiesViewBinder = OnViewChangedNotifier.replaceNotifier(componentHelper);
        initInjectedFields(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousActivitiesViewBinder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass view takes precedence; fragment_profile is inflated only when it returns
        // null, with attachToRoot false because the container adds the view itself.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // The list view is dropped with the root so no destroyed view stays referenced until the
        // next onCreateView.
        _listView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the superclass so the root view exists when onViewChanged looks up the list.
        componentHelper.notifyViewChanged(this);
    }

    public static class ProfileFragmentBuilder
        extends FragmentBuilder<ProfileFragment_.ProfileFragmentBuilder, ProfileFragment>
    {


        @Override
        public ProfileFragment build() {
            // The builder creates the subclass rather than ProfileFragment, so injection and
            // binding still happen; args is the bundle collected through FragmentBuilder.
            ProfileFragment_ fragment_ = new ProfileFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
