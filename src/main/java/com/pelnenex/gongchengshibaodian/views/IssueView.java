/*
 * Shows one issue's cover, title, author, price and description, and runs the buy, download and
 * open-in-reader flow for it. setIssueId loads the issue data and starts an async lookup of the
 * kiosk issue; once found, _issueObserver follows its download state, moves the progress bar and
 * opens the reader when a requested source becomes readable. Button clicks set _userRequestOpen
 * and call tryOpen, which opens, downloads or asks to buy. A paid purchase goes to the server
 * first, then to the issue manager's buy and download. Attach and detach register and remove the
 * observer and the local broadcast receivers, and detach cancels running downloads.
 */
package com.pelnenex.gongchengshibaodian.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.utils.observer.AFIObserver;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.model.OwnedIssue;
import com.pelnenex.gongchengshibaodian.model.User;
import com.pelnenex.gongchengshibaodian.net.BaseNetCallback;
import com.pelnenex.gongchengshibaodian.net.Client;
import com.pelnenex.gongchengshibaodian.net.model.BaseResponse;
import com.pelnenex.gongchengshibaodian.net.model.BuyIssueResponse;
import com.pelnenex.gongchengshibaodian.reader.ReaderContextHolder;
import com.pelnenex.gongchengshibaodian.ui.RechargeActivity_;
import com.pelnenex.gongchengshibaodian.ui.SignInActivity_;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;

/**
 * Also acts as the Html.ImageGetter for the HTML description, so doSetIssue passes this view to
 * Html.fromHtml.
 */
@EViewGroup(R.layout.issue_view)
public class IssueView extends LinearLayout implements Html.ImageGetter {

  @Bean
  Client _client;
  @App
  EBApp _app;
  @Bean
  Helper _helper;

  @ViewById(R.id.cover)
  ImageView _coverView;

  @ViewById(R.id.cover_container)
  CardView _coverContainer;
  @ViewById(R.id.title)
  TextView _titleText;
  @ViewById(R.id.author)
  TextView _authorText;
  @ViewById(R.id.download_times)
  TextView _downloadTimesText;
  @ViewById(R.id.desc)
  TextView _descText;

  @ViewById(R.id.price)
  Button _priceButton;
  @ViewById(R.id.buy)
  Button _buyButton;
  @ViewById(R.id.trial)
  Button _trialButton;

  @ViewById(R.id.center_buy)
  Button _centerBuyButton;

  @ViewById(R.id.download_progress)
  ProgressBar _progressBar;

  @ViewById(R.id.jd)
  ImageButton _jdButton;

  @ViewById(R.id.tmall)
  ImageButton _tmallButton;

  @ViewById(R.id.amazon)
  ImageButton _amazonButton;

  @DrawableRes(R.drawable.eb_tick)
  Drawable _eb_tick;

  @StringRes(R.string.purchased)
  String _str_purchased;

  @StringRes(R.string.title_not_enough_balance)
  String _str_title_not_enough_balance;

  @StringRes(R.string.msg_not_enough_balance)
  String _str_msg_not_enough_balance;

  @StringRes(R.string.title_confirm_buy)
  String _str_title_confirm_buy;

  @StringRes(R.string.msg_confirm_buy_issue)
  String _str_msg_confirm_buy_issue;

  @StringRes(R.string.free)
  String _str_free;

  @StringRes(R.string.read_now)
  String _str_read_now;

  @StringRes(R.string.cancel)
  String _str_cancel;

  @StringRes(R.string.recharge)
  String _str_recharge;

  @StringRes(R.string.purchase)
  String _str_purchase;

  @StringRes(R.string.err_failed_to_get_source)
  String _str_err_failed_to_get_source;

  @StringRes(R.string.err_issue_is_in_retrieving)
  String _str_err_issue_is_in_retrieving;

  @StringRes(R.string.app_name)
  String _str_app_name;

  /**
   * Key for ownership lookups, the buy request, the share URL and the purchase broadcast.
   */
  private String _issueId;
  /**
   * Issue data from the kiosk controller; null until found, in which case doSetIssue waits for the
   * second retrieval callback.
   */
  private Issue _issue;
  /**
   * Kiosk issue holding the sources and observers; null until a retrieval callback succeeds, and
   * tryOpen shows an error while it is null.
   */
  private IssueKiosk _kkIssue;
  /**
   * Filled lazily by getSource and getPreviewSource; once non-null they are not looked up again.
   */
  private SourceKiosk _bestSource, _previewSource;

