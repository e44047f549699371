/*
 * One page of up to ten FM frequency buttons over a frequency list shared by every instance.
 * refreshHzNumber() labels the buttons with the slice of the list that paperIndex selects. A click
 * maps its button back to a list entry, highlights it, passes the value as text to the listener
 * and posts a tune message to the current device's service handler. refreshHzNumber() must follow
 * setAllHzNumber() or setPaperIndex() for the labels to match.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

public class FmHzContainerView  extends LinearLayout implements View.OnClickListener{

	/**
	 * Page size used in all index arithmetic. The layout supplies exactly ten buttons, so a larger
	 * value would make button lookups run past mAllHzButton.
	 */
	public static int PAGE_HZ_NUMBER_COUNTER = 10;
	
	private int paperIndex = 0;
	
	/**
	 * Static, so a change made through setAllHzNumber shows in every instance at once.
	 */
	private static ArrayList<Float> allHzNumber = new ArrayList<Float>();
	
     private OnCurrentSelectHzChanged mSelectedValueChanged;
     
     public static void setAllHzNumber(ArrayList<Float> hz){
		// The entries are copied into the shared list; a null or empty argument just empties it.
		if(hz!=null&&!hz.isEmpty()){
			allHzNumber.clear();
			allHzNumber.addAll(hz);
		}else{
			allHzNumber.clear();
		}
	 }
     
     private ArrayList<Button> mAllHzButton = new ArrayList<Button>();
     
     
	public FmHzContainerView(Context context) {
		super(context);
		initView(context);
	}
	public FmHzContainerView(Context context,AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
     public void setPaperIndex(int index){
    	 paperIndex = index;
     }
     
     public int getPaperIndex(){
  	     return paperIndex ;
       }
	
	public void setOnCurrentSelectHzChanged(OnCurrentSelectHzChanged l){
		this.mSelectedValueChanged = l;
	}
	
	public void refreshHzNumber(){

		int tmp = 0;
		// Page p covers list indices 10p to 10p+9. For example, page 2 with 24 frequencies labels
		// buttons 0 to 3 from indices 20 to 23, and the loop stops at the end of the list.
		for(int i = FmHzContainerView.PAGE_HZ_NUMBER_COUNTER*paperIndex;i< FmHzContainerView.PAGE_HZ_NUMBER_COUNTER*(paperIndex+1);i++){
			
			if(i<allHzNumber.size()){
				mAllHzButton.get(tmp).setText(String.valueOf(allHzNumber.get(i)));
				tmp++;
			}else{
				break;
			}
		}
		
		// Buttons past the last frequency are blanked so that text from an earlier page does not
		// remain.
		if(tmp<FmHzContainerView.PAGE_HZ_NUMBER_COUNTER){
			for(int i =tmp;i<FmHzContainerView.PAGE_HZ_NUMBER_COUNTER;i++){
				mAllHzButton.get(i).setText("");
			}
		}
		
	}
	
	private void initView(Context context){
		final LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
		inflater.inflate(R.layout.fm_hz_viewpaper_layout, this);
		Button hz1 = (Button) findViewById(R.id.hz_1);
		hz1.setOnClickListener(this);
		mAllHzButton.add(hz1);
		Button hz2 = (Button) findViewById(R.id.hz_2);
		hz2.setOnClickListener(this);
		mAllHzButton.add(hz2);
		Button hz3 = (Button) findViewById(R.id.hz_3);
		hz3.setOnClickListener(this);
		mAllHzButton.add(hz3);
		Button hz4 = (Button) findViewById(R.id.hz_4);
		hz4.setOnClickListener(this);
		mAllHzButton.add(hz4);
		Button hz5 = (Button) findViewById(R.id.hz_5);
		hz5.setOnClickListener(this);
		mAllHzButton.add(hz5);
		Button hz6 = (Button) findViewById(R.id.hz_6);
		hz6.setOnClickListener(this);
		mAllHzButton.add(hz6);
		Button hz7 = (Button) findViewById(R.id.hz_7);
		hz7.setOnClickListener(this);
		mAllHzButton.add(hz7);
		Button hz8 = (Button) findViewById(R.id.hz_8);
		hz8.setOnClickListener(this);
		mAllHzButton.add(hz8);
		Button hz9 = (Button) findViewById(R.id.hz_9);
		hz9.setOnClickListener(this);
		mAllHzButton.add(hz9);
		Button hz10 = (Button) findViewById(R.id.hz_10);
		hz10.setOnClickListener(this);
		mAllHzButton.add(hz10);
		
	}
	@Override
	public void onClick(View view) {
		
		int tmpIndex = -1;
		switch(view.getId()){
		case R.id.hz_1:
			tmpIndex =0;
			break;
		case R.id.hz_2:
			tmpIndex =1;
			break;
		case R.id.hz_3:
			tmpIndex =2;
			break;
		case R.id.hz_4:
			tmpIndex =3;
			break;
		case R.id.hz_5:
			tmpIndex =4;
			break;
		case R.id.hz_6:
			tmpIndex =5;
			break;
		case R.id.hz_7:
			tmpIndex =6;
			break;
		case R.id.hz_8:
			tmpIndex =7;
			break;
		case R.id.hz_9:
			tmpIndex =8;
			break;
		case R.id.hz_10:
			tmpIndex =9;
			break;				
		}
		
		// Converts the page slot to a list index; for example, hz_3 on page 1 gives 1*10+2 = 12.
		tmpIndex = FmHzContainerView.PAGE_HZ_NUMBER_COUNTER*paperIndex+tmpIndex;
		
		// Positions past the end of the list, such as blank buttons on the last page, do nothing.
		if(tmpIndex>-1&&tmpIndex<allHzNumber.size()){
			changeHzBtSelectMode(true,view);
			final float selectValue = allHzNumber.get(tmpIndex);
			if(mSelectedValueChanged!=null){
				mSelectedValueChanged.onHzSelectedChanged(String.valueOf(selectValue));
			}
			// The frequency is sent scaled by 100 and rounded, e.g. 98.5 becomes 9850.
			sendFmCmd(1, Math.round(selectValue * 100));
		}		
	}
	
	private void sendFmCmd(int cmd,final int mode){
		
		// The message is sent only when both the service handler and a current device exist;
		// otherwise the click only changes the highlight and notifies the listener.
		final Handler hbmsHandler = DeviceManager.getHbmshService().getHbmsServiceTaskHandler();
		final Device targetDevie = DeviceManager.curDevice;
		
		if(hbmsHandler!=null&&hbmsHandler!=null&&targetDevie!=null){
			// Message with what 58, cmd in arg1, the scaled frequency in arg2 and the device as
			// obj.
			Message.obtain(hbmsHandler, 58
					, cmd, mode, targetDevie).sendToTarget();
		}
	}
	
	public void clearHzFocus(){
		for(int i = 0;i<mAllHzButton.size();i++){
			((View)mAllHzButton.get(i)).setBackgroundResource(R.drawable.fm_editbnt_click);			
		}		
	}
	
     /**
      * Leaves at most one button highlighted: the matching view gets the drawable chosen by
      * select, and every other button gets the unselected one.
      */
     private void changeHzBtSelectMode(boolean select,View view){
    	 
		for(int i = 0;i<mAllHzButton.size();i++){
			
			final View v = mAllHzButton.get(i);
			if(v.equals(view)){
				if(select){
					v.setBackgroundResource(R.drawable.fm_editbnt_select);
				}else{
					v.setBackgroundResource(R.drawable.fm_editbnt_click);
				}
			}else{
				v.setBackgroundResource(R.drawable.fm_editbnt_click);
			}
		}
    }
	
    public void setCurrentPlayingHz(float hz){
    	
    	// The float is boxed and matched with Float.equals, so it must equal a list entry exactly.
    	final int index = allHzNumber.indexOf(hz);
		if(index>=0){
			//On the Current Page
			if(index>=FmHzContainerView.PAGE_HZ_NUMBER_COUNTER*paperIndex
					&&index<FmHzContainerView.PAGE_HZ_NUMBER_COUNTER*(paperIndex+1)){
				
				// Slot within the page; for example, list index 23 on page 2 picks the fourth
				// button. Frequencies on other pages leave the highlight unchanged.
				int tmp = index%FmHzContainerView.PAGE_HZ_NUMBER_COUNTER;
				changeHzBtSelectMode(true, mAllHzButton.get(tmp));
			}
		}
		
    }
	
	public static interface OnCurrentSelectHzChanged{
		void onHzSelectedChanged(String hz);
	}
}
