/*
 * Shows the current user's one-time password as a row of single-character boxes, with a countdown
 * of seconds and a progress bar for the current 60-second period. MainPresenter handles users and
 * OTP values: it adds users, sets the current one, computes a code for a minute counter, and
 * reports results back through MainView. An OtpCountdownTimer drives the screen: each tick updates
 * the countdown, and each minute change fetches and draws a new code. onResume, the picker, and
 * returns from other screens restart the timer only when checkDefaultUser reports a default user.
 * The QR scanner, the add-user screen and the default-user screen all report back through
 * onActivityResult, keyed by request codes 1, 100 and 101.
 */
package cn.com.brivotia.mobileotp.main;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.BaseActivity;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.otp.OtpGenerator;
import cn.com.brivotia.mobileotp.otp.OtpPeriod;
import cn.com.brivotia.mobileotp.otp.OtpCountdownTimer;
import cn.com.brivotia.mobileotp.otp.SecretKeyProvider;
import cn.com.brivotia.mobileotp.entity.result.OtpResult;
import cn.com.brivotia.mobileotp.util.MessageDialogs;
import cn.com.brivotia.mobileotp.util.TimeUtil;
import cn.com.brivotia.mobileotp.widget.picker.AccountItem;
import cn.com.brivotia.mobileotp.widget.picker.AccountPickerDialog;
import cn.com.brivotia.mobileotp.widget.picker.AccountPickerDialog.OnAccountSelectedListener;
import cn.com.brivotia.mobileotp.setting.SettingsActivity;
import cn.com.brivotia.mobileotp.ui.PureProgressBar;
import cn.com.brivotia.mobileotp.user.add.AddActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;

public class MainActivity extends BaseActivity implements MainView {

	private MainPresenter presenter;

	private PureProgressBar progressBar;

	private OtpGenerator otpGenerator;

	private OtpPeriod otpPeriod;

	private OtpCountdownTimer countdownTimer;

	private TextView timeLeftText;

