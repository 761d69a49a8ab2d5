/*
 * Computes the same result as SM3Digest. Bytes are buffered into 64-byte blocks and compressed
 * into an eight-word state, and digestAt pads, appends the bit length, writes the hash and resets.
 */
package cn.com.brivotia.mobileotp.util;

/**
 * SM3 message digest; digest writes the 32-byte hash and resets the state.
 */
public class Sm3Hasher {
	/**
	 * Reversed layout: state[7] is written first to the output and state[0] last.
	 */
	private int state[];
	private final byte buffer[];
	private int bufferPos;
	/**
	 * Counts bits: update adds 8 per byte, not 1.
	 */
	private long byteCount;

	private final int permuteP0(int x)
	{
		return (rotateLeft(x, 9) ^ x) ^ rotateLeft(x, 17);
	}

	private final int rotateLeft(int x, int n) {
		// Shift counts are taken mod 32, so an n of 32 acts as 0, and rotateLeft(tj, i) for i of
		// 32 and up rotates by i minus 32.
		return x << n | x >>> -n;
	}

	private final int xor3(int x, int y, int z) {
		return (x ^ y) ^ z;
	}

	private void writeIntBigEndian(byte out[], int off, int value) {
		out[off] = (byte) (value >> 24);
		out[off+1] = (byte) (value >> 16);
		out[off+2] = (byte) (value >> 8);
		out[off+3] = (byte) value;
	}

	private final int permuteP1(int x) {
		return x ^ rotateLeft(x, 15) ^ rotateLeft(x, 23);
	}

	private final int majority(int x, int y, int z) {
		return (x & z | x & y) | y & z;
	}

	private final void processBlock() {
		int w[] = new int[68];
		int w1[] = new int[64];
		int regs[] = new int[8];

		for (int i = 0; i < 16; i++) {
			int off = i * 4;
			w[i] = (buffer[off] & 0xff) << 24 | (buffer[off + 1] & 0xff) << 16
					| (buffer[off + 2] & 0xff) << 8 | buffer[off + 3] & 0xff;
		}

		// Message expansion from the 16 loaded words up to 68.
		for (int j = 16; j < 68; j++) {
			w[j] = permuteP1(w[j - 16] ^ w[j - 9] ^ rotateLeft(w[j - 3], 15))
					^ rotateLeft(w[j - 13], 7) ^ w[j - 6];
		}

		// Needs w through index 67, which is why w holds 68 words for 64 rounds.
		for (int i = 0; i < 64; i++) {
			w1[i] = w[i] ^ w[i + 4];
		}

		for (int i = 0; i < 8; i++) {
			regs[i] = state[i];
		}

		for (int i = 0; i < 64; i++) {
			int tj;
			int base;
			if (i < 16) {
				tj = 2043430169;
				base = rotateLeft(regs[7], 12) + regs[3];
			} else {
				tj = 2055708042;
				base = rotateLeft(regs[7], 12) + regs[3];
			}
			int ss1 = rotateLeft(base + rotateLeft(tj, i), 7);
			int ss2 = ss1 ^ rotateLeft(regs[7], 12);
			int tt1,tt2;
			if (i < 16) {
				tt1 = xor3(regs[7], regs[6], regs[5]) + regs[4] + ss2 + w1[i];
				tt2 = ffBool(regs[3], regs[2], regs[1]) + regs[0] + ss1 + w[i];
			} else {
				tt1 = majority(regs[7], regs[6], regs[5]) + regs[4] + ss2 + w1[i];
				tt2 = choose(regs[3], regs[2], regs[1]) + regs[0] + ss1 + w[i];
			}

			// Both four-register halves shift toward the lower index; tt1 enters at regs[7] and
			// permuteP0(tt2) at regs[3].
			regs[4] = regs[5];
			regs[5] = rotateLeft(regs[6], 9);
			regs[6] = regs[7];
			regs[7] = tt1;
			regs[0] = regs[1];
			regs[1] = rotateLeft(regs[2], 19);
			regs[2] = regs[3];
			regs[3] = permuteP0(tt2);
		}

		for (int i = 0; i < 8; i++) {
			state[i] ^= regs[i];
		}

	}

	private final int ffBool(int x, int y, int z) {
		return xor3(x, y, z);
	}

	private final int choose(int x, int y, int z) {
		return x & y | ~x & z;
	}

	/**
	 * Restores the fixed starting state; called by the constructor and after each digest.
	 */
	public final void reset() {
		state[7] = 1937774191;
		state[6] = 1226093241;
		state[5] = 388252375;
		state[4] = -628488704;
		state[3] = -1452330820;
		state[2] = 372324522;
		state[1] = -477237683;
		state[0] = -1325724082;
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = 0;

		bufferPos = 0;
		byteCount = 0L;
	}

	public final void update(byte value) {
		buffer[bufferPos++] = value;
		byteCount += 8L;
		if (bufferPos == 64) {
			processBlock();
			bufferPos = 0;
		}
	}

	public final void digest(byte out[]) {
		digestAt(out, 0);
	}

	public final void digestAt(byte out[], int off) {
		// Read before padding, because padding bytes also increase byteCount.
		long bitLength = byteCount;
		update((byte) -128);
		// Zero padding stops at position 56, leaving room for the 8-byte length. If the 0x80 byte
		// lands past 56, a whole extra block is filled.
		for (; bufferPos != 56; update((byte) 0))
			;
		// The length is stored big-endian; its final byte fills the block and triggers
		// processBlock.
		update((byte) (bitLength >> 56));
		update((byte) (bitLength >> 48));
		update((byte) (bitLength >> 40));
		update((byte) (bitLength >> 32));
		update((byte) (bitLength >> 24));
		update((byte) (bitLength >> 16));
		update((byte) (bitLength >> 8));
		update((byte) bitLength);
		// Requires out.length of at least off + 32; a shorter array throws before reset.
		writeIntBigEndian(out, off, state[7]);
		writeIntBigEndian(out, off + 4, state[6]);
		writeIntBigEndian(out, off + 8, state[5]);
		writeIntBigEndian(out, off + 12, state[4]);
		writeIntBigEndian(out, off + 16, state[3]);
		writeIntBigEndian(out, off + 20, state[2]);
		writeIntBigEndian(out, off + 24, state[1]);
		writeIntBigEndian(out, off + 28, state[0]);
		reset();
	}

	public final void update(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			update(data[i]);
		}
	}

	public Sm3Hasher()
	{
		state = new int[8];
		buffer = new byte[64];
		reset();
	}
}
