/*
 * Shows a modal message dialog and blocks the calling thread until the user answers, then returns
 * the answer as an int result code. The constructor picks one of three layouts by type, and the
 * matching show method fills that layout's views. Each show method installs a handler that throws,
 * shows the dialog and runs a nested Looper.loop(). endDialog(), reached from a button or the back
 * key, stores the result and posts to that handler; the throw unwinds the nested loop, and the
 * show method returns the stored result.
 */
package com.elsaDex.hbms.ui.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.shark4_hardstone.R;

public class MessageBox extends Dialog
{
	/**
	 * Chooses the layout in onCreate; the show method called later looks up views in that layout,
	 * so it must match the type (YESNO with showYesNoDialog, OK with showYesDialog, STOP with
	 * showStopDialog).
	 */
	public static final int TYPE_MSG_BOX_YESNO  = 0;
	public static final int TYPE_MSG_BOX_OK     = 1;
	public static final int TYPE_MSG_BOX_STOP = 2;
	
	/**
	 * dialogResult starts at 0, which equals MSG_BOX_RESULT_OK, so the result reads as OK until
	 * endDialog stores another value.
	 */
	public static final int MSG_BOX_RESULT_OK       = 0;
	public static final int MSG_BOX_RESULT_CANCEL   = 1;
	
	/**
	 * Replaced by each show method with a handler bound to the calling thread's looper; endDialog
	 * posts to it to stop the nested loop.
	 */
	Handler mHandler;
	int dialogResult  = 0;
	
	public MessageBox(Context context, int msg_box_type)
	{
		super(context);
	    // The window feature has to be requested before any content view is set, and onCreate
	    // below is what sets it.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setCanceledOnTouchOutside(false);
	    getWindow().setGravity(Gravity.CENTER);
	    
	    getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
	    getWindow().setWindowAnimations(R.style.main_pop_menu_anim);
	    // This is the class's own onCreate(int), not the framework's onCreate(Bundle); calling it
	    // here means the views exist before any show method looks them up.
	    onCreate(msg_box_type);
	}
	
