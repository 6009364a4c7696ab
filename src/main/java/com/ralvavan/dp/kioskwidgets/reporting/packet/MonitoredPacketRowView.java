/*
 * One row of the packet report: it shows a monitored packet's fields in eight text views and hides
 * the columns that the row model does not list. The constructor inflates the row layout into this
 * view, finds the text views, and then maps each PacketHeader to its view. updateModel writes
 * every field, then sets each mapped view to visible or gone.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.monitoring.packet.MonitoredPacket;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.adapter.AFIGenItem;

import java.util.HashMap;

public class MonitoredPacketRowView extends LinearLayout implements AFIGenItem<MonitoredPacketRowModel> {

    /**
     * A header that bind does not add here is never shown or hidden by updateModel.
     */
    HashMap<PacketReportViewModel.PacketHeader, View> _headersToView = new HashMap<>();

    private TextView _id;
    private TextView _date;
    private TextView _url;
    private TextView _data;
    private TextView _source;
    private TextView _target;
    private TextView _code;
    private TextView _response;

    public MonitoredPacketRowView(Context context) {
        super(context);
        // buildUI must run before bind, because bind stores the view references that buildUI
        // finds; in the reverse order the map would hold nulls.
        buildUI();
        bind();
    }

    private void bind() {
        _headersToView.put(PacketReportViewModel.PacketHeader.ID, _id);
        _headersToView.put(PacketReportViewModel.PacketHeader.DATE, _date);
        _headersToView.put(PacketReportViewModel.PacketHeader.URL, _url);
        _headersToView.put(PacketReportViewModel.PacketHeader.DATA, _data);
        _headersToView.put(PacketReportViewModel.PacketHeader.SOURCE, _source);
        _headersToView.put(PacketReportViewModel.PacketHeader.CODE, _code);
        _headersToView.put(PacketReportViewModel.PacketHeader.TARGET, _target);
        _headersToView.put(PacketReportViewModel.PacketHeader.RESPONSE, _response);
    }

    private void buildUI() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view puts the row's children inside it, so the findViewById calls
        // below can find them.
        inflater.inflate(R.layout.afdpkw_monitoring_report_list_item, this, true);

        _id = (TextView) findViewById(R.id.montoring_report_row_id);
        _date = (TextView) findViewById(R.id.montoring_report_row_date);
        _url = (TextView) findViewById(R.id.montoring_report_row_url);
        _data = (TextView) findViewById(R.id.montoring_report_row_data);
        _source = (TextView) findViewById(R.id.montoring_report_row_source);
        _code = (TextView) findViewById(R.id.montoring_report_row_code);
        _target = (TextView) findViewById(R.id.montoring_report_row_target);
        _response = (TextView) findViewById(R.id.montoring_report_row_response);

        setBackgroundResource(R.drawable.list_selector);
    }

    @Override
    public void updateModel(MonitoredPacketRowModel item) {
        MonitoredPacket monitoredPacket = item.getMonitoredPacket();

        // Appending "" turns the id into a String, so the CharSequence overload runs; a bare int
        // would call setText(int), which looks up a string resource.
        _id.setText(monitoredPacket.getRequestId() + "");
        _date.setText(monitoredPacket.getTimeAsString());
        _url.setText(monitoredPacket.getUrl());
        _data.setText(monitoredPacket.getData());
        _source.setText(monitoredPacket.getSource());
        _code.setText(monitoredPacket.getCode());
        _target.setText(monitoredPacket.getTarget());
        _response.setText(monitoredPacket.getResponse());

        // Each of the eight mapped views is set on every call, so a reused row keeps no visibility
        // from its previous item; for example, headers [ID, URL] show two views and hide six.
        for (PacketReportViewModel.PacketHeader header :_headersToView.keySet()){
            if(item.getHeaders().contains(header)){
                _headersToView.get(header).setVisibility(VISIBLE);
            } else {
                _headersToView.get(header).setVisibility(GONE);
            }
        }

    }
}
