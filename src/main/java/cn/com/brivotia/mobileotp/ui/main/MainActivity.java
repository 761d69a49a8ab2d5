/*
 * Shows the current account's one-time password as a row of digit boxes, refreshed by a periodic
 * task, along with a seconds countdown and a progress bar. Account storage, OTP computation and
 * the choice of default account go through the OtpService from OtpManager. OtpManager calls back
 * into this activity through MainView to show the account, ask for a default user or open the add
 * screen. onResume loads the default account and starts the countdown, and onStop stops it.
 * Results from the QR scanner, the add screen and the default-user screen reload the account and
 * restart the countdown. The title bar opens settings, the account popup and QR scanning, and a
 * screen-on broadcast reopens LoginActivity.
 */
package cn.com.brivotia.mobileotp.ui.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.BaseActivity;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.database.entity.UserInfo;
import cn.com.brivotia.mobileotp.ui.add.AddActivity;
import cn.com.brivotia.mobileotp.ui.login.LoginActivity;
import cn.com.brivotia.mobileotp.ui.setting.SettingsActivity;
import cn.com.brivotia.mobileotp.util.AppUtils;
import cn.com.brivotia.mobileotp.util.UiMessages;
import cn.com.brivotia.mobileotp.util.timer.CorrectedTimeSource;
import cn.com.brivotia.mobileotp.util.timer.PeriodicTask;
import cn.com.brivotia.mobileotp.util.timer.SystemTimeSource;
import cn.com.brivotia.mobileotp.util.timer.TimeStepCalculator;
import cn.com.brivotia.mobileotp.widget.CustomTitleBar;
import cn.com.brivotia.mobileotp.widget.PureProgressBar;
import cn.com.brivotia.mobileotp.widget.popup.AccountItem;
import cn.com.brivotia.mobileotp.widget.popup.AccountPopup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;

public class MainActivity extends BaseActivity implements MainView {
    /**
     * Action for the scan intent. Both places that use it also call setClass with CaptureActivity,
     * so the explicit class decides which activity opens.
     */
    private static final String ZXING_INTENT_ACTION = "com.google.zxing.client.android.SCAN";
    /**
     * The request codes must stay distinct, since onActivityResult tells results apart by them
     * alone.
     */
    private static final int QR_REQUEST_CODE = 1;
    /**
     * Used when the add screen opens because no account is stored. Only a RESULT_OK return leads
     * to a reload.
     */
    private static final int ADD_ACCOUNT = 100;
    /**
     * A return under this code reloads the default account whatever the result code is.
     */
    private static final int SET_DEFAULT = 101;
    /**
     * No case in onActivityResult handles this code, so coming back from LoginActivity does
     * nothing extra here.
     */
    private static final int SCREEN_ON = 102;

