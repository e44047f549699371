/*
 * Starts SourceService with an "Action" extra of "Login" and closes itself at once, so it never
 * shows a screen of its own. A static handler shares state with the rest of the app: on message
 * 32771 it decodes cover art from the shared AudioSourceData buffer and shows it in the static
 * ImageView. onActivityResult only logs the ringtone URI picked for request code 3.
 */
package com.belvero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.belvero.datas.AudioSourceData;
import com.belvero.datas.SourceService;

public class Login extends Activity {

	/**
	 * Static so the static handler can reach it; while it is null, the handler decodes the image
	 * but skips the update.
	 */
	static ImageView music;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("fanfan","\u7eef\u8364\u7cba\u9417\u581f\u6e70\u9359\u7a38ERSION.SDK="+Build.VERSION.SDK+" "+Build.VERSION.RELEASE+" "+Build.MODEL);
		Log.v("fanfan","SourceService Login");
		

		Intent mStartServcie = new Intent(Login.this,SourceService.class);
        Bundle b = new Bundle();
		b.putString("Action", "Login");
        mStartServcie.putExtras(b);
        startService(mStartServcie);
        
		// Finishing right after startService leaves the service running alone.
		finish();
	}
	
	/**
	 * The no-argument constructor binds this handler to the looper of whichever thread first loads
	 * this class.
	 */
	public static Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.v("fanfan","MMI mTopActivityHandler Login=0x"+Integer.toHexString(msg.what));
			StringBuilder errorMsg=new StringBuilder();
			switch (msg.what) {
			case 32771:
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.outMimeType = "image/jpeg";
				Log.v("fanfan", "login1 "+AudioSourceData.ID3V2APICIndex+" "+AudioSourceData.ID3V2APICLenth);
				// Decodes only the slice that starts at ID3V2APICIndex and runs ID3V2APICLenth
				// bytes; bm is null if those bytes do not form a decodable image.
				Bitmap bm = BitmapFactory.decodeByteArray(AudioSourceData.ID3V2buffer, 
						AudioSourceData.ID3V2APICIndex, AudioSourceData.ID3V2APICLenth);
				Log.v("fanfan", "login2"+ bm);
				if (music != null) {
					music.setImageBitmap(bm);
				}
				break;
			}
		}	
	};
	
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	Log.v("fanfan", "onActivityResult requestCode="+requestCode+" resultCode="+resultCode);
	        if (resultCode == Activity.RESULT_OK) { 
	        	if(requestCode == 3) {
					try{
						// Any exception here, including one from a null data intent, is caught and
						// only the log line is lost.
						Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
						Log.v("fanfan", "pickedUri="+pickedUri);
					}catch (Exception e) {}
	        	}
	        }
	    }
}
