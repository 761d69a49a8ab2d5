/*
 * Shows a quit confirmation dialog and long toasts. One shared toast is kept, so a new message is
 * dropped while the previous one is still visible.
 */
package cn.com.brivotia.mobileotp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import cn.com.brivotia.mobileotp.MyApplication;
import cn.com.brivotia.mobileotp.R;

public class UiMessages {

	/**
	 * Shared by both showToast overloads; replaced only when no toast is visible.
	 */
	private static Toast toast;

	public static void showQuitDialog(final Context context) {
		new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.app_name)
				.setMessage(R.string.whether_to_quit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MyApplication) context.getApplicationContext())
								.finishAll();
						// finishAll on the application runs before the process exits; Cancel just
						// closes the dialog.
						System.exit(0);
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void showToast(Context context, int resId) {
		// A message arriving while the current toast is on screen is ignored, not queued.
		if ( toast==null || toast.getView().getWindowVisibility() != View.VISIBLE) {
			toast=Toast.makeText(context, resId,Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public static void showToast(Context context, String info) {
		if (toast==null || toast.getView().getWindowVisibility() != View.VISIBLE) {
			toast=Toast.makeText(context, info, Toast.LENGTH_LONG);
			toast.show();
		}
	}

}
