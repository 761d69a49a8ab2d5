/*
 * Keeps the current account and turns its stored seed fields into one-time passwords for a given
 * time step. loadDefaultAccount reads the current entry from UserModel and reports through
 * MainView. generateOtp derives an SM3 key from the seed fields and hands it to OtpGenerator with
 * the stored digit length and a 60 s period. When an encrypted seed is stored, it first decrypts
 * it with SM4 under a key built from an asset and the account's random number. Accounts are
 * listed, added and made current through UserModel, the digit length lives in a preference store,
 * and one instance is shared until destroy clears it.
 */
package cn.com.brivotia.mobileotp.ui.main;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobileotp.crypto.sm3.HmacSm3;
import cn.com.brivotia.mobileotp.crypto.sm4.Sm4Cipher;
import cn.com.brivotia.mobileotp.database.KeyValueStore;
import cn.com.brivotia.mobileotp.database.entity.UserInfo;
import cn.com.brivotia.mobileotp.model.impl.PreferenceStore;
import cn.com.brivotia.mobileotp.model.impl.UserModel;
import cn.com.brivotia.mobileotp.util.AppUtils;
import cn.com.brivotia.mobileotp.util.Sm3Hasher;
import cn.com.brivotia.mobileotp.widget.popup.AccountItem;

import otp.library.core.engine.totp.OtpGenerator;

import java.util.ArrayList;

public class OtpManager implements OtpService {

	/**
	 * Passed to OtpGenerator as the algorithm name on every call.
	 */
	private static String algorithmName = "GUOMI";
	/**
	 * Period in seconds handed to OtpGenerator. MainActivity's step divisor of 60000 ms uses the
	 * same length.
	 */
	private static int otpPeriod = 60;
	/**
	 * Created by the first getInstance and reset by destroy. Until then, the context and view
	 * passed to later getInstance calls are ignored.
	 */
	private static OtpManager instance;
	/**
	 * Set only by loadDefaultAccount. generateOtp returns null while this is null.
	 */
	private UserInfo currentAccount;
	private UserModel userModel;
	private OtpGenerator otpGenerator;
	private KeyValueStore preferences;
	private Context context;
	private MainView view;

	private OtpManager(Context context, MainView view) {
		this.context = context;
		this.view = view;
		otpGenerator = new OtpGenerator(context);
		userModel = UserModel.getInstance(context);
		preferences = PreferenceStore.getInstance(context);
	}

	public static OtpManager getInstance(Context context, MainView view) {
		if (null == instance) {
			instance = new OtpManager(context, view);
		}

		return instance;
	}


