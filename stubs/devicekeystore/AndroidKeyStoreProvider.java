/*
 * Stand-in for the device's "AndroidKeyStore" security provider, which Robolectric does not have.
 * Tests install it with Security.addProvider(new AndroidKeyStoreProvider()); the app never
 * installs it. It offers only what CryptoObjectLoader uses: the "AndroidKeyStore" KeyStore and the
 * "AES" KeyGenerator taking a KeyGenParameterSpec. Keys are plain random AES SecretKeySpecs kept
 * in memory, one store per provider instance; user authentication is not enforced.
 */
package devicekeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreProvider extends Provider {

	public static final String NAME = "AndroidKeyStore";

	private final Map<String, Key> entries = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super(NAME, "1.0", "Stand-in for the device AndroidKeyStore");
		putService(new SpiService("KeyStore", NAME));
		putService(new SpiService("KeyGenerator", "AES"));
	}

	/** Hands every SPI instance this provider's entries. */
	private final class SpiService extends Service {
		SpiService(String type, String algorithm) {
			super(AndroidKeyStoreProvider.this, type, algorithm,
					(type.equals("KeyStore") ? MemoryKeyStore.class : AesKeyGenerator.class).getName(),
					null, null);
		}

		@Override
		public Object newInstance(Object constructorParameter) {
			return getType().equals("KeyStore") ? new MemoryKeyStore(entries) : new AesKeyGenerator(entries);
		}
	}

	public static class MemoryKeyStore extends KeyStoreSpi {
		private final Map<String, Key> entries;

		MemoryKeyStore(Map<String, Key> entries) {
			this.entries = entries;
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			if (stream != null) {
				throw new UnsupportedOperationException();
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return entries.get(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			entries.put(alias, key);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(entries.keySet());
		}

		@Override
		public int engineSize() {
			return entries.size();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			entries.remove(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			// Always null here, whereas the device AndroidKeyStore reports the date on which the
			// entry was created.
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}

	public static class AesKeyGenerator extends KeyGeneratorSpi {
		private final Map<String, Key> entries;
		private KeyGenParameterSpec spec;
		private SecureRandom random;

		AesKeyGenerator(Map<String, Key> entries) {
			this.entries = entries;
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec)) {
				throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
			}
			this.spec = (KeyGenParameterSpec) params;
			this.random = random != null ? random : new SecureRandom();
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("KeyGenParameterSpec required");
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random) {
			throw new UnsupportedOperationException("KeyGenParameterSpec required");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			if (spec == null) {
				throw new IllegalStateException("not initialised");
			}
			int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
			byte[] bytes = new byte[bits / 8];
			random.nextBytes(bytes);
			// The key here is a plain SecretKeySpec, whose getEncoded returns the raw bytes. Keys
			// made by the device AndroidKeyStore keep their material inside the keystore and
			// return null from getEncoded.
			SecretKey key = new SecretKeySpec(bytes, "AES");
			entries.put(spec.getKeystoreAlias(), key);
			return key;
		}
	}
}
