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

/**
 * Subclass of TitlesFragment that fills its fields and views. Create it through
 * TitlesFragmentBuilder so this subclass is the one used.
 */
public final class TitlesFragment_
  extends TitlesFragment
  implements HasViews, OnViewChangedListener
{
  private View contentView_;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beansByType = new HashMap<>();

  private void init_(Bundle paramBundle)
  {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    this._app = EBApp_.getInstance();
    this._helper = ResourceHelper.getInstance(getActivity());
  }

  @Override
  public void onViewChanged(HasViews paramHasViews)
  {
    this._layout = (GridLayout) paramHasViews.internalFindViewById(R.id.layout);
  }

  @Override
  public <T extends View> T internalFindViewById(int paramInt)
  {
    View localView = this.contentView_;
    // Returns null before onCreateView and after onDestroyView.
    if (localView == null)
      return null;
    return localView.findViewById(paramInt);
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    // Swap in this fragment's notifier while init_ and super.onCreate run, so listeners registered
    // then attach here. The previous notifier is restored afterwards.
    OnViewChangedNotifier localOnViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    init_(paramBundle);
    super.onCreate(paramBundle);
    OnViewChangedNotifier.replaceNotifier(localOnViewChangedNotifier);
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    this.contentView_ = super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    // Falls back to inflating the layout itself when the parent returns no view.
    if (this.contentView_ == null)
      this.contentView_ = paramLayoutInflater.inflate(R.layout.fragment_titles, paramViewGroup, false);
    return this.contentView_;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    this.contentView_ = null;
    // Drop view references so a destroyed view is not held until the next onCreateView.
    this._layout = null;
  }

  @Override
  public void onViewCreated(View paramView, Bundle paramBundle)
  {
    super.onViewCreated(paramView, paramBundle);
    // Views exist only after onCreateView, so view lookups in onViewChanged are triggered from
    // here.
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static class TitlesFragmentBuilder extends FragmentBuilder<TitlesFragmentBuilder, TitlesFragment>
  {
    public TitlesFragment build()
    {
      TitlesFragment_ localTitlesFragment_ = new TitlesFragment_();
      localTitlesFragment_.setArguments(this.args);
      return localTitlesFragment_;
    }
  }
}
