/*
 * Holds the report's state: the annotation filter, the chosen columns, the current packets, the
 * row models derived from them, and the selected detail packet. Setters notify a single listener.
 * Defaults are ID, URL and DATA columns with the ANY filter. Row models are rebuilt only in the
 * constructor and in setPackets.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import com.ralvavan.dp.kioskwidgets.monitoring.packet.MonitoredPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PacketReportViewModel {

	public enum AnnotationState {
		ANNOTATED, UNANNOTATED, ANY
	}

	public enum PacketHeader {
		ID, URL, DATA, SOURCE, CODE, TARGET, RESPONSE, DATE
	}

	/**
	 * Created once, then cleared and refilled, so holders of this instance see updates.
	 */
	private ArrayList<MonitoredPacketRowModel> _packetsRowModels;
	private AnnotationState _annoted;
	private ArrayList<MonitoredPacket> _packets = new ArrayList<MonitoredPacket>();
	private MonitoredPacket _detail = null;
	private PacketReportViewModelListener _packetReportViewModelListener;
	/**
	 * Every row model receives this very list instance, and setHeaders changes it in place rather
	 * than replacing it.
	 */
	private LinkedList<PacketHeader> _headers = new LinkedList<>();

	public PacketReportViewModel() {
		_headers.add(PacketHeader.ID);
		_headers.add(PacketHeader.URL);
		_headers.add(PacketHeader.DATA);
		_annoted = AnnotationState.ANY;
		populatePacketsRowModels();
	}

	private void populatePacketsRowModels() {
		if (_packetsRowModels == null) {
			_packetsRowModels = new ArrayList<MonitoredPacketRowModel>();
		} else {
			_packetsRowModels.clear();
		}
		for (MonitoredPacket packet : _packets) {
			_packetsRowModels.add(new MonitoredPacketRowModel(packet, _headers));
		}
	}

	/**
	 * Adds without a duplicate check or a listener notification.
	 */
	public void addHeader(PacketHeader header) {
		_headers.add(header);
	}

	/**
	 * Shares the lock with setPackets, but it neither rebuilds rows nor notifies the listener.
	 */
	public void addPackets(MonitoredPacket packet) {
		synchronized (this) {
			_packets.add(packet);
		}
	}

	public AnnotationState getAnnoted() {
		return _annoted;
	}

	public MonitoredPacket getDetail() {
		return _detail;
	}

	public LinkedList<PacketHeader> getHeaders() {
		return _headers;
	}

	public ArrayList<MonitoredPacket> getPackets() {
		return _packets;
	}

	public List<MonitoredPacketRowModel> getPacketsRowModels() {
		return _packetsRowModels;
	}

	/**
	 * Triggers the filter callback, which makes the controller re-query packets.
	 */
	public void setAnnoted(AnnotationState annoted) {
		_annoted = annoted;
		if (_packetReportViewModelListener != null) {
			_packetReportViewModelListener.onPacketReportViewModelFilterChanged(this);
		}
	}

	public void setDetail(MonitoredPacket detail) {
		_detail = detail;
		if (_packetReportViewModelListener != null) {
			_packetReportViewModelListener.onPacketReportViewModelMonitoredDetailChanged(this);
		}
	}

	public void setHeaders(LinkedList<PacketHeader> headers) {
		_headers.clear();
		_headers.addAll(headers);
		if (_packetReportViewModelListener != null) {
			_packetReportViewModelListener.onPacketReportViewModelHeaderChanged(this);
		}
	}

	public void setPacketReportViewModelListener(com.ralvavan.dp.kioskwidgets.reporting.packet.PacketReportViewModelListener packetReportViewModelListener) {
		_packetReportViewModelListener = packetReportViewModelListener;
	}

	/**
	 * Replaces the packets, rebuilds the row models from them and the current headers, then
	 * notifies the listener, all while holding this object's lock.
	 */
	public synchronized void setPackets(ArrayList<MonitoredPacket> packets) {
		_packets.clear();
		_packets.addAll(packets);
		populatePacketsRowModels();
		if (_packetReportViewModelListener != null) {
			_packetReportViewModelListener.onPacketReportViewModelListChanged(this);
		}
	}

}
