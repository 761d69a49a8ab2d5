/*
 * Stand-in for the OtpGenerator class of an outside OTP library that is not available. It
 * implements only what OtpManager calls: the SM3 one-time-password algorithm ("GUOMI",
 * GM/T 0021).
 */
package otp.library.core.engine.totp;

import android.content.Context;

import org.bouncycastle.crypto.digests.SM3Digest;

public class OtpGenerator {

    public OtpGenerator(Context context) {
    }

    /**
     * SM3 over the key followed by the time factor (8 bytes big-endian), folded by adding the
     * digest's eight 32-bit big-endian words modulo 2^32, then reduced modulo 10^digits and
     * left-padded with zeros. The time factor is {@code time} itself, so {@code period} and
     * {@code challenge} are not used.
     *
     * @throws IllegalArgumentException if the algorithm is not "GUOMI"
     */
    public String generate(String algorithm, long time, String challenge, byte[] key, int digits, int period) {
        if (!"GUOMI".equals(algorithm)) {
            throw new IllegalArgumentException("unsupported algorithm: " + algorithm);
        }
        byte[] timeFactor = new byte[8];
        for (int i = 0; i < 8; i++) {
            timeFactor[i] = (byte) (time >>> (56 - 8 * i));
        }
        SM3Digest digest = new SM3Digest();
        digest.update(key, 0, key.length);
        digest.update(timeFactor, 0, timeFactor.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);

        int sum = 0;
        for (int i = 0; i < hash.length; i += 4) {
            sum += ((hash[i] & 0xff) << 24) | ((hash[i + 1] & 0xff) << 16)
                    | ((hash[i + 2] & 0xff) << 8) | (hash[i + 3] & 0xff);
        }
        long code = (sum & 0xffffffffL) % (long) Math.pow(10, digits);
        StringBuilder result = new StringBuilder(Long.toString(code));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }
}
