/*
 * Forwards the end of a media scan to SourceService by sending message 32770 to its static UDP
 * handler; the start of a scan is only logged.
 */
package com.belvero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvero.datas.SourceService;

public class ScanSdReceiver extends BroadcastReceiver
{
    public static Context mContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
        	Log.v("fanfan", "ACTION_MEDIA_SCANNER_STARTED ");
        } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
        	Log.v("fanfan", "ACTION_MEDIA_SCANNER_FINISHED ");
			
			// The static handler may be null, in which case the message is dropped and only
			// logged.
			if(SourceService.mHandler1multicastUdp != null) {
				SourceService.mHandler1multicastUdp.sendEmptyMessage(32770);
				Log.v("fanfan", "Error_Code_Service_MEDIA_SCANNER_FINISHED "+context.getApplicationContext());
			}else
				Log.v("fanfan", "SourceService.mHandler1multicastUdp is null. HbmsApp="+context.getApplicationContext());
        }
	}
}
