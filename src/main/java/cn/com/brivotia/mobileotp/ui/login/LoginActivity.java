/*
 * Runs the pattern-lock login screen and keeps the lockout countdown on screen. On create, the
 * presenter checks for a saved password; if there is none, getPassword opens SetPwdActivity and
 * the result is passed back through setPassword. A drawn pattern of four or more cells is turned
 * into a string and checked by the presenter, which calls back navigate, showWrongPattern or
 * applyLockout. The lock level ("unlockingTime", in minutes) and its start time ("lockTime") live
 * in the shared settings store. applyLockout starts a full-length countdown, and onResume rebuilds
 * the remaining countdown from the stored start time so the lock survives leaving the screen.
 */
package cn.com.brivotia.mobileotp.ui.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.BaseActivity;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.SplashActivity;
import cn.com.brivotia.mobileotp.database.KeyValueStore;
import cn.com.brivotia.mobileotp.model.impl.PreferenceStore;
import cn.com.brivotia.mobileotp.ui.pwdmanage.fingerLogin.FingerLoginActivity;
import cn.com.brivotia.mobileotp.ui.setpwd.SetPwdActivity;
import cn.com.brivotia.mobileotp.util.AppUtils;
import cn.com.brivotia.mobileotp.util.UiMessages;
import cn.com.brivotia.mobileotp.widget.LockCountDownTimer;
import cn.com.brivotia.mobileotp.widget.LockPatternView;

import java.util.List;

public class LoginActivity extends BaseActivity implements LoginView {
    /**
     * Shared preference store, also read and written by the presenter; this screen uses the
     * "unlockingTime", "lockTime" and "finger_open" keys.
     */
    public KeyValueStore settings;
    private LockPatternView lockPatternView;
    /**
     * The single running lock countdown; each branch that builds a new one cancels this one first,
     * so two timers never drive the same views.
     */
    private LockCountDownTimer lockTimer;
    private TextView timeCountView;
    private TextView reRegisterWarningView;
    private TextView reRegisterView;
    private TextView switchLoginMethodView;
    // 主事件
    private LoginPresenterContract loginPresenter;

