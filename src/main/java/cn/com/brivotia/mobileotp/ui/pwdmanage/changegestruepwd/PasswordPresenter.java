/*
 * Presenter contract for gesture passwords: save a pattern, compare entries, check an attempt,
 * release references.
 */
package cn.com.brivotia.mobileotp.ui.pwdmanage.changegestruepwd;

import cn.com.brivotia.mobileotp.base.Destroyable;

public interface PasswordPresenter extends Destroyable{

	void savePassword(String passWord);

	boolean matches(String p1, String p2);

	void verifyPassword(String pattern);

	@Override
	void destroy();
}
