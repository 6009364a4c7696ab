/*
 * Drives a packet report screen by binding the view's list, filter and detail widgets to itself
 * and registering itself as the view model's listener. User actions such as row clicks, the
 * annotation spinner, the column dialog and the detail buttons only change model state. The model
 * then calls back here, and the controller updates the view. Filtering runs on a new background
 * thread that keeps the monitored packets matching the annotation state and posts the result
 * through SafeHandler to setPackets. That call rebuilds the rows and triggers the list refresh and
 * the re-highlighting of the detail row.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

import com.ralvavan.dp.kioskwidgets.debug.ColumnChoiceDialog;
import com.ralvavan.dp.kioskwidgets.debug.ColumnChoiceProvider;
import com.ralvavan.dp.kioskwidgets.monitoring.Monitored;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.MonitoredPacket;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.RequestMonitor;
import com.ralvavan.dp.kioskwidgets.reporting.packet.PacketReportViewModel.AnnotationState;
import com.ralvavan.dp.kioskwidgets.reporting.packet.PacketReportViewModel.PacketHeader;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.FilterUtils.Filter;
import com.ralvavan.utils.FilterUtils.FilterStrategy;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.share.DefaultShare;
import com.ralvavan.utils.share.ShareServiceFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PacketReportController implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, ColumnChoiceProvider<PacketHeader>, PacketReportViewModelListener {

	PacketReportViewModel _packetReportViewModel;
	PacketReportView _packetReportView;
	Context _context;
	/**
	 * Held weakly, so the column dialog and both email actions return without doing anything once
	 * the activity has been cleared.
	 */
	WeakReference<Activity> _activity;

	/**
	 * The listener is registered before init, so every later model change reaches this controller.
	 */
	public PacketReportController(PacketReportViewModel packetReportViewModel, PacketReportView packetReportView, Context context, Activity activity) {
		_packetReportViewModel = packetReportViewModel;
		_context = context;
		_packetReportView = packetReportView;
		_activity = new WeakReference<>(activity);
		_packetReportViewModel.setPacketReportViewModelListener(this);

		init();
	}

	/**
	 * Maps a spinner index to a filter: 1 gives ANNOTATED, 2 gives UNANNOTATED, and anything else,
	 * including 0 or -1, gives ANY.
	 */
	public AnnotationState convertToAnnotationState(int position) {
		if (position == 1) {
			return AnnotationState.ANNOTATED;
		}

		if (position == 2) {
			return AnnotationState.UNANNOTATED;
		}
		return AnnotationState.ANY;
	}

	/**
	 * Precondition: the detail is non-null, which the caller checks. Returns -1 unless exactly one
	 * row's request id matches the detail. A match at model index 3 yields list position 4,
	 * because of the header row.
	 */
	private int detailRowPosition() {
		List<MonitoredPacketRowModel> currentSelected = new ArrayList<>(CollectionsUtils.filter(_packetReportViewModel.getPacketsRowModels(),
				new Filter<MonitoredPacketRowModel>() {
					@Override
					public boolean apply(MonitoredPacketRowModel input) {
						return (input.getMonitoredPacket().getRequestId() == _packetReportViewModel.getDetail().getRequestId());
					}
				}));

		if (currentSelected.size() != 1) {
			return -1;
		}

		// +1 because of the list header row
		if (_packetReportViewModel.getPacketsRowModels().contains(currentSelected.get(0))) {
			return _packetReportViewModel.getPacketsRowModels().indexOf(currentSelected.get(0)) + 1;
		}
		return -1;
	}

	/**
	 * If the label resource is 0 or the package lookup fails, the name stays empty and the subject
	 * is just "Reporting for : ".
	 */
	private String getSubject() {
		String appName = "";
		try {
			PackageManager packageManager = _context.getPackageManager();
			Resources resources = _context.getResources();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(_context.getPackageName(), 0);
			int labelRes = applicationInfo.labelRes;
			if (labelRes != 0) {
				appName = resources.getString(labelRes);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return "Reporting for : " + appName;
	}

	private void highLightRow(int position) {
		_packetReportView.getMainView().getMonitoredPacketsListView().setItemChecked(position, true);
	}

	/**
	 * A checked position of 0 or below is left alone, which covers both "nothing checked" and the
	 * header row.
	 */
	private void removeHighLight() {
		int currentPosition = _packetReportView.getMainView().getMonitoredPacketsListView().getCheckedItemPosition();
		if (currentPosition <= 0) {
			return;
		}
		_packetReportView.getMainView().getMonitoredPacketsListView().setItemChecked(currentPosition, false);
	}

	/**
	 * Shares the packet as HTML rendered by RequestMonitor, limited to the GMAIL share service.
	 * The argument must really be a MonitoredPacket, or the cast throws.
	 */
	private void sendSingleMonitoredEmail(Monitored monitored) {
		Activity baseActivity = _activity.get();
		if (baseActivity == null) {
			return;
		}
		String subject = getSubject();
		DefaultShare share = new DefaultShare(baseActivity);
		share.addShareService(ShareServiceFactory.ShareServiceEnum.GMAIL);
		share.post(Html.fromHtml(RequestMonitor.getInstance().toHTML((MonitoredPacket) monitored)), subject, null, null, null);
	}

	protected void init() {
		// The adapter wraps the model's row-model list instance. The model clears and refills that
		// same list, so later calls to notifyDataSetChanged are enough to show new rows.
		AFGenHardTypedAdapter<MonitoredPacketRowModel> adapter = new AFGenHardTypedAdapter<MonitoredPacketRowModel>(_context, _packetReportViewModel.getPacketsRowModels(),
				MonitoredPacketRowView.class);
		_packetReportView.getMainView().setAdapter(adapter);
		_packetReportView.getMainView().refreshHeader(_packetReportViewModel.getHeaders());
		_packetReportView.getMainView().getMonitoredPacketsListView().setOnItemClickListener(this);
		_packetReportView.getFilterView().getColumnButton().setOnClickListener(this);
		_packetReportView.getFilterView().getAnnotatedSpinner().setOnItemSelectedListener(this);
		_packetReportView.getDetailView().getCloseButton().setOnClickListener(this);
		_packetReportView.getDetailView().getAnnotateButton().setOnClickListener(this);
		_packetReportView.getDetailView().getEmailButton().setOnClickListener(this);

	}

	/**
	 * Dispatches by comparing view ids, so each handled button must have a distinct id.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == _packetReportView.getFilterView().getColumnButton().getId()) {
			Activity baseActivity = _activity.get();
			if (baseActivity == null) {
				return;
			}
			// Labels come from the view's header map, and this controller is passed as the
			// provider. The chosen columns return through onMultipleChoiceResult.
			ColumnChoiceDialog<PacketHeader> columnChoiceDialog = new ColumnChoiceDialog<PacketHeader>(baseActivity, _packetReportView.getHeaderTolabel());
			columnChoiceDialog.showDialog(this, null);
			return;
		}

		if (v.getId() == _packetReportView.getDetailView().getCloseButton().getId()) {
			// Clearing the detail triggers the detail-changed callback, which hides the panel and
			// removes the highlight.
			_packetReportViewModel.setDetail(null);
			return;
		}

		// Toggles the flag directly on the shared packet object, then re-runs the filter. Under an
		// ANNOTATED or UNANNOTATED filter, the packet may therefore drop out of the list.
		if (v.getId() == _packetReportView.getDetailView().getAnnotateButton().getId()) {
			if (_packetReportViewModel.getDetail() != null) {
				_packetReportViewModel.getDetail().setAnnotated(!_packetReportViewModel.getDetail().isAnnotated());
				_packetReportView.getDetailView().toggleAnnotationText(_packetReportViewModel.getDetail().isAnnotated());
				refresh();
			}
			return;
		}

		if (v.getId() == _packetReportView.getDetailView().getEmailButton().getId()) {
			if (_packetReportViewModel.getDetail() != null) {
				sendSingleMonitoredEmail(_packetReportViewModel.getDetail());
			}
			return;
		}
	}

	/**
	 * The position counts the header row. If the item there is null or not a row model, the cast
	 * or call throws and the detail is cleared instead.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			MonitoredPacketRowModel monitoredPacketRowModel = (MonitoredPacketRowModel) parent.getItemAtPosition(position);
			_packetReportViewModel.setDetail(monitoredPacketRowModel.getMonitoredPacket());
		} catch (Exception e) {
			_packetReportViewModel.setDetail(null);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.monitoring_report_filter_annoted) {
			// The item id, not the position, is cast to int and mapped to a filter state.
			_packetReportViewModel.setAnnoted(convertToAnnotationState((int) id));
		}
	}

	@Override
	public void onMultipleChoiceResult(LinkedList<PacketHeader> choosenColumn) {
		_packetReportViewModel.setHeaders(choosenColumn);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// do nothing
	}

	@Override
	public void onPacketReportViewModelFilterChanged(PacketReportViewModel packetReportViewModel) {
		retrievePackets();
	}

	@Override
	public void onPacketReportViewModelHeaderChanged(PacketReportViewModel packetReportViewModel) {
		_packetReportView.getMainView().refreshHeader(packetReportViewModel.getHeaders());
	}

	/**
	 * Filtering may move or remove the detail's row. The old highlight is cleared first, then the
	 * row is re-found and checked only if it is still present.
	 */
	@Override
	public void onPacketReportViewModelListChanged(PacketReportViewModel packetReportViewModel) {
		_packetReportView.getMainView().getAdapter().notifyDataSetChanged();
		removeHighLight();
		if (_packetReportViewModel.getDetail() == null) {
			return;
		}
		int rowPosition = detailRowPosition();
		if (rowPosition != -1) {
			highLightRow(rowPosition);
		}
	}

	@Override
	public void onPacketReportViewModelMonitoredDetailChanged(PacketReportViewModel packetReportViewModel) {
		// Shows or hides the panel. The highlight is only removed here on close; on selection, the
		// list's own click handling checks the row.
		_packetReportView.showDetail(packetReportViewModel.getDetail());
		if (packetReportViewModel.getDetail() == null) {
			removeHighLight();
		}
	}

	@Override
	public List<PacketHeader> provideShownColumn() {
		return _packetReportViewModel.getHeaders();
	}

	public void refresh() {
		retrievePackets();
	}

	/**
	 * Each call starts its own thread, so overlapping refreshes may post their results in either
	 * order.
	 */
	public void retrievePackets() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Filter<MonitoredPacket> annotationFilter = new Filter<MonitoredPacket>().addFilter(new Filter<MonitoredPacket>() {
					@Override
					public boolean apply(MonitoredPacket input) {
						// The annotation state is read from the model on the worker thread for
						// each packet, so a change made mid-run can affect later packets.
						return (_packetReportViewModel.getAnnoted() == AnnotationState.ANY)
								|| (_packetReportViewModel.getAnnoted() == AnnotationState.ANNOTATED && input.isAnnotated())
								|| (_packetReportViewModel.getAnnoted() == AnnotationState.UNANNOTATED && !input.isAnnotated());
					}
				});

				// Wraps the annotation filter in one combined filter using the ALL strategy.
				Filter<MonitoredPacket> strategyFilter = new Filter<MonitoredPacket>().addFilter(annotationFilter).strategy(FilterStrategy.ALL);

				// The result is copied into a fresh list before being handed to the posted
				// runnable.
				final ArrayList<MonitoredPacket> filtered = new ArrayList<MonitoredPacket>(CollectionsUtils.filter(RequestMonitor.getInstance().getMonitored(), strategyFilter));
				// The model update is posted through SafeHandler rather than applied on the
				// worker. The list mutation and the listener callbacks, which touch views, happen
				// from that handler.
				SafeHandler.getInstance().post(new Runnable() {

					@Override
					public void run() {
						_packetReportViewModel.setPackets(filtered);
					}
				});

			}
		});
		// Runs one step below normal priority.
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.start();

	}

	public void sendWholeReport() {
		Activity baseActivity = _activity.get();
		if (baseActivity == null) {
			return;
		}
		String subject = getSubject();
		DefaultShare share = new DefaultShare(baseActivity);
		share.addShareService(ShareServiceFactory.ShareServiceEnum.GMAIL);
		File report = RequestMonitor.getInstance().getReport();
		// When RequestMonitor has no report file, the mail is posted with no attachment URI.
		share.post("Report is in the attachments", subject, null, report != null ? Uri.fromFile(report) : null, null);
	}

}
