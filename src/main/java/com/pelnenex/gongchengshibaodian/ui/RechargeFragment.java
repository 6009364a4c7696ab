/*
 * Lets the user pick a coin pack and pay for it with WeChat Pay or Alipay. Products are loaded
 * once from the client into a list shown by a RecyclerView; a price button records its row and
 * opens an action sheet whose two choices start the WeChat or the Alipay flow. Each flow asks the
 * server to prepare an order, keeps its trade number in _tradeNo, hands off to the payment SDK,
 * then verifies that number with the server and stores the returned coin balance on the current
 * user. WeChat results arrive as EventBus events, while Alipay runs on a worker thread and reports
 * back through a handler. As a back-click listener, the fragment lets the host close an open
 * action sheet before the activity itself closes.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ralvavan.kiosk.R;
import com.baoyz.actionsheet.ActionSheet;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.model.User;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.ui.shared.BackClickListener;
import com.pelnenex.gongchengshibaodian.ui.shared.BackClickRegistry;
import com.pelnenex.gongchengshibaodian.ui.shared.LinearLayoutManagerWrapper;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dto.AlipayPrePayResponse;
import dto.AlipayVerifyResponse;
import dto.ProductsResponse;
import dto.WxPrePayResponse;
import dto.WxVerifyResponse;
import dto.Product2;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import events.WechatPaymentEvent;

import app.ui.holder.BindableViewHolder;

@EFragment(R.layout.fragment_recharge)
public class RechargeFragment
    extends Fragment
    implements ActionSheet.ActionSheetListener, BackClickListener
{

    /**
     * Both codes share a value, but one is read only from handler messages and the other only from
     * permission results, so they never meet.
     */
    private static final int
        MSG_ALIPAY_RESULT = 1000,
        REQ_READ_PHONE_STATE = 1000;

    @App
    EBApp _app;
    @Bean
    EBClient _client;
    @Bean
    Helper _helper;

    @DrawableRes(R.drawable.eb_pile_1)
    Drawable _eb_pile_1;
    @DrawableRes(R.drawable.eb_pile_2)
    Drawable _eb_pile_2;
    @DrawableRes(R.drawable.eb_pile_3)
    Drawable _eb_pile_3;
    @DrawableRes(R.drawable.eb_pile_4)
    Drawable _eb_pile_4;
    @DrawableRes(R.drawable.line_divider)
    Drawable _lineDivider;

    @ViewById(R.id.listView)
    RecyclerView _listView;

    @StringRes(R.string.eb_c)
    String _str_ebc;
    @StringRes(R.string.msg_payment_pending)
    String _str_msg_payment_pending;
    @StringRes(R.string.msg_payment_success)
    String _str_msg_payment_success;
    @StringRes(R.string.alipay)
    String _str_alipay;
    @StringRes(R.string.wechat_pay)
    String _str_wechat_pay;
    @StringRes(R.string.cancel)
    String _str_cancel;
    @StringRes(R.string.warning)
    String _str_warning;
    @StringRes(R.string.msg_wechat_not_install)
    String _str_msg_wechat_not_install;
    @StringRes(R.string.msg_iap_failed)
    String _str_msg_iap_failed;
    @StringRes(R.string.close)
    String _str_close;

    private ActionSheet _actionSheet;
    private List<Product2> _products;
    private List<Drawable> _icons;
    /**
     * A handler built without a looper binds to the looper of the thread that constructs the
     * fragment; it schedules the delayed Alipay verification retries.
     */
    private Handler _handler = new Handler();
    /**
     * _alipayVerifyRetry counts the verification calls still allowed; _selectedProductIndex is the
     * row whose price button was tapped last.
     */
    private int _alipayVerifyRetry, _selectedProductIndex;
    /**
     * Trade number of the order in flight; it is set by whichever prepay call succeeded last and
     * read by both verification calls.
     */
    private String _tradeNo;
    private IWXAPI _wxApi;

    /**
     * Receives the Alipay result map posted from the payment thread. Only status "9000" continues,
     * and only when the returned out_trade_no equals the stored trade number; every other path
     * hides the progress indicator and shows an error.
     */
    private Handler mAlipayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ALIPAY_RESULT: {
                    AlipayResult result = new AlipayResult((Map<String, String>) msg.obj);
                    if (TextUtils.equals(result.getResultStatus(), "9000")) {
                        try {
                            String retStr = result.getResult();
                            JSONObject jobj = new JSONObject(retStr).getJSONObject("alipay_trade_app_pay_response");
                            String tn = jobj.getString("out_trade_no");
                            if(_tradeNo.equals(tn)) {
                                // Allows 10 verification calls: each pending answer decrements the
                                // count and retries while it stays above 0, so the tenth pending
                                // answer, after nine 3-second waits, ends in the pending message.
                                _alipayVerifyRetry = 10;
                                verifyAlipayPayment();
                            } else {
                                _helper.hideProgress();
                                _helper.showErrorMessage(_listView, _str_msg_iap_failed);
                            }
                        } catch(JSONException e) {
                            _helper.hideProgress();
                            _helper.showErrorMessage(_listView, e.getLocalizedMessage());
                        }
                    } else {
                        _helper.hideProgress();
                        _helper.showErrorMessage(_listView, result.getMessage());
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    };


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built once per instance; the list order maps model numbers 1 to 4 to the four pile
        // drawables.
        if(_icons == null) {
            _icons = new ArrayList<>();
            _icons.add(_eb_pile_1);
            _icons.add(_eb_pile_2);
            _icons.add(_eb_pile_3);
            _icons.add(_eb_pile_4);
        }

        LinearLayoutManagerWrapper layoutManager = new LinearLayoutManagerWrapper(
            getContext(),
            LinearLayoutManagerWrapper.VERTICAL,
            false);
        _listView.setLayoutManager(layoutManager);
        DividerItemDecoration deco = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        deco.setDrawable(_lineDivider);
        _listView.addItemDecoration(deco);

        // An adapter is created only when the list has none; it reads _products directly, so later
        // additions need just a change notification.
        if(_listView.getAdapter() == null) {
            _listView.setAdapter(new ProductAdapter());
        }
        _listView.getAdapter().notifyDataSetChanged();

        // Both the installed-app check and sendReq in the WeChat flow go through this API object.
        _wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID");
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        // Registering with the host is what makes it call onBackClick; a host that is not a
        // BackClickRegistry never does.
        if(activity instanceof BackClickRegistry) {
            ((BackClickRegistry)activity).addBackClickListener(this);
        }
    }


    @Override
    public boolean onBackClick() {
        // A back press is consumed only while a sheet is showing; returning true keeps the host
        // from finishing.
        if(_actionSheet != null) {
            _actionSheet.dismiss();
            _actionSheet = null;
            return true;
        }
        return false;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so payment events are handled only while
        // the view exists.
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Mirrors onAttach, taking this fragment out of the host's back-click list.
        FragmentActivity activity = getActivity();
        if(activity instanceof BackClickRegistry) {
            ((BackClickRegistry)activity).removeBackClickListener(this);
        }
    }


    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        // Clearing the reference lets the next back press fall through to the host.
        _actionSheet = null;
    }


    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // The indexes follow the order given to setOtherButtonTitles: 0 is WeChat Pay and 1 is
        // Alipay.
        switch(index) {
            case 0:
                if(!_wxApi.isWXAppInstalled()) {
                    new AlertDialog.Builder(getContext())
                        .setTitle(_str_warning)
                        .setMessage(_str_msg_wechat_not_install)
                        .setCancelable(true)
                        .setNegativeButton(_str_close, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        })
                        .show();
                } else {
                    _helper.showProgress(getActivity());
                    // The product comes from _selectedProductIndex, which the price button sets
                    // just before opening the sheet. On a server error the request is only logged;
                    // on success the progress indicator stays up until the WeChat payment event
                    // arrives.
                    _client.wxPrePay(_products.get(_selectedProductIndex).product_id, new CallbackObserver<WxPrePayResponse>() {
                        @Override
                        protected void onResult(WxPrePayResponse response) {
                            if (response.errCode > 0) {
                                Log.e("EngineerBible", "error when get prepare wechat payment: " + response.errMsg);
                                _helper.hideProgress();
                            } else {
                                PayReq request = new PayReq();
                                request.appId = "YOUR_WECHAT_APP_ID";
                                request.partnerId = response.merchantId;
                                request.prepayId = response.prepayId;
                                request.nonceStr = response.nonceStr;
                                request.timeStamp = response.timestamp;
                                request.packageValue = response.packageValue;
                                request.sign = response.sign;
                                request.extData = response.extraData;
                                // Stored before the request goes out so that verification after
                                // the event checks this order.
                                _tradeNo = response.outTradeNo;
                                _wxApi.sendReq(request);
                            }
                        }
                    });
                }
                break;
            case 1: {
                List<String> permissions = new ArrayList<>();
                // READ_PHONE_STATE is requested at runtime only from API 23 on; below that the
                // list stays empty and payment starts at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                }
                if (permissions.isEmpty()) {
                    alipayPrePay();
                } else {
                    // An empty array lets toArray allocate a result of the right size.
                    String[] a = {};
                    requestPermissions(permissions.toArray(a), REQ_READ_PHONE_STATE);
                }
                break;
            }
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_READ_PHONE_STATE:
                // an interrupted request delivers empty results
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On denial no payment starts and no message is shown.
                    alipayPrePay();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and released in onDestroyView, so each view lifetime registers once.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Loads once per instance: _products becomes an empty list before the request, so a later
        // restore skips reloading even while the request is pending. A failed request leaves the
        // list empty and is only logged.
        if(_products == null) {
            _helper.showProgress(getContext());
            _products = new ArrayList<>();
            _client.getProducts(new CallbackObserver<ProductsResponse>() {
                @Override
                public void onResult(ProductsResponse response) {
                    if (response.errCode > 0) {
                        Log.e("EngineerBible", "error when get products: " + response.errMsg);
                    } else {
                        _products.addAll(response.products);
                        _listView.getAdapter().notifyDataSetChanged();
                    }
                    _helper.hideProgress();
                }
            });
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWechatPaymentDoneEvent(WechatPaymentEvent evt) {
        // Delivered on the main thread, so views can be touched here. Success moves on to server
        // verification of the stored trade number, and failure shows the event's reason inside the
        // msg_wxpay_failed text.
        if(evt.success) {
            verifyWeChatPayment();
        } else {
            _helper.hideProgress();
            new AlertDialog.Builder(getContext())
                .setTitle(R.string.error)
                .setMessage(getString(R.string.msg_wxpay_failed, evt.reason))
                .show();
        }
    }


    private void alipayPrePay() {
        _helper.showProgress(getActivity());
        _client.alipayPrePay(_products.get(_selectedProductIndex).product_id, new CallbackObserver<AlipayPrePayResponse>() {
            @Override
            protected void onResult(AlipayPrePayResponse response) {
                if (response.errCode > 0) {
                    Log.e("EngineerBible", "error when get prepare alipay payment: " + response.errMsg);
                    _helper.hideProgress();
                } else {
                    _tradeNo = response.orderId;
                    final String orderInfo = response.orderInfo;
                    // payV2 blocks until the payment ends, so it runs off the main thread; as a
                    // daemon, the thread does not keep the process alive.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(getActivity());
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            Message msg = new Message();
                            msg.what = MSG_ALIPAY_RESULT;
                            msg.obj = result;
                            // The result map returns to mAlipayHandler, where it is parsed and
                            // checked.
                            mAlipayHandler.sendMessage(msg);
                        }
                    };
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        });
    }


    /**
     * Called with _alipayVerifyRetry already set. A pending answer schedules another call on
     * _handler after 3 seconds, other errors only log, and success writes the coin balance.
     */
    private void verifyAlipayPayment() {
        _client.alipayVerify(_tradeNo, new CallbackObserver<AlipayVerifyResponse>() {
            @Override
            protected void onResult(AlipayVerifyResponse response) {
                if (response.errCode > 0) {
                    // payment not confirmed yet: retry until the attempts run out
                    if (response.errCode == 33) {
                        _alipayVerifyRetry--;
                        if (_alipayVerifyRetry > 0) {
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    verifyAlipayPayment();
                                }
                            }, 3000L);
                        } else {
                            _helper.hideProgress();
                            _helper.showErrorMessage(_listView, _str_msg_payment_pending);
                        }
                    } else {
                        _helper.hideProgress();
                        Log.e("EngineerBible", "error when verify alipay payment: " + response.errMsg);
                    }
                } else {
                    // The server's coin count replaces the locally stored balance instead of being
                    // added to it.
                    User user = User.me();
                    user.setCoin(response.coin);
                    user.save();
                    _helper.hideProgress();
                    _helper.showSuccessMessage(_listView, String.format(_str_msg_payment_success, response.coin));
                }
            }
        });
    }


    private void verifyWeChatPayment() {
        _client.wxVerify(_tradeNo, new CallbackObserver<WxVerifyResponse>() {
            @Override
            protected void onResult(WxVerifyResponse response) {
                if (response.errCode > 0) {
                    Log.e("EngineerBible", "error when verify wechat payment: " + response.errMsg);
                } else {
                    User user = User.me();
                    user.setCoin(response.coin);
                    user.save();
                    _helper.showSuccessMessage(_listView, String.format(_str_msg_payment_success, response.coin));
                }
                // The progress indicator is hidden on every outcome; unlike the Alipay flow, there
                // is no retry.
                _helper.hideProgress();
            }
        });
    }


    /**
     * Rows map one to one onto _products, so the list must be non-null whenever the RecyclerView
     * asks for its size.
     */
    private class ProductAdapter
        extends RecyclerView.Adapter<BindableViewHolder>
    {

        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            holder.bind(position);
        }


        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_product, parent, false);
            return new ProductViewHolder(v);
        }


        @Override
        public int getItemCount() {
            return _products.size();
        }

    }


    private class ProductViewHolder
        extends BindableViewHolder
    {

        private ImageView icon;
        private TextView coinText;
        private Button priceButton;


        public ProductViewHolder(View itemView) {
            super(itemView);

            // This icon id comes from the support library's resources, not the app's own.
            icon = itemView.findViewById(android.support.v4.R.id.icon);
            coinText = itemView.findViewById(R.id.coinText);
            priceButton = itemView.findViewById(R.id.priceButton);
            // The listener is set once per holder and reads the row from the tag at click time, so
            // a recycled holder opens the sheet for the row it currently shows.
            priceButton.setOnClickListener(v -> {
                _selectedProductIndex = (int)v.getTag();

                _actionSheet = ActionSheet
                    .createBuilder(getContext(), getFragmentManager())
                    .setCancelButtonTitle(_str_cancel)
                    .setOtherButtonTitles(_str_wechat_pay, _str_alipay)
                    .setCancelableOnTouchOutside(true)
                    .setListener(RechargeFragment.this)
                    .show();
            });
        }


        @Override
        public void bind(int position) {
            Product2 p = _products.get(position);
            // The coin count and _str_ebc are joined with no space when _helper reports Chinese
            // and with one space otherwise.
            coinText.setText(String.format("%d%s%s",
                p.coin,
                _helper.isChinese() ? "" : " ",
                _str_ebc));

            String[] modelSegs = p.product_id.split("\\.");
            // The last dot-separated segment of product_id picks the icon, capped at 4: "a.b.2"
            // shows the second drawable and "a.b.7" the fourth.
            int modelType = Math.min(4, Integer.parseInt(modelSegs[modelSegs.length - 1]));
            icon.setImageDrawable(_icons.get(modelType - 1));

            // Prices use the China currency format with at most two fraction digits.
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.CHINA);
            format.setMaximumFractionDigits(2);
            priceButton.setText(format.format(p.price));

            // The tag carries the position to the click listener set in the constructor.
            priceButton.setTag(position);
        }
    }


    /**
     * Holds the three known entries of the Alipay result map; a null map leaves all three fields
     * null.
     */
    private class AlipayResult {

        private String resultStatus;
        private String result;
        private String memo;


        public AlipayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            // Keys other than these three are ignored.
            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }


        public String getResult() {
            return result;
        }


        /**
         * Prefers the response object's msg, with " - " and sub_msg appended when sub_msg is
         * non-empty: msg "A" with sub_msg "B" gives "A - B". It falls back to memo when the object
         * is absent or result does not parse.
         */
        public String getMessage() {
            try {
                JSONObject jobj = new JSONObject(result).optJSONObject("alipay_trade_app_pay_response");
                if(jobj != null) {
                    String msg = jobj.optString("msg");
                    String subMsg = jobj.optString("sub_msg");
                    return TextUtils.isEmpty(subMsg)
                        ? msg
                        : String.format("%s - %s", msg, subMsg);
                } else {
                    return memo;
                }
            } catch(JSONException e) {
                return memo;
            }
        }


        public String getResultStatus() {
            return resultStatus;
        }


        @Override
        public String toString() {
            // Joins all three fields into one string, each in braces.
            return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
        }
    }

}
