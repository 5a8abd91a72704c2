/*
 * Static helpers that join two 16-bit register words into a float and count the decimal digits of
 * a long.
 */
package wago.common.util;

/**
 * Conversions between register words and numbers.
 */
public class ByteConverter {
	private ByteConverter() {
	}

	/**
	 * Joins two 16-bit words into a float; high is the word at the lower register address.
	 */
	public static float toFloat(int high, int low) {
		// The masks discard sign extension from int inputs. For example, high 0x3F80 and low
		// 0x0000 give the bits 0x3F800000, which is 1.0f.
		return Float.intBitsToFloat(((high & 0xFFFF) << 16) | (low & 0xFFFF));
	}

	/**
	 * Returns the number of decimal digits of value, its sign not counted.
	 */
	public static int countDigits(long value) {
		final String digits = Long.toString(value);
		// The minus sign is not a digit: -123 gives the string -123 of length 4, so the result is
		// 3, and 0 gives 1.
		return value < 0 ? digits.length() - 1 : digits.length();
	}
}
