/*
 * Subclass that wires SearchActivity's dependencies and views: init_ fills resources, the app,
 * helper and client instances before super.onCreate, and every setContentView variant notifies the
 * listener, whose onViewChanged binds the view fields and the cancel click. The layout is set
 * after super.onCreate, so view fields are null during the base onCreate but assigned before
 * onPostCreate, which uses them.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.EBApp_;
import com.pelnenex.gongchengshibaodian.net.SingletonCCClient;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchActivity_
    extends SearchActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects listeners registered while it is the current notifier, and tells them when a
     * content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> initializerCache = new HashMap<Class<?> , Object>();

    private void init_(Bundle savedInstanceState) {
        // Preferences are created per activity, while the app, helper and clients come from shared
        // instances.
        _prefs = new AppPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _lineDivider = ContextCompat.getDrawable(this, R.drawable.line_divider);
        _primaryColor = ContextCompat.getColor(this, R.color.primary);
        _app = EBApp_.getInstance();
        _helper = ResourceHelper.getInstance(this);
        _client = SingletonEBClient.getInstance(this);
        _ccClient = SingletonCCClient.getInstance(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier makes the registration in init_ land on
        // onViewChangedNotifier_; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_search);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content view change re-runs onViewChanged, so the view fields follow the current
        // layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        _listView = ((RecyclerView) hasViews.internalFindViewById(R.id.list));
        _tagFlow = ((TagFlowLayout) hasViews.internalFindViewById(R.id.flowlayout));
        _keywordText = ((EditText) hasViews.internalFindViewById(R.id.keyword_text));
        _keywordPanel = ((LinearLayout) hasViews.internalFindViewById(R.id.keyword_panel));
        _hotKeywordsLabel = ((TextView) hasViews.internalFindViewById(R.id.hot_keywords_label));
        // The cancel listener is attached only if the layout contains that view; the other fields
        // are assigned even when a lookup returns null.
        View view_cancel = hasViews.internalFindViewById(R.id.cancel);
        if (view_cancel!= null) {
            view_cancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onCancelClicked();
                }

            }
            );
        }
    }

    @Override
    public <T extends View > T internalFindViewById(int id) {
        return findViewById(id);
    }

}
