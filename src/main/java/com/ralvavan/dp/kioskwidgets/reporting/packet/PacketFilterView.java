/*
 * Inflates the report's filter bar and offers its column button and its annotation spinner. The
 * spinner gets three choices, read from string resources. No listeners are set here; callers
 * attach them through the getters.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ralvavan.kiosk.R;

public class PacketFilterView extends LinearLayout {

    Button _columnButton;
    Spinner _annotatedSpinner;

    public PacketFilterView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.afdpkw_monitoring_report_filter, this, true);

        _columnButton = (Button) findViewById(R.id.monitoring_report_filter_column);

        // Array order fixes the spinner positions, so position 0, 1 or 2 matches the resource with
        // the same suffix.
        final String[] annotatedItems = new String[]{
                context.getString(R.string.monitoring_report_filter_annotations_0),
                context.getString(R.string.monitoring_report_filter_annotations_1),
                context.getString(R.string.monitoring_report_filter_annotations_2)};
        _annotatedSpinner = (Spinner) findViewById(R.id.monitoring_report_filter_annoted);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, annotatedItems);
        // The open drop-down uses its own row layout, separate from the layout of the closed
        // spinner.
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _annotatedSpinner.setAdapter(spinnerAdapter);
    }

    public Spinner getAnnotatedSpinner() {
        return _annotatedSpinner;
    }

    public Button getColumnButton() {
        return _columnButton;
    }
}
