package cn.com.brivotia.mobileotp.crypto.sm4;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 block decryption in ECB mode, one 16-byte block at a time.
 */
public class Sm4Engine {

    private static final int BLOCK_SIZE = 16;

    /**
     * Decrypt each whole 16-byte block of src into the same position of dst. A trailing partial
     * block, or any block that does not fit in dstLen, is left untouched.
     *
     * @param src    the ciphertext
     * @param srcLen the number of ciphertext bytes to use
     * @param dst    the buffer receiving the plaintext
     * @param dstLen the number of bytes available in dst
     * @param key    the SM4 key
     * @param keyLen the number of key bytes to use (16 for SM4)
     */
    public static void decrypt(byte[] src, int srcLen, byte[] dst, int dstLen, byte[] key, int keyLen) {
        SM4Engine engine = new SM4Engine();
        engine.init(false, new KeyParameter(key, 0, keyLen));
        int len = Math.min(srcLen, dstLen);
        for (int off = 0; off + BLOCK_SIZE <= len; off += BLOCK_SIZE) {
            engine.processBlock(src, off, dst, off);
        }
    }
}
