/*
 * Shows the information map of one Monitored item as a list, with close, email and annotate
 * buttons. The constructor inflates the layout into this view before init looks up the children,
 * so that order must be kept. update stores the item, and refresh rebuilds the list adapter from
 * supplyInfos and sets the annotate button's label from the item's annotation state. The buttons
 * are only exposed through getters, and this view attaches no listeners of its own.
 */
package com.ralvavan.dp.kioskwidgets.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvavan.dp.kioskwidgets.monitoring.Monitored;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.Map;

public class MonitoredReportDetailView extends LinearLayout {

    ListView _infoListView = null;
    AFGenAdapter<Map.Entry<String, String>> _monitoredInfosAdapter;
    Button _closeButton = null;
    Button _emailButton = null;
    Button _annotateButton = null;
    Monitored _monitored = null;

    public MonitoredReportDetailView(Context context) {

        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this LinearLayout and
        // findViewById in init can find them.
        inflater.inflate(R.layout.afdpkw_monitoring_report_monitored_detail, this, true);

        init();

    }

    private void init() {

        _infoListView = (ListView) findViewById(R.id.monitoring_report_detail_infos);
        _closeButton = (Button) findViewById(R.id.monitoring_report_detail_action_close);
        _emailButton = (Button) findViewById(R.id.monitoring_report_detail_action_email);
        _annotateButton = (Button) findViewById(R.id.monitoring_report_detail_action_annotate);
    }

    private void refresh() {

        final Map<String, String> monitoredInfos = supplyInfos(_monitored);
        // A new adapter is built on each refresh. Rows follow the iteration order of the map
        // returned by supplyInfos.
        _monitoredInfosAdapter = new AFGenAdapter<Map.Entry<String, String>>(getContext(), new ArrayList<Map.Entry<String, String>>(
                monitoredInfos.entrySet()), MonitoringDetailRowView.class);

        _infoListView.setAdapter(_monitoredInfosAdapter);

        // Refresh needs a non-null _monitored, which update guarantees before calling it.
        toggleAnnotationText(_monitored.isAnnotated());
    }

    public Button getAnnotateButton() {
        return _annotateButton;
    }

    public Button getCloseButton() {

        return _closeButton;
    }

    public Button getEmailButton() {

        return _emailButton;
    }

    /**
     * Public and overridable, so a subclass can change which entries are listed.
     */
    public Map<String, String> supplyInfos(Monitored monitored) {

        return monitored.getInfos();
    }

    public void toggleAnnotationText(boolean isAnnotated) {

        // Shows the "unannotate" label when the item is already annotated, and "annotate"
        // otherwise.
        _annotateButton.
                setText(isAnnotated ? R.string.af_monitoring_report_detail_action_unannotate : R.string.af_monitoring_report_detail_action_annotate);
    }

    public void update(Monitored monitored) {

        // A null item is ignored, so the previous item stays on screen.
        if (monitored == null) {
            return;
        }

        _monitored = monitored;
        refresh();
    }
}
