/*
 * At creation the screen compares the fingerprints now enrolled with the ids saved under
 * finger_ids; if they differ it turns finger_open off and moves to the gesture login. Otherwise
 * each onResume starts a FingerprintHelper authentication with this activity as the callback and
 * each onPause cancels it. The callbacks write their outcome to the status line: success clears
 * the error count and unlockingTime and opens the main screen. The switch link leads to the
 * gesture login.
 */
package cn.com.brivotia.mobileotp.ui.pwdmanage.fingerLogin;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.BaseActivity;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.database.KeyValueStore;
import cn.com.brivotia.mobileotp.model.impl.PreferenceStore;
import cn.com.brivotia.mobileotp.ui.login.LoginActivity;
import cn.com.brivotia.mobileotp.ui.main.MainActivity;
import cn.com.brivotia.mobileotp.ui.pwdmanage.fingerprint.FingerprintHelper;
import cn.com.brivotia.mobileotp.util.AppUtils;
import cn.com.brivotia.mobileotp.util.UiMessages;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Fingerprint login, opened instead of the gesture login while "finger_open" is on. One
 * authentication is pending while the screen is resumed.
 */
public class FingerLoginActivity extends BaseActivity implements FingerprintHelper.FingerprintCallback {

	/**
	 * Holds the finger_open, finger_ids and unlockingTime values this screen reads or writes.
	 */
	private KeyValueStore preferenceStore;
	private TextView statusView;
	private TextView switchGestureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finger_login);
		preferenceStore = PreferenceStore.getInstance(this);
		statusView = findViewById(R.id.finger_login_status);
		switchGestureView = findViewById(R.id.finger_login_switch_gesture);
		// Tapping the switch opens the gesture login and finishes this screen.
		switchGestureView.setOnClickListener(view -> goToGestureLogin());

		// 系统指纹变更后关闭指纹登录，改用手势密码
		if (fingerprintsChanged()) {
			// Stored as false so that later launches take the gesture login; the toast uses the
			// application context, which outlives this finishing activity.
			preferenceStore.put("finger_open", false);
			UiMessages.showToast(getApplicationContext(), R.string.finger_login_changed);
			goToGestureLogin();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips authentication when onCreate has already finished the screen after a fingerprint
		// change.
		if (!isFinishing()) {
			FingerprintHelper.authenticate(this, this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		FingerprintHelper.cancelAuthentication();
	}

	@Override
	public void onBackPressed() {
		// Back does not leave to an earlier screen; the quit dialog is shown instead.
		UiMessages.showQuitDialog(this);
	}

	/** Compares the enrolled fingerprints with the "finger_ids" stored when the switch was turned on. */
	private boolean fingerprintsChanged() {
		// The stored ids are a comma-separated list; an empty value gives an empty set, which
		// matches only when no fingerprint is enrolled.
		String storedIds = (String) preferenceStore.get("finger_ids", "");
		Set<String> stored = new HashSet<>(Arrays.asList(TextUtils.split(storedIds, ",")));
		Set<String> enrolled = new HashSet<>(FingerprintHelper.getEnrolledFingerIds(getApplicationContext()));
		// Order and repeats are ignored: stored 3,7 matches enrolled ids 7 and 3, while any added
		// or removed finger makes the sets differ.
		return !stored.equals(enrolled);
	}

	/**
	 * Finishing keeps this screen off the back stack, so back from the gesture login does not
	 * return here.
	 */
	private void goToGestureLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	@Override
	public void onAuthenticationStart() {
		statusView.setText(R.string.finger_login_hint);
	}

	// 指纹正确跳转主页
	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		// Resets the failed-attempt count and the stored unlocking time before the main screen
		// opens.
		AppUtils.setErrorTimes(0);
		preferenceStore.put("unlockingTime", 0);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	public void onAuthenticationFailed() {
		// A print that does not match only updates the status; the authentication stays pending
		// for another try.
		statusView.setText(R.string.finger_login_failed);
	}

	@Override
	public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
		statusView.setText(helpString);
	}

	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString) {
		// onPause cancels the pending authentication, which the system reports as this error.
		if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
			return;
		}
		// errString fills the placeholder of finger_login_error; the same text goes to the status
		// line and a toast, and no new authentication starts before the next resume.
		String message = getString(R.string.finger_login_error, errString);
		statusView.setText(message);
		UiMessages.showToast(getApplicationContext(), message);
	}

	@Override
	public void onNoEnrolledFingerprints() {
		showUnavailable(R.string.finger_login_no_enrolled);
	}

	@Override
	public void onHardwareUnavailable() {
		showUnavailable(R.string.finger_login_unavailable);
	}

	@Override
	public void onKeyguardNotSecure() {
		showUnavailable(R.string.finger_login_keyguard_not_secure);
	}

	private void showUnavailable(int resId) {
		// Missing prints, missing hardware and an unsecured lock screen all end here with a status
		// line and a toast; the screen does not switch to the gesture login on its own.
		statusView.setText(resId);
		UiMessages.showToast(getApplicationContext(), resId);
	}
}
