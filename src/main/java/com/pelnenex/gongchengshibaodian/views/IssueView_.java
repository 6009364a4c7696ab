/*
 * Builds an issue view on top of IssueView. Each constructor loads strings, a drawable, the app
 * instance, a helper and an API client into superclass fields. On the first onFinishInflate the
 * view inflates the issue_view layout into itself and notifies its own notifier. The notifier then
 * calls onViewChanged, which looks up the child views by id and routes their clicks to the
 * superclass handlers. The child view fields stay unset until that first onFinishInflate has run.
 */
package com.pelnenex.gongchengshibaodian.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenex.gongchengshibaodian.EBApp_;
import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.net.ApiClient;
import com.pelnenex.gongchengshibaodian.utils.ContextHelper;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IssueView_
    extends IssueView
    implements HasViews, OnViewChangedListener
{

    /**
     * Starts false and flips on the first onFinishInflate, so a repeated call does not inflate the
     * layout a second time.
     */
    private boolean hasInflated = false;
    /**
     * One notifier per view instance, so notifyViewChanged reaches only the listener that init
     * registered for this view.
     */
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    public IssueView_(Context context) {
        super(context);
        init();
    }

    public IssueView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IssueView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public IssueView_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // replaceNotifier installs this view's notifier as the current one and returns the prior
        // one. As a result, the registration at the next step lands on viewNotifier rather than on
        // a notifier that an enclosing component may have installed.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        Resources resources_ = this.getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _str_free = resources_.getString(R.string.free);
        _str_purchased = resources_.getString(R.string.purchased);
        _str_read_now = resources_.getString(R.string.read_now);
        _str_err_failed_to_get_source = resources_.getString(R.string.err_failed_to_get_source);
        _str_title_not_enough_balance = resources_.getString(R.string.title_not_enough_balance);
        _str_msg_not_enough_balance = resources_.getString(R.string.msg_not_enough_balance);
        _str_recharge = resources_.getString(R.string.recharge);
        _str_cancel = resources_.getString(R.string.cancel);
        _str_purchase = resources_.getString(R.string.purchase);
        _str_title_confirm_buy = resources_.getString(R.string.title_confirm_buy);
        _str_msg_confirm_buy_issue = resources_.getString(R.string.msg_confirm_buy_issue);
        _str_err_issue_is_in_retrieving = resources_.getString(R.string.err_issue_is_in_retrieving);
        _str_app_name = resources_.getString(R.string.app_name);
        // ContextCompat.getDrawable resolves the drawable against the view's context in a way that
        // works across platform versions.
        _eb_tick = ContextCompat.getDrawable(getContext(), R.drawable.eb_tick);
        _app = EBApp_.getInstance();
        _helper = ContextHelper.get(getContext());
        _client = ApiClient.create(getContext());
        // Restores the prior notifier, so an enclosing component that is still being built keeps
        // registering listeners on its own notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A wrong T fails with a ClassCastException where the caller
        // assigns the result, not here.
        return ((T) findViewById(id));
    }

    @Override
    public void onFinishInflate() {
        if (!hasInflated) {
            hasInflated = true;
            // Passing this as the root attaches the layout's children directly to this view, so
            // findViewById on this view can find them.
            inflate(getContext(), R.layout.issue_view, this);
            // Must follow inflation; onViewChanged looks children up by id and would get nothing
            // before this.
            viewNotifier.notifyViewChanged(((HasViews) this));
        }
        // The superclass hook runs on every call, after the fields are bound on the first call.
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null when the layout lacks an id, and casting null succeeds, so any
        // of these fields can end up null.
        _coverView = ((ImageView) hasViews.internalFindViewById(R.id.cover));
        _downloadTimesText = ((TextView) hasViews.internalFindViewById(R.id.download_times));
        _titleText = ((TextView) hasViews.internalFindViewById(R.id.title));
        _authorText = ((TextView) hasViews.internalFindViewById(R.id.author));
        _priceButton = ((Button) hasViews.internalFindViewById(R.id.price));
        _coverContainer = ((CardView) hasViews.internalFindViewById(R.id.cover_container));
        _progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.download_progress));
        _descText = ((TextView) hasViews.internalFindViewById(R.id.desc));
        _trialButton = ((Button) hasViews.internalFindViewById(R.id.trial));
        _buyButton = ((Button) hasViews.internalFindViewById(R.id.buy));
        _centerBuyButton = ((Button) hasViews.internalFindViewById(R.id.center_buy));
        _jdButton = ((ImageButton) hasViews.internalFindViewById(R.id.jd));
        _tmallButton = ((ImageButton) hasViews.internalFindViewById(R.id.tmall));
        _amazonButton = ((ImageButton) hasViews.internalFindViewById(R.id.amazon));
        // Share and comment are used only to attach listeners, so they stay local instead of being
        // stored in fields.
        View share = hasViews.internalFindViewById(R.id.share);
        View comment = hasViews.internalFindViewById(R.id.comment);
        // Each null check lets a layout without that id skip its listener instead of throwing a
        // NullPointerException.
        if (share!= null) {
            share.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // IssueView_.this names the enclosing view; a plain this would refer to the
                    // anonymous listener.
                    IssueView_.this.onShareClicked();
                }

            });
        }
        if (_buyButton!= null) {
            _buyButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    IssueView_.this.onBuyClicked();
                }

            });
        }
        if (_centerBuyButton!= null) {
            // The centre buy button shares onBuyClicked with the buy button, so both start the
            // same purchase flow.
            _centerBuyButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    IssueView_.this.onBuyClicked();
                }

            });
        }
        if (_trialButton!= null) {
            _trialButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    IssueView_.this.onTrialClicked();
                }

            });
        }
        if (_jdButton!= null) {
            _jdButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    IssueView_.this.onJDClicked();
                }

            });
        }
        if (_tmallButton!= null) {
            _tmallButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    IssueView_.this.onTMallClicked();
                }

            });
        }
        if (_amazonButton!= null) {
            _amazonButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    IssueView_.this.onAmazonClicked();
                }

            });
        }
        // This is the last listener; after onViewChanged returns, onFinishInflate goes on to call
        // the superclass hook.
        if (comment!= null) {
            comment.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    IssueView_.this.onCommentClicked();
                }

            });
        }
    }

}
