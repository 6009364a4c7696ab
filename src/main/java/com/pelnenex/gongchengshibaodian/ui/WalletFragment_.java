/*
 * Subclass of WalletFragment that supplies every annotated dependency. init_, run from onCreate,
 * creates the preferences, reads the strings and drawables, obtains the helper and client
 * singletons, and registers the fragment for view notifications. After onCreateView inflates
 * fragment_wallet when the parent returns no view, onViewCreated triggers onViewChanged, which
 * binds the list, balance text and avatar and then calls initUI. onDestroyView clears the cached
 * views, and the builder produces instances carrying the collected arguments.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient_;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class WalletFragment_
  extends WalletFragment
  implements HasViews, OnViewChangedListener
{
  private View contentView_;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beansByType = new HashMap<>();

  private void init_(Bundle savedInstanceState)
  {
    // getActivity() is non-null here because a fragment is attached before onCreate runs.
    Resources resources = getActivity().getResources();
    this._prefs = new AppPrefs(getActivity());
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    this._str_bill = resources.getString(R.string.bill);
    this._str_recharge = resources.getString(R.string.recharge);
    this._lineDivider = ContextCompat.getDrawable(getActivity(), R.drawable.line_divider);
    this._eb_recharge = ContextCompat.getDrawable(getActivity(), R.drawable.ic_recharge);
    this._eb_bill = ContextCompat.getDrawable(getActivity(), R.drawable.ic_bill);
    this._helper = ResourceHelper.getInstance(getActivity());
    this._client = SingletonEBClient_.getInstance_(getActivity());
  }

  @Override
  public void onViewChanged(HasViews hasViews)
  {
    this._opListView = (RecyclerView) hasViews.internalFindViewById(R.id.op_list);
    this._balanceText = (TextView) hasViews.internalFindViewById(R.id.balance);
    this._avatarView = (CircleImageView) hasViews.internalFindViewById(R.id.avatar);
    // initUI is called only after all three views are set, since it configures _opListView and
    // updateUI writes to _balanceText and _avatarView; it runs again each time the view is
    // recreated.
    initUI();
  }

  @Override
  public <T extends View> T internalFindViewById(int id)
  {
    // Null before onCreateView and after onDestroyView, so lookups made then return null.
    View view = this.contentView_;
    if (view == null)
      return null;
    return view.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Swapping the notifier in around init_ makes the static registration attach to this
    // fragment's own notifier; the previous notifier is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (this.contentView_ == null)
      this.contentView_ = inflater.inflate(R.layout.fragment_wallet, container, false);
    return this.contentView_;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    this.contentView_ = null;
    // Nulling after super.onDestroyView means the parent's EventBus unregister runs while the
    // views are still set.
    this._opListView = null;
    this._balanceText = null;
    this._avatarView = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Fires onViewChanged only after the parent's onViewCreated, when contentView_ can already
    // answer lookups.
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static class WalletFragmentBuilder extends FragmentBuilder<WalletFragmentBuilder, WalletFragment>
  {
    public WalletFragment build()
    {
      WalletFragment_ fragment_ = new WalletFragment_();
      fragment_.setArguments(this.args);
      return fragment_;
    }
  }
}
