/*
 * Asks the Android media scanner to index one file and, when the scan finishes, tells the HBMS
 * service to refresh its local music source. A caller builds it with a download job or a file,
 * then calls connect. The connection then calls onMediaScannerConnected, which starts the scan,
 * and later onScanCompleted, which sends the refresh and disconnects.
 */
package com.elsaDex.hbms.model;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.utils.MusicDownloadCmd;
import com.elsaDex.utils.Misc;

import java.io.File;

public  class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient{

	    private final String TAG = "download";
	    private File mMediaFile = null;
		private Context mContext;
	    private MusicDownloadCmd mMusicDownLoadJob;
	    private MediaScannerConnection mMediaConnection;
	    
	    public MediaScannerNotifier(Context context,MusicDownloadCmd downLoadJob){
	         mContext = context;
	         mMusicDownLoadJob = downLoadJob;
	         mMediaConnection = new MediaScannerConnection(context, this);
	    }
	    
	    public MediaScannerNotifier(Context context,File file){
	    	mContext = context;
	    	mMediaFile = file;
	    	mMediaConnection = new MediaScannerConnection(context, this);
	    }

	    public void connect() {
	        if(mMediaConnection!=null)
	        mMediaConnection.connect();
	    }

		@Override
		public void onMediaScannerConnected() {
			 String strFileName = "";
			 if(mMusicDownLoadJob!=null)
				 strFileName = mMusicDownLoadJob.getSongDownloadPath();
			 
			 // This check runs after the job path is read, so when both a job and a file are set,
			 // the file's absolute path is the one scanned.
			 if(mMediaFile!=null){
				 strFileName = mMediaFile.getAbsolutePath();
			 }
			
	         // A null or empty path, or a connection that has dropped, skips the scan, so
	         // onScanCompleted and its refresh do not run.
	         if(strFileName != null && !TextUtils.isEmpty(strFileName) && mMediaConnection != null &&  mMediaConnection.isConnected())  {
	        		 mMediaConnection.scanFile(strFileName, null);
	         }	         
		}
		
		@Override
		public void onScanCompleted(String path, Uri uri) {
			Misc.d(TAG, "Scanning finished:" + path+":"+uri);
				    
			 // refresh the local music source once the file has been scanned.
			 HbmsService hbmsService = DeviceManager.getHbmshService();
			 if(hbmsService!=null){
				 hbmsService.refreshLocalMusicSource();
				 Misc.d(TAG, "Scanned finished. Refresh local src cmd send.");
			 }else{
				 Misc.d(TAG, "hbms service is null");
			 }
			 // Releases the scanner connection once this single scan is done.
			 if(mMediaConnection!=null)
			     mMediaConnection.disconnect();
			 
		}
	}
