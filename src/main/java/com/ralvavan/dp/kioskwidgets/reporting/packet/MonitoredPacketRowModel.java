/*
 * Pairs one monitored packet with the list of report columns to show, as the item that
 * MonitoredPacketRowView.updateModel draws.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import com.ralvavan.dp.kioskwidgets.monitoring.packet.MonitoredPacket;

import java.util.List;

public class MonitoredPacketRowModel {

    MonitoredPacket _monitoredPacket;
    /**
     * The caller's list is kept by reference; the row view looks up each header in it with
     * contains.
     */
    List<PacketReportViewModel.PacketHeader> _headersShown;

    public MonitoredPacketRowModel(MonitoredPacket monitoredPacket, List<PacketReportViewModel.PacketHeader> headersShown) {
        this._monitoredPacket = monitoredPacket;
        this._headersShown = headersShown;
    }

    public List<PacketReportViewModel.PacketHeader> getHeaders() {
        return _headersShown;
    }

    public MonitoredPacket getMonitoredPacket() {
        return _monitoredPacket;
    }
}
