/*
 * Checks the camera and external-storage permissions and moves on to login once both are granted.
 * requestPermissions asks for both under request code 1. onRequestPermissionsResult expects the
 * activity to forward the system's reply. It then calls goToLogin, shows a retry dialog that asks
 * again, or shows a dialog that opens the app's system settings. goToLogin picks the set-password,
 * fingerprint or password screen from stored values and finishes the activity.
 */
package cn.com.brivotia.mobileotp.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.database.KeyValueStore;
import cn.com.brivotia.mobileotp.model.impl.PreferenceStore;
import cn.com.brivotia.mobileotp.ui.login.LoginActivity;
import cn.com.brivotia.mobileotp.ui.pwdmanage.fingerLogin.FingerLoginActivity;
import cn.com.brivotia.mobileotp.ui.setpwd.SetPwdActivity;

/**
 * 稽查和管理运行时的权限
 */
public class PermissionGuard {
	/**
	 * Kept as fields so each button handler can dismiss its own dialog; each showPermissionDialog
	 * call replaces one of them.
	 */
	private AlertDialog settingsDialog, retryDialog;
	private Activity activity;
	/**
	 * Obtained from PreferenceStore; goToLogin reads the password and fingerprint switch from it.
	 */
	private KeyValueStore store;

	public PermissionGuard(Activity activity) {
		this.activity = activity;
		store = PreferenceStore.getInstance(activity);
	}

	/**
	 * When gotoSettings is true, the dialog's button opens this app's details page in system
	 * settings. When it is false, the button requests the permissions again.
	 */
	private void showPermissionDialog(boolean gotoSettings) {
		final AlertDialog dialog;
		if (gotoSettings) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.necessary_permission)
					.setMessage(R.string.permission_warning)
					.setPositiveButton(R.string.settings,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (settingsDialog != null
											&& settingsDialog.isShowing()) {
										settingsDialog.dismiss();
									}
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", activity.getPackageName(),
											null);
									intent.setData(uri);
									// Request code 2 is the same code goToLogin uses for the
									// password screen.
									activity.startActivityForResult(intent, 2);//	跳转到设置界面
								}
							});
			settingsDialog = builder.create();
			// Touches outside the dialog do not dismiss it.
			settingsDialog.setCanceledOnTouchOutside(false);
			dialog = settingsDialog;

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.necessary_permission)
					.setMessage(R.string.permission_warning)
					.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 请求运行时权限
									requestPermissions();

									// The request above reprompts unless both permissions are
									// already held, and its reply returns through
									// onRequestPermissionsResult.
									if (retryDialog != null
											&& retryDialog.isShowing()) {
										retryDialog.dismiss();
									}
								}
							});

			retryDialog = builder.create();
			retryDialog.setCanceledOnTouchOutside(false);
			dialog = retryDialog;
		}
		dialog.show();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Ends true only if grantResults is non-empty and every entry is granted: the loop sets it
		// true after each granted entry and false at the first refusal. An empty array, as from an
		// interrupted request, leaves it false.
		boolean allGranted = false;
		boolean gotoSettings = false;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
				break;
			}
			allGranted = true;
		}
		// If any refused permission returns no rationale, the settings dialog is shown instead of
		// the retry dialog. A granted one never has a rationale, so it is not asked.
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED
					&& !activity.shouldShowRequestPermissionRationale(permissions[i])) {
				gotoSettings = true;//不再允许
				break;
			}
		}
		// Only request code 1, the one requestPermissions uses, is handled; other codes do
		// nothing.
		switch (requestCode) {
			case 1:
				if (allGranted) {//权限授予成功进入登录界面
					goToLogin();
				} else {
					//展示重试应用权限提示框
					showPermissionDialog(gotoSettings);
				}

				break;
		}
	}

	/**
	 * 检查所有运行时需要的权限
	 *
	 * @return 是否拥有所有权限
	 */
	public boolean hasAllPermissions() {
		return hasCameraPermission()
				&& hasStoragePermission();
	}

	/**
	 * 进入登录界面
	 */
	public void goToLogin() {
		// Missing keys fall back to "" and false; the casts assume the store returns a String and
		// a Boolean for these keys.
		String pwd = (String) store.get("passWord", "");
		boolean isFingerLoginSwitchOn = (boolean) store.get("finger_open", false);
		if (TextUtils.isEmpty(pwd)) {//如果没有设置密码，则引导设置密码
			Intent intent = new Intent(activity, SetPwdActivity.class);
			intent.putExtra("requestCode", 2);
			activity.startActivityForResult(intent, 2);
		} else {
			Intent intent = new Intent();
			if (isFingerLoginSwitchOn) {
				intent.setClass(activity, FingerLoginActivity.class);
			} else {
				intent.setClass(activity, LoginActivity.class);
			}
			activity.startActivity(intent);
		}
		// Runs on every path, after the next screen has been started.
		activity.finish();
	}

	/**
	 * 是否拥有拍照权限
	 *
	 * @return 是否已授权
	 */
	public boolean hasCameraPermission() {
		return ContextCompat.checkSelfPermission(activity,
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 是否拥有ＳＤ卡写入权限
	 *
	 * @return 是否已授权
	 */
	public boolean hasStoragePermission() {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 检查是否已授予拍照和存储权限，如果没有，弹出授权框
	 *
	 * @return 已授权 true，未授权 false
	 */
	public boolean requestPermissions() {
		boolean hasPermissions = false;
		// Asks for both permissions whenever either is missing, even if one is already held. It
		// returns true without prompting only when both are held.
		if (!hasCameraPermission() || !hasStoragePermission()) {
			hasPermissions = false;
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.CAMERA,
							Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		} else {
			hasPermissions = true;
		}

		return hasPermissions;
	}

}
