/*
 * Draws a rotary knob bitmap turned by curPrivot degrees about its centre, with the angle kept
 * between startPrivot and endPrivot. Touch down records the point and shows an optional tip view.
 * Each move turns the change in angle around the centre into rotation and redraws. Touch up hides
 * the tip, then converts the angle to an integer value and reports it to the listener. setValue
 * maps a value back to an angle, and the angle picks between a dot-off and a dot-on bitmap, whose
 * size also sets the view size, centre and radius.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

import com.elsaDex.shark4_hardstone.R;

public class TouchRotateButton extends View{
    
    public static interface OnSeekValueChanged {
        public void OnValueChanged(TouchRotateButton view,int value);
    }

    private OnSeekValueChanged mOnSeekChangedListner;
    private float cX = 0; // X coordinate of the center of the ring
    private float cY = 0; // Y coordinate of the center of the ring
    private float priX = 0;// Previous X coordinate of rotate
    private float priY = 0;
    private float touchX = 0; // Current touch X coordinate
    private float touchY = 0; // Current touch Y coordinate
    private float startPrivot = 0;
    private float endPrivot= 0;
    /**
     * Current rotation in degrees, drawn by onDraw and clamped to the start and end angles by
     * updateDotStatus.
     */
    private float curPrivot=0;
    private View mTouchTipView = null;

    private float mRadius = 0;// The radius of the ring center to the boundary distance
    private float mTouchRingWidth = 0;// Valid ring touch width

    private Matrix panRotate = new Matrix();
    private int maxValue=1;//Maximum value of the progress bar
    private int minValue=0;//The minimum value of the progress bar
    private int mCurrentValue=0;//The current value of the progress bar
    private boolean canMove=false;
    private int moveCount=0;//Counts move events, capped at 2

    private float lastDegree=0;//The last angle direction
    private float currentDegree=0;// current rotation angle
    
    private Bitmap backgdBitmap;//Background Image
    private Paint bitmapPanit;
    private Context context;
    
    public TouchRotateButton(Context context) {
        super(context);
    }
    
    public TouchRotateButton(Context context,AttributeSet atrSet) {
        super(context,atrSet);
        
        if(atrSet != null){
            // Reads the start angle, end angle, maximum and minimum from the styleable by
            // position; a missing maximum becomes 0.
            TypedArray typArray=context.obtainStyledAttributes(atrSet, R.styleable.touch_rotate_button, 0, 0);
            startPrivot=typArray.getFloat(0, 0);
            curPrivot=startPrivot;
            endPrivot=typArray.getFloat(1, 0);
            maxValue=typArray.getInteger(2, 0);
            minValue=typArray.getInteger(3, 0);
            typArray.recycle();
        }
        InputStream openRawResource = context.getResources().openRawResource(R.drawable.eq_roundbnt_dotoff);
        backgdBitmap=BitmapFactory.decodeStream(openRawResource);
        
        this.context = context;
        // onMeasure has not run yet, so mRadius is still 0 and both stored coordinates start at 0;
        // ACTION_DOWN overwrites them before any move.
        initStartPointer();
        
		bitmapPanit = new Paint();
		bitmapPanit.setAntiAlias(true);
		bitmapPanit.setFilterBitmap(true);
    }
    
    // Whether the touch point lies outside the allowed range
    private boolean isOutTouchRange(float touchX,float touchY){

        // The end-stop points on the ring use sin for x and cos for y, so angles run clockwise
        // from straight up, with y pointing up relative to the centre.
        double radias = Math.toRadians(startPrivot);
        float starX = (float) (Math.sin(radias) * mRadius);
        float starY = (float) (Math.cos(radias) * mRadius);
        
        double radiasEnd = Math.toRadians(endPrivot);
        float endX = (float) (Math.sin(radiasEnd) * mRadius);
        float endY = (float) (Math.cos(radiasEnd) * mRadius);
        
        float valX=touchX-cX;
        float valY=cY-touchY;
        // Returns true when the touch is right of and below the start point, or left of and below
        // the end point. Before onMeasure, mRadius is 0 and both points sit at the centre.
        if(valX>starX && valY < starY || valX < endX && valY < endY)
            return true;
        
        return false;
    }

    public void setValue(int value) {
        mCurrentValue=value;
        // The angle is the value divided by value-per-degree, truncated to whole degrees. For
        // example, with a start of 0, an end of 270 and a maximum of 100, value 50 gives 50 / (100
        // / 270.0) = 135 degrees.
        int tempPrivot=(int)(mCurrentValue/(maxValue/(endPrivot-startPrivot)));
        curPrivot=tempPrivot+startPrivot;
        updateDotStatus();
        invalidate();
    }


    public void setMaxValue(int value) {
        maxValue=value;
    }
    
    public void setMinValue(int value) {
        minValue=value;
    }
    
    public int getCurrentValue() {
        return mCurrentValue;
    }

	public void setOnTouchDownTipView(View view) {
		mTouchTipView = view;
	}
	
    public void setOnValueChangeListner( OnSeekValueChanged listner ) {
    	mOnSeekChangedListner = listner;
    }

    private void initStartPointer(){
        
        double radias=Math.toRadians(startPrivot);
        priY=(float)(Math.sin(radias) * mRadius);
        priX=(float)(Math.cos(radias) * mRadius);
    }

    public float getStartPrivot() {
        return startPrivot;
    }

    public void setStartPrivot(float startPrivot) {
        this.startPrivot = startPrivot;
    }

    public float getEndPrivot() {
        return endPrivot;
    }

    public void setEndPrivot(float endPrivot) {
        this.endPrivot = endPrivot;
    }
    
    private void updateCurrentProgressValue(){
        // This is the inverse of setValue, truncated to an int: at 100 degrees with a 0 to 270
        // range and a maximum of 100, 100 * 0.370 gives 37.
        mCurrentValue=(int) (Math.abs(curPrivot - startPrivot) * (maxValue/(endPrivot - startPrivot)));
    	if( mOnSeekChangedListner != null) {
    		mOnSeekChangedListner.OnValueChanged(this, mCurrentValue);
    	}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        // The measure specs are ignored and the bitmap size sets the view size. A 200x200 bitmap
        // gives a centre of (100,100) and a radius of 100, using integer halves.
        int width = backgdBitmap.getWidth();
        int height = backgdBitmap.getHeight();
        mRadius=cX = (width / 2);
        mTouchRingWidth=(mRadius/4)*3;
        cY = (height / 2);
        
        setMeasuredDimension(width,height);
    }
    
    private void updateDotStatus(){
        
        // Clamps the angle into [startPrivot, endPrivot] and decodes a fresh bitmap on every call:
        // dot-off at or below the start angle, dot-on above it.
        if(curPrivot >= endPrivot){
            curPrivot = endPrivot;
        }
        if(curPrivot <= startPrivot){
            curPrivot = startPrivot;
            InputStream openRawResource = context.getResources().openRawResource(R.drawable.eq_roundbnt_dotoff);
            backgdBitmap=BitmapFactory.decodeStream(openRawResource);
        }else{
            InputStream openRawResource = context.getResources().openRawResource(R.drawable.eq_roundbnt_doton);
            backgdBitmap=BitmapFactory.decodeStream(openRawResource);
        }
    }
    
    private void updateCurrentRotatePosition(float touchX,float touchY){
        
        if(isOutTouchRange(touchX, touchY) || !canMove){
            return;
        }
        
        //move circle by touch direction
        float powfx = (float) (Math.pow((touchX-cX), 2));
        float powfy = (float) (Math.pow((touchY-cY), 2));
        float distance1 = (float) Math.sqrt(powfx+powfy);
        float sinval=(cX - touchX)/distance1;

        float cosval=(cY - touchY)/distance1;

        lastDegree=currentDegree;
        currentDegree=(int) (Math.asin(sinval)*180/Math.PI);
        
        if(sinval<0 && cosval>0){
            currentDegree=-currentDegree;
        }else if(sinval<0 && cosval<0){
            currentDegree+=180;
        }else if(sinval>0 && cosval<0){
            currentDegree+=180;
        }else if(sinval>0 && cosval>0){
            currentDegree=360-currentDegree;
        }
        
        if(moveCount<2)
            moveCount++;
        if(moveCount>1){
            curPrivot += (currentDegree-lastDegree);
            curPrivot%=360;
            updateDotStatus();
        }
    }

    private void updateRotatePosition(float x, float y) {

        if(isOutTouchRange(x, y))//Over the touch range
            return;
        
        touchX = x;
        touchY = y;

        // If the angle is already out of range, it is clamped and this move event is dropped
        // without applying any rotation.
        if(curPrivot > endPrivot){
            curPrivot = endPrivot;
            return;
        }
        else if(curPrivot < startPrivot){
            curPrivot = startPrivot;
            return;
        }
        
        //move circle by touch direction
        float distance = (float) Math.sqrt(Math.pow((touchX-cX), 2)+Math.pow((touchY-cY), 2));
        
        // Only touches within the bitmap's half-width of the centre rotate the knob, and the
        // reference point moves only for those touches.
        if(distance <= mRadius){

        		// atan2(dx, -dy) gives the screen angle clockwise from straight up, from -180 to
        		// 180 degrees, for both the previous and the current point.
        		float priDegree =(float) Math.toDegrees(Math.atan2(priX-cX,cY-priY));
        		float curDegress=(float) Math.toDegrees(Math.atan2(touchX-cX,cY-touchY));
        		float degress = curDegress-priDegree;
        		// The change is wrapped into [-180, 180] so that crossing the bottom seam does not
        		// jump a full turn: going from 170 to -170 gives -340, which becomes +20.
        		if(degress > 180){
        			degress -= 360;
        		}else if(degress < -180){
        			degress += 360;
        		}

        		Log.d("Rotate", "curDegree="+curPrivot+"degree="+degress);
        		curPrivot += degress;
        		// The modulo keeps the angle within one turn before updateDotStatus clamps it to
        		// the end stops.
        		curPrivot %= 360;
        		updateDotStatus();
        		
	        priX = touchX;
	        priY = touchY;
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        // The bitmap is drawn at the origin and rotated about the view's integer centre, so it
        // turns in place.
        panRotate.setRotate(curPrivot, getWidth()/2, getHeight()/2);
        canvas.drawBitmap(backgdBitmap, panRotate, bitmapPanit);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // The method always returns true so that MOVE and UP keep arriving after DOWN. The value
        // is computed and reported only on UP, not during the drag.
        super.onTouchEvent(event);
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
            	priX = event.getX();
            	priY = event.getY();
            	if( mTouchTipView != null ) {
            		mTouchTipView.setVisibility(VISIBLE);
            	}
            	break;
            case MotionEvent.ACTION_MOVE:
            	updateRotatePosition(event.getX(), event.getY());
            	invalidate();
            	break;
            case MotionEvent.ACTION_UP:
            	if( mTouchTipView != null ) {
            		mTouchTipView.setVisibility(INVISIBLE);
            	}
            	updateCurrentProgressValue();
            	break;
            default:
            	break;
        }
        return true;
    }
}
