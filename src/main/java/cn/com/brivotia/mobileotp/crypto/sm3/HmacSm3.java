package cn.com.brivotia.mobileotp.crypto.sm3;

/**
 * HMAC-SM3: computes HMAC using the SM3 hash function (32-byte output).
 * Uses the HMAC construction with a 64-byte block size; keys longer than
 * the block are truncated.
 */
public class HmacSm3 {

    /**
     * A new SM3Digest per call, so calls share no state.
     */
    private static byte[] sm3Hash(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data);
        byte[] result = new byte[32];
        digest.digest(result);
        return result;
    }

    /**
     * Compute HMAC-SM3(key, message).
     *
     * @param key     the HMAC key
     * @param message the message
     * @return 32-byte HMAC digest
     */
    public static byte[] hmac(byte[] key, byte[] message) {
        final int blockSize = 64;

        byte[] k_pad = new byte[blockSize];
        // temp is 256 bytes, so the message may be at most 192 bytes (256 - 64). A longer one
        // throws ArrayIndexOutOfBoundsException at the copy below.
        byte[] temp = new byte[256];

        // Step 1: Copy key into k_pad, padding with zeros if needed
        for (int i = 0; i < blockSize; i++) {
            // Only the first 64 key bytes are read. A shorter key is padded with zeros, so
            // trailing zero bytes do not change the result.
            if (i < key.length) {
                k_pad[i] = key[i];
            } else {
                k_pad[i] = 0;
            }
        }

        // Step 2: XOR k_pad with ipad (0x36), append message, then hash
        for (int i = 0; i < blockSize; i++) {
            temp[i] = (byte) (k_pad[i] ^ 0x36);
        }
        for (int i = 0; i < message.length; i++) {
            temp[i + blockSize] = message[i];
        }

        // Sized exactly so the hash covers the padded key and the message, not the unused rest of
        // temp.
        byte[] innerInput = new byte[blockSize + message.length];
        for (int i = 0; i < blockSize + message.length; i++) {
            innerInput[i] = temp[i];
        }
        byte[] innerHash = sm3Hash(innerInput);

        // Step 3: Reset temp, XOR k_pad with opad (0x5C), append inner hash, then hash
        for (int i = 0; i < 256; i++) {
            temp[i] = 0;
        }
        for (int i = 0; i < blockSize; i++) {
            temp[i] = (byte) (k_pad[i] ^ 0x5C);
        }
        for (int i = 0; i < 32; i++) {
            temp[i + blockSize] = innerHash[i];
        }

        // 64 key bytes plus the 32-byte inner hash gives 96 bytes.
        byte[] outerInput = new byte[blockSize + 32];
        for (int i = 0; i < blockSize + 32; i++) {
            outerInput[i] = temp[i];
        }

        return sm3Hash(outerInput);
    }
}
