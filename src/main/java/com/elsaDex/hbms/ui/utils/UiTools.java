/*
 * Static UI helpers that show a short toast built from a custom layout and make the text fields
 * inside time and date pickers non-focusable. The pickers are handled by walking their view trees
 * to a fixed depth. The three screen fields start at -1 and are not assigned in this class.
 */
package com.elsaDex.hbms.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elsaDex.shark4_hardstone.R;

public class UiTools {
	public static int SCREEN_WIDTH = -1;
	public static int SCREEN_HEIGHT = -1;
	public static int SCREEN_DENSITY = -1;
	
	/**
	 * show toast
	 * @param context application or activity context
	 */
	public static void ShowToast(Context context, String msg){
		// The toast uses the msg_tip_toast layout instead of the default look, so that layout must
		// contain a TextView with the id android_toast_tip_msg.
		LayoutInflater toastInflater = LayoutInflater.from(context);
		View toastlayoutView = toastInflater.inflate(R.layout.msg_tip_toast, null);
		TextView textView = (TextView) toastlayoutView.findViewById(R.id.android_toast_tip_msg);
		textView.setText(msg);			
		Toast cuToast = new Toast(context);
		cuToast.setView(toastlayoutView);		
		cuToast.setDuration(Toast.LENGTH_SHORT);
		cuToast.show();
	} 
	
	/**
	 * Same as the string version, except that setText(int) resolves msgID as a string resource id.
	 */
	public static void ShowToast(Context context, int msgID){
		LayoutInflater toastInflater = LayoutInflater.from(context);
		View toastlayoutView = toastInflater.inflate(R.layout.msg_tip_toast, null);
		TextView textView = (TextView) toastlayoutView.findViewById(R.id.android_toast_tip_msg);
		textView.setText(msgID);			
		Toast cuToast = new Toast(context);
		cuToast.setView(toastlayoutView);		
		cuToast.setDuration(Toast.LENGTH_SHORT);
		cuToast.show();
	}
	
	/**
	 * Only EditTexts exactly three levels below the picker are reached (picker child, then its
	 * child group, then that group's children). Fields at any other depth keep their focus, and a
	 * null picker does nothing.
	 */
	public static void DisabledTimePickerInput(TimePicker mTime){
		if(mTime!=null){
			final int mTimePickChild = mTime.getChildCount();
			for(int i = 0;i < mTimePickChild;i++){
				View cView = mTime.getChildAt(i);
				if(cView instanceof ViewGroup){
					final int ccCount = ((ViewGroup)cView).getChildCount();
					for(int j = 0;j < ccCount;j++){
				     View ccView = ((ViewGroup)cView).getChildAt(j);
				     if(ccView instanceof ViewGroup){
				    	 final int cccCount = ((ViewGroup)ccView).getChildCount();
				    	 for(int m = 0;m < cccCount;m++){
				    		 View cccView = ((ViewGroup)ccView).getChildAt(m);
				    		 // A field that is not focusable cannot take focus for typing, so its
				    		 // value is left to the picker's own controls.
				    		 if(cccView instanceof EditText){
				    			 ((EditText)cccView).setFocusable(false);
				    		 }
				    	 }
				     }
					}
				}
			}
		}
	}
	
	/**
	 * Works like DisabledTimePickerInput but searches one level deeper, four levels below the date
	 * picker; a null picker does nothing.
	 */
	public static void DisabledDatePickerInput(DatePicker mDatePick){
		if(mDatePick!=null){
			final int mDatePickChild = mDatePick.getChildCount();
			for(int i = 0;i < mDatePickChild;i++){
				View cView = mDatePick.getChildAt(i);
				if(cView instanceof ViewGroup){
					final int ccCount = ((ViewGroup)cView).getChildCount();
					for(int j = 0;j < ccCount;j++){
				     View ccView = ((ViewGroup)cView).getChildAt(j);
				     if(ccView instanceof ViewGroup){
				    	 final int cccCount = ((ViewGroup)ccView).getChildCount();
				    	 for(int m = 0;m < cccCount;m++){
				    		 View cccView = ((ViewGroup)ccView).getChildAt(m);
				    		 if(cccView instanceof ViewGroup){
				    			 final int ccccCount = ((ViewGroup)cccView).getChildCount();
				    			 for(int n = 0;n < ccccCount;n++){
				    				 View ccccView = ((ViewGroup)cccView).getChildAt(n);
				    				 if(ccccView instanceof EditText){
								    	 ((EditText)ccccView).setFocusable(false);
							    	 }
				    			 }
				    		 }
				    	 }
				     }
					}
				}
			}
		}
	}
}
