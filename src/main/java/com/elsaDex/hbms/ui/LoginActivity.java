/*
 * Entry screen that counts launches in shared preferences and then moves on to MainActivity. A
 * background thread ticks once a second and after six ticks posts TIME_OUT to the UI handler; when
 * a launch has already been recorded the handler simulates a tap on the image, while the first
 * launch waits for the user. The tap stores an increased count when this is the first launch or no
 * registration is recorded, stops the timer and opens the main screen.
 */
package com.elsaDex.hbms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.elsaDex.shark4_hardstone.R;

/*
 * 功能类 ：程序入口处的登陆界面，判断是否登记过信息，判断是第几次登陆
 */

public class LoginActivity extends Activity implements OnClickListener {

	private ImageView useImg; //点击跳转至主界面
	private int count;
	private SharedPreferences myRegist ;
	private SharedPreferences.Editor myEditor;
	private static final int TIME_OUT= 1;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting breaks the sleep loop through its InterruptedException branch, so the
		// thread stops once the screen is gone.
		timeThread.interrupt();//结束线程
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_aty);

		/*获取是否登记过的数据*/
		myRegist = getSharedPreferences("regist_info", Context.MODE_PRIVATE);

		/*获取登录次数的数据*/
		SharedPreferences mySharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
		/*实例化SharedPreferences.Editor对象*/
		myEditor = mySharedPreferences.edit();
		// Zero means no launch has been recorded yet, which decides whether the timeout continues
		// on its own.
		count = mySharedPreferences.getInt("count",0);
		useImg = (ImageView) findViewById(R.id.use_img);
		useImg.setOnClickListener(this);

		timeThread.start();
	}

	private Thread timeThread = new Thread(){
		int time;
		public void run() {
			while (true) {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				time++;
				Log.v("login", "time = "+time);
				
				// Six one-second sleeps give about six seconds before the timeout; the loop then
				// exits so the message is posted only once.
				if (time == 6 ) {
					uiHandler.sendEmptyMessage(TIME_OUT);
					break;
				}
			}
		};
	};

	private Handler uiHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TIME_OUT:
				if (count == 0) {

				} else {    //非首次登陆时自动进入主界面
					useImg.performClick();//模拟UI图片的点击事件
				}
				break;
			default:
				break;
			}

		};
	};

	@Override
	public void onClick(View v) {
		Intent i = null ;
		switch (v.getId()) {
		case R.id.use_img:
			// Example: on first launch count goes from 0 to 1; while isRegist stays false each
			// later tap adds one more, and once registered the stored count is left as is.
			if (count == 0 || !myRegist.getBoolean("isRegist", false) ) {//第一次登陆或者没有登记过则记录登陆次数
				count ++ ;
				myEditor.putInt("count", count);
				myEditor.commit();
				Log.v("login", "login count = "+count);
				timeThread.interrupt();//结束线程
				i = new Intent(this,MainActivity.class);

			} else {
				i = new Intent(this,MainActivity.class);
			}
			startActivity(i);
			finish();
			break;
		}
	}
}
