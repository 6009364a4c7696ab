/*
 * Lays out the packet report: a list of monitored packets under a header row whose columns can be
 * shown or hidden. The constructor inflates the main layout, inflates the header separately, adds
 * it to the list as a header view, and wraps it in MonitoredPacketListViewReportHeader. The
 * adapter arrives later through setAdapter. refreshHeader applies a column list to the header and
 * then notifies the adapter, so the rows are redrawn for the new columns.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvavan.dp.kioskwidgets.debug.ToggleView;
import com.ralvavan.kiosk.R;

import java.util.List;

public class PacketMainView extends LinearLayout {

    private ListView _monitoredPacketsListView;
    private LinearLayout _listHeader;
    /**
     * Null until setAdapter is called; until then refreshHeader skips the data-set notification.
     */
    private BaseAdapter _monitoredPacketListViewAdapter;
    private MonitoredPacketListViewReportHeader _listHeaderTogglableView;

    public PacketMainView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.afdpkw_monitoring_report_packet_main, this, true);

        _monitoredPacketsListView = (ListView) findViewById(R.id.monitoring_report_list);

        // The header is inflated without a parent because addHeaderView places it in the list; on
        // platform versions before KitKat, ListView needs header views added before setAdapter,
        // and here that holds because setAdapter can only run after the constructor.
        _listHeader = (LinearLayout) inflater.inflate(R.layout.afdpkw_monitoring_report_list_header, null, false);
        _listHeaderTogglableView = new MonitoredPacketListViewReportHeader(_listHeader);
        _monitoredPacketsListView.addHeaderView(_listHeader);

    }

    public BaseAdapter getAdapter() {
        return _monitoredPacketListViewAdapter;
    }

    public LinearLayout getListHeader() {
        return _listHeader;
    }

    public MonitoredPacketListViewReportHeader getListHeaderTogglableView() {
        return _listHeaderTogglableView;
    }

    public ListView getMonitoredPacketsListView() {
        return _monitoredPacketsListView;
    }

    public void refreshHeader(final List<PacketReportViewModel.PacketHeader> columns) {
        // Refreshes the rows as well by default.
        refreshHeader(columns, true);
    }

    public void refreshHeader(final List<PacketReportViewModel.PacketHeader> columns, boolean forceRefresh) {
        // With forceRefresh false, only the header changes; the rows keep their old columns until
        // the adapter is next notified.
        _listHeaderTogglableView.toggleView(columns);
        if (forceRefresh && _monitoredPacketListViewAdapter != null) {
            _monitoredPacketListViewAdapter.notifyDataSetChanged();
        }
    }

    public void setAdapter(BaseAdapter monitoredPacketListViewAdapter) {
        // The reference is kept so that refreshHeader notifies the same adapter the list is
        // drawing from.
        _monitoredPacketListViewAdapter = monitoredPacketListViewAdapter;
        _monitoredPacketsListView.setAdapter(monitoredPacketListViewAdapter);
    }

    public void setListHeader(LinearLayout listHeader) {
        _listHeader = listHeader;
    }

    public void setListHeaderTogglableView(MonitoredPacketListViewReportHeader listHeaderTogglableView) {
        _listHeaderTogglableView = listHeaderTogglableView;
    }

    /**
     * Fills the inherited _headerToViewId map with the header cell id for each of the eight
     * PacketHeader values that the rows also map.
     */
    private static class MonitoredPacketListViewReportHeader extends ToggleView<PacketReportViewModel.PacketHeader> {

        public MonitoredPacketListViewReportHeader(View view) {
            super(view);
        }

        @Override
        protected void bindHeaderToView() {
            _headerToViewId.put(PacketReportViewModel.PacketHeader.ID, R.id.montoring_report_header_id);
            _headerToViewId.put(PacketReportViewModel.PacketHeader.DATE, R.id.montoring_report_header_date);
            _headerToViewId.put(PacketReportViewModel.PacketHeader.URL, R.id.montoring_report_header_url);
            _headerToViewId.put(PacketReportViewModel.PacketHeader.CODE, R.id.montoring_report_header_code);
            _headerToViewId.put(PacketReportViewModel.PacketHeader.DATA, R.id.montoring_report_header_data);
            _headerToViewId.put(PacketReportViewModel.PacketHeader.SOURCE, R.id.montoring_report_header_source);
            _headerToViewId.put(PacketReportViewModel.PacketHeader.TARGET, R.id.montoring_report_header_target);
            _headerToViewId.put(PacketReportViewModel.PacketHeader.RESPONSE, R.id.montoring_report_header_response);
        }
    }
}
