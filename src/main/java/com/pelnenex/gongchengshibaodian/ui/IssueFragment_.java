/*
 * Subclass of IssueFragment that fills its resource, preference and singleton fields, and binds
 * its list view through the annotations library's view-change notifier. The builder creates
 * instances with an argument bundle. onCreate injects dependencies while this fragment's own
 * notifier is current, and onCreateView keeps the root view. onViewCreated then fires the notifier
 * so that onViewChanged looks up the list. onDestroyView drops the root and list references, so a
 * later view cycle starts empty.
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
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;

import java.util.HashMap;
import java.util.Map;

public final class IssueFragment_ extends IssueFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Builder whose build returns this subclass, not the bare IssueFragment, with the builder's
     * collected arguments attached.
     */
    public static class IssueFragmentBuilder extends FragmentBuilder<IssueFragmentBuilder, IssueFragment>
    {

        public IssueFragment build()
        {
            IssueFragment_ fragment_ = new IssueFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public IssueFragmentBuilder()
        {
        }
    }


    private final Map<Class<?>, Object> componentMap = new HashMap<>();
    private View rootView;
    private final OnViewChangedNotifier viewHolder = new OnViewChangedNotifier();

    public IssueFragment_()
    {
    }

    /**
     * Runs before super.onCreate, so every injected field is already set when the superclass's
     * onCreate executes. It needs an attached activity, because it reads resources and context
     * through getActivity(). The listener registration is stored in whichever notifier is current,
     * and onCreate arranges for that to be viewHolder.
     */
    private void initDependencies(Bundle savedInstanceState)
    {
        Resources resources = getActivity().getResources();
        _prefs = new AppPrefs(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _str_no_comment = resources.getString(R.string.no_comment);
        _str_all_comments_shown = resources.getString(R.string.all_comments_shown);
        _str_loading_more_comments = resources.getString(R.string.loading_more_comments);
        _str_reply = resources.getString(R.string.reply);
        _str_cancel = resources.getString(R.string.cancel);
        _str_send = resources.getString(R.string.send);
        _str_comment_new = resources.getString(R.string.comment_new);
        _reply_sender_color = ContextCompat.getColor(getActivity(), R.color.reply_sender_color);
        _app = EBApp_.getInstance();
        _helper = ResourceHelper.getInstance(getActivity());
        _client = SingletonEBClient.getInstance(getActivity());
    }

    /**
     * Returns null until onCreateView has stored a root view, and again after onDestroyView clears
     * it.
     */
    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        T view;
        if(rootView == null)
            view = null;
        else
            view = rootView.findViewById(id);
        return view;
    }

    @Override
    public void onViewChanged(HasViews hasViews)
    {
        _listView = (RecyclerView)hasViews.internalFindViewById(R.id.list);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Swap in this fragment's notifier while its dependencies are injected
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewHolder);
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps registrations made later by other components out
        // of this fragment's viewHolder.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * If the superclass supplies no view, this falls back to inflating layout_listview without
     * attaching it to the container.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(rootView == null)
            rootView = inflater.inflate(R.layout.layout_listview, container, false);
        return rootView;
    }

    public void onDestroyView()
    {
        super.onDestroyView();
        rootView = null;
        _listView = null;
    }

    /**
     * Fires after the root view is stored, so the list lookup in onViewChanged runs against a real
     * view.
     */
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        viewHolder.notifyViewChanged(this);
    }
}
