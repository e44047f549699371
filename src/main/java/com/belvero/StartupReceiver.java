/*
 * After boot or a finished media scan, starts SourceService with the "Login" action when the
 * src_auto_start preference is true, then always starts HbmsService. Any other action returns
 * before either service is touched.
 */
package com.belvero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.belvero.datas.SourceService;
import com.elsaDex.hbms.model.HbmsService;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("fanfan","fanfanStartupReceiver  onReceive intent="+intent.toString());

		if(intent.getAction().equals("android.intent.action.MEDIA_SCANNER_FINISHED")) {
		} else if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			
		} else {
			return;
		}
		
		// The flag defaults to false, so when no value has been saved only HbmsService is started.
		SharedPreferences p = context.getSharedPreferences("msv_miscinfo", Context.MODE_PRIVATE);
		// Sends the same "Login" extra that the Login activity sends. The music server starts only
		// when its auto-start box (SettingsLocalSrc) is ticked.
		if (p.getBoolean("src_auto_start", false)) {
			Intent mStartServcie = new Intent(context, SourceService.class);
			Bundle b = new Bundle();
			b.putString("Action", "Login");
			mStartServcie.putExtras(b);
			context.startService(mStartServcie);
		}
		
		Intent mStartServcie1 = new Intent(context,HbmsService.class);
		// Started through the application context, whereas SourceService is started with the
		// receiver's context.
		context.getApplicationContext().startService(mStartServcie1);
	}

	
}
