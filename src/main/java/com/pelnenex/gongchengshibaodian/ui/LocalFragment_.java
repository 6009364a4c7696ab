/*
 * Fills the fields LocalFragment declares with AndroidAnnotations annotations. init_ sets
 * preferences, strings, the app and the helper during onCreate, before the superclass's onCreate
 * runs. After onViewCreated the view notifier calls onViewChanged, which looks up the
 * RecyclerView, so _listView is set before LocalFragment's onActivityCreated and
 * onViewStateRestored use it. onDestroyView clears the view references again.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenex.gongchengshibaodian.EBApp_;
import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;

import java.util.HashMap;
import java.util.Map;

public final class LocalFragment_ extends LocalFragment implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {
    /**
     * Builds this subclass rather than LocalFragment itself, so the annotated fields get filled;
     * args are those set on the builder.
     */
    public static class FragmentBuilder extends org.androidannotations.api.builder.FragmentBuilder<FragmentBuilder, LocalFragment> {
        @Override
        public LocalFragment build() {
            LocalFragment_ fragment_ = new LocalFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

    private View rootView;

    private final org.androidannotations.api.view.OnViewChangedNotifier viewNotifier = new org.androidannotations.api.view.OnViewChangedNotifier();

    private final Map<Class<?>, Object> componentCache = new HashMap<Class<?>, Object>();

    /**
     * Needs an attached activity; the listener registration goes to whichever notifier is current,
     * which onCreate has set to viewNotifier.
     */
    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getActivity().getResources();
        this._prefs = new AppPrefs(getActivity());
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        this._str_recent_read = resources_.getString(R.string.recent_read);
        this._str_my_library = resources_.getString(R.string.my_library);
        this._str_empty_recent_read = resources_.getString(R.string.empty_recent_read);
        this._str_empty_my_library = resources_.getString(R.string.empty_my_library);
        this._app = EBApp_.getInstance();
        this._helper = ResourceHelper.getInstance(getActivity());
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView, every lookup returns null.
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shared current notifier is swapped to this fragment's own for the span of init_,
        // then restored.
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(this.viewNotifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // LocalFragment does not override onCreateView, so Fragment's default null leads to
        // inflating fragment_local here.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_local, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // The list reference is dropped with the view; onViewChanged sets it again for the next
        // view.
        this._listView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        this._listView = ((RecyclerView) hasViews.internalFindViewById(R.id.list));
    }
}
