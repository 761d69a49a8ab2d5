/*
 * Implements AddPresenter over the EntryDao from UserModel, as one shared instance until destroy
 * clears it. addUser builds a UserInfo with id -1 and returns the DAO's add result, which
 * AddActivity treats as a duplicate name when false. generateCredentials makes a 16-digit active
 * code and a 6-character serial number from SecureRandom integers, without touching storage.
 */
package cn.com.brivotia.mobileotp.ui.add;

import android.content.Context;

import cn.com.brivotia.mobileotp.database.EntryDao;
import cn.com.brivotia.mobileotp.database.entity.UserInfo;
import cn.com.brivotia.mobileotp.model.impl.UserModel;

import java.security.SecureRandom;

public class AddPresenterImpl implements AddPresenter {

	private static AddPresenterImpl instance;
	private EntryDao userModel;

	private AddPresenterImpl(Context context, AddView addView) {
		userModel = UserModel.getInstance(context);
	}

	/**
	 * Returns the existing instance whatever arguments are given; a new one is built only after
	 * destroy.
	 */
	public static AddPresenterImpl getInstance(Context context, AddView addView) {
		if (instance == null)
			instance = new AddPresenterImpl(context, addView);
		return instance;
	}

	@Override
	public void saveEntry(String username, String registerNetworkTime, String isQRRegister) {
		userModel.save(userModel.findEntry(username, registerNetworkTime, isQRRegister));
	}

	@Override
	public boolean addUser(String username, String serialNumber, String activeCode, String registerNetworkTime, String registerLocalTime, String osType, String isQRRegister) {
		UserInfo userInfo;
		// if no users exist yet, the new user is created with the flag set.
		if (userModel.count() <= 0)
			userInfo = new UserInfo(-1, serialNumber, username, activeCode, registerNetworkTime, registerLocalTime, osType, isQRRegister, true);
		else
			userInfo = new UserInfo(-1, serialNumber, username, activeCode, registerNetworkTime, registerLocalTime, osType, isQRRegister, false);

		return userModel.add(userInfo);
	}

	@Override
	public boolean hasUsers() {
		return userModel.count() > 0;
	}

	@Override
	public void destroy() {
		instance = null;
		userModel = null;
	}

	@Override
	public String[] generateCredentials() {
		String seed = "";
		// Each pass appends one int of up to 10 digits with its minus sign removed, so at least
		// two passes run; for example, 10 digits then 9 give 19, which are cut to the last 16.
		while (seed.length() < 16) {
			seed = seed.concat(String.valueOf(new SecureRandom().nextInt()).replace("-", ""));
		}
		// tips: if the seed is longer than 16, take the last 16 digits.
		if (seed.length() > 16) {
			seed = seed.substring(seed.length() - 16);
		}

		String serialNo = "";
		// Built the same way, but without removing the sign, then cut to its last 6 characters.
		while (serialNo.length() < 6)
			serialNo = serialNo.concat(String.valueOf(new SecureRandom().nextInt()));

		if (serialNo.length() > 6) {
			serialNo = serialNo.substring(serialNo.length() - 6);
		}
		// the active code is the seed itself.
		String activeCode = seed;

		return new String[] { activeCode, serialNo };
	}

}
