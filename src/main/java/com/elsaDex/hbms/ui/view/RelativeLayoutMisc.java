/*
 * A RelativeLayout that claims touch input for itself: it consumes every event reaching its own
 * handler and intercepts down, up, cancel and unlisted actions, leaving only move events
 * uninterrupted.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutMisc extends RelativeLayout{
	
	public RelativeLayoutMisc(Context context) {
		super(context);
	}

	public RelativeLayoutMisc(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayoutMisc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true consumes every event, so nothing reaches views behind this layout.
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
        int action = ev.getAction();
        
        switch (action) {
			case MotionEvent.ACTION_DOWN:
			    result = true;
			    // Down and cancel are also fed to the base View touch handling, so its press state
			    // starts and resets.
			    super.onTouchEvent(ev);
			    break;
			    
			case MotionEvent.ACTION_MOVE:
			    result = false;
			    break;
			case MotionEvent.ACTION_UP:
			    result = true;
			    break;
			case MotionEvent.ACTION_CANCEL:
			    result = true;
			    super.onTouchEvent(ev);
			    break;
			default:
			    Log.i("VerticalScrollview", "onInterceptTouchEvent: " + action);
			    result = true;
        }
        return result;
    }
}
