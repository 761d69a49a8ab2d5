package cn.com.brivotia.mobileotp.ui.pwdmanage.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Builds the CryptoObject for a fingerprint authentication: an AES cipher, initialised for
 * encryption, over a key of the device key store that needs user authentication.
 */
public class CryptoObjectLoader {

	public interface Callback {
		void onCryptoObjectReady(FingerprintManager.CryptoObject cryptoObject);
	}

	private static final String KEY_STORE = "AndroidKeyStore";
	private static final String KEY_ALIAS = "mobileotp_finger_key";

	/** Calls back synchronously; any key store or cipher failure propagates to the caller. */
	public CryptoObjectLoader(Callback callback) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
		keyStore.load(null);
		// The key is created once and kept under the same alias.
		if (!keyStore.containsAlias(KEY_ALIAS)) {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
			keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.setUserAuthenticationRequired(true)
					.build());
			keyGenerator.generateKey();
		}
		Key key = keyStore.getKey(KEY_ALIAS, null);
		Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
				+ KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		callback.onCryptoObjectReady(new FingerprintManager.CryptoObject(cipher));
	}
}
