/*
 * Settings screen built on BaseActivity: it joins the shared activity stack, applies the
 * orientation lock and routes title and menu clicks. The back image finishes it and the message
 * push entry opens SettingsMsgPush.
 */
package com.elsaDex.hbms.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.shark4_hardstone.R;

public class Setings extends BaseActivity implements OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be assigned before super.onCreate so BaseActivity pushes this screen onto the
		// shared stack.
		mActivity = this;
		super.onCreate(savedInstanceState);
		if (HbmsApplication.orientationLock)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);
		initView();
	}

	private void initView() {
		View check_for_update = findViewById(R.id.check_updates);
		check_for_update.setOnClickListener(this);
		View phone_setting = findViewById(R.id.phone_msg_push_settings);
		phone_setting.setOnClickListener(this);
		View backBt = findViewById(R.id.settings_title_imgvw_back);
		backBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_title_imgvw_back:
			finish();
			break;
		case R.id.phone_msg_push_settings:
			Intent intent = new Intent(Setings.this, SettingsMsgPush.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
