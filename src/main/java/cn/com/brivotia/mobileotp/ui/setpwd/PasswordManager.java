package cn.com.brivotia.mobileotp.ui.setpwd;

import cn.com.brivotia.mobileotp.base.Destroyable;

/**
 * Compares and stores the gesture password drawn on the set-password screen.
 */
public interface PasswordManager extends Destroyable {

    boolean isSamePassword(String p1, String p2);

    void savePassword(String password);

}
