/*
 * Mutable record of the player's state, whose public fields are read and written directly: current
 * song, progress, status, queue position, loop mode, EQ buffer, volume and timing values. The
 * nested Status enum maps the integer codes 0 to 3 to player states.
 */
package com.elsaDex.hbms.ui.utils;

import com.elsaDex.hbms.protocol.utils.PlayingMode;

public class PlayingStatus {
	
	  public Song curPlayingSong;
	  public int curProgress = 0;
	  public Status curPlayingStatus = Status.idle;
	  public int curTotalSongCount = 0;
	  public int curPlayingIndex = 0;
	  public PlayingMode.Mode curLoopMode = PlayingMode.Mode.Normal;
	  public byte[] curEQStatusBuffer;
	  public int curVolume;
	  public long activeUpdateTimeTick = 0;
	  public  boolean isActiveUpdate = false;
	  public long startPlayTimeMs = 0;
  	  public long curPlayingSongTimeLength = 0;
	public int priProgress = 0;

	  public enum Status{
          idle(0), pause(1), playing(2), wait(3),unkonw(-1);

          int status = -1;
          private Status(int status) {
              this.status = status;
          }
          
          /**
           * Any value outside 0 to 3 gives unkonw; for example, 2 returns playing and 5 returns
           * unkonw.
           */
          public static Status getStatus(int value){
        	  Status ret = unkonw;
        	  switch(value){
	        	  case 0:
	        		  ret = Status.idle; break;
	        	  case 1:
	        		  ret = Status.pause; break;
	        	  case 2:
	        		  ret = Status.playing; break;
	        	  case 3:
	        		  ret = Status.wait; break;
        	  }
        	  return ret;
          }
	  }
}