	/**
	 * The SM4 key is the HMAC-SM3 of the asset key under randomNumber, fitted by padBytes to 16
	 * bytes, the SM4 key size. Returns null if any step throws.
	 */
	private String decryptSeed(String randomNumber, String encryptedSeed) {
		try {
			String keyText = AppUtils.readAssetText("LOCAL_KEY.pem", context);
			byte[] decodedKey = Base64.decode(keyText, Base64.NO_WRAP);
			byte[] hmacKey = AppUtils.padBytes(HmacSm3.hmac(randomNumber.getBytes(), decodedKey), 16);

			byte[] plainText = Sm4Cipher.decrypt(Base64.decode(encryptedSeed, Base64.NO_WRAP), hmacKey);
			// The decrypted bytes become text in the platform default charset.
			return new String(plainText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Chooses between two seed forms. A seed that is neither empty nor "0" counts as encrypted: it
	 * needs a random number and must decrypt to at least two pipe-separated parts, the message and
	 * then the key. Otherwise the stored seed and the activation code are used directly. Either
	 * way deriveKey hashes the pair, and OtpGenerator gets the step, that key, getDigitLength()
	 * and a 60 s period. Null comes back when there is no account or a needed piece is missing.
	 */
	@Override
	public String generateOtp(long step, String format) {

		if (null == currentAccount) {
			return null;
		 }

		String messageText = null;
		String keyPairText = null;

		String encryptedSeed = currentAccount.getUserSeed();
		if (!TextUtils.isEmpty(encryptedSeed) && !encryptedSeed.equals("0"))
		{
			String randomNumber = currentAccount.getRandomNumber();
			if (!TextUtils.isEmpty(randomNumber)) {
				keyPairText = decryptSeed(randomNumber, encryptedSeed);
				// A failed decrypt gives null, which leads to the null return below. For example,
				// "m|k" splits into message m and key k, and any third part is ignored.
				String[] keyPair = null == keyPairText ? null : keyPairText.split("\\|");
				if (null != keyPair && keyPair.length >= 2)
				{
					messageText = keyPair[0];
					keyPairText = keyPair[1];
					return otpGenerator.generate(algorithmName, step, null, deriveKey(messageText, keyPairText), getDigitLength(), otpPeriod);
				} else {
					return null;
				}
			} else {
				return null;
			}



		} else {
			//当前用户无加密种子，使用普通种子
			messageText = currentAccount.getUserSeed();
			// Accounts added by scanning store "0" as seed, so the message is "0" and the key text
			// is the activation code.
			keyPairText = currentAccount.getActiveCode();
		}

		// An empty seed or activation code yields null, which MainActivity shows as zeros.
		if (!TextUtils.isEmpty(messageText) && !TextUtils.isEmpty(keyPairText)) {

				byte[] key = deriveKey(messageText, keyPairText);
				return otpGenerator.generate(algorithmName, step, null, key, getDigitLength(),  otpPeriod);
		}


		return null;
	}



	@Override
	public ArrayList<AccountItem> loadAccounts(Cursor c) {
		// Remembers whether this method opened its own cursor, so only that cursor is closed here.
		Cursor queried = null;
		// A null or empty cursor is replaced by a query of all users.
		if (c == null || c.getCount() <= 0) {
			c = queried = userModel.queryAll();
		}
		ArrayList<AccountItem> accounts = new ArrayList<AccountItem>(c.getCount());
		while (c.moveToNext()) {
			AccountItem item = new AccountItem();
			item.setSerialNumber(c.getString(c.getColumnIndex("serialNumber")));
			item.setActiveCode(c.getString(c.getColumnIndex("activeCode")));
			item.setRealName(c.getString(c.getColumnIndex("realName")));
			item.setProductName(c.getString(c.getColumnIndex("productName")));
			item.setRandomNumber(c.getString(c.getColumnIndex("randomNumber")));
			item.setUserSeed(c.getString(c.getColumnIndex("userSeed")));
			item.setUserTag(c.getString(c.getColumnIndex("userTag")));
			// isDefault is stored as an integer. 1 maps to "1", and any other value maps to "0".
			item.setDefault((c.getInt(c.getColumnIndex("isDefault")) == 1) ? "1" : "0");
			accounts.add(item);
		}
		// Moves back to before the first row: after the loop the position equals the count, and
		// moving by -(count+1) lands at -1. A cursor passed in can then be read again.
		c.move(-(c.getPosition() + 1));
		if (null != queried) {
			queried.close();
		}
		return accounts;
	}

	/**
	 * Looks up the entry by real name, product name and tag and passes it to save. MainActivity
	 * calls this to switch the current account, then reloads.
	 */
	@Override
	public void updateUser(String realName, String productName, String userTag) {
		//保存更改
		userModel.save(userModel.findEntry(realName, productName, userTag));
	}

	@Override
	public boolean saveDigitLength(int digit) {
		// Returns true whatever happens. getDigitLength reads the same key, with 6 as the default.
		preferences.put("otp_digit", digit);
		return true;
	}

	@Override
	 public boolean addAccount(String randomNumber, String serialNumber,
							   String activeCode, String realName, String productName,
							  String userSeed, String userTag) {
		UserInfo usr = null;
		// Only the first account added, when the count is zero, is created as default. The id
		// passed is -1.
		int currentUsersCount = userModel.count();
		if (currentUsersCount <= 0) {
			usr = new UserInfo(-1, serialNumber, realName, activeCode, productName, randomNumber, userSeed, userTag, true);
		} else {
			usr = new UserInfo(-1, serialNumber, realName, activeCode, productName, randomNumber, userSeed, userTag, false);
		}
		// MainActivity uses this result to choose between making the entry current and showing the
		// duplicate-name toast.
		return userModel.add(usr);
	}

    /**
     * Hashes the message bytes followed by the seed bytes, in the platform charset, with SM3 into
     * a 32-byte key. Order matters: swapping the two arguments gives a different key.
     */
    public byte[] deriveKey(String message, String seed) {
        byte[] key = new byte[32];
        Sm3Hasher hasher = new Sm3Hasher();
        hasher.reset();
        hasher.update(message.getBytes());
        hasher.update(seed.getBytes());
        hasher.digest(key);
        return key;
    }

	@Override
	public void destroy() {
		context = null;
		view = null;
		instance = null;
		currentAccount = null;
		userModel = null;
		preferences = null;
		otpGenerator = null;
	}

	@Override
	public int getDigitLength()
	{
		// Unboxes the stored value, or returns 6 when nothing was saved.
		return (Integer)preferences.get("otp_digit", 6);
	}

	/**
	 * Has three outcomes. With no users it opens the add screen; with users but no current entry
	 * it asks for a default; otherwise it sets and shows currentAccount. Only the last returns
	 * true, and only then does MainActivity start the countdown.
	 */
	@Override
	public boolean loadDefaultAccount() {
		if (userModel.count() <= 0) {
			this.view.openAddAccount();
			return false;
		} else {
			currentAccount = userModel.getCurrent();
			if (null == currentAccount) {
				this.view.showNoDefaultUser();
				return false;
			} else {
				this.view.showOtp(currentAccount);
			}
		}

		return true;
	}
}
