/*
 * Wraps one TimerMisc for display, caching its when-and-what text and its start time rendered with
 * an Android Context. In multi mode it also keeps a list of extra TimerMisc entries without
 * duplicates. AddSongQueueItem passes a song queue item to every entry in that list. Equality is
 * decided by the wrapped TimerMisc alone.
 */
package com.elsaDex.hbms.ui.utils;

import android.content.Context;

import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.protocol.utils.TimerMisc;

import java.util.ArrayList;

public class HbmsTimer {
	
	private boolean isMultiMode = false;
	private String whenWhat;
	private String repeate;
	private TimerMisc timerMisc;
	private ArrayList<TimerMisc> mTimerMisc = new ArrayList<TimerMisc>();
	private Context context;
	
	/**
	 * whenWhat and repeate are taken from timerMisc, not from the arguments of the same name, so
	 * timerMisc must be non-null here.
	 */
	public HbmsTimer(TimerMisc timerMisc, String whenWhat, String repeate,Context context){
		this.timerMisc = timerMisc;
		this.context = context;
		this.whenWhat = this.timerMisc.getWhenWhat();
		this.repeate = this.timerMisc.getReadableStartTime(context);
	}

public boolean isMuiltibleMode(){
        return isMultiMode;
}

public void setMultibleMode(boolean isMult){
        isMultiMode = isMult;
}

public ArrayList<TimerMisc> getAllTimerMiscInfo(){
        return mTimerMisc;
}

public String getWhenWhat() {
    return whenWhat;
}

public void setWhenWhat(String whenWhat) {
    this.whenWhat = whenWhat;
}

public String getRepeate() {
    return repeate;
}

public void setRepeate(String repeate) {
    this.repeate = repeate;
}

public TimerMisc getTimerMiscInfo(){
       return timerMisc;
}

public boolean isEnanled(){
	return timerMisc.isEnabled();
}

@Override
public boolean equals(Object o) {
        return (o == null ? false :
                getTimerMiscInfo().equals(((HbmsTimer)o).getTimerMiscInfo()));
}

public void addTimerMiscInMultiMode(TimerMisc timerInfo) {
        // contains relies on TimerMisc.equals, so an entry equal to one already listed is skipped;
        // a null argument is ignored.
        if((timerInfo != null) && !mTimerMisc.contains(timerInfo)){
                mTimerMisc.add(timerInfo);
        }
}

public void AddSongQueueItem(SongQueueItem sitem){
        // Does nothing unless multi mode is on, and the item goes only to entries in the list, not
        // to the wrapped timerMisc.
        if((sitem != null) && isMultiMode){
                for(TimerMisc tmisc : mTimerMisc){
                        tmisc.AddSongQueueItem(sitem);
                }
        }
}

/**
 * A null list is ignored; each element is checked against entries added so far, including earlier
 * ones from this same call, so repeats within the argument are kept once.
 */
public void addTimerMiscInMultiMode(ArrayList<TimerMisc> timerInfo) {
        if(timerInfo != null){
                for(TimerMisc tmInfo : timerInfo){
                        if(!mTimerMisc.contains(tmInfo)){
                                mTimerMisc.add(tmInfo);
                        }
                }
        }
}
}
