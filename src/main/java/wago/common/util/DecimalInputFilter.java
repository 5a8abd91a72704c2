package wago.common.util;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;

/**
 * An InputFilter that allows to validate a user's input so he can enter only a
 * filtered amount of digits before and after the decimal separator.
 * 
 * <b>This filter does not allow the EXPONENTIAL notation of numbers!</b>
 * 
 */
public class DecimalInputFilter implements InputFilter {
	/**
	 * Both limits count characters after leading non-numeric ones are dropped, so a leading minus
	 * does not count against maxIntegerDigits.
	 */
	private final long maxIntegerDigits;
	private final long maxDecimalDigits;

	/**
	 * Create a new {@link DecimalInputFilter} that allows only the input of
	 * numbers that have maxIntegerDigits digits before the decimal
	 * separator. The number of decimal digits after the separator has to be
	 * provided by maxDecimalDigits.
	 * 
	 * @param maxIntegerDigits
	 *            maximum possible number of digits before the decimal separator
	 * @param maxDecimalDigits
	 *            maximum possible number of digits after the decimal separator
	 */
	public DecimalInputFilter(int maxIntegerDigits, int maxDecimalDigits) {
		this.maxIntegerDigits = maxIntegerDigits;
		this.maxDecimalDigits = maxDecimalDigits;
	}

	/**
	 * '.' and ',' both count as separators; filter rejects any text holding more than one.
	 */
	private ArrayList<Integer> findSeparators(String text) {
		ArrayList<Integer> indexes = new ArrayList<Integer>();

		for (int i = 0; i < text.length(); i++) {
			switch (text.charAt(i)) {
			case '.':
			case ',':
				indexes.add(i);
				break;
			default:
				break;
			}
		}

		return indexes;
	}

	/**
	 * Drops leading characters until a digit or separator, so "-12.5" becomes "12.5". Text with no
	 * digit or separator becomes "".
	 */
	private String trimToNumber(String text) {
		StringBuilder stringBuilder = new StringBuilder(text);
		while (stringBuilder.length() > 0) {
			if (Character.isDigit(stringBuilder.charAt(0)) || stringBuilder.charAt(0) == '.' || stringBuilder.charAt(0) == ',') {
				return stringBuilder.toString();
			}

			// Drop leading non-numeric characters such as a minus sign
			stringBuilder.deleteCharAt(0);
		}

		return stringBuilder.toString();
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// An empty source is a deletion and always passes unchanged.
		if (source.length() > 0) {
			// The source contains at least one new character
			StringBuilder stringBuilder = new StringBuilder(dest.toString());
			CharSequence result = source;

			// Only SpannableStringBuilder sources are scanned character by character. Other
			// sources, such as plain strings from setText, go straight to the length checks.
			if (source instanceof SpannableStringBuilder) {
				// Currently there is some content added
				for (int i = end - 1; i >= start; i--) {
					// Digits always pass
					char currentCharacter = source.charAt(i);
					if (!Character.isDigit(currentCharacter)) {
						switch (currentCharacter) {
						// Typed alone into empty text, or at position 0 of non-empty text, these
						// become "-", or nothing if a minus is already there. A minus elsewhere is
						// dropped; the rest go on to the length checks.
						case ',':
						case '-':
						case '.':
							// Separator or minus sign
							if (stringBuilder.length() > 0) {
								if (dstart == 0) {
									// At the first position the input becomes
									// a minus sign, unless there is one already
									switch (stringBuilder.charAt(0)) {
									case '-':
										// There is already a minus at the first
										// position
										return ""; //$NON-NLS-1$
									default:
										// Everything else, which is an unsigned
										// number
										return "-"; //$NON-NLS-1$
									}
								} else if (currentCharacter == '-') {
									// A minus sign only goes at the start
									return ""; //$NON-NLS-1$
								}
							} else if (end - start == 1) {
								// Nothing entered previously: a single sign or separator
								return "-"; //$NON-NLS-1$
							}
							break;
						default:
							// All other characters will not pass
							return ""; //$NON-NLS-1$
						}
					}
				}
			}

			// Append the new digits to the current input string and find the
			// positions of the decimal separators ('.' or ',')
			stringBuilder.replace(dstart, dend, source.toString());
			// stringBuilder now holds the full text as it would read after the edit.
			String numberString = trimToNumber(stringBuilder.toString());
			ArrayList<Integer> separators = findSeparators(numberString);

			// With limits (4, 2), "1234.56" passes: the separator is at index 4 and two decimals
			// follow. "12345" and "1.234" are rejected. Returning "" drops the whole insertion.
			switch (separators.size()) {
			case 0:
				// No separator, so only integer digits are accepted
				if (numberString.length() > this.maxIntegerDigits) {
					result = ""; //$NON-NLS-1$
				}
				break;
			case 1:
				// There is exactly one decimal separator; reject too many
				// digits before or after it
				if ((separators.get(0)) > this.maxIntegerDigits || (numberString.length() - separators.get(0) - 1) > this.maxDecimalDigits) {
					result = ""; //$NON-NLS-1$
				}
				break;
			default:
				result = ""; //$NON-NLS-1$
				break;
			}

			return result;
		}

		// Nothing has changed. Nothing to do here.
		return source;
	}
}
