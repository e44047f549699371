/*
 * Builds an image, edit box and button row from the pic_edit_box_eq layout, the same layout
 * PicEditBoxEq uses, and reads the same pic_edit_box attributes, so its code behaves like that
 * class. Button taps reach onClick and go on to the listener given to setRigthButtonListener, with
 * this box as the source.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elsaDex.shark4_hardstone.R;

public class PicEditBoxMsgPush extends LinearLayout implements View.OnClickListener{
	private EditText editText;
	private ImageView pic;
	private Button rigthButton = null;
	/**应用层可以为组件右侧部分的按钮设置的监听事件，通过这个编辑框实现其具体监听*/
	private OnClickListener rigthButtonListener = null;
	
	/**
	 * This constructor inflates nothing, so the child fields stay null and the other methods need
	 * the AttributeSet constructor.
	 */
	public PicEditBoxMsgPush(Context context) {
	    super(context);
	}
	
	public PicEditBoxMsgPush(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    //支持在xml中编辑属性的ID
	    int pic_res_id,editText_background_id;
	    boolean isShowPic_res_id, isEnableEdit,  isShowButton;
	    int editText_hint_res_id;
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService
	            (Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.pic_edit_box_eq, this);
	    this.pic = (ImageView) this.findViewById(R.id.edit_pic);
	    this.editText = (EditText) this.findViewById(R.id.edit_box);
	    this.rigthButton = (Button) this.findViewById(R.id.rigth_button) ;
	    this.rigthButton.setOnClickListener(this);

	    if (attrs != null)
	    {
	        // Attributes are read by index: 0 background, 1 image, 2 editable, 3 hint, 4 show
	        // button, 5 show image. Without them the image and the button are hidden and editing
	        // is off.
	        TypedArray a = context.obtainStyledAttributes(attrs,
	                R.styleable.pic_edit_box, 0, 0);
	        //获取自定义属性
	        pic_res_id = a.getResourceId(1, R.drawable.seticon_device);
	        isShowPic_res_id = a.getBoolean(5, false);
	        editText_background_id = a.getResourceId(0, R.drawable.set_input_3);
	        editText_hint_res_id = a.getResourceId(3, R.string.device_name_input_hint);
	        isEnableEdit = a.getBoolean(2, false);
	        isShowButton = a.getBoolean(4, false);
	        
	        //设置控件获取属性
	 
	        pic.setImageResource(pic_res_id);
	        pic.setVisibility(isShowPic_res_id?View.VISIBLE: View.GONE);
	        // The background applies to the whole row, not just the edit box.
	        this.setBackgroundResource(editText_background_id);
	        editText.setHint(editText_hint_res_id);
	      
	        editText.setEnabled(isEnableEdit);

	        rigthButton.setVisibility(isShowButton?View.VISIBLE:View.GONE);
	        // Recycling comes after the last read; the array must not be used afterwards.
	        a.recycle();
	    }
	}
	public void setRigthButtonListener(OnClickListener listener)
	{
	    this.rigthButtonListener = listener;
	}
	
	public String getText()
	{
	    return editText.getText().toString();
	}
	public void setText(String text)
	{
	    editText.setText(text);
	}
	
	@Override
	public void onClick(View v) {
		
		// The tap is forwarded with this box as the view, and dropped while no listener is set.
		switch(v.getId()){
		case R.id.rigth_button:
			//右侧按钮，点击事件由外部监听
		    if(rigthButtonListener != null)
		        rigthButtonListener.onClick(this);
			break;
		default:;
			
			
		}
	}
	
}
