package cn.com.brivotia.mobileotp.crypto.sm4;

/**
 * SM4 block-cipher wrapper that strips trailing padding after decryption.
 */
public class Sm4Cipher {

    /**
     * Remove trailing padding bytes from decrypted data; the last byte gives the padding length.
     *
     * @param src the decrypted block
     * @return the unpadded data, or an empty array if the input is empty or the padding length exceeds it
     */
    private static byte[] removePadding(byte[] src) {
        byte[] stripped = new byte[0];
        try {
            // pad is the last byte read unsigned. An empty src throws here, so an empty array is
            // returned. A pad of 0 returns a full copy. A pad larger than the length makes the
            // array size negative, which also yields an empty array.
            int pad = src[src.length - 1] & 0xff;
            stripped = new byte[src.length - pad];
            System.arraycopy(src, 0, stripped, 0, stripped.length);
        } catch (Exception e) {
            // truncated or invalid padding - keep what was allocated
        }
        return stripped;
    }

    /**
     * Decrypt data using SM4.
     *
     * @param src the ciphertext
     * @param key the SM4 key (must be exactly 16 bytes)
     * @return the plaintext with padding removed
     * @throws Exception if the key length is not 16 bytes
     */
    public static byte[] decrypt(byte[] src, byte[] key) throws Exception {
        // The key length is checked before any output buffer is allocated.
        if (key.length != 16) {
            throw new Exception("key length is not 16");
        }
        // The plaintext buffer is the ciphertext's length, and padding is trimmed afterwards.
        byte[] dst = new byte[src.length];
        Sm4Engine.decrypt(src, src.length, dst, dst.length, key, key.length);
        return removePadding(dst);
    }
}
