/*
 * A composite row made of an image, an edit box and a right-hand button, inflated from
 * pic_edit_box and configured from XML attributes. The AttributeSet constructor wires the button
 * to this view, and onClick passes each tap on to the listener the caller supplied, with the whole
 * box as the clicked view.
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
 * ImageView, EditText, Button
 */
public class PicEditBox extends LinearLayout implements View.OnClickListener{
    private EditText editText;
    private ImageView pic;
    private Button rigthButton = null;
    /**应用层可以为组件右侧部分的按钮设置的监听事件*/
    private OnClickListener rigthButtonListener = null;

    /**
     * This constructor inflates nothing, so the child fields stay null and the accessors below
     * need the AttributeSet constructor.
     */
    public PicEditBox(Context context) {
        super(context);
    }

    public PicEditBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        //支持在xml中编辑属性的ID
        int pic_res_id,editText_background_id;

        boolean isShowPic_res_id, isEnableEdit,  isShowButton;
        int editText_hint_res_id;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Given a root and attaching by default, inflate returns the root, so view is this box
        // itself and the background below covers the whole row.
        View view = inflater.inflate(R.layout.pic_edit_box, this);
        this.pic = (ImageView) this.findViewById(R.id.edit_pic);
        this.editText = (EditText) this.findViewById(R.id.edit_box);
        this.rigthButton = (Button) this.findViewById(R.id.rigth_button) ;
        this.rigthButton.setOnClickListener(this);

        if (attrs != null)
        {
            // Attributes are read by position in the pic_edit_box styleable: 0 background, 1
            // image, 2 editable, 3 hint, 4 show button, 5 show image. Reordering that declaration
            // shifts them. The defaults leave the image and the button hidden and editing off.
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
            view.setBackgroundResource(editText_background_id);

            editText.setHint(editText_hint_res_id);
            editText.setEnabled(isEnableEdit);

            rigthButton.setVisibility(isShowButton?View.VISIBLE:View.GONE);

            // The array is recycled only after every value has been read; it must not be used
            // afterwards.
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
    /**
     * 用来设置输入模式，设置edittext是否接受输入
     * @param mod true为输入模式，false为浏览模式
     */
    public void enableInputMode(boolean mod)
    {
        // A disabled EditText takes no focus or typing, so false leaves the text view-only until
        // this is called with true.
        editText.setEnabled(mod);
    }

    @Override
    public void onClick(View v) {
        // The tap is forwarded with this box as the view, not the button, and is dropped while no
        // listener is set.
        switch(v.getId()){
            case R.id.rigth_button:
                if(rigthButtonListener != null)
                    rigthButtonListener.onClick(this);
                break;
            default:;
        }
    }
}
