/*
 * Lets the user pick one device from a list and confirm with OK. A single adapter fills the list
 * and also handles item taps, keeping the current selection, which getSelectedItem reads back. OK
 * dismisses the dialog and then calls the registered listener, while Cancel only dismisses it.
 */
package com.elsaDex.hbms.ui.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.ui.adapter.SinglePlayerChoiceAdapter;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

public class SingleChoicePlayerDialog extends Dialog implements android.view.View.OnClickListener{
	
	private SinglePlayerChoiceAdapter mSingleChoiceAdapter;
	private ArrayList<Device> items=null;
	private TextView dlgTitle;
	
	private DialogInterface.OnClickListener mOnOkClickListner = null;
	
	private Context mContext;
	
	/**
	 * initView runs here, so the title setters and getSelectedItem can be used before show().
	 */
	public SingleChoicePlayerDialog(Context context,  ArrayList<Device> items) {
		super(context);
		this.items=items;
		mContext = context;
		initView();
	}

	private void initView(){
		
		// The window feature is requested before setContentView, as the framework requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.single_choice_player_dlg);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);   
		
		dlgTitle = (TextView)findViewById(R.id.tv_choice_single_tip_message);
		
	    ListView list = (ListView) findViewById(R.id.single_choice_player_device_list);
		
		mSingleChoiceAdapter =  new SinglePlayerChoiceAdapter(
			mContext, 
			items,
			R.layout.single_choice_player_dlg_list_item,
			R.id.player_group_mng_dlg_list_item_tv_player_name,
			R.id.player_group_mng_dlg_list_item_tv_room_name,
			R.id.player_group_mng_dlg_list_item_ckbox
			);
		list.setAdapter(mSingleChoiceAdapter);
		// The adapter is also the item-click listener, so a tap changes the selection it reports.
		list.setOnItemClickListener(mSingleChoiceAdapter);
	
		View ok = findViewById(R.id.single_choice_player_bt_ok);
		ok.setOnClickListener(this);
		View cancel = findViewById(R.id.single_choice_player_bt_cancel);
		cancel.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.single_choice_player_bt_cancel:
			onButtonCancel();
			break;
		case R.id.single_choice_player_bt_ok:
			onButtonOK();
			break;
		default:
			break;
		}
	}
	
	public void setOnOKButtonListener(DialogInterface.OnClickListener onClickListener){
		mOnOkClickListner = onClickListener;
	}

	/**
	 * The dialog is dismissed first, and then the listener receives this dialog with which set to
	 * 0; the caller reads the choice through getSelectedItem.
	 */
	private void onButtonOK(){
		
		dismiss();
		if(mOnOkClickListner!=null){
			mOnOkClickListner.onClick(this, 0);
		}
	}
	
	/**
	 * Cancel fires no callback; only the OK path notifies the caller.
	 */
	private void onButtonCancel(){
		dismiss();
	}

	public Object getSelectedItem(){
		
		return mSingleChoiceAdapter.getCurrentSelectedItem();
		
	}
	
	public void setDlgTitle(String title){
		dlgTitle.setText(title);
	}
	
	/**
	 * Takes a string resource id instead of literal text.
	 */
	public void setDlgTitle(int strID){
		dlgTitle.setText(strID);
	}		
	
}