	private LinearLayout otpContainer;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		presenter = MainPresenterFactory.create(this, this);
		// The null checks keep any generator and period that already exist; on a fresh instance
		// both are created here, before startCountdown first needs them.
		if (otpGenerator == null) {
			otpGenerator = new OtpGenerator(MainActivity.this, new SecretKeyProvider());
		}
		if (otpPeriod == null) {
			otpPeriod = new OtpPeriod(60L);
		}
		progressBar = (PureProgressBar) findViewById(R.id.pure_progressbar);
		otpContainer = (LinearLayout) findViewById(R.id.time_otp_area);
		timeLeftText = (TextView) findViewById(R.id.tv_timeleft);
		Button copyButton = (Button) findViewById(R.id.btn_copy_passwd);
		Button changeDigitButton = (Button) findViewById(R.id.btn_change_digit);
		changeDigitButton.setText(getString(R.string.change_digit));
		// One listener serves both buttons and uses the view id to choose the action.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_copy_passwd:
					ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// The code is computed for whole minutes since the epoch, the same counter
					// onMinuteChanged uses; for example, 125000 ms gives counter 2.
					ClipData clip = ClipData.newPlainText("otp", presenter.computeOtp(
							System.currentTimeMillis() / 60000, null));
					cmb.setPrimaryClip(clip);
					MessageDialogs.showMessage(MainActivity.this,
							MainActivity.this.getString(R.string.copy_succeed));
					break;
				case R.id.btn_change_digit:
					// Switches between 6 and 8 digits; any other count becomes 6. The countdown is
					// then rebuilt so the timer keeps running with the new setting.
					presenter.setDigitCount(presenter.getDigitCount() == 6 ? 8 : 6);
					startCountdown();
					break;
				default:
					break;
				}
			}
		};
		copyButton.setOnClickListener(clickListener);
		changeDigitButton.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopCountdown();
		presenter.destroy();
	}

	/**
	 * Returns the share of the 60-second period still left, not the part that has passed; for
	 * example, 30000 ms left gives 0.5, and 60000 ms gives 1.0.
	 */
	private float elapsedFraction(long millisLeft) {
		long periodMillis = TimeUtil.secondsToMillis(60L);
		return ((float) millisLeft) / ((float) periodMillis);
	}

	private void startCountdown() {
		// Cancels any running timer first, so repeated calls never leave two timers drawing codes
		// at the same time.
		stopCountdown();
		countdownTimer = new OtpCountdownTimer(otpPeriod, otpGenerator, 100L);
		countdownTimer.setListener(new OtpCountdownTimer.OtpCountdownListener() {

			@Override
			public void onTick(long millisLeft) {
				// Integer division rounds down, so 59999 ms shows as 59 seconds.
				int secondsLeft = (int) (millisLeft / 1000);
				timeLeftText.setText(String.valueOf(secondsLeft)
						+ getString(R.string.second));
				progressBar.setPhase(elapsedFraction(millisLeft));
			}

			@Override
			public void onMinuteChanged(long timeInMillis) {
				// timeInMillis / 60000 turns the timestamp into the same minute counter the copy
				// button uses.
				showOtp(presenter.computeOtp(timeInMillis / (60 * 1000), null));
			}

		});
		countdownTimer.start();
	}

	private void stopCountdown() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

	@Override
	public void onOtpResult(OtpResult result) {
		String otp = result.getOtp();
		setTitleText(result.getUserName());
		// titleIcon and subtitleText come from BaseActivity and may be absent in some layouts, so
		// each one is checked before use.
		if(titleIcon != null) {
			titleIcon.setVisibility(View.VISIBLE);
		}
		if (subtitleText != null) {
			// An empty code or the single character "0" hides the subtitle instead of showing a
			// meaningless value.
			if (TextUtils.isEmpty(otp)
					|| otp.equals("0")) {
				subtitleText.setVisibility(View.GONE);
			} else {
				subtitleText.setVisibility(View.VISIBLE);
				subtitleText.setText(otp);
			}
		}
	}

	public void showOtp(final String result) {
		String otp = result;
		// TextUtils.isEmpty also catches null. On failure the user sees a message, and six zeros
		// are drawn so the row never ends up blank.
		if (TextUtils.isEmpty(otp)) {
			MessageDialogs.showMessage(this, "动态密码计算失败");
			otp = "000000";
		}
		// Clears the previous code first, so each call replaces the boxes rather than adding to
		// them.
		otpContainer.removeAllViews();
		for (int i = 0; i < otp.length(); i++) {
			char textChar = otp.charAt(i);
			TextView text = new TextView(this);
			text.setBackgroundResource(R.drawable.otp_char_bg);
			// getColor(int, Theme) exists only from API 23 (M); older versions use the
			// single-argument form.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				text.setTextColor(getResources().getColor(R.color.hard_blue, null));
			} else {
				text.setTextColor(getResources().getColor(R.color.hard_blue));
			}
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.otp_char_textSize));
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) text.getLayoutParams();
			// A newly created TextView has no layout params yet, so new WRAP_CONTENT params are
			// made here. setMargins takes pixels, so the 5-pixel gap does not scale with screen
			// density.
			if (layoutParams == null) {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			layoutParams.setMargins(5, 0, 5, 0);
			text.setLayoutParams(layoutParams);
			text.setText(String.valueOf(textChar));
			otpContainer.addView(text, i);
		}
	}

	@Override
	public void showDefaultUserPrompt() {
		// The timer is stopped while no default user exists. The dialog cannot be cancelled, so
		// the user must either quit or go to settings.
		stopCountdown();
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
				.setCancelable(false)
				.setMessage(R.string.need_a_default_user)
				.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Ends the whole process rather than just this activity.
						System.exit(0);
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				})
				.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent("cn.com.brivotia.mobileotp.user.SET_DEFAULT");
						// Request code 101 is handled in onActivityResult, which always reloads
						// the screen when that screen returns.
						startActivityForResult(intent, 101);
					}
				}).create();
		dialog.show();
	}

	@Override
	public void openAddUser() {
		Intent addUserIntent = new Intent(MainActivity.this, AddActivity.class);
		// Request code 100 is handled in onActivityResult, which reloads the screen only when the
		// add-user screen returns RESULT_OK.
		startActivityForResult(addUserIntent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (data != null) {
				String qrData = data.getStringExtra("SCAN_RESULT");
				// The pipe is escaped because split takes a regex. At least four fields are needed
				// and any extra ones are ignored; for example, "alice|SN1|T2|C3" gives user alice,
				// serial SN1, type T2 and code C3.
				String[] datas = qrData.split("\\|");
				if (datas.length >= 4) {
					String userName = datas[0];
					String serialNumber = datas[1];
					String deviceType = datas[2];
					String activateCode = datas[3];
					// Users added by scanning always get algorithm "1", plus "0" for the two fixed
					// arguments passed to addUser.
					String algorithm = "1";
					boolean result = false;
					try {
						result = presenter.addUser(userName, "0", "0", serialNumber,
								deviceType, activateCode, algorithm);
						// A false result means addUser declined the user, which is reported as a
						// duplicate name. A new user becomes the current user only when it was
						// actually added.
						if (!result) {
							MessageDialogs.showMessage(MainActivity.this, getString(R.string.duplicate_userName));
						} else {
							presenter.setCurrentUser(userName, serialNumber, algorithm);
						}
					} catch (Exception e) {
						e.printStackTrace();
						MessageDialogs.showMessageRes(MainActivity.this, R.string.add_user_failed);
					}
				} else {
					MessageDialogs.showMessageRes(MainActivity.this, R.string.error_qr_data);
				}
			} else {
				MessageDialogs.showMessage(MainActivity.this, "扫描失败");
			}
			break;
		case 100:
		case 101:
			// Returning from the default-user screen always reloads; adding a user only on success
			if (requestCode == 101 || RESULT_OK == resultCode) {
				// Shows six zeros while the default user is checked again, so an old code is not
				// left on screen.
				showOtp("000000");
				presenter.checkDefaultUser();
				startCountdown();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not close the activity directly; MessageDialogs asks the user to confirm exit
		// first.
		MessageDialogs.confirmExit(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Placeholder zeros stay on screen until the first minute change draws a real code. The
		// timer starts only if a default user exists.
		showOtp("000000");
		if (presenter.checkDefaultUser()) {
			startCountdown();
		}
		// These header views come from BaseActivity and may be null, so each one is checked. Their
		// listeners are set again on every resume.
		if (null != settingsLayout) {
			settingsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(MainActivity.this, SettingsActivity.class);
					startActivity(i);
				}
			});
		}
		if (null != titleLayout) {
			titleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAccountPicker();
				}
			});
		}
		if (null != arrowIcon) {
			arrowIcon.setVisibility(View.VISIBLE);
		}
		if (null != rightText && null != scanIcon
				 &&null != rightLayout) {
			scanIcon.setVisibility(View.VISIBLE);
			scanIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_qr_code));
			rightText.setVisibility(View.GONE);
			rightLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//  打开扫描界面扫描条形码或二维码
					Intent openCameraIntent = new Intent(
							"com.google.zxing.client.android.SCAN");
					// setClass makes the scan intent point at the bundled CaptureActivity. The
					// result comes back to onActivityResult under request code 1.
					openCameraIntent.putExtra("SCAN_FORMATS",
							BarcodeFormat.QR_CODE);
					openCameraIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					openCameraIntent.putExtra("CHARACTER_SET", "UTF-8");
					openCameraIntent.putExtra("TRY_HARDER", true);
					openCameraIntent.setClass(MainActivity.this,
							com.google.zxing.client.android.CaptureActivity.class);
					startActivityForResult(openCameraIntent, 1);
				}
			});
		}
	}

	private void showAccountPicker() {
		final ArrayList<AccountItem> accounts = presenter.getAccounts(null);
		// The list is shown in reverse of the order the presenter returns. The selection index
		// refers to this reversed list, which the listener reads through the captured final
		// reference.
		Collections.reverse(accounts);
		AccountPickerDialog.show(
				this,
				titleLayout,
				accounts,
				new OnAccountSelectedListener() {
					@Override
					public void onAccountSelected(int index) {
						// An index of -1 means nothing was selected, and the current user stays
						// unchanged.
						if (index != -1) {
							presenter.setCurrentUser(
									accounts.get(index).getUserName(),
									accounts.get(index).getSerialNumber(),
									accounts.get(index).getAlgorithm());
							// After switching users, the header listeners and the scan button are
							// set up again just as in onResume.
							if (presenter.checkDefaultUser()) {
								startCountdown();
							}
							if (null != settingsLayout) {
								settingsLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent i = new Intent(MainActivity.this, SettingsActivity.class);
										startActivity(i);
									}
								});
							}
							if (null != titleLayout) {
								titleLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showAccountPicker();
									}
								});
							}

							if (null != arrowIcon) {
								arrowIcon.setVisibility(View.VISIBLE);
							}
							if (null != rightText && null != scanIcon && null != rightLayout) {
								scanIcon.setVisibility(View.VISIBLE);
								scanIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_qr_code));
								rightText.setVisibility(View.GONE);
								rightLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										//  打开扫描界面扫描条形码或二维码
										Intent openCameraIntent = new Intent(
												"com.google.zxing.client.android.SCAN");
										openCameraIntent.putExtra("SCAN_FORMATS",
												BarcodeFormat.QR_CODE);
										openCameraIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
										openCameraIntent.putExtra("CHARACTER_SET", "UTF-8");
										openCameraIntent.putExtra("TRY_HARDER", true);
										openCameraIntent.setClass(MainActivity.this,
												com.google.zxing.client.android.CaptureActivity.class);
										startActivityForResult(openCameraIntent, 1);
									}
								});
							}
						}
					}
				}, new AccountPickerDialog.OnPopupStateListener() {
					@Override
					public void onPopupStateChanged() {
						// Keeps the arrow in step with the popup: it points up while the popup is
						// open and down once it closes.
						if (AccountPickerDialog.isShowing()) {
							arrowIcon.setImageDrawable(getResources().getDrawable(
									R.mipmap.icon_pop_window_arrow_up));
						} else {
							arrowIcon.setImageDrawable(getResources().getDrawable(
									R.mipmap.icon_pop_window_arrow_down));
						}
					}
				});
		// Sets the arrow to match the popup state right after the show call.
		if (AccountPickerDialog.isShowing()) {
			arrowIcon.setImageDrawable(getResources().getDrawable(
					R.mipmap.icon_pop_window_arrow_up));
		} else {
			arrowIcon.setImageDrawable(getResources().getDrawable(
					R.mipmap.icon_pop_window_arrow_down));
		}
	}
}
