/*
 * Screen callbacks that OtpManager uses when loading the default account.
 */
package cn.com.brivotia.mobileotp.ui.main;

import cn.com.brivotia.mobileotp.database.entity.UserInfo;

public interface MainView {
	void showOtp(UserInfo userData);
	void showNoDefaultUser();
	void openAddAccount();
}
