/*
 * Detects shakes from the accelerometer and reports a direction string through OnShakeListener.
 * The constructor calls resume, which registers this object with the SensorManager at game rate.
 * pause unregisters it and cancels any vibration. Samples are checked at most once per 130 ms, and
 * three fast-moving samples close together produce one callback. setOnShakeListener must be called
 * before the first shake, since the callback is invoked without a null check.
 */
package com.elsaDex.hbms.ui.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

public class ShakeListener implements SensorEventListener {
    private static final int FORCE_THRESHOLD = 1000;
    private static final int TIME_THRESHOLD = 130;
    /**
     * Gap in milliseconds between checked samples after which the count of strong samples restarts
     * at zero.
     */
    private static final int SHAKE_TIMEOUT = 500;
    private static final int SHAKE_DURATION = 1000;
    private static final int SHAKE_COUNT = 3;

    private SensorManager mSensorMgr;
    /**
     * mLastTime starts at 0, so for the first sample diff is the whole current epoch time and the
     * computed speed is near zero.
     */
    private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
    private long mLastTime;
    private OnShakeListener mShakeListener;
    private Context mContext;
    private int mShakeCount = 0;
    private long mLastShake;
    private long mLastForce;
    
    private final int LEFT_RIGHT_ACTION = 1;
    private final int DOWN_UP_ACTION = 2;
    
    private int mCurrentAction = -1;
    
    private boolean isRight = false;
    private boolean isScreenLeftDown = false;

    private Sensor mAccelormeterSensor;  
      
    private Sensor mVectorRotateSensor;  

    private Vibrator mVibrator;

    public ShakeListener(Context context) {
        mContext = context;
        mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        resume();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    /**
     * Throws UnsupportedOperationException when there is no SensorManager; on a device without an
     * accelerometer nothing is registered and no shake is ever reported.
     */
    public void resume() {
        mSensorMgr = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorMgr == null) {
            throw new UnsupportedOperationException("Sensors not supported");
        }
        mAccelormeterSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(mAccelormeterSensor !=  null){
        	mSensorMgr.registerListener(this, mAccelormeterSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void pause() {
        if (mSensorMgr != null) {
            mSensorMgr.unregisterListener(this, mAccelormeterSensor);
            mSensorMgr = null;
        }
        
        if(mVibrator != null){
        	mVibrator.cancel();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    
	/**
	 * Rounds to Rpl decimal places: Round(1.236f, 2) scales to 123.6, rounds to 124 and returns
	 * 1.24.
	 */
	public static float Round(float Rval, int Rpl) {
		
		float p = (float) Math.pow(10, Rpl);
		Rval = Rval * p;
		float tmp = Math.round(Rval);
		return tmp / p;
	}
    
    public interface OnShakeListener {
        void onShake(String direction);
    }

    public void onSensorChanged(SensorEvent event) {
       
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        
        long now = System.currentTimeMillis();

        // Samples within 130 ms of the last checked one are dropped, which also keeps diff above
        // 130, so the division below never divides by zero.
        if ((now - mLastTime) > TIME_THRESHOLD) {
            long diff = now - mLastTime;
            if ((now - mLastForce) > SHAKE_TIMEOUT) {
                mShakeCount = 0;
            }

            float x = event.values[SensorManager.DATA_X];
            float y = event.values[SensorManager.DATA_Y];
            float z = event.values[SensorManager.DATA_Z];

    		float dx = x - mLastX;
    		float dy = y - mLastY;
    		float dz = z - mLastZ;
    		
    		mLastX = x;
    		mLastY = y;
    		mLastZ = z;
            
            // Speed is the length of the change vector per millisecond times 10000. A change of
            // (12, 9, 0), length 15, over 140 ms gives about 1071, just over the threshold, while
            // a change of length 5 over 150 ms gives about 333.
            double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / diff * 10000;

            // Only strong samples count; the direction weighs dx against dy alone, ignoring dz,
            // and a tie in magnitude picks up or down.
            if (speed > FORCE_THRESHOLD) {
                // A shake is reported after three strong samples, and only if more than 1000 ms
                // have passed since the previous one.
                if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
                    mLastShake = now;
                    // Clearing the count means the next callback again needs three fresh strong
                    // samples.
                    mShakeCount = 0;
                    // the strongest axis of the last swing gives the direction.
                    mShakeListener.onShake(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? "right" : "left") : (dy > 0 ? "up" : "down"));
                }
            }
            // Updated on every checked sample, strong or not, so the count resets only when more
            // than 500 ms pass between checked samples.
            mLastForce = now;
            
            mLastX = event.values[0];
            mLastY = event.values[1];
            mLastZ = event.values[2];
            mLastTime = now;
        }
    }
}