    @Override
    public void navigate(Intent intent, boolean finishThis) {
        // When this screen was opened with ACTION_SCREEN_ON, it returns RESULT_OK to its caller
        // and closes instead of starting the target, and finishThis is ignored.
        String action = getIntent().getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            setResult(RESULT_OK);
            this.finish();
        } else {
            startActivity(intent);
            if (finishThis) {
                finish();
            }
        }
    }

    @Override
    public void showWrongPattern() {
        // 显示输入错误提示
        lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        // 密码错误时，解锁图形闪烁1秒钟，然后消失
        Handler handler = new Handler();
        // A no-argument Handler posts to the calling thread's Looper, so clearPattern runs on the
        // thread that reported the wrong pattern.
        handler.postDelayed(() -> lockPatternView.clearPattern(), 1000);
    }

    @Override
    public void applyLockout() {
        // 错误已到5次，启动锁定定时
        timeCountView.setVisibility(View.VISIBLE);
        // The presenter has already raised the level and stored lockTime before calling this, so
        // the full duration applies, e.g. 4 gives 4 * 60 * 1000 = 240000 ms.
        Integer unlockingTime = (Integer) settings.get("unlockingTime", 0);
        // A local variable, so a level that matches no branch leaves the current timer running and
        // unreplaced.
        LockCountDownTimer lockTimer = null;
        if (unlockingTime == 1) {// 锁定1分钟。
            if (this.lockTimer != null) {// 如果已经锁定了，先取消原定时。
                this.lockTimer.cancel();
            }
            lockTimer = new LockCountDownTimer(60 * 1000, 1000, timeCountView, lockPatternView,
                    reRegisterWarningView, reRegisterView);
        } else if (unlockingTime == 2) {// 锁定2分钟。
            if (this.lockTimer != null) {
                this.lockTimer.cancel();
            }
            lockTimer = new LockCountDownTimer(2 * 60 * 1000, 1000, timeCountView, lockPatternView,
                    reRegisterWarningView, reRegisterView);
        } else if (unlockingTime == 4) {// 锁定4分钟
            if (this.lockTimer != null) {
                this.lockTimer.cancel();
            }
            lockTimer = new LockCountDownTimer(4 * 60 * 1000, 1000, timeCountView, lockPatternView,
                    reRegisterWarningView, reRegisterView);
        } else if (unlockingTime == 8) {// 锁定8分钟
            if (this.lockTimer != null) {
                this.lockTimer.cancel();
            }
            lockTimer = new LockCountDownTimer(8 * 60 * 1000, 1000, timeCountView, lockPatternView,
                    reRegisterWarningView, reRegisterView);
        } else if (unlockingTime == 24 * 60) {// 锁定24小时
            reRegisterWarningView.setVisibility(View.VISIBLE);
            reRegisterView.setVisibility(View.VISIBLE);
            UiMessages.showToast(getApplicationContext(), R.string.re_register_warning);
            if (this.lockTimer != null) {
                this.lockTimer.cancel();
            }
            lockTimer = new LockCountDownTimer(24 * 60 * 60 * 1000, 1000, timeCountView, lockPatternView,
                    reRegisterWarningView, reRegisterView);
        }
        // The field is only replaced when a branch built a new timer.
        if (lockTimer != null) {
            this.lockTimer = lockTimer;
            this.lockTimer.start();
        }
        // Input is disabled whatever the level; the countdown receives the pattern view,
        // presumably so it can act on it when it ends.
        lockPatternView.disableInput();
    }

    @Override
    public void getPassword() {
        Intent intent = new Intent(this, SetPwdActivity.class);
        // Request code 2 must match the check in onActivityResult, or the new password is never
        // saved.
        intent.putExtra("requestCode", 2);
        startActivityForResult(intent, 2);
    }

    // 设置锁密码页返回结果传给登录页
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Reads the "passWord" extra set by SetPwdActivity and hands it to the presenter,
            // which saves it and moves on to the main screen.
            String password = data.getStringExtra("passWord");
            loginPresenter.setPassword(password);
        }
    }

    @Override
    public void onBackPressed() {
        // Back shows a quit dialog instead of leaving, so the lock screen cannot be dismissed that
        // way.
        UiMessages.showQuitDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        settings = PreferenceStore.getInstance(this);
        // getInstance reuses the presenter only for this same view; checkPasswordSet may open
        // SetPwdActivity at once, which is safe before the views are bound because getPassword
        // touches none of them.
        loginPresenter = LoginPresenter.getInstance(this, this);
        loginPresenter.checkPasswordSet();
        lockPatternView = findViewById(R.id.lock_pattern);
        timeCountView = findViewById(R.id.time_count);
        reRegisterWarningView = findViewById(R.id.re_register_warning);
        switchLoginMethodView = findViewById(R.id.activity_user_switch_login_method);
        reRegisterView = findViewById(R.id.re_register);
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {

            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                // Patterns shorter than 4 cells are rejected here and never reach the presenter,
                // so they do not count as wrong attempts.
                if (pattern.size() < 4) {
                    UiMessages.showToast(LoginActivity.this, R.string.password_too_short);
                    lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    lockPatternView.clearPattern();
                } else {
                    loginPresenter.verifyPassword(LockPatternView.patternToString(pattern));
                }
            }

            @Override
            public void onPatternCleared() {

            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

            }

        });
        // Switching to fingerprint login closes this screen rather than stacking it.
        switchLoginMethodView.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(this, FingerLoginActivity.class);
            startActivity(intent);
            finish();
        });

        // 重新注册的弹框界面
        reRegisterView.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.app_name);
            builder.setMessage(getString(R.string.re_register_hint));
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // 设置状态，跳转到注册页面
                AppUtils.clearAppData(LoginActivity.this);
                // Stops the countdown before leaving, so it does not keep ticking against this
                // screen's views.
                lockTimer.cancel();
                Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so it does not outlive the activity, then lets the presenter
        // release its references and its static instance.
        if (lockTimer != null) {
            lockTimer.cancel();
        }
        loginPresenter.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switch to fingerprint login is shown only when fingerprint login has been turned on.
        if ((Boolean) settings.get("finger_open", false)) {
            switchLoginMethodView.setVisibility(View.VISIBLE);
        } else {
            switchLoginMethodView.setVisibility(View.GONE);
        }
        Long lockTime = (Long) settings.get("lockTime", 0L);
        // Milliseconds since the last lock began; with no stored lock time this is the full
        // current time.
        long calTime = System.currentTimeMillis() - lockTime;

        Integer unlockingTime = (Integer) settings.get("unlockingTime", 0);
        // Starts as the current timer, so the field is unchanged unless a branch builds a new one.
        LockCountDownTimer lockTimer = this.lockTimer;
        if (unlockingTime != 0) {
            // Example: level 2 locked 30 s ago gives calTime = 30000, 30 <= 120, so a 120000 -
            // 30000 = 90000 ms countdown resumes.
            if (unlockingTime == 1 && calTime >= 0 && calTime / 1000 <= 60) {// 锁定1分钟。
                if (this.lockTimer != null) {// 如果已经锁定了，先取消原定时。
                    this.lockTimer.cancel();
                }
                timeCountView.setVisibility(View.VISIBLE);
                lockTimer = new LockCountDownTimer(60000 - calTime, 1000, timeCountView, lockPatternView,
                        reRegisterWarningView, reRegisterView);
            } else if (unlockingTime == 2 && calTime >= 0 && calTime / 1000 <= 120) {// 锁定2分钟。
                if (this.lockTimer != null) {
                    this.lockTimer.cancel();
                }
                timeCountView.setVisibility(View.VISIBLE);
                lockTimer = new LockCountDownTimer(
                        2 * 60 * 1000 - calTime, 1000, timeCountView, lockPatternView,
                        reRegisterWarningView, reRegisterView);
            } else if (unlockingTime == 4 && calTime >= 0 && calTime / 1000 <= 240) {// 锁定4分钟
                if (this.lockTimer != null) {
                    this.lockTimer.cancel();
                }
                timeCountView.setVisibility(View.VISIBLE);
                lockTimer = new LockCountDownTimer(
                        4 * 60 * 1000 - calTime, 1000, timeCountView, lockPatternView,
                        reRegisterWarningView, reRegisterView);
            } else if (unlockingTime == 8 && calTime >= 0 && calTime / 1000 <= 480) {// 锁定8分钟
                if (this.lockTimer != null) {
                    this.lockTimer.cancel();
                }
                timeCountView.setVisibility(View.VISIBLE);
                lockTimer = new LockCountDownTimer(
                        8 * 60 * 1000 - calTime, 1000, timeCountView, lockPatternView,
                        reRegisterWarningView, reRegisterView);
            } else if (unlockingTime == 24 * 60 && calTime >= 0 && calTime / 1000 <= 24 * 60 * 60) {// 锁定24小时
                if (this.lockTimer != null) {
                    this.lockTimer.cancel();
                }
                timeCountView.setVisibility(View.VISIBLE);
                reRegisterWarningView.setVisibility(View.VISIBLE);
                reRegisterView.setVisibility(View.VISIBLE);
                UiMessages.showToast(getApplicationContext(), R.string.re_register_warning);
                lockTimer = new LockCountDownTimer(
                        24 * 60 * 60 * 1000 - calTime, 1000, timeCountView, lockPatternView,
                        reRegisterWarningView, reRegisterView);
            } else {
                // The lock state is reset only after 24 hours have passed; in any other unmatched
                // case the screen just returns, with no timer and input left enabled.
                if (calTime / 1000 > 24 * 60 * 60) {// 锁过时间后，重置锁屏配置
                    timeCountView.setVisibility(View.GONE);
                    reRegisterWarningView.setVisibility(View.GONE);
                    reRegisterView.setVisibility(View.GONE);
                    AppUtils.setErrorTimes(0);
                    settings.put("unlockingTime", 0);
                }
                return;
            }
            // Reached only when one of the branches above built a new timer.
            this.lockTimer = lockTimer;
            this.lockTimer.start();
            lockPatternView.disableInput();
        }

    }
}
