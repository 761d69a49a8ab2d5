/*
 * Callbacks the presenter uses to drive the screen: navigate, flag a wrong pattern, lock, or
 * request a password.
 */
package cn.com.brivotia.mobileotp.ui.login;

import android.content.Intent;

public interface LoginView {

    void navigate(Intent intent, boolean finish);

    // 密码错误提示
    void showWrongPattern();

    // 锁屏设置
    void applyLockout();

    // 设置手锁密码
    void getPassword();

}
