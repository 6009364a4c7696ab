/*
 * Fills a three-line result cell according to description types configured in resources. The title
 * and subtitle types, read from integer resources, decide whether the first and third lines show
 * the name, show the formatted date, or are hidden. The second line is given the secondary text
 * but is always hidden.
 */
package com.ralvavan.dp.kiosksearch.view.items;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.data.DescriptionType;
import com.ralvavan.storekit.util.date.StoreKitDateFormat;

import java.util.Date;

class SearchViewUtils {

    static String getDate(Context context, long date) {
        return StoreKitDateFormat.customFormat(context, new Date(date));
    }

    static void setLines(String firstLineContent, String secondLineContent, long dateMS, TextView line1, TextView line2, TextView line3) {
        Context context = line1.getContext();
        DescriptionType titleType = DescriptionType.fromId(context.getResources().getInteger(R.integer.afsmt_issue_cellview_title_type));
        DescriptionType subtitleType = DescriptionType.fromId(context.getResources().getInteger(R.integer.afsmt_issue_cellview_subtitle_type));

        if (titleType == DescriptionType.name) {
            line1.setText(firstLineContent);
        } else if (titleType == DescriptionType.date) {
            line1.setText(getDate(context, dateMS));
        } else {
            line1.setVisibility(View.GONE);
        }

        line2.setText(secondLineContent);
        line2.setVisibility(View.GONE);

        if (subtitleType == DescriptionType.name && titleType != DescriptionType.name) {
            line3.setText(firstLineContent);
        } else if (subtitleType == DescriptionType.date) {
            line3.setText(getDate(context, dateMS));
        } else {
            line3.setVisibility(View.GONE);
        }
    }
}
