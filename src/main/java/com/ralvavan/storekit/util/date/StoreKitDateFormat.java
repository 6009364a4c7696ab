/*
 * Formats dates in one of two ways: the platform's default date style, or a pattern read from the
 * cell_date_format string resource. The custom path builds a new SimpleDateFormat on every call,
 * so callers never share a formatter instance.
 */
package com.ralvavan.storekit.util.date;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.kiosk.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StoreKitDateFormat {
	public static String defaultFormat(Date date) {
		return DateFormat.getDateInstance().format(date);
	}

	public static String customFormat(Context context, Date date) {
		SimpleDateFormat _simpleDateFormat = getCustomDateFormat(context);
		return _simpleDateFormat.format(date);
	}

	public static SimpleDateFormat getCustomDateFormat(Context context) {
		SimpleDateFormat retour = null;
		String dateFormat = context.getResources().getString(R.string.cell_date_format);

		// Use the calendar year symbol 'y' instead of the week year symbol 'Y'
		if (!TextUtils.isEmpty(dateFormat)) {
			dateFormat = dateFormat.replace('Y', 'y');
		}

		// An empty resource, or a pattern SimpleDateFormat rejects, falls back to the no-argument
		// constructor's locale default pattern. Either way the caller always gets a usable
		// formatter back.
		try {
			if (TextUtils.isEmpty(dateFormat)) {
				retour = new SimpleDateFormat();
			} else {
				retour = new SimpleDateFormat(dateFormat);
			}
		} catch (Exception e) {
			e.printStackTrace();
			retour = new SimpleDateFormat();
		}
		return retour;
	}
}
