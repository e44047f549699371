/*
 * Shows the about screen: onCreate inflates the layout, applies the app-wide orientation lock
 * setting and wires the title back image, whose click finishes the activity. A raw properties
 * resource is also read while the view is set up.
 */
package com.elsaDex.hbms.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.shark4_hardstone.R;

import java.util.Properties;

public class About extends Activity implements OnClickListener{
	
	private final String CNL_VERSION_KEY       = "VERSION1";
	private final String CNL_VERSION_DATE_KEY  = "VERSION1_DATE";
	
	private final String AS_VERSION_KEY       = "VERSION2";
	private final String AS_VERSION_DATE_KEY  = "VERSION2_DATE";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// When the app-wide lock flag is set the screen keeps its current orientation; otherwise
		// it follows the sensor.
		if (HbmsApplication.orientationLock)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		initView();
	}

	private void initView() {
		View backView = findViewById(R.id.settings_title_imgvw_back);
		backView.setOnClickListener(this);
		Properties propInfo = new Properties();
		// A failed load is swallowed, so the screen still opens with its static layout.
		try {
			propInfo.load(getResources().openRawResource(R.raw.versions));
		} catch (Exception ex) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_title_imgvw_back:
			finish();
			break;
		default:
			break;
		}
	}
}
