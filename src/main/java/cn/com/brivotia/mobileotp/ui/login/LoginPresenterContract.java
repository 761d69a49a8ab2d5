/*
 * Login operations the screen calls: save a new password, check one exists, verify a pattern, and
 * release resources.
 */
package cn.com.brivotia.mobileotp.ui.login;

import cn.com.brivotia.mobileotp.base.Destroyable;

/***
 * 登录的主要功能代码
 */
public interface LoginPresenterContract extends Destroyable {
    void setPassword(String dbpwd);

    void checkPasswordSet();

    void verifyPassword(String password);

}
