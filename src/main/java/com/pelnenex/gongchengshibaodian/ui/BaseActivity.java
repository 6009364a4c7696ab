/*
 * Activities extending this one have FLAG_SECURE added to their window in onCreate whenever
 * AppFlags.enabled is false, keeping their content off non-secure displays.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.pelnenex.gongchengshibaodian.AppFlags;

public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!AppFlags.enabled) {
			//禁用截图功能。
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
}
