/*
 * Reports system volume changes to a listener. On each change notification it reads the music
 * volume while music plays and the ring volume otherwise, and it calls the listener only when the
 * value differs from the last stored one.
 */
package com.elsaDex.hbms.app;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

public class SettingsContentObserver extends ContentObserver {
	/**
	 * Static, so all instances share one baseline, and each new observer resets it to the current
	 * music volume.
	 */
	private static int previousVolume;

	private Context context;
    private SystemRingeVolumeChanged mOnSystemVolumeChangedListener;
    public void setSystemRingeVolumeChangedListener(SystemRingeVolumeChanged listener)
    {
    	mOnSystemVolumeChangedListener=listener;
    }
	public SettingsContentObserver(Context c, Handler handler) {
		super(handler);
		context = c;
		
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean deliverSelfNotifications() {
		return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange) {
		int curStreamingType = AudioManager.STREAM_RING; //default to ring

		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
		if (audio.isMusicActive()) {
			currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			curStreamingType = AudioManager.STREAM_MUSIC;
		}

		// Values from different streams are compared against the same baseline. For example, music
		// at 7 followed by a ring volume of 5 once music stops reports 5 on STREAM_RING.
		int delta = previousVolume - currentVolume;

	  if(delta!=0)
	  {
	      if(mOnSystemVolumeChangedListener!=null)
	      {
	    	  mOnSystemVolumeChangedListener.onSystemRingeVolumeChanged(currentVolume,curStreamingType);
	      }
	      // The baseline moves only on a change, and it moves even when no listener is set.
	      previousVolume=currentVolume;
	  }

	  Log.d("volume", String.valueOf(currentVolume));
	}
	
	public interface SystemRingeVolumeChanged{
        void onSystemRingeVolumeChanged(int volume,int curStreamingType);
    }
}
