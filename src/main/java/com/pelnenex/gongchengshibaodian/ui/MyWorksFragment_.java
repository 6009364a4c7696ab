/*
 * Subclass that fills `MyWorksFragment`'s injected fields and list view. `onCreate` makes this
 * instance's notifier current while `initFields` registers it as a view listener, then restores
 * the previous notifier. `onCreateView` inflates `fragment_my_works` when the superclass gives no
 * view. `onViewCreated` fires the notifier, and through that `onViewChanged` looks up `list_view`.
 * `onDestroyView` clears the view references, so pending callbacks in `MyWorksFragment` see
 * `_listView` as null. `FragmentBuilder_` builds instances carrying its arguments.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.EBApp_;
import com.pelnenex.gongchengshibaodian.net.SingletonCCClient;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class MyWorksFragment_
    extends MyWorksFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier contextHolder = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> componentCache = new HashMap<Class<?> , Object> ();
    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // `registerOnViewChangedListener` in `initFields` attaches to whichever notifier is
        // current, so the swap must wrap that call.
        OnViewChangedNotifier previousContext = OnViewChangedNotifier.replaceNotifier(contextHolder);
        this.initFields(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_my_works, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        // Nulling `_listView` is what the async stats callback tests before touching the list.
        _listView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contextHolder.notifyViewChanged(this);
    }

    private void initFields(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs from `onCreate`, once the fragment is attached, so `getActivity()` is available for
        // resources and singletons.
        _lineDivider = ContextCompat.getDrawable(getActivity(), R.drawable.line_divider);
        _app = EBApp_.getInstance();
        _helper = ResourceHelper.getInstance(getActivity());
        _client = SingletonEBClient.getInstance(getActivity());
        _ccClient = SingletonCCClient.getInstance(getActivity());
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before a view is created or after it is destroyed.
        if (contentView == null) {
            return null;
        }
        return contentView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this._listView = ((RecyclerView) hasViews.internalFindViewById(R.id.list_view));
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<MyWorksFragment_.FragmentBuilder_, MyWorksFragment>
    {


        public MyWorksFragment build() {
            MyWorksFragment_ fragment_ = new MyWorksFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
