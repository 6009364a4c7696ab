/*
 * Subclass of RechargeFragment that fills the parent's fields before the parent's onCreate runs:
 * resource strings, the divider and pile drawables, and the app, helper and client singletons,
 * each looked up through the hosting activity. It inflates fragment_recharge when the parent
 * returns no view. Once onViewCreated fires, the notifier calls onViewChanged, which looks up the
 * list view inside that root. onDestroyView drops both the root and the list reference, so lookups
 * return null until a new view is created.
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
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;

import java.util.HashMap;
import java.util.Map;

public final class RechargeFragment_ extends RechargeFragment
    implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> instanceCache = new HashMap<Class<?>, Object>();

    private View rootView;

    /**
     * Every lookup goes through getActivity(), so this must run while the fragment is attached.
     * onCreate calls it before super.onCreate so the parent sees filled fields.
     */
    private void initFields(Bundle savedInstanceState) {
        Resources resources_ = this.getActivity().getResources();
        // Registers with whichever notifier is current. onCreate has swapped in this fragment's
        // own notifier first, so the later notifyViewChanged reaches this listener.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _str_wechat_pay = resources_.getString(R.string.wechat_pay);
        _str_alipay = resources_.getString(R.string.alipay);
        _str_cancel = resources_.getString(R.string.cancel);
        _str_close = resources_.getString(R.string.close);
        _str_ebc = resources_.getString(R.string.ebc);
        _str_warning = resources_.getString(R.string.warning);
        _str_msg_wechat_not_install = resources_.getString(R.string.msg_wechat_not_install);
        _str_msg_payment_success = resources_.getString(R.string.msg_payment_success);
        _str_msg_iap_failed = resources_.getString(R.string.msg_iap_failed);
        _str_msg_payment_pending = resources_.getString(R.string.msg_payment_pending);
        _lineDivider = ContextCompat.getDrawable(this.getActivity(), R.drawable.line_divider);
        _eb_pile_1 = ContextCompat.getDrawable(this.getActivity(), R.drawable.eb_pile_1);
        _eb_pile_2 = ContextCompat.getDrawable(this.getActivity(), R.drawable.eb_pile_2);
        _eb_pile_3 = ContextCompat.getDrawable(this.getActivity(), R.drawable.eb_pile_3);
        _eb_pile_4 = ContextCompat.getDrawable(this.getActivity(), R.drawable.eb_pile_4);
        _app = EBApp_.getInstance();
        _helper = ResourceHelper.getInstance(this.getActivity());
        _client = SingletonEBClient.getInstance(this.getActivity());
    }

    @Override
    public void onViewChanged(HasViews presenter) {
        _listView = presenter.internalFindViewById(R.id.listView);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView, or after onDestroyView, there is no root, so any lookup yields null
        // instead of throwing.
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current only during field setup and the parent's
        // onCreate. The previous one is then put back so other components keep their own.
        OnViewChangedNotifier previousInjectionHelper = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        initFields(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjectionHelper);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A view returned by the parent wins. The layout is inflated, with attachToRoot false,
        // only when the parent returns null, which leaves attaching to the container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recharge, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both fields stops later code from touching a destroyed view hierarchy.
        rootView = null;
        _listView = null;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after the parent's onViewCreated, so _listView is still unset inside that
        // parent call. This notify is what fills it.
        injectionHelper.notifyViewChanged(this);
    }

    public static class RechargeFragmentBuilder extends FragmentBuilder<RechargeFragmentBuilder, RechargeFragment> {

        /**
         * Returns this subclass rather than RechargeFragment itself, so the injected fields get
         * set. args carries whatever was put on the builder.
         */
        public RechargeFragment build() {
            RechargeFragment_ fragment_ = new RechargeFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
