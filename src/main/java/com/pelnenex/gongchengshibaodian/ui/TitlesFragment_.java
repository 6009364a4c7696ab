/*
 * Subclass of TitlesFragment that fills its injected fields and its view reference. onCreate
 * installs this fragment's own notifier while init_ registers the fragment with it and sets _app
 * and _helper. onCreateView inflates fragment_titles when the parent returns no view, and
 * onViewCreated then notifies the listener so onViewChanged finds the GridLayout through
 * internalFindViewById. onDestroyView drops both the cached content view and _layout, and the
 * nested builder creates instances carrying the builder's arguments.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.EBApp_;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class TitlesFragment_
  extends TitlesFragment
  implements HasViews, OnViewChangedListener
{
  private View contentView_;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beansByType = new HashMap<>();

  private void init_(Bundle savedInstanceState)
  {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    this._app = EBApp_.getInstance();
    this._helper = ResourceHelper.getInstance(getActivity());
  }

  @Override
  public void onViewChanged(HasViews hasViews)
  {
    this._layout = (GridLayout) hasViews.internalFindViewById(R.id.layout);
  }

  @Override
  public <T extends View> T internalFindViewById(int id)
  {
    // Returns null before onCreateView has run and again after onDestroyView, so a lookup made
    // then leaves the field null.
    View view = this.contentView_;
    if (view == null)
      return null;
    return view.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The notifier is swapped in before init_ so the static registration attaches this fragment to
    // its own notifier. The previous notifier is restored after super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // A non-null view from the parent is kept; otherwise fragment_titles is inflated without
    // attaching, because the fragment manager adds the returned view to container itself.
    this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (this.contentView_ == null)
      this.contentView_ = inflater.inflate(R.layout.fragment_titles, container, false);
    return this.contentView_;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Clearing these after super lets the old view hierarchy be released; _layout is looked up
    // again on the next onViewChanged.
    this.contentView_ = null;
    this._layout = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Runs after the parent's onViewCreated, when contentView_ is already set, so onViewChanged
    // can resolve R.id.layout.
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static class TitlesFragmentBuilder extends FragmentBuilder<TitlesFragmentBuilder, TitlesFragment>
  {
    public TitlesFragment build()
    {
      // The builder returns this subclass so the setup above runs, and the arguments it collected
      // become the fragment's arguments.
      TitlesFragment_ fragment_ = new TitlesFragment_();
      fragment_.setArguments(this.args);
      return fragment_;
    }
  }
}