  /**
   * Set by the buy and trial clicks and cleared when the reader opens, so the observer can open
   * the reader later, once a download makes the source readable.
   */
  private boolean _userRequestOpen = false;

  /**
   * Set only by onTrialClicked; picks the preview source instead of the content source in tryOpen
   * and the observer.
   */
  private boolean _previewMode = false;

  public IssueView(Context context) {
    super(context);
  }

  public IssueView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public IssueView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public IssueView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Registered in onAttachedToWindow; a change in online state re-runs updateUI so the price and
   * button labels follow the login state.
   */
  private BroadcastReceiver _onOnlineStateChanged = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateUI();
    }
  };

  /**
   * Stops a second reader from opening: set true whenever read is called, and reset only by the
   * reader-closed broadcast.
   */
  private boolean _readerOpened;
  private BroadcastReceiver _onReaderClosed = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      _readerOpened = false;
    }
  };

  /**
   * Records whether _issueObserver is on _kkIssue, so attach and detach neither add it twice nor
   * remove it when absent.
   */
  boolean _observerInstalled = false;
  AFIObserver<IssueKiosk> _issueObserver = new AFIObserver<IssueKiosk>() {
    @Override
    public void updateModel(IssueKiosk data) {
      onKioskUpdated(data);
    }

    public void onKioskUpdated(IssueKiosk issue) {
      // Uses the same source choice as tryOpen, so progress and auto-open follow the source the
      // user asked for.
      SourceKiosk source = _previewMode ? getPreviewSource() : getSource();
      if (source != null) {
        // Buy and trial stay disabled while the source downloads, so repeated taps don't start
        // another download.
        setBuyButtonEnabled(!source.isDownloading());

        // open the reader once the requested source has become readable
        if (source.isReadable() && !_readerOpened && _userRequestOpen) {
          // The flags change before read is called, so further updates from the same download
          // don't open the reader again.
          _readerOpened = true;
          _userRequestOpen = false;
          setBuyButtonEnabled(true);
          _app.getIssueManager().read((Activity) getContext(), _kkIssue, source.getId(), null);
        }

        // The bar shows only mid-download: for example, first part at 40 and global at 15 gives
        // primary 15 and secondary 40; at global 100, or once downloaded, it hides.
        if (!source.isDownloaded() && source.getFirstPartDownloadProgress() > 0 && source.isDownloading() && source.getGlobalDownloadProgress() < 100) {
          _progressBar.setVisibility(VISIBLE);
          _progressBar.setProgress(source.getGlobalDownloadProgress());
          _progressBar.setSecondaryProgress(source.getFirstPartDownloadProgress());
        } else {
          _progressBar.setVisibility(INVISIBLE);
        }
      }
    }
  };

  // resolves inline "data:...;base64,..." images of the HTML description
  @Override
  public Drawable getDrawable(String source) {
    // A data URI such as "data:image/png;base64,AAAA" splits into exactly two parts; any other
    // count, or a prefix other than "data:", returns null and no image is drawn.
    String[] data = source.split(",");
    if (data.length == 2 && data[0].startsWith("data:")) {

      // Default used when the header names no encoding, for example plain "data:image/png".
      String encoding = "base64";

      // After the 5-character "data:" prefix is cut, "image/png;base64" gives 2 parts (encoding
      // t[1]) and "image/png;charset=x;base64" gives 3 (encoding t[2]).
      String[] t = data[0].substring(5).split(";");
      if (t.length == 3) {
        encoding = t[2];
      } else if (t.length == 2) {
        encoding = t[1];
      }
      if ("base64".equalsIgnoreCase(encoding)) {
        byte[] bytes = Base64.decode(data[1], Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Treats the bitmap's intrinsic size as dp: at density 2.0 an intrinsic width of 100 gives
        // bounds 200 px wide.
        drawable.setBounds(0,
                0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        drawable.getIntrinsicWidth(), metrics),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        drawable.getIntrinsicHeight(), metrics)
        );
        return drawable;
      }
    }
    return null;
  }

  /**
   * Handles the server reply to buyIssue; on success it updates the local balance and ownership
   * before asking the issue manager to buy and download the content.
   */
  private class BuyIssueCallback extends BaseNetCallback {

    protected void onBuyIssueResponse(BuyIssueResponse result) {
      // A positive errCode means the server refused; zero or negative counts as success.
      if (result.errCode > 0) {
        Log.e("EngineerBible", "error when buy issue: " + result.errMsg);
        _helper.showErrorMessage(IssueView.this, result.errMsg);
      } else {
        // Saves the remaining coin balance from the server, which later promptBuy calls compare
        // against the price.
        User user = User.me();
        user.setCoin(result.coin);
        user.save();

        // A local ownership record makes updateUI and tryOpen treat the issue as owned from now
        // on.
        OwnedIssue.findOrCreate(_issueId);

        // The buttons stay disabled until the purchase fails or the observer sees the source
        // become readable.
        setBuyButtonEnabled(false);

        _buyButton.setText(_str_read_now);
        _centerBuyButton.setText(_str_read_now);
        _priceButton.setText(_str_purchased);
        _priceButton.setCompoundDrawablesWithIntrinsicBounds(_eb_tick, null, null, null);
        // Captured as final for the listener; getSource caches, so this is the same source the
        // observer watches.
        final Activity context = (Activity) getContext();
        final SourceKiosk source = getSource();
        _app.getIssueManager().buy(context, _kkIssue, SourceInfo.SourceType.CONTENT, SourceInfo.SourceFormatType.UNKNOW, new KioskKitPurchaseListener() {
          @Override
          public void onPurchaseCompleted(String s, String s1) {
            // The download starts only after the issue manager confirms the purchase.
            _app.getIssueManager().download(_app, _kkIssue, source.getId(), null);
          }

          @Override
          public void onPurchaseFailed(String s, ConnectionError connectionError, boolean b) {
            setBuyButtonEnabled(true);
            _helper.showErrorMessage(IssueView.this, connectionError.getMessage());
          }
        });

        // Announces the purchase with the issue id through a local broadcast.
        Intent intent = new Intent("AppNotificationIssuePurchased");
        intent.putExtra("AppDataIssueId", _issueId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
      }
      // Runs on both branches to hide the progress that buyIssue showed.
      _helper.hideProgress();
    }

    @Override
    protected void onResponse(BaseResponse response) {
      // The cast relies on the client sending a BuyIssueResponse for buy requests.
      onBuyIssueResponse((BuyIssueResponse) response);
    }
  }


  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Held weakly, so the holder does not keep this view's context alive.
    ReaderContextHolder.contextRef = new WeakReference<>(getContext());
    _progressBar.setVisibility(INVISIBLE);
    // A retrieval callback may have added the observer before attach; the flag stops a double add,
    // and after detach it is added again.
    if (_kkIssue != null && !_observerInstalled) {
      _kkIssue.addObserver(_issueObserver);
      _observerInstalled = true;
    }
    LocalBroadcastManager instance = LocalBroadcastManager.getInstance(getContext());
    // Each register here is matched by an unregister in onDetachedFromWindow, so attach and detach
    // must come in pairs.
    instance.registerReceiver(_onOnlineStateChanged, new IntentFilter("AppNotificationOnlineStateChanged"));
    instance.registerReceiver(_onReaderClosed, new IntentFilter("AppNotificationReaderClosed"));
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (_observerInstalled && _kkIssue != null) {
      _kkIssue.removeObserver(_issueObserver);
      _observerInstalled = false;
    }

    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_onOnlineStateChanged);
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_onReaderClosed);

    // Leaving the screen cancels any still-running download of either source; finished downloads
    // are left as they are.
    if (_bestSource != null && _bestSource.isDownloading()) {
      _app.getIssueManager().cancelDownload(getContext(), _kkIssue, _bestSource.getId());
    }
    if (_previewSource != null && _previewSource.isDownloading()) {
      _app.getIssueManager().cancelDownload(getContext(), _kkIssue, _previewSource.getId());
    }
  }

  /**
   * Must run after injection, as it uses _app; loads the issue data at once and starts the async
   * kiosk retrieval whose callback installs the observer.
   */
  public void setIssueId(String issueId) {
    _issueId = issueId;
    _issue = _app.getKioskKitController().getIssue(issueId);
    tryGetKioskIssue();
    if (_issue != null) doSetIssue();
  }

  /**
   * Opens the recharge screen with a slide-up animation, as checkSignIn does for sign-in.
   */
  private void gotoRecharge() {
    Activity context = (Activity) getContext();
    context.startActivity(new Intent(context, RechargeActivity_.class));
    context.overridePendingTransition(R.anim.slide_in_up, R.anim.hold);
  }

  /**
   * Shows progress and sends the buy request with the price from the issue data; BuyIssueCallback
   * hides the progress.
   */
  private void buyIssue() {
    _helper.showProgress(getContext());
    _client.buyIssue(_issueId, _helper.getPrice(_issue), new BuyIssueCallback());
  }

  /**
   * The three action buttons are always switched together; the price button is never disabled.
   */
  private void setBuyButtonEnabled(boolean enabled) {

    _buyButton.setEnabled(enabled);
    _centerBuyButton.setEnabled(enabled);
    _trialButton.setEnabled(enabled);
  }

  /**
   * Compares the local balance with the price: price 30 and coin 20 opens the recharge dialog
   * showing 20; coin 30 or more opens the confirm dialog showing 30, since equal counts as enough.
   */
  private void promptBuy() {

    int price = _helper.getPrice(_issue);
    int coin = User.me().getCoin();

    if (coin < price) {
      _helper.showConfirmDialog(getContext(), _str_title_not_enough_balance, String.format(_str_msg_not_enough_balance, coin),
              _str_recharge, _str_cancel,
              () -> gotoRecharge(), null);
    } else {
      _helper.showConfirmDialog(getContext(), _str_title_confirm_buy, String.format(_str_msg_confirm_buy_issue, price),
              _str_purchase, _str_cancel,
              () -> buyIssue(), null);
    }
  }

  /**
   * Triggers the lazy preview lookup, which needs _kkIssue.
   */
  private boolean hasPreview() {
    return getPreviewSource() != null;
  }

  /**
   * A trial is offered only for paid, unowned issues that have a preview source.
   */
  private boolean canTrial() {
    return _issue != null && hasPreview() && !_helper.isFree(_issue) && !OwnedIssue.isIssueOwned(_issueId);
  }

  /**
   * Called from doSetIssue and on every online-state broadcast.
   */
  private void updateUI() {

    Button button = _buyButton;

    boolean free = _helper.isFree(_issue);
    boolean owned = OwnedIssue.isIssueOwned(_issueId);
    boolean loggedin = _client.isLoggedIn();

    // Free takes priority; "purchased" needs both login and local ownership; otherwise the
    // formatted price is shown.
    if (free) {
      _priceButton.setText(_str_free);
    } else if (loggedin && owned) {
      _priceButton.setText(_str_purchased);
      _priceButton.setCompoundDrawablesWithIntrinsicBounds(_eb_tick, null, null, null);
    } else {
      _priceButton.setText(_helper.normalizedPriceString(_issue));
    }

    boolean canTrial = canTrial();

    // With a trial, the trial and buy buttons show side by side; otherwise only the center button
    // shows, for example for a free issue.
    _trialButton.setVisibility(canTrial ? VISIBLE : INVISIBLE);
    _buyButton.setVisibility(canTrial ? VISIBLE : INVISIBLE);
    _centerBuyButton.setVisibility(!canTrial ? VISIBLE : INVISIBLE);

    // The && binds tighter, so this reads free || (loggedin && owned); in the other cases the
    // button texts are not changed here.
    if (free || loggedin && owned) {
      button.setText(_str_read_now);
      _centerBuyButton.setText(_str_read_now);
    }
  }

  /**
   * With no kiosk issue or no source, an error shows; a readable source opens; an idle source is
   * downloaded, bought or offered for purchase; while downloading nothing happens and the observer
   * opens it later.
   */
  private void tryOpen() {
    if (_kkIssue != null) {
      SourceKiosk source = _previewMode ? getPreviewSource() : getSource();

      if (source != null) {
        if (source.isReadable()) {
          // Cleared because the reader opens directly here, so the observer won't open it again.
          _userRequestOpen = false;
          if (!_readerOpened) {
            _readerOpened = true;
            _app.getIssueManager().read((Activity) getContext(), _kkIssue, source.getId(), null);
          }
        } else if (!source.isDownloading() || source.isDownloadCancelling()) {
          // When not logged in, sign-in opens and _userRequestOpen stays set.
          if (!checkSignIn()) return;
          if (_previewMode) {
            setBuyButtonEnabled(false);
            // The preview needs no purchase and downloads at once.
            _app.getIssueManager().download(_app, _kkIssue, source.getId(), null);
          } else {
            if (_helper.isFree(_issue) || OwnedIssue.isIssueOwned(_issueId)) {
              setBuyButtonEnabled(false);
              final SourceKiosk finalSource = source;
              // Free or owned content still goes through the issue manager's buy before download,
              // as in BuyIssueCallback.
              _app.getIssueManager().buy(((Activity) getContext()), _kkIssue, SourceInfo.SourceType.CONTENT, SourceInfo.SourceFormatType.UNKNOW, new KioskKitPurchaseListener() {
                @Override
                public void onPurchaseCompleted(String s, String s1) {
                  _app.getIssueManager().download(_app, _kkIssue, finalSource.getId(), null);
                }

                @Override
                public void onPurchaseFailed(String s, ConnectionError connectionError, boolean b) {
                  setBuyButtonEnabled(true);
                  _helper.showErrorMessage(IssueView.this, connectionError.getMessage());
                }
              });
            } else {
              // Paid and not owned: the user confirms, then the server buy goes through
              // BuyIssueCallback.
              promptBuy();
            }
          }
        }
      } else {
        _helper.showErrorMessage(this, _str_err_issue_is_in_retrieving);
      }
    } else {
      _helper.showErrorMessage(this, _str_err_failed_to_get_source);
    }
  }

  /**
   * Only a non-null result is cached, so a null lookup is tried again on the next call.
   */
  private SourceKiosk getSource() {
    if (_bestSource == null) {
      _bestSource = IssueKioskUtils.getBestSource(_app, _kkIssue, SourceInfo.SourceType.CONTENT);
    }
    return _bestSource;
  }

  private SourceKiosk getPreviewSource() {
    if (_previewSource == null) {
      _previewSource = IssueKioskUtils.getBestSource(_app, _kkIssue, SourceInfo.SourceType.PREVIEW);
    }
    return _previewSource;
  }


  /**
   * Returns true when logged in; otherwise opens the sign-in screen and returns false, so the
   * caller stops.
   */
  private boolean checkSignIn() {
    boolean result = true;
    if (!_client.isLoggedIn()) {
      Activity context = (Activity) getContext();
      context.startActivity(new Intent(context, SignInActivity_.class));
      context.overridePendingTransition(R.anim.slide_in_up, R.anim.hold);
      result = false;
    }
    return result;
  }

  private void doSetIssue() {
    ViewGroup.LayoutParams params = _coverView.getLayoutParams();
    Point imageSize = new Point(params.width, params.height);
    // The cover URL asks for the cover view's layout width and height.
    String url = _app.getKioskKitController().getImageUrl(_issue.getCoverId(), imageSize);
    Picasso.get().load(url).a(R.drawable.eb_default_issue_cover).into(_coverView);

    _titleText.setText(_issue.getName());
    _authorText.setText(_helper.getAuthor(_issue));

    updateUI();

    // Store buttons with no SKU id are greyed out and made unclickable.
    if (TextUtils.isEmpty(_helper.getJDSkuId(_issue))) {
      disablePaperBookButton(_jdButton);
    }

    if (TextUtils.isEmpty(_helper.getTMSkuId(_issue))) {
      disablePaperBookButton(_tmallButton);
    }

    if (TextUtils.isEmpty(_helper.getAmaSkuId(_issue))) {
      disablePaperBookButton(_amazonButton);
    }

    // The HTML description is preferred, with inline images resolved by getDrawable; otherwise the
    // plain description is used.
    String html = _issue.getHtmlDescription();
    if (TextUtils.isEmpty(html)) {
      _descText.setText(_issue.getDescription());
    } else {
      _descText.setText(Html.fromHtml(html, this, null));
    }
  }

  /**
   * Saturation 0 makes the button grayscale; it stays visible.
   */
  private void disablePaperBookButton(ImageButton button) {
    button.setClickable(false);
    ColorMatrix matrix = new ColorMatrix();
    matrix.setSaturation(0);
    button.setColorFilter(new ColorMatrixColorFilter(matrix));
  }

  /**
   * First retrieval, with argument 1; an error or a null issue falls back to the second retrieval.
   * The observer is added here even while the view is not attached.
   */
  private void tryGetKioskIssue() {
    _app.getIssueManager().retrieveIssueKiosk(_issueId, 1, new Callback() {
      @Override
      public void callback(@Nullable Object o, int position, @NonNull ConnectionError error) {
        onKioskRetrieved((IssueKiosk) o, position, error);
      }

      public void onKioskRetrieved(@Nullable IssueKiosk issue, int position, @NonNull ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError && issue != null) {
          _kkIssue = issue;
          _kkIssue.addObserver(_issueObserver);
          _observerInstalled = true;
        } else {
          tryGetKioskIssueFromWeb();
        }
      }
    });
  }

  /**
   * Second retrieval, with argument 2; on success it also loads the issue data and fills the view
   * if setIssueId found none.
   */
  private void tryGetKioskIssueFromWeb() {
    _app.getIssueManager().retrieveIssueKiosk(_issueId, 2, new Callback() {
      @Override
      public void callback(@Nullable Object o, int position, @NonNull ConnectionError error) {
        onWebKioskRetrieved((IssueKiosk) o, position, error);
      }

      public void onWebKioskRetrieved(@Nullable IssueKiosk issue, int position, @NonNull ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
          _kkIssue = issue;
          _kkIssue.addObserver(_issueObserver);
          _observerInstalled = true;
          if (_issue == null) {
            _issue = _app.getKioskKitController().getIssue(_issueId);
            doSetIssue();
          }
        }
      }
    });
  }

  /**
   * Both buy buttons share this handler; the flag lets the observer open the reader once the
   * source is ready.
   */
  @Click({R.id.buy, R.id.center_buy})
  void onBuyClicked() {
    _userRequestOpen = true;
    tryOpen();
  }

  @Click(R.id.comment)
  void onCommentClicked() {
    // Only sends a local broadcast; this class does nothing more with the comment request.
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("AppNotificationWannaComment"));
  }

  @Click(R.id.trial)
  void onTrialClicked() {
    _userRequestOpen = true;
    // Switches to the preview source before tryOpen.
    _previewMode = true;
    tryOpen();
  }

  @Click(R.id.jd)
  void onJDClicked() {
    // Tries the store app's deep link carrying the SKU id; if no app handles it,
    // ActivityNotFoundException falls back to the product web page.
    try {
      String uri = "openapp.jdmobile://virtual?params=%7B%22sourceValue%22:%220_productDetail_97%22,%22des%22:%22productDetail%22,%22skuId%22:%22" + _helper.getJDSkuId(_issue) + "%22,%22category%22:%22jump%22,%22sourceType%22:%22PCUBE_CHANNEL%22%7D";
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      Uri content_url = Uri.parse(uri);
      intent.setData(content_url);

      getContext().startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Uri uri = Uri.parse(String.format("https://item.jd.com/%s.html", _helper.getJDSkuId(_issue)));
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);

      getContext().startActivity(intent);
    }
  }

  @Click(R.id.tmall)
  void onTMallClicked() {
    // Same fallback: store app link first, then the mobile web page for the same SKU id.
    try {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      Uri content_url = Uri.parse(String.format("tmall://tmallclient/?{\"action\":\"item:id=%s\"}", _helper.getTMSkuId(_issue)));
      intent.setData(content_url);

      getContext().startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      Uri uri = Uri.parse("https://detail.m.tmall.com/item.htm?id=" + _helper.getTMSkuId(_issue));
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);

      getContext().startActivity(intent);
    }
  }

  @Click(R.id.amazon)
  void onAmazonClicked() {
    // Same fallback: app-scheme link first, then the web product page for the same SKU id.
    try {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      Uri content_url = Uri.parse(String.format("com.amazon.mobile.shopping.web://www.amazon.cn/gp/product/%s/", _helper.getAmaSkuId(_issue)));
      intent.setData(content_url);
      getContext().startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      Uri uri = Uri.parse("https://www.amazon.cn/gp/product/" + _helper.getAmaSkuId(_issue));
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      getContext().startActivity(intent);
    }
  }

  @Click(R.id.share)
  void onShareClicked() {
    // Builds the share dialog from the issue name, the description, a 140x200 cover URL, the
    // client's share URL and the app name; it needs _issue to be loaded.
    OnekeyShare oks = new OnekeyShare();
    //关闭sso授权
    oks.disableSSOWhenAuthorize();

    oks.setTitle(_issue.getName());
    oks.setText(_issue.getDescription());

    String url = _app.getKioskKitController().getImageUrl(_issue.getCoverId(), new Point(140, 200));

    oks.setImageUrl(url);
    oks.setUrl(_client.getShareUrl(_issueId));
    oks.setSite(_str_app_name);

    oks.setImagePath("/sdcard/test.jpg");
    // 启动分享GUI
    oks.show(getContext());
  }


}
