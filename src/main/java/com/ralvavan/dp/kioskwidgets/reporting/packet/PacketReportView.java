/*
 * Inflates the report layout and fills its filter, main and detail containers with child views
 * that the controller reaches through getters. It also builds a map from packet header to display
 * label, used for the column choice dialog. The detail container is shown or hidden as the
 * selected packet changes.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskwidgets.debug.MonitoredReportDetailView;
import com.ralvavan.dp.kioskwidgets.monitoring.Monitored;
import com.ralvavan.dp.kioskwidgets.reporting.packet.PacketReportViewModel.PacketHeader;
import com.ralvavan.kiosk.R;

import java.util.LinkedHashMap;

public class PacketReportView extends LinearLayout {

	/**
	 * Keeps insertion order, so labels appear as ID, DATE, URL, DATA, SOURCE, CODE, TARGET,
	 * RESPONSE, which differs from the enum's declaration order.
	 */
	public final LinkedHashMap<PacketReportViewModel.PacketHeader, String> _headerToLabel = new LinkedHashMap<>();
	LinearLayout _detailContainer = null;
	LinearLayout _filterContainer = null;
	LinearLayout _mainContainer = null;
	PacketMainView _mainView = null;
	PacketFilterView _filterView = null;
	MonitoredReportDetailView _detailView = null;

	/**
	 * The layout must be inflated before init, because init looks up the three containers by id
	 * and would get null otherwise.
	 */
	public PacketReportView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.afdpkw_monitoring_report_layout, this, true);
		init();
	}

	private void init() {
		Resources resources = getResources();
		_headerToLabel.put(PacketHeader.ID, resources.getString(R.string.af_monitoring_report_packet_model_header_label_id));
		_headerToLabel.put(PacketHeader.DATE, resources.getString(R.string.af_monitoring_report_packet_model_header_label_date));
		_headerToLabel.put(PacketHeader.URL, resources.getString(R.string.af_monitoring_report_packet_model_header_label_url));
		_headerToLabel.put(PacketHeader.DATA, resources.getString(R.string.af_monitoring_report_packet_model_header_label_data));
		_headerToLabel.put(PacketHeader.SOURCE, resources.getString(R.string.af_monitoring_report_packet_model_header_label_source));
		_headerToLabel.put(PacketHeader.CODE, resources.getString(R.string.af_monitoring_report_packet_model_header_label_code));
		_headerToLabel.put(PacketHeader.TARGET, resources.getString(R.string.af_monitoring_report_packet_model_header_label_target));
		_headerToLabel.put(PacketHeader.RESPONSE, resources.getString(R.string.af_monitoring_report_packet_model_header_label_response));

		_filterContainer = (LinearLayout) findViewById(R.id.monitoring_report_filter_container);
		_filterView = new PacketFilterView(getContext());
		_filterContainer.addView(_filterView);

		_mainContainer = (LinearLayout) findViewById(R.id.monitoring_report_main_container);
		_mainView = new PacketMainView(getContext());
		_mainContainer.addView(_mainView);

		_detailView = new MonitoredReportDetailView(getContext());
		_detailContainer = (LinearLayout) findViewById(R.id.monitoring_report_detail_container_bibu);
		_detailContainer.addView(_detailView);
	}

	public MonitoredReportDetailView getDetailView() {
		return _detailView;
	}

	public PacketFilterView getFilterView() {
		return _filterView;
	}

	public LinkedHashMap<PacketHeader, String> getHeaderTolabel() {
		return _headerToLabel;
	}

	public PacketMainView getMainView() {
		return _mainView;
	}

	/**
	 * A null packet hides the container. Otherwise the detail is filled first and then shown. Only
	 * GONE and VISIBLE are switched, so an INVISIBLE container stays as it is.
	 */
	public void showDetail(Monitored monitored) {
		if (monitored == null) {
			if (_detailContainer.getVisibility() == VISIBLE) {
				_detailContainer.setVisibility(GONE);
			}
			return;
		}
		_detailView.update(monitored);
		if (_detailContainer.getVisibility() == GONE) {
			_detailContainer.setVisibility(VISIBLE);
		}
	}

}
