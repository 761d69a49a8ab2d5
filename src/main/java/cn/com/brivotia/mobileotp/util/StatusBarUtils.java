/*
 * Colours an Activity's status bar and reads the bar's height. setStatusBarColor lets content draw
 * behind the bar, then sets the colour directly on Lollipop and later. On older versions it turns
 * the bar translucent and paints it with a tint manager.
 */
package cn.com.brivotia.mobileotp.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class StatusBarUtils {

	/**
	 * Reads the status_bar_height id from the internal R$dimen class by reflection and returns its
	 * pixel size. Any failure is printed and -1 is returned.
	 */
	public static int getStatusBarHeight(Context context) {
		Class<?> c = null;

		Object obj = null;

		java.lang.reflect.Field field = null;

		int x = 0, sbar = -1;

		try {

			c = Class.forName("com.android.internal.R$dimen");

			obj = c.newInstance();

			field = c.getField("status_bar_height");

			x = Integer.parseInt(field.get(obj).toString());

			sbar = context.getResources().getDimensionPixelSize(x);

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return sbar;
	}

	private static void applyTint(Context mContext,int mColorStatus) {
		// Before Lollipop the status bar colour is painted by a tint manager
		setTranslucentFlag(mContext, true);

		SystemBarTintManager mTintManager = new SystemBarTintManager((Activity) mContext);
		mTintManager.setStatusBarTintEnabled(true);
		// The navigation bar is tinted with the same colour as the status bar.
		mTintManager.setNavigationBarTintEnabled(true);
		mTintManager.setTintColor(mContext.getResources().getColor(mColorStatus));

	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setTranslucentFlag(Context mContext, boolean on) {
		// Reads, edits and writes back the window attributes, changing only
		// FLAG_TRANSLUCENT_STATUS.
		WindowManager.LayoutParams winParams = ((Activity) mContext).getWindow().getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		((Activity) mContext).getWindow().setAttributes(winParams);
	}
	public static void setStatusBarColor(Context mContext, int colorStatus) {
		Window window = ((Activity) mContext).getWindow();

		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
				| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		// These layout flags let content extend under the status bar while keeping the insets
		// stable.
		int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		window.getDecorView().setSystemUiVisibility(option);

		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(mContext.getResources().getColor(colorStatus));

		} else {
			// applyTint sets the translucent status flag that the lines above cleared.
			applyTint(mContext,colorStatus);
		}
	}
}
