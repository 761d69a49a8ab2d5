/*
 * Holds the login rules for the pattern screen: loads the saved password, checks drawn patterns
 * against it, saves a newly set one and escalates lockouts. Wrong entries raise a shared error
 * count, and from the fifth one each wrong entry records a lock start time and moves the lock
 * level one step through 1, 2, 4, 8 and 1440 minutes before asking the view to lock. The screen
 * reads these same preference keys to show and resume the countdown. A correct entry clears the
 * count and the level and hands navigation to the view.
 */
package cn.com.brivotia.mobileotp.ui.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.database.KeyValueStore;
import cn.com.brivotia.mobileotp.model.impl.PreferenceStore;
import cn.com.brivotia.mobileotp.ui.main.MainActivity;
import cn.com.brivotia.mobileotp.util.AppUtils;
import cn.com.brivotia.mobileotp.util.UiMessages;

/**
 * 登录主要事件
 */
public class LoginPresenter implements LoginPresenterContract {

    /**
     * One shared instance, replaced whenever a different view asks for it and cleared by destroy.
     */
    private static LoginPresenter instance;
    // 已保存的密码
    private String password;
    private LoginView view;
    private Context context;
    private KeyValueStore preferences;

    private LoginPresenter(Context context, LoginView view) {
        this.context = context;
        this.view = view;
        preferences = PreferenceStore.getInstance(context);
    }

    // 获取单例，每个登录界面有自己的实例
    public static LoginPresenter getInstance(Context context, LoginView view) {
        // Comparing views means a new login screen never keeps a presenter holding an older
        // screen.
        if (instance == null || instance.view != view) {
            instance = new LoginPresenter(context, view);
        }
        return instance;
    }

    // 密码错误后处理
    private void handleWrongPassword() {
        // Nothing here resets the count after a lockout, so every later wrong entry steps the lock
        // up again.
        int errorTimes = AppUtils.getErrorTimes() + 1;
        AppUtils.setErrorTimes(errorTimes);
        // 累计密码错误5次，锁一定时间
        if (errorTimes >= 5) {
            Integer unlockingTime = (Integer) preferences.get("unlockingTime", 0);
            // 锁定时间的，记录当前锁定时间
            preferences.put("lockTime", System.currentTimeMillis());
            if (unlockingTime == 0) {// 锁定1分钟。
                preferences.put("unlockingTime", 1);
            } else if (unlockingTime == 1) {// 锁定2分钟。
                preferences.put("unlockingTime", 2);
            } else if (unlockingTime == 2) {// 锁定4分钟
                preferences.put("unlockingTime", 4);
            } else if (unlockingTime == 4) {// 锁定8分钟
                preferences.put("unlockingTime", 8);
            } else if (unlockingTime == 8) {// 锁定24小时
                // At 1440 no branch matches, so the level stays there while the start time is
                // refreshed.
                preferences.put("unlockingTime", 24 * 60);
            }
            view.applyLockout();
        } else {
            // Example: a third wrong entry shows the count 3 and the number 5 - 3 = 2 between the
            // three message parts.
            String tips = context.getString(R.string.wrong_passwd_part1) + " " + errorTimes + " "
                    + context.getString(R.string.wrong_passwd_part2) + " " + (5 - errorTimes) + " "
                    + context.getString(R.string.wrong_passwd_part3);
            UiMessages.showToast(context, tips);
        }
        // Runs in both branches, so the pattern shows as wrong even when a lockout has just
        // started.
        view.showWrongPattern();
    }

    // 密码正确跳转主页
    private void enterMainScreen() {
        // Clearing the level here ensures the next onResume finds no lock to restore.
        AppUtils.setErrorTimes(0);
        preferences.put("unlockingTime", 0);
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        view.navigate(intent, true);
    }


    // 保存密码
    @Override
    public void setPassword(String dbpwd) {
        password = dbpwd;
        // Saved under the same "passWord" key that checkPasswordSet reads, and cached so
        // verifyPassword can compare without reading it again.
        preferences.put("passWord", password);
        UiMessages.showToast(context, context.getString(R.string.setup_password_succeed));
        AppUtils.setErrorTimes(0);
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        view.navigate(intent, true);
    }

    // 检查是否设置了密码
    @Override
    public void checkPasswordSet() {
        // Caches the stored password for verifyPassword; an empty or missing value asks the view
        // to set one.
        password = (String) preferences.get("passWord", "");
        if (TextUtils.isEmpty(password)) {
            view.getPassword();
        }
    }

    // 验证密码
    @Override
    public void verifyPassword(String userInput) {
        // Plain string comparison between the drawn pattern's string form and the cached password.
        if (userInput.equals(password)) {
            enterMainScreen();
        } else {
            handleWrongPassword();
        }
    }


    @Override
    public void destroy() {
        password = null;
        context = null;
        view = null;
        preferences = null;
        // Clearing the static instance lets the next getInstance build a new presenter.
        instance = null;
    }
}