	public void onCreate(int type) 
	{
		switch (type) {
		case TYPE_MSG_BOX_YESNO:
			setContentView(R.layout.yes_no_dlg);
			findViewById(R.id.msg_dlg_cancel_bt).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					endDialog(MSG_BOX_RESULT_CANCEL);
				}
			});
			findViewById(R.id.msg_dlg_ok_bt).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					endDialog(MSG_BOX_RESULT_OK);
				}
			});
			break;
		case TYPE_MSG_BOX_OK:
			setContentView(R.layout.yes_dlg);
			findViewById(R.id.dlg_yes_bt).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					endDialog(MSG_BOX_RESULT_OK);					
				} 
			});
			break;
		case TYPE_MSG_BOX_STOP:
			setContentView(R.layout.task_mode_event_dlg);
			findViewById(R.id.stop_dlg_bt).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					endDialog(MSG_BOX_RESULT_OK);					
				} 
			});
			break;
		// An unknown type sets no content view at all.
		default:
			break;
		}

	}

	public int getDialogResult() {
		return dialogResult;
	}

	public void setDialogResult(int dialogResult) {
		this.dialogResult = dialogResult;
	}

	/**
	 * The result is stored before the message is handled, because the message only runs once
	 * control returns to the nested loop; the handler then throws and the show method reads the
	 * result.
	 */
	public void endDialog(int result)
	{
		dismiss();
		this.setDialogResult(result);
		Message	m = mHandler.obtainMessage();
		mHandler.sendMessage(m);
	}	

	public int  showYesNoDialog(String Msg)
	{		
		//set message
		TextView TvErrorInfo=(TextView) findViewById(R.id.dlg_msg);
		TvErrorInfo.setText(Msg);

		{
			// the handler throws to break out of the nested loop below once the dialog ends
			mHandler=new Handler(){
				@Override
				public void handleMessage(Message mesg) {
					throw new RuntimeException();
				}
			};
			super.show();
			try{ 
				Looper.getMainLooper();
				// Runs the current thread's message queue inside this call, so clicks and key
				// events are still dispatched while the method has not returned.
				Looper.loop();
			} catch(RuntimeException e)
			{
			}
		}

		// Reached once the handler's exception is caught; returns whatever endDialog stored.
		return this.getDialogResult();
	}
	
	public int  showYesDialog(String Msg, int titleIconResId)
	{
		ImageView TvErrorInfo=(ImageView) findViewById(R.id.yes_dlg_title_icon);
		TvErrorInfo.setBackgroundResource(titleIconResId);
		
		TextView dlg_msg= (TextView)findViewById(R.id.dlg_msg);
		dlg_msg.setText(Msg);
		
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message mesg)
			{
				throw new RuntimeException();
			}
		};	
		
		super.show();
		try{ 
			Looper.getMainLooper();
			Looper.loop();
		} catch(RuntimeException e)
		{
		}	
		return this.getDialogResult();
	}
	
	public int  showStopDialog(int titleIconId, int msgTypeIconId, String typeString, String msg, String misc1Str, String misc2Str)
	{

		ImageView TvErrorInfo=(ImageView) findViewById(R.id.stop_dlg_title_icon);
		TvErrorInfo.setBackgroundResource(titleIconId);
		
		ImageView msgTypeIcon =(ImageView) findViewById(R.id.task_mode_tip_icon);
		msgTypeIcon.setBackgroundResource(msgTypeIconId);
		
		TextView typeText = (TextView)findViewById(R.id.stop_dlg_msg_type_text);
		typeText.setText(typeString);
		
		TextView msgText = (TextView)findViewById(R.id.stop_dlg_msg);
		msgText.setText(msg);

		// Each misc text view is overwritten only for a non-null, non-empty string; otherwise it
		// keeps the layout's own text.
		if (misc1Str != null && misc1Str.length() != 0)
		{
			TextView mis1msgText = (TextView)findViewById(R.id.stop_dlg_msg_misc_1);
			mis1msgText.setText(misc1Str);
		}
		if (misc2Str != null && misc2Str.length() != 0)
		{
			TextView mis2msgText = (TextView)findViewById(R.id.stop_dlg_msg_misc_2);
			mis2msgText.setText(misc2Str);
		}

		
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message mesg)
			{
				throw new RuntimeException();
			}
		};	
		
		super.show();
		try{ 
			Looper.getMainLooper();
			Looper.loop();
		} catch(RuntimeException e)
		{
		}	
		return this.getDialogResult();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// True marks the key as consumed; volume keys are consumed even when no device or service
		// handler is present.
		boolean ret = true;
		Device curDevice = DeviceManager.curDevice;
		HbmsService hbmsService = DeviceManager.getHbmshService();
		Handler  hbmsHandler = null;
		if (hbmsService != null)
			hbmsHandler = hbmsService.getHbmsServiceTaskHandler();
		if(keyCode==KeyEvent.KEYCODE_VOLUME_UP)
		{
			if (curDevice != null && hbmsHandler != null)
		    {
		    	byte[] propBuffer = new byte[1];
		        // The first byte of property 3 is read as a signed int and stepped by 10.
		        byte[] volumeBuffer = curDevice.getPropBykey(3);
		        int curV = volumeBuffer[0];
		        curV = curV + 10;
		        // Capped at 100: for example, 95 becomes 105 and is stored as 100.
		        if (curV > 100) curV = 100;
		        LittleEndianUtils.ubyteToBytes(curV, propBuffer, 0);
	    		PropertySettingCmd propCmd = new PropertySettingCmd(curDevice, 3, propBuffer);
	    		// The command goes to the service's handler with what 43, arg1 set to the device
	    		// type's ordinal and arg2 set to -100.
	    		Message.obtain(hbmsHandler, 43, curDevice.getDeviceType().ordinal(), -100,
	    				propCmd).sendToTarget();    		

		    }	
		}
		else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (curDevice != null && hbmsHandler != null)
		    {
				byte[] propBuffer = new byte[1];
		        byte[] volumeBuffer = curDevice.getPropBykey(3);
		        int curV = volumeBuffer[0];
		        curV = curV - 10;
		        // Floored at 0: for example, 5 becomes -5 and is stored as 0.
		        if (curV < 0) curV = 0;
		        LittleEndianUtils.ubyteToBytes(curV, propBuffer, 0);
	    		PropertySettingCmd propCmd = new PropertySettingCmd(curDevice, 3, propBuffer);
	    		Message.obtain(hbmsHandler, 43, curDevice.getDeviceType().ordinal(), -100,
	    				propCmd).sendToTarget();    		
		    }		
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{	
			// The back key ends the dialog the same way the cancel button does.
			endDialog(MSG_BOX_RESULT_CANCEL);
		}
		else
			ret = false;
		return ret;
	}

}
