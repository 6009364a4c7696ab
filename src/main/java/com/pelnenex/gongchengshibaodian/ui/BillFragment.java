/*
 * A fragment that lists the user's bill records page by page in a RecyclerView. onActivityCreated
 * resets the paging state and installs the adapter and an endless-scroll listener.
 * onViewStateRestored then loads the first page, and each onLoadMore from scrolling loads the
 * next. loadPage appends each response's history to _bills, which the adapter and view holders
 * read directly. The annotated fields are filled in by the BillFragment_ subclass.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.ui.shared.EndlessScrollListener;
import com.pelnenex.gongchengshibaodian.ui.shared.LinearLayoutManagerWrapper;
import com.pelnenex.gongchengshibaodian.utils.Helper;

import app.ui.holder.BindableViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dto.BillRecord;
import dto.BillResponse;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;

@EFragment(R.layout.bill_fragment)
public class BillFragment extends Fragment {

	@App
	EBApp _app;

	@ViewById(R.id.list)
	RecyclerView _listView;

	@Bean
	Helper _helper;

	@Bean
	EBClient _client;

	@StringRes(R.string.ebc)
	String _str_ebc;

	@DrawableRes(R.drawable.line_divider)
	Drawable _lineDivider;

	@StringRes(R.string.recharge)
	String _str_recharge;

	/**
	 * Starts at -1 so the first loadPage requests page 0.
	 */
	private int _page = -1;
	private int _limit = 10;
	/**
	 * Integer.MAX_VALUE keeps the stop check in loadPage from firing until the first response
	 * supplies the real count.
	 */
	private int _totalCount = Integer.MAX_VALUE;
	private DateFormat _df;
	private List<BillRecord> _bills;

	/**
	 * Fetches the next _limit records and appends them. Stops once the loaded count reaches the
	 * total, e.g. 30 bills against a count of 30. _page advances before the request and steps
	 * back after an error, so the next call asks for the same page again.
	 */
	private void loadPage() {
		if (_bills.size() >= _totalCount) {
			return;
		}

		_page++;

		_helper.showProgress(getContext());

		_client.getBill(null, _page, _limit, new CallbackObserver<BillResponse>() {
			@Override
			public void onResult(BillResponse response) {
				_helper.hideProgress();

				// A response that arrives after the view is gone is dropped; onDestroyView in
				// BillFragment_ sets _listView to null.
				if (_listView == null) {
					return;
				}

				// Only a positive errCode counts as an error; zero or negative is handled as
				// success.
				if (response.errCode > 0) {
					Log.e("EngineerBible", "error when get bill: " + response.errMsg);
					_helper.showErrorMessage(_listView, response.errMsg);
					_page--;
					return;
				}

				// Each successful response refreshes the total, so the stop check uses the latest
				// count from the server.
				_totalCount = response.count;
				_bills.addAll(response.history);
				_listView.getAdapter().notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LinearLayoutManagerWrapper llm = new LinearLayoutManagerWrapper(getContext(), RecyclerView.VERTICAL, false);
		_listView.setLayoutManager(llm);

		_listView.addOnScrollListener(new EndlessScrollListener(llm) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
				loadPage();
			}
		});

		// A LONG date and a FULL time in the device's default locale.
		_df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL, Locale.getDefault());
		_bills = new ArrayList<>();
		// Resetting here makes a recreated view start again from page 0 with an empty list.
		_page = -1;
		_totalCount = Integer.MAX_VALUE;
		RecyclerView.Adapter adapter = new BillAdapter();
		_listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// In the fragment lifecycle this runs after onActivityCreated, so _bills and the adapter
		// already exist.
		loadPage();
	}

	private class BillViewHolder extends BindableViewHolder {

		private TextView titleView;
		private TextView timeView;
		private TextView amountView;

		public BillViewHolder(View view) {
			super(view);

			titleView = (TextView) view.findViewById(R.id.title);
			timeView = (TextView) view.findViewById(R.id.time);
			amountView = (TextView) view.findViewById(R.id.amount);
		}

		@Override
		public void bind(int position) {
			BillRecord record = _bills.get(position);
			// Only "consume" and "recharge" set title and amount. Other types, or an issue not
			// found, clear those views.
			if ("consume".equals(record.type)) {
				// The issue is looked up by the record's issueId; its name becomes the title.
				Issue issue = _app.getKioskKitController().getIssue(record.issueId);
				if (issue != null) {
					titleView.setText(issue.getName());
				} else {
					titleView.setText("");
				}
				// With coin 5 this gives "-5" followed by a space and the currency string; in
				// Chinese the space is dropped.
				amountView.setText(String.format("-%d%s%s", record.coin,
						_helper.isChinese() ? "" : " ", _str_ebc));
			} else if ("recharge".equals(record.type)) {
				titleView.setText(_str_recharge);
				amountView.setText(String.format("+%d%s%s", record.coin,
						_helper.isChinese() ? "" : " ", _str_ebc));
			} else {
				titleView.setText("");
				amountView.setText("");
			}
			// The Date constructor takes timestamp as milliseconds since the epoch.
			timeView.setText(_df.format(new Date(record.timestamp)));
		}
	}

	private class BillAdapter extends RecyclerView.Adapter<BindableViewHolder> {

		@Override
		public void onBindViewHolder(BindableViewHolder holder, int position) {
			holder.bind(position);
		}

		@Override
		public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because the RecyclerView attaches item views itself.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.bill_item, parent, false);
			return new BillViewHolder(view);
		}

		@Override
		public int getItemCount() {
			return _bills.size();
		}
	}
}
