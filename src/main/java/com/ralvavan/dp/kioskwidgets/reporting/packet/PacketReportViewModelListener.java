package com.ralvavan.dp.kioskwidgets.reporting.packet;

/**
 * Told when a part of the packet report view model changes.
 */
public interface PacketReportViewModelListener {

    void onPacketReportViewModelFilterChanged(PacketReportViewModel packetReportViewModel);

    void onPacketReportViewModelHeaderChanged(PacketReportViewModel packetReportViewModel);

    void onPacketReportViewModelListChanged(PacketReportViewModel packetReportViewModel);

    void onPacketReportViewModelMonitoredDetailChanged(PacketReportViewModel packetReportViewModel);
}
