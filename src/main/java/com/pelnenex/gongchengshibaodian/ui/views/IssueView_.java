/*
 * Extends IssueView and supplies its resources, collaborators and child views. Construction fills
 * the string, drawable and shared-instance fields through init_, the first onFinishInflate
 * inflates view_issue into this view, and the notifier then calls onViewChanged. That method binds
 * the child views, attaches click handlers and finally calls initUI, so initUI sees every bound
 * field. setBuyButtonEnabled and updateUI are rerouted to run on the main thread through
 * UiThreadExecutor.
 */
package com.pelnenex.gongchengshibaodian.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.EBApp_;
import com.pelnenex.gongchengshibaodian.net.SingletonCCClient;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient;
import com.pelnenex.gongchengshibaodian.ui.model.AppMemoryCache;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IssueView_ extends IssueView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards onFinishInflate so the layout is inflated and bound once per instance, even if the
     * callback fires again.
     */
    private boolean loaded_ = false;
    /**
     * Per-instance notifier; it only reaches this view because init_ registers the listener while
     * this notifier is the installed one.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();

    public IssueView_(Context context) {
        super(context);
        init_();
    }

    public IssueView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public IssueView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * Runs from every constructor, so all resource and shared-instance fields are set before
     * inflation or any binding happens.
     */
    private void init_() {
        // Swap in this view's notifier while resolving resources and beans, then restore the previous one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources = getContext().getResources();
        // Registration goes to whichever notifier is currently installed, so it must stay between
        // the two replaceNotifier calls; after the restore it would attach to the previous
        // notifier and onViewChanged would never fire for this view.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _str_free = resources.getString(R.string.free);
        _str_purchased = resources.getString(R.string.purchased);
        _str_read_now = resources.getString(R.string.read_now);
        _str_err_failed_to_get_source = resources.getString(R.string.err_failed_to_get_source);
        _str_title_not_enough_balance = resources.getString(R.string.title_not_enough_balance);
        _str_msg_not_enough_balance = resources.getString(R.string.msg_not_enough_balance);
        _str_recharge = resources.getString(R.string.recharge);
        _str_cancel = resources.getString(R.string.cancel);
        _str_purchase = resources.getString(R.string.purchase);
        _str_title_confirm_buy = resources.getString(R.string.title_confirm_buy);
        _str_msg_confirm_buy_issue = resources.getString(R.string.msg_confirm_buy_issue);
        _str_err_issue_is_in_retrieving = resources.getString(R.string.err_issue_is_in_retrieving);
        _str_app_name = resources.getString(R.string.app_name);
        _eb_tick = ContextCompat.getDrawable(getContext(), R.drawable.eb_tick);
        _app = EBApp_.getInstance();
        _helper = ResourceHelper.getInstance(getContext());
        _client = SingletonEBClient.getInstance(getContext());
        _ccClient = SingletonCCClient.getInstance(getContext());
        _mc = AppMemoryCache.getInstance(getContext());
        // Restoring the saved notifier keeps a view built inside another view's init from leaving
        // its own notifier installed.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        if (!loaded_) {
            loaded_ = true;
            // Inflates with this view as root, so the layout's children are added directly under
            // this LinearLayout before lookup.
            LinearLayout.inflate(getContext(), R.layout.view_issue, this);
            // Triggers onViewChanged synchronously, so every field is bound before the base
            // onFinishInflate below runs.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();

    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when the id is absent from the inflated layout; onViewChanged relies on
        // that to skip missing buttons.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup may yield null if the layout lacks that id; only the views that get
        // listeners are null-checked below.
        _coverView = (ImageView) hasViews.internalFindViewById(R.id.cover);
        _downloadTimesText = (TextView) hasViews.internalFindViewById(R.id.downloadTimes);
        _titleText = (TextView) hasViews.internalFindViewById(R.id.title);
        _authorText = (TextView) hasViews.internalFindViewById(R.id.author);
        _priceButton = (Button) hasViews.internalFindViewById(R.id.price);
        _coverContainer = (CardView) hasViews.internalFindViewById(R.id.cover_container);
        _progressBar = (ProgressBar) hasViews.internalFindViewById(R.id.progress_bar);
        _descWeb = (WebView) hasViews.internalFindViewById(R.id.desc_web);
        _trialButton = (Button) hasViews.internalFindViewById(R.id.trail);
        _buyButton = (Button) hasViews.internalFindViewById(R.id.buy);
        _centerBuyButton = (Button) hasViews.internalFindViewById(R.id.centered_buy);
        _jdButton = (ImageButton) hasViews.internalFindViewById(R.id.jd);
        _tmallButton = (ImageButton) hasViews.internalFindViewById(R.id.tmall);
        _amazonButton = (ImageButton) hasViews.internalFindViewById(R.id.amazon);
        // Share and comment views are kept only locally because their sole use is the click wiring
        // below.
        View view_share = hasViews.internalFindViewById(R.id.share);
        View view_comment = hasViews.internalFindViewById(R.id.comment);

        if (null != view_share) {
            view_share.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareClicked();
                }
            });
        }

        // Both the regular and the centered buy buttons route to the same onBuyClicked handler, so
        // a layout can use either.
        if (null != _buyButton) {
            _buyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyClicked();
                }
            });
        }

        if (null != _centerBuyButton) {
            _centerBuyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyClicked();
                }
            });
        }

        if (null != _trialButton) {
            _trialButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTrialClicked();
                }
            });
        }

        if (null != _jdButton) {
            _jdButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onJDClicked();
                }
            });
        }

        if (null != _tmallButton) {
            _tmallButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTMallClicked();
                }
            });
        }

        if (null != _amazonButton) {
            _amazonButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAmazonClicked();
                }
            });
        }


        if (null != view_comment) {
            view_comment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCommentClicked();
                }
            });
        }
        // Called last so initUI can use every view field and listener bound above.
        initUI();
    }


    @Override
    void setBuyButtonEnabled(final boolean enabled) {
        // The task is posted to the main-thread executor with no delay and no cancellation id, so
        // callers on any thread return without waiting for the change to apply.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Qualified super is required; calling setBuyButtonEnabled directly would re-enter
                // this override and post again endlessly.
                IssueView_.super.setBuyButtonEnabled(enabled);
            }
        }, 0);
    }

    @Override
    public void updateUI() {
        // Same main-thread posting as setBuyButtonEnabled, so updateUI can be called from
        // background work such as network callbacks.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Invokes the base implementation to avoid re-entering this override.
                IssueView_.super.updateUI();
            }
        }, 0);
    }
}
