/*
 * A vertical row of two text lines that shows one string key above its string value, and is
 * refilled from a map entry each time updateModel is called.
 */
package com.ralvavan.dp.kioskwidgets.debug;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.adapter.AFIGenItem;

import java.util.Map;

/**
 * One row of the monitored packet detail: the name of a value and the value.
 */
public class MonitoringDetailRowView extends LinearLayout implements AFIGenItem<Map.Entry<String, String>> {

    private TextView _key;
    private TextView _value;

    /**
     * The key view is added before the value view, so in the vertical layout the key sits above
     * its value.
     */
    public MonitoringDetailRowView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        _key = new TextView(context);
        _value = new TextView(context);
        addView(_key);
        addView(_value);
    }

    @Override
    public void updateModel(Map.Entry<String, String> item) {
        _key.setText(item.getKey());
        _value.setText(item.getValue());
    }
}