    /**
     * While this screen lives, the screen coming back on asks for the gesture again over whichever
     * of the screens opened from here is in front; LoginActivity returns there after it.
     */
    private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent carries ACTION_SCREEN_ON as its action but names LoginActivity as its
            // class, so LoginActivity opens with that action attached.
            startActivityForResult(new Intent(Intent.ACTION_SCREEN_ON, null, MainActivity.this,
                    LoginActivity.class), SCREEN_ON);
        }
    };

    /**
     * Receives the fraction from remainingFraction on every remaining-time update.
     */
    private PureProgressBar progressBar;
    private LinearLayout otpContainer;
    /**
     * Shows whole seconds left, truncated, followed by the localized unit string.
     */
    private TextView timeLeftText;

    /**
     * Taken from the title bar in onCreate. showOtp fills it with the user tag, or hides it when
     * the tag is empty or "0".
     */
    private TextView productNameText;
    /**
     * Arrow beside the title whose image switches between up and down as the account popup opens
     * and closes.
     */
    private ImageView popArrowImage;
    private CustomTitleBar titleBar;

    /**
     * The OtpManager singleton. onDestroy calls destroy on it, which also clears that singleton.
     */
    private OtpService otpService;
    /**
     * Non-null only while a countdown runs. startCountdown stops any old task first, so at most
     * one task exists.
     */
    private PeriodicTask countdownTimer;
    /**
     * Built once in onCreate with 60 and handed to every new PeriodicTask.
     */
    private TimeStepCalculator timeWindow;
    /**
     * Clock for both the countdown and the copy button, so a copied code uses the same step as the
     * one on screen.
     */
    private CorrectedTimeSource tickSource;

    /**
     * Divides the remaining milliseconds by AppUtils.toMillis(60L). If that is 60000, then 45000
     * ms left gives 0.75.
     */
    private float remainingFraction(long millis) {
        long period = AppUtils.toMillis(60L);
        return (float) millis / period;
    }

    private void showAccountPopup() {
        // Passing null makes loadAccounts query every stored account itself. The list is then
        // reversed, so the popup shows the accounts in the opposite of query order.
        final ArrayList<AccountItem> accounts = otpService.loadAccounts(null);
        Collections.reverse(accounts);
        AccountPopup.show(this, titleBar.getTextTitleLltView(), accounts, new AccountPopup.OnAccountSelectedListener() {
            @Override
            public void onAccountSelected(int position) {
                // -1 means no account was picked, so nothing changes.
                if (-1 == position) {
                    return;
                }

                //切换默认用户
                otpService.updateUser(accounts.get(position).getRealName(),
                        accounts.get(position).getProductName(), accounts.get(position).getUserTag());
                // updateUser saves the chosen entry. The reload then fetches the current account
                // and shows its names through showOtp, and on success the countdown restarts so
                // the digits follow the new account.
                boolean result = otpService.loadDefaultAccount();
                if (result)
                {
                    startCountdown();
                }


                // Sets the same title bar listeners that onCreate and onResume set, so settings,
                // the popup and scanning keep working after a switch.
                if (null != MainActivity.this.titleBar) {
                    //设置按钮点击事件
                    MainActivity.this.titleBar.setOperationImgViewOnClickListener(view -> {
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        MainActivity.this.startActivity(intent);
                    });

                    //切换用户点击事件
                    MainActivity.this.titleBar.setTextTitleLltOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAccountPopup();
                        }
                    });

                    //二维码扫描
                    MainActivity.this.titleBar.setFeaturesImgViewOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 打开扫描界面，扫描二维码
                            Intent openCameraIntent = new Intent(ZXING_INTENT_ACTION);
                            // Extras for the ZXing capture screen: QR codes only, UTF-8 text and
                            // the TRY_HARDER decoding flag.
                            openCameraIntent.putExtra("SCAN_FORMATS", BarcodeFormat.QR_CODE);
                            openCameraIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                            openCameraIntent.putExtra("CHARACTER_SET", "UTF-8");
                            openCameraIntent.putExtra("TRY_HARDER",true);
                            openCameraIntent.setClass(MainActivity.this,
                                    CaptureActivity.class);
                            // The scan result comes back in onActivityResult under
                            // QR_REQUEST_CODE.
                            startActivityForResult(openCameraIntent, QR_REQUEST_CODE);
                        }

                    });

                }
                if (null != popArrowImage) {
                    popArrowImage.setVisibility(View.VISIBLE);
                }

            }
        }, new AccountPopup.OnPopupToggleListener() {
            @Override
            public void onPopupToggle() {
                // Runs when the popup opens or closes. The arrow points up while the popup shows.
                if (AccountPopup.isShowing()) {

                    popArrowImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_pop_window_arrow_up));
                } else {

                    popArrowImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_pop_window_arrow_down));
                }

            }
        });
        // Matches the arrow to the popup state right after show is called, independent of the
        // toggle listener.
        if (AccountPopup.isShowing()) {

            popArrowImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_pop_window_arrow_up));
        } else {

            popArrowImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_pop_window_arrow_down));
        }
    }

    /**
     * Replaces any running task with a new PeriodicTask built from the 60 s window, the corrected
     * clock and 100L. Its listener redraws the digits when the step changes, and updates the
     * seconds text and bar as the remaining time changes. Stopping first keeps two tasks from
     * writing to the screen at once.
     */
    private void startCountdown() {
        stopCountdown();

        countdownTimer = new PeriodicTask(timeWindow, tickSource, 100L);
        countdownTimer.setListener(new PeriodicTask.StepListener() {
            @Override
            public void onStepChanged(long now) {
                // Uses 60 s steps, matching TimeStepCalculator(60L) and otpPeriod. For example,
                // now 125000 gives step 2.
                long step = now / 60000L;
                // The digit count comes from the stored preference inside generateOtp. A null
                // result, for example with no current account, makes showDigits draw six zeros.
                String otp = otpService.generateOtp(step, null);
                showDigits(otp);
            }

            @Override
            public void onRemainingChanged(long remaining) {
                // Integer division truncates, so 59999 ms left shows 59.
                int seconds = (int) (remaining / 1000);
                timeLeftText.setText(String.valueOf(seconds).concat(getString(R.string.second)));
                float fraction = remainingFraction(remaining);
                progressBar.setPhase(fraction);
            }
        });

        countdownTimer.start();
    }

    /**
     * Does nothing when no task exists. Otherwise it stops the task and drops the reference, so
     * the next start builds a fresh one.
     */
    private void stopCountdown() {
        if (null == countdownTimer) {
            return;
        }

        countdownTimer.stop();
        countdownTimer = null;
    }

    /**
     * Called by OtpManager.loadDefaultAccount. The title shows the product name, and the smaller
     * label shows the user tag unless the tag is empty or "0".
     */
    @Override
    public void showOtp(final UserInfo user) {

        //设置用户名和产品名
        String userName = user.getUserTag();
        titleBar.setTitleText(user.getProductName());
        if (null != productNameText) {
            if (!TextUtils.isEmpty(userName) && !userName.equals("0")) {
                productNameText.setVisibility(View.VISIBLE);
                productNameText.setText(userName);
            } else {
                productNameText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Rebuilds the digit row from scratch, with one styled TextView per character in order and 5
     * px side margins. Null or empty input shows six zeros, which also serve as the placeholder
     * before a code exists. An 8-digit code gives eight boxes.
     */
    public void showDigits(String digits) {
        if (TextUtils.isEmpty(digits)) {
            digits = "000000";
        }

        otpContainer.removeAllViews();
        for (int i = 0; i < digits.length(); i++) {
            final char digit = digits.charAt(i);
            TextView digitText = new TextView(this);
            digitText.setBackgroundResource(R.drawable.otp_char_bg);
            // getColor with a theme argument exists from API 23 (M). Older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                digitText.setTextColor(getResources().getColor(R.color.hard_blue,null));
            } else {
                digitText.setTextColor(getResources().getColor(R.color.hard_blue));
            }
            digitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.otp_char_textSize));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) digitText.getLayoutParams();
            // A new TextView has no layout params yet, so this branch supplies WRAP_CONTENT ones.
            if (null == lp) {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            lp.setMargins(5, 0, 5, 0);
            digitText.setLayoutParams(lp);
            digitText.setText(String.valueOf(digit));

            otpContainer.addView(digitText, i);
        }
    }

    @Override
    public void showNoDefaultUser() {
        // Stops the countdown, then shows a dialog that cannot be cancelled. Quit ends the
        // process; settings opens the default-user screen, and its return reloads the account.
        stopCountdown();
        new AlertDialog.Builder(MainActivity.this).setIcon(R.drawable.ic_launcher)//设置标题的图片
                .setTitle(R.string.app_name)//设置对话框的标题
                .setCancelable(false).setMessage(R.string.need_a_default_user)//设置对话框的内容
                .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("cn.com.brivotia.mobileotp.user.SET_DEFAULT");
                // Any result under SET_DEFAULT reloads the default account and restarts the
                // countdown on success.
                startActivityForResult(intent, SET_DEFAULT);
            }
        }).create().show();
    }

    @Override
    public void openAddAccount() {
        // Called by loadDefaultAccount when no account is stored.
        startActivityForResult(new Intent(this, AddActivity.class), ADD_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onResume runs after this method when the activity comes back, so the QR case relies on
        // it to load the new current account and restart the countdown.
        switch (requestCode) {
            case QR_REQUEST_CODE:
                // Every account added by scanning gets tag "1". Together with the real name and
                // product id, the tag picks the entry that updateUser saves.
                String userTag = "1";
                if (data != null) {
                    String qrInfoStr = data.getStringExtra("SCAN_RESULT");
                    /**
                     * 二维码信息组成：sn、激活码、真实姓名、产品标识
                     */
                    String[] fields = qrInfoStr.split("\\|");
                    // Needs at least four pipe-separated fields. Fields past the fourth are
                    // ignored, and fewer fields show the QR-data error.
                    if (4 <= fields.length) {
                        String sn = fields[0];
                        String activeCode = fields[1];
                        String realName = fields[2];
                        String productId = fields[3];

                        try {
                            // Random number and seed are stored as "0", so generateOtp uses the
                            // plain-seed path for this account. A false result from addAccount
                            // shows the duplicate-name toast; on success, updateUser saves the new
                            // entry.
                            if (otpService.addAccount("0", sn, activeCode, realName, productId, "0", userTag)) {
                                otpService.updateUser(realName, productId, userTag);
                            } else {
                                UiMessages.showToast(MainActivity.this, getString(R.string.duplicate_userName));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            UiMessages.showToast(MainActivity.this, R.string.add_user_failed);
                        }
                    } else {
                        UiMessages.showToast(MainActivity.this, R.string.error_qr_data);
                    }

                } else {
                    // Null data means the scanner returned nothing, as when it is cancelled.
                    UiMessages.showToast(MainActivity.this, R.string.scan_failed);
                }
                break;
            case ADD_ACCOUNT:
                if (resultCode == RESULT_OK) {
                    // Clears to the placeholder before reloading, so an old account's code does
                    // not stay on screen if loading fails.
                    showDigits("000000");
                    if (otpService.loadDefaultAccount()) {
                        startCountdown();
                    }
                }
                break;
            case SET_DEFAULT:
                // Runs whatever the result code is.
                showDigits("000000");
                if (otpService.loadDefaultAccount()) {
                    startCountdown();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation through a quit dialog instead of closing the screen.
        UiMessages.showQuitDialog(MainActivity.this);
    }


    /**
     * Creates the service, registers the screen-on receiver, builds the clock and the 60 s window
     * if they are absent, and wires the title bar and both buttons. It loads no account and starts
     * no countdown; onResume does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        otpService = OtpManager.getInstance(this, this);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        if (null == tickSource) {
            // CorrectedTimeSource wraps the system clock. The countdown and the copy button both
            // read it.
            tickSource = new CorrectedTimeSource(this, new SystemTimeSource());
        }
        if (null == timeWindow) {
            timeWindow = new TimeStepCalculator(60L);
        }

        titleBar = findViewById(R.id.main_activity_title);
        progressBar = findViewById(R.id.pure_progressbar);
        otpContainer = findViewById(R.id.time_otp_area);
        timeLeftText = findViewById(R.id.tv_timeleft);

        titleBar.getOperationImgView().setImageDrawable(getResources().getDrawable(R.drawable.ic_action_gear));
        titleBar.setOperationImgViewOnClickListener(view -> {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
        });

        productNameText = titleBar.getProductNameTitleTextView();
        popArrowImage = titleBar.getPopWindowArrowImg();

        Button copyBtn = findViewById(R.id.btn_copy_passwd);
        Button changeBtn = findViewById(R.id.btn_change_digit);
        changeBtn.setText(getString(R.string.change_digit));
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                case R.id.btn_copy_passwd:
                    ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The step comes from the countdown's corrected clock with the same 60 s divisor.
                    String otp = otpService.generateOtp(tickSource.now()/60000L, null);
                    // Copies a code computed again from the clock, not text read from the screen.
                    c.setPrimaryClip(ClipData.newPlainText("otp",otp));
                    UiMessages.showToast(MainActivity.this, getString(R.string.copy_succeed));
                    break;
                case R.id.btn_change_digit:
                    int currentDigitLength = otpService.getDigitLength();
                    // Toggles between 6 and 8. Any other stored value also becomes 6.
                    int newDigitLength = (currentDigitLength == 6) ? 8 : 6;
                    otpService.saveDigitLength(newDigitLength);
                    // The next generateOtp call reads the saved length. Restarting the countdown
                    // makes the task produce codes again.
                    startCountdown();
                    break;
                }
            }
        };
        copyBtn.setOnClickListener(clickListener);
        changeBtn.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenOnReceiver);
        // destroy clears the OtpManager singleton, so the next getInstance builds a new one with
        // the new activity as its view.
        otpService.destroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onResume starts the countdown again.
        stopCountdown();
    }

    @Override
    protected void onResume() {
        // Shows zeros, then loads the default account, which may instead open the add screen or
        // the default-user dialog. On success it starts the countdown. Last, it shows the arrow
        // and sets the popup and scan listeners.
        super.onResume();
        //判断是否需要在onResume显示otp
        showDigits("000000");
        boolean result = otpService.loadDefaultAccount();
        if (result)
        {
            startCountdown();
        }

        if (null != popArrowImage) {
            popArrowImage.setVisibility(View.VISIBLE);
        }


        if (null != titleBar) {
            titleBar.setTextTitleLltOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAccountPopup();
                }
            });
            titleBar.setFeaturesImgViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 打开扫描界面，扫描二维码
                    Intent openCameraIntent = new Intent(ZXING_INTENT_ACTION);
                    openCameraIntent.putExtra("SCAN_FORMATS", BarcodeFormat.QR_CODE);
                    openCameraIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    openCameraIntent.putExtra("CHARACTER_SET", "UTF-8");
                    openCameraIntent.putExtra("TRY_HARDER",true);
                    openCameraIntent.setClass(MainActivity.this,
                            CaptureActivity.class);
                    startActivityForResult(openCameraIntent, QR_REQUEST_CODE);
                }
            });
        }
    }

}
