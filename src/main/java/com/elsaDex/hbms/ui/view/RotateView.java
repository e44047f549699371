/*
 * Draws a mask bitmap rotated about its centre and, while started, turns it 0.5 degrees every 30
 * ms on a background thread that asks for a redraw. startRotate and stopRotate toggle a flag and
 * the thread reference the loop checks, and recycleBitmap frees the bitmap.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elsaDex.shark4_hardstone.R;

public class RotateView extends View implements Runnable{
	
	private Matrix panRotate = new Matrix();
	private Bitmap panpic;
	private Paint bitmapPanit;
	
	private float angle = 0;  //旋转角度
	private float cX = 0; //旋转x中心坐标
	private float cY = 0; //旋转y中心坐标
	private boolean ifRotate = false; // 是否旋转开始标志

	
	public RotateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		panpic = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.palyer_album_mask));

		bitmapPanit = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		bitmapPanit.setAntiAlias(true);
		bitmapPanit.setFilterBitmap(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		panRotate.setRotate(angle, cX, cY);
        canvas.drawBitmap(panpic, panRotate, bitmapPanit);
    }

	private volatile Thread rotateThread = null;
	
	@Override
	public void run() {
		try {
			Thread.currentThread().setName("RotateView");
			// The loop ends when the flag drops or when rotateThread no longer points at this
			// thread, so stopRotate's null makes the old thread quit and a later start creates a
			// fresh one.
			while(ifRotate && rotateThread == Thread.currentThread()){
				angle += 0.5;
				// At 0.5 degrees per 30 ms, one turn takes 720 steps, about 21.6 s; the modulo
				// keeps the angle below 360.
				angle%=360;
				postInvalidate();
				Thread.sleep(30);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = panpic.getWidth();
		final int height = panpic.getHeight();
		
		setMeasuredDimension(width, height);
		// The view's size is the bitmap's size, so the pivot is the bitmap centre, computed with
		// integer division.
		cX = width / 2;
		cY = height / 2;
	}
	
	public void startRotate(){
		if(!ifRotate){
			ifRotate = true;
			if(rotateThread == null){
				rotateThread = new Thread(this);
				rotateThread.start();
			}
		}
	}
	
	public void stopRotate(){
		if(ifRotate){
			ifRotate = false;
			rotateThread = null;
		}
	}
	
	public void recycleBitmap(){
		if(panpic != null){
			panpic.recycle();
			panpic = null;
		}
	}
	
}
