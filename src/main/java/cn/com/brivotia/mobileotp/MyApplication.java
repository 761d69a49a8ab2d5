/*
 * Sets up the shared preferences handle when the process starts and keeps a list of registered
 * activities so they can all be finished together.
 */
package cn.com.brivotia.mobileotp;

import android.app.Activity;
import android.app.Application;

import cn.com.brivotia.mobileotp.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	
	private List<Activity> activities = new ArrayList<Activity>();


	/**
	 * Finishes every activity added so far through addActivity; the list itself is left as it is.
	 */
	public void finishAll() {
		for (Activity activity : activities) {
			activity.finish();
		}
	}
	
	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		AppPreferences.preferences = AppUtils
				.getDefaultPreferences(getApplicationContext());
		int[] screen = AppUtils.getScreenSize(getApplicationContext());
		// 屏幕宽度（像素）
		int width = screen[0];
		// 屏幕高度（像素）
		int height = screen[1];
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
}
