/*
 * Subclass that fills `NewsFragment`'s injected fields and its two list views. `onCreate` installs
 * this instance's notifier around `initFields`, which registers the fragment as a view listener
 * and loads strings, a divider, a color, preferences, the app, the helper and the client.
 * `onCreateView` inflates `fragment_news` when the superclass returns no view. `onViewCreated`
 * fires the notifier, so `onViewChanged` can look up the notification and interaction lists.
 * `onDestroyView` clears those references again. `FragmentBuilder_` creates instances with its
 * arguments.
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
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class NewsFragment_
    extends NewsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier contextHolder = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> componentCache = new HashMap<Class<?> , Object> ();
    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in `initFields` attaches to the current notifier, so it must happen while
        // this instance's notifier is installed; the previous one is restored afterwards.
        OnViewChangedNotifier previousContext = OnViewChangedNotifier.replaceNotifier(contextHolder);
        this.initFields(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_news, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        // Both list references are cleared with the view, so code that runs later can test them
        // for null.
        _notiListView = null;
        _interListView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contextHolder.notifyViewChanged(this);
    }

    /**
     * Called from `onCreate` when the fragment is attached, so `getActivity()` resolves for
     * resources, colors and singletons.
     */
    private void initFields(Bundle savedInstanceState) {
        final Resources resources = getActivity().getResources();
        _prefs = new AppPrefs(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _str_reply = resources.getString(R.string.reply);
        _str_cancel = resources.getString(R.string.cancel);
        _str_send = resources.getString(R.string.send);
        _str_comment_new = resources.getString(R.string.comment_new);
        _str_remove_from_interaction = resources.getString(R.string.remove_from_interaction);
        _lineDivider = ContextCompat.getDrawable(getActivity(), R.drawable.line_divider);
        _reply_sender_color = ContextCompat.getColor(getActivity(), R.color.reply_sender_color);
        _app = EBApp_.getInstance();
        _helper = ResourceHelper.getInstance(getActivity());
        _client = SingletonEBClient.getInstance(getActivity());
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null when no view exists, before creation or after destruction.
        if (contentView == null) {
            return null;
        }
        return contentView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both lists are looked up in the same content view, each by its own id.
        this._notiListView = ((RecyclerView) hasViews.internalFindViewById(R.id.notification_list_view));
        this._interListView = ((RecyclerView) hasViews.internalFindViewById(R.id.interaction_list_view));
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<NewsFragment_.FragmentBuilder_, NewsFragment>
    {


        public NewsFragment build() {
            NewsFragment_ fragment_ = new NewsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
