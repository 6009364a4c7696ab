/*
 * Wallet home screen showing the normalized balance, the user's avatar and a two-row operation
 * list (recharge, bill) whose rows open the matching screen in MainActivity. initUI runs once the
 * views are bound: it sets up the list layout and divider, fills the header, and subscribes to
 * EventBus. Each UserSavedEvent then refreshes the header on the main thread until onDestroyView
 * unsubscribes. The rows are built in onViewStateRestored from the injected drawables and strings,
 * and the adapter binds each position to the same index in _icons and _labels.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.ui.shared.LinearLayoutManagerWrapper;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.pelnenex.gongchengshibaodian.utils.ImageLoader2;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.UserSavedEvent;

/**
 * desc: 钱包主页
 */
@EFragment(R.layout.fragment_wallet)
public class WalletFragment extends Fragment {

    @ViewById(R.id.op_list)
    RecyclerView _opListView;

    @ViewById(R.id.balance)
    TextView _balanceText;

    @ViewById(R.id.avatar)
    CircleImageView _avatarView;

    @Bean
    EBClient _client;

    @Bean
    Helper _helper;

    @Pref
    AppPrefs _prefs;

    @StringRes(R.string.wallet_bill)
    String _str_bill;

    @StringRes(R.string.wallet_recharge)
    String _str_recharge;

    @DrawableRes(R.drawable.line_divider)
    Drawable _lineDivider;

    @DrawableRes(R.drawable.ic_recharge)
    Drawable _eb_recharge;

    @DrawableRes(R.drawable.ic_bill)
    Drawable _eb_bill;
    /**
     * Parallel lists indexed by row position; both stay null until onViewStateRestored fills them.
     */
    private List<Drawable> _icons;
    private List<String> _labels;

    /**
     * Shared by initUI and the event handler. The avatar URL comes from the stored user id, and
     * ic_avatar_default is shown while the image loads.
     */
    private void updateUI() {
        _balanceText.setText(_helper.normalizedBalanceNumberString());
        String url = _client.getAvatarUrl(_prefs.getUserId().get());
        ImageLoader2.loadImageWithPlaceholder(getContext(), url, _avatarView, R.drawable.ic_avatar_default);
    }

    @AfterViews
    void initUI() {
        // init RecyclerView
        LinearLayoutManagerWrapper manager = new LinearLayoutManagerWrapper(getContext(), RecyclerView.VERTICAL, false);
        _opListView.setLayoutManager(manager);
        // Dividers between rows use the injected line_divider drawable instead of the platform
        // default.
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), RecyclerView.VERTICAL);
        decoration.setDrawable(_lineDivider);
        _opListView.addItemDecoration(decoration);

        updateUI();

        // Registered after the first updateUI and paired with the unregister in onDestroyView, so
        // events arrive only while the views are bound.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, the bus would keep a reference to the fragment and call updateUI after the
        // view has been torn down.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChangedEvent(UserSavedEvent event) {
        updateUI();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The lists are built once per fragment instance and reused on later view recreations, so
        // entries are never added twice. Order matters: index 0 is recharge and 1 is bill,
        // matching handleClick.
        if (_icons == null || _labels == null) {
            _icons = new ArrayList<>();
            _labels = new ArrayList<>();

            // setup _icons
            _icons.add(_eb_recharge);
            _icons.add(_eb_bill);
            // setup _labels
            _labels.add(_str_recharge);
            _labels.add(_str_bill);
        }

        // The adapter is set only once; later restores just refresh the existing rows.
        if (_opListView.getAdapter() == null) {
            _opListView.setAdapter(new OperationAdapter());
        }

        _opListView.getAdapter().notifyDataSetChanged();
    }

    private class OperationAdapter extends RecyclerView.Adapter<OperationViewHolder> {

        @Override
        public void onBindViewHolder(OperationViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public OperationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.item_wallet_operation, parent, false);
            view.setOnClickListener(v -> onItemClick(v));
            OperationViewHolder holder = new OperationViewHolder(view);
            return holder;
        }

        private void onItemClick(View v) {

        }

        @Override
        public int getItemCount() {
            // Fixed at two to match the entries in _icons and _labels; it must not exceed their
            // size, since bind indexes them directly.
            return 2;
        }
    }

    private class OperationViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView labelView;

        public OperationViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(android.support.v4.R.id.icon);
            labelView = (TextView) itemView.findViewById(R.id.label);

            itemView.setOnClickListener(v -> handleClick(v));
        }

        private void handleClick(View v) {
            // The position comes from the tag that bind stores on itemView. Value 0 opens the
            // recharge screen, 1 opens the bill screen, and any other value does nothing.
            int position = (int) v.getTag();
            switch (position) {
                case 0:
                    ((MainActivity) getActivity()).showRechargeFragment();
                    break;
                case 1:
                    ((MainActivity) getActivity()).showBillFragment();
                    break;
            }
        }

        public void bind(int postion) {
            // Takes the icon and label at the same index and tags the row with that index for
            // handleClick.
            iconView.setImageDrawable(_icons.get(postion));
            labelView.setText(_labels.get(postion));
            itemView.setTag(postion);
        }
    }
}
