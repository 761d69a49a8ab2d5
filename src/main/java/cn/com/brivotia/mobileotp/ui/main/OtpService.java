/*
 * Contract between MainActivity and OtpManager for account storage, the current account, the digit
 * length and OTP generation. destroy comes from Destroyable.
 */
package cn.com.brivotia.mobileotp.ui.main;

import android.database.Cursor;

import cn.com.brivotia.mobileotp.base.Destroyable;
import cn.com.brivotia.mobileotp.widget.popup.AccountItem;

import java.util.ArrayList;

public interface OtpService extends Destroyable{
	/**
	 * step is a time-step count; MainActivity passes milliseconds divided by 60000. Null means no
	 * code could be made.
	 */
	String generateOtp(long step, String format);

	ArrayList<AccountItem> loadAccounts(Cursor cursor);

	void updateUser(String realName, String productName, String userTag);

	boolean saveDigitLength(int length);

	boolean addAccount(String randomNumber, String serialNumber, String activeCode,
			String realName, String productName, String userSeed, String userTag);

	int getDigitLength();

	boolean loadDefaultAccount();

}
