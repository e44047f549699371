/*
 * Builds the same image, edit box and button row as PicEditBox from the pic_edit_box_eq layout,
 * using the same pic_edit_box attributes. The AttributeSet constructor wires the button to this
 * view, and onClick hands each tap to the listener given to setRigthButtonListener, with the box
 * as the source.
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

/**
 * 组合控件，包含图片、编辑框和右侧按钮
 *
 * @see PicEditBoxSmall
 * @see PicEditBox
 */
public class PicEditBoxEq extends LinearLayout implements View.OnClickListener{
	private EditText editText;
	private ImageView pic;
	private Button rigthButton = null;
	/**应用层可以为组件右侧部分的按钮设置的监听事件，通过这个编辑框实现其具体监听*/
	private OnClickListener rigthButtonListener = null;
	
	/**
	 * This constructor inflates no layout, so the child fields stay null and getText, setText and
	 * onClick need the AttributeSet constructor.
	 */
	public PicEditBoxEq(Context context) {
	    super(context);
	}
	
	public PicEditBoxEq(Context context, AttributeSet attrs)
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
	        // button, 5 show image. The defaults hide the image and the button and disable
	        // editing.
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
	        // The background goes on this whole row, not on the edit box alone.
	        this.setBackgroundResource(editText_background_id);
	        editText.setHint(editText_hint_res_id);
	      
	        editText.setEnabled(isEnableEdit);

	        rigthButton.setVisibility(isShowButton?View.VISIBLE:View.GONE);
	        // Recycling comes after the last read; the array must not be touched afterwards.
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
		
		// The listener receives this box as the view, not the button. Taps are ignored until a
		// listener is set.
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
