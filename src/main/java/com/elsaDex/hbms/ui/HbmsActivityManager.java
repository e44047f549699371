/*
 * Keeps every live activity on one static stack so popAllActivity can close them all from any
 * screen. Each push must be matched by a pop from the same activity's destroy.
 */
package com.elsaDex.hbms.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The shared activity stack ("screen manager"). BaseActivity pushes its mActivity in onCreate and
 * pops it in onDestroy; popAllActivity finishes every stacked screen (on quit, and when the app
 * goes to the background).
 */
public class HbmsActivityManager {

	public static Stack<Activity> activityStack = new Stack<Activity>();
	private static final HbmsActivityManager instance = new HbmsActivityManager();

	private HbmsActivityManager() {
	}

	public static HbmsActivityManager getScreenManager() {
		return instance;
	}

	public void pushActivity(Activity activity) {
		// Adds on top; the same activity pushed twice stays in the stack twice.
		activityStack.add(activity);
	}

	/**
	 * Called from onDestroy; the activity may already have been removed by popAllActivity.
	 */
	public void popActivity(Activity activity) {
		// Removes the first equal entry and does nothing when the activity is absent.
		activityStack.remove(activity);
	}

	/**
	 * Finishes every stacked activity, top first, and empties the stack. Works on a copy, since
	 * each finished activity calls popActivity again from its onDestroy.
	 */
	public void popAllActivity() {
		ArrayList<Activity> all = new ArrayList<Activity>(activityStack);
		// Cleared before finishing, so the popActivity calls made from onDestroy find nothing left
		// to remove.
		activityStack.clear();
		for (int i = all.size() - 1; i >= 0; i--) {
			Activity activity = all.get(i);
			// Activities that are already finishing are skipped, so finish is not called on them
			// twice.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
