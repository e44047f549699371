/*
 * Asks for a play-queue list name, either picked from a list of existing names or typed into a
 * text field. Picking a list entry copies its name into the field through onSelectChanged, and
 * clicking the field resets the adapter's selection index to -1. Save and Cancel only call their
 * registered listeners and do not dismiss the dialog, so the listener decides whether it closes.
 * The caller reads the result through getInputPlaylistName or getSelectedItem.
 */
package com.elsaDex.hbms.ui.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.elsaDex.hbms.ui.adapter.SingleChoiceAdapter;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

/**
 * Implements OnSelectedChanged so the adapter can report selection changes back to this dialog.
 */
public class SingleChoiceQueueListDialog extends Dialog implements android.view.View.OnClickListener,
   SingleChoiceAdapter.OnSelectedChanged{
	
	private SingleChoiceAdapter adapter;
	private ArrayList<String> items=null;
	private DialogInterface.OnClickListener mOnOkClickListner = null;
	private DialogInterface.OnClickListener mOnCancelClickListner = null;
	private EditText mPlayListNameInput = null;
	private Context mContext;
	
	public SingleChoiceQueueListDialog(Context context,  ArrayList<String> items) {
		super(context);
		this.items=items;
		mContext = context;
		initView();
	}

	private void initView(){
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.queue_list_save_dlg);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
		
	    ListView list = (ListView) findViewById(R.id.play_queue_name_list);
		
		// Reuses the player-list row layout and ids, with plain strings as the items.
		adapter =  new SingleChoiceAdapter(
			mContext, 
			items,
			R.layout.single_choice_player_dlg_list_item,
			R.id.player_group_mng_dlg_list_item_tv_player_name,
			R.id.player_group_mng_dlg_list_item_tv_room_name,
			R.id.player_group_mng_dlg_list_item_ckbox
			);
		// Without this registration, list picks would not reach the text field.
		adapter.setOnSelectChangedListner(this);
		mPlayListNameInput = (EditText)findViewById(R.id.queue_list_save_dlg_title_playlist_name);
		// typing a new name clears the list selection
		mPlayListNameInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sets the adapter's selection index to -1 whenever the field is clicked.
				adapter.setCurrentSelectItemIndex(-1);
			
			}
		});
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
	
		View ok = findViewById(R.id.queue_list_save_dlg_save);
		ok.setOnClickListener(this);
		View cancel = findViewById(R.id.queue_list_save_dlg_cancel);
		cancel.setOnClickListener(this);
		
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.queue_list_save_dlg_cancel:
			onButtonCancel();
			break;
		case R.id.queue_list_save_dlg_save:
			onButtonOK();
			break;
		default:
			break;
		}
	}
	
	public void setOnOKButtonListener(DialogInterface.OnClickListener onClickListener){
		mOnOkClickListner = onClickListener;
	}
	
	public void setOnCancelButtonListener(DialogInterface.OnClickListener onClickListener){
		mOnCancelClickListner = onClickListener;
	}	

	/**
	 * Does not dismiss; the dialog stays open until the listener closes it.
	 */
	private void onButtonOK(){
		if(mOnOkClickListner!=null){
			mOnOkClickListner.onClick(this, 0);
		}
	}
	
	/**
	 * With no listener set, the Cancel button has no effect.
	 */
	private void onButtonCancel(){
		if(mOnCancelClickListner!=null){
			mOnCancelClickListner.onClick(this, 0);
		}
	}

	public Object getSelectedItem(){
		return adapter.getCurrentSelectedItem();
	}
	
	/**
	 * Returns the field's current text, which is either typed or copied from a list pick, so it
	 * can serve as the name in both cases.
	 */
	public String getInputPlaylistName(){
		String ret = null;
		if (mPlayListNameInput != null)
			ret = mPlayListNameInput.getText().toString();
		return ret;
	}

	@Override
	public void onSelectChanged(int selctIndex) {
		String selected = adapter.getCurrentSelectedItem();
		if (selected != null)
		   mPlayListNameInput.setText(selected);
		
	}
	
	
}
