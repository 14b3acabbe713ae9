package net.quarania.util;

/**
 * An ASN.1 BIT STRING value: a string of bits held first bit first, from the most significant
 * bit of a byte array.
 *
 */
public class BinaryString {

	/// The bytes holding the bits.
	private final byte[] bytes;
	/// The position, in bits, of the first bit in bytes.
	private final int offset;
	/// The number of bits.
	private final int length;

	/**
	 * Construct a bit string from the bits in bytes.
	 *
	 * @param bytes the bytes holding the bits, first bit in the most significant bit
	 * @param offset the number of bits before the first bit
	 * @param length the number of bits
	 * @param keep true to keep bytes as given, false to copy them
	 */
	public BinaryString(byte[] bytes, int offset, int length, boolean keep) {
		this.bytes = keep ? bytes : bytes.clone();
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Return the number of bits.
	 *
	 * @return the number of bits
	 */
	public int length() {
		return length;
	}

	/**
	 * Return count bits (up to 32) as an int, the last of them in bit 0.
	 *
	 * @param position the position of the last bit to return, the string's last bit being 0
	 * @param count the number of bits to return
	 * @return the bits as an int
	 */
	public int convertToInt(int position, int count) {
		int value = 0;
		// The bit index, from the first bit, of the first bit to return.
		int bit = offset + length - position - count;
		for (int i = 0; i < count; i++, bit++)
			value = value << 1 | (bytes[bit >> 3] >> (7 - (bit & 7))) & 1;
		return value;
	}
}
