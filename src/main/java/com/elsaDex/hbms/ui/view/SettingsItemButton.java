/*
 * Builds a settings row from a left icon, a centred label and a right arrow, inflated from a
 * layout into this LinearLayout and set up from XML attributes. The setters later replace either
 * icon or the label. They rely on the views found in the two-argument constructor, because the
 * one-argument constructor does not inflate the layout.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsaDex.shark4_hardstone.R;

public class SettingsItemButton extends LinearLayout {
    
    private ImageView leftImageView;
    private ImageView rigthImageView;
    private TextView centerTextView;
    
    public SettingsItemButton(Context context) {
        super(context);
    }
    
    public SettingsItemButton(Context context,AttributeSet atr) {
        super(context,atr);
        
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	li.inflate(R.layout.list_item_button, this);
        
	// The three child views are looked up once, after inflation, and kept for the setters.
	leftImageView = (ImageView)findViewById(R.id.music_source_mng_list_item_imgvw_left);
	rigthImageView = (ImageView)findViewById(R.id.music_source_mng_list_item_imgvw_arrow_right);
	centerTextView = (TextView)findViewById(R.id.music_source_mng_list_item_tv_music_list_name);
        
        if(atr != null){
            // The indices 0 to 5 are positions within the ListItemBt styleable, and each read
            // supplies its own default.
            TypedArray typedArray = getContext().obtainStyledAttributes(atr, R.styleable.ListItemBt, 0, 0);
            leftImageView.setImageResource(typedArray.getResourceId(0, R.drawable.navicon_device));
            rigthImageView.setImageResource(typedArray.getResourceId(1, R.drawable.source_next));
            centerTextView.setText(typedArray.getResourceId(2, R.string.empty));
            // getDimension returns pixels, so the default is 10 px, and the cast drops any
            // fraction.
            centerTextView.setPadding((int)typedArray.getDimension(3, 10), 0, 0, 0);

            boolean isLeftVisible = typedArray.getBoolean(4, false);
            // Both icons default to hidden, and INVISIBLE keeps their space so the label stays in
            // place.
            leftImageView.setVisibility(isLeftVisible ? View.VISIBLE:View.INVISIBLE);
            boolean isRightVisible = typedArray.getBoolean(5, false);
            rigthImageView.setVisibility(isRightVisible ? View.VISIBLE:View.INVISIBLE);
            
            // The TypedArray is recycled only after every read, because it cannot be used
            // afterwards.
            typedArray.recycle();
        }
    }
    
    public void setLeftImageResource(int resId){
        leftImageView.setImageResource(resId);
    }
    
    public void setRightImageResource(int resId){
        rigthImageView.setImageResource(resId);
    }
    
    /**
     * Replaces the label with the string resource strId.
     */
    public void setCenterTextSize(int strId){
        centerTextView.setText(strId);
    }
}
