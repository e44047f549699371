/*
 * init installs one process-wide handler. When an exception goes uncaught, the handler logs it,
 * saves a report file, and passes it on to whichever default handler was set before. It ends the
 * process itself only when there was no earlier handler.
 */
package com.elsaDex.hbms.app;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.elsaDex.utils.Tools;

/**
 * The app's uncaught-exception handler: writes the crash report with
 * Tools.saveExceptionInfoToFile, then hands the crash on to the handler that was installed
 * before, or ends the process when there was none.
 */
public class HbmsCrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "HbmsCrashHandler";
	private static final HbmsCrashHandler instance = new HbmsCrashHandler();

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private HbmsCrashHandler() {
	}

	public static HbmsCrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		// init both sets the context and installs the handler, so mContext is always set by the
		// time uncaughtException can run.
		mContext = context;
		// Installing it twice would make it its own previous handler.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName() + " of " + mContext.getPackageName(), ex);
		String report = Tools.saveExceptionInfoToFile(ex);
		Log.e(TAG, "crash report: " + report);
		// The earlier handler gets the same thread and exception, so its own crash handling still
		// runs after the report is saved.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			// Both calls end the process, so the crashed app does not keep running.
			Process.killProcess(Process.myPid());
			System.exit(10);
		}
	}
}
