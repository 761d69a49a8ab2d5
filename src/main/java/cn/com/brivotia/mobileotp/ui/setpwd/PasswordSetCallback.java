package cn.com.brivotia.mobileotp.ui.setpwd;

/**
 * Receives the gesture password once it has been stored.
 */
public interface PasswordSetCallback {

    void onPasswordSet(String password);

}
