/*
 * Subclass of IssuesFragment that injects its strings, divider drawable, application and singleton
 * helpers, and binds the issue list view. onCreate fills the fields while this fragment's notifier
 * is current, and onCreateView keeps the root view. onViewCreated runs the superclass's bus
 * registration first, then fires the notifier so onViewChanged assigns the list. The builder
 * returns instances of this subclass with its argument bundle.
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
import com.pelnenex.gongchengshibaodian.ui.model.AppMemoryCache;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;

import java.util.HashMap;
import java.util.Map;

public final class IssuesFragment_ extends IssuesFragment
    implements HasViews, OnViewChangedListener
{

    public static class IssuesFragmentBuilder extends FragmentBuilder<IssuesFragmentBuilder, IssuesFragment>
    {

        public IssuesFragment build()
        {
            IssuesFragment_ fragment_ = new IssuesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public IssuesFragmentBuilder()
        {
        }
    }


    private final Map<Class<?>, Object> componentMap = new HashMap<>();
    private View rootView;
    private final OnViewChangedNotifier viewHolder = new OnViewChangedNotifier();

    public IssuesFragment_()
    {
    }

    /**
     * Runs before super.onCreate, so the superclass sees every field filled. The listener
     * registration is stored in whichever notifier is current, and onCreate sets that to
     * viewHolder.
     */
    private void initDependencies(Bundle savedInstanceState)
    {
        Resources resources = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _str_free = resources.getString(R.string.free);
        _str_purchased = resources.getString(R.string.purchased);
        _lineDivider = ContextCompat.getDrawable(getActivity(), R.drawable.line_divider);
        _app = EBApp_.getInstance();
        _helper = ResourceHelper.getInstance(getActivity());
        _client = SingletonEBClient.getInstance(getActivity());
        _mc = AppMemoryCache.getInstance(getActivity());
    }

    /**
     * Returns null while no root view is held, that is, before onCreateView or after
     * onDestroyView.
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
        // Assigns the field that IssuesFragment configures in onActivityCreated, which runs after
        // this.
        _issueListView = (RecyclerView)hasViews.internalFindViewById(R.id.issue_list);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Swap in this fragment's notifier while its dependencies are injected
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewHolder);
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps other components' registrations out of viewHolder.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Fallback inflation of fragment_issues, not attached to the container.
        if(rootView == null)
            rootView = inflater.inflate(R.layout.fragment_issues, container, false);
        return rootView;
    }

    public void onDestroyView()
    {
        super.onDestroyView();
        rootView = null;
        // Runs after the superclass has already unregistered from the bus; dropping both
        // references here lets the next view cycle bind fresh ones.
        _issueListView = null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super.onViewCreated, so the list field is set before onActivityCreated
        // configures it.
        viewHolder.notifyViewChanged(this);
    }
}
