/*
 * A subclass that fills BillFragment's annotated fields. onCreate injects the strings, the
 * drawable, the app and the helper and client instances while its own notifier is installed.
 * onViewCreated then resolves _listView from the inflated root. onCreateView falls back to
 * inflating bill_fragment when the parent returns no view. onDestroyView drops the root and the
 * list reference, so late callbacks see null.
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

public final class BillFragment_ extends BillFragment
    implements HasViews, OnViewChangedListener {

  private View rootView;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private final Map<Class<?>, Object> instancesByClass = new HashMap<>();

  private void init_(Bundle savedInstanceState) {
    Resources resources_ = getActivity().getResources();
    // Registers with whichever notifier is current, which is onViewChangedNotifier_ because
    // onCreate swaps it in before calling init_.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    _str_ebc = resources_.getString(R.string.ebc);
    _str_recharge = resources_.getString(R.string.recharge);
    _lineDivider = ContextCompat.getDrawable(getActivity(), R.drawable.line_divider);
    _app = EBApp_.getInstance();
    _helper = ResourceHelper.getInstance(getActivity());
    _client = SingletonEBClient.getInstance(getActivity());
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    _listView = (RecyclerView) hasViews.internalFindViewById(R.id.list);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Before onCreateView or after onDestroyView there is no root, so every lookup returns null.
    if (rootView == null) {
      return null;
    }
    return (T) rootView.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The swap has to cover init_ so registration lands on this fragment's notifier. The previous
    // notifier is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.bill_fragment, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    rootView = null;
        // BillFragment's network callback checks for this null and skips updating a destroyed
        // view.
        _listView = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after super.onViewCreated and triggers onViewChanged, which binds _listView before
    // onActivityCreated uses it.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static class BillFragmentBuilder extends FragmentBuilder<BillFragmentBuilder, BillFragment> {

    @Override
    public BillFragment build() {
      // The builder returns this subclass, so the injected fields are filled when it is used.
      BillFragment_ fragment_ = new BillFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }
  }
}
