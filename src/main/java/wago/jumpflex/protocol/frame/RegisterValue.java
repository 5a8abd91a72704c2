/*
 * Holds a register address and an integer value, both -1 until set; subclasses supply the parsing
 * of values. parseLong accepts hexadecimal with a 0x or 16# prefix in any letter case and decimal
 * otherwise, e.g. "16#FF" gives 255 and " 0x10" gives 16.
 */
package wago.jumpflex.protocol.frame;

public abstract class RegisterValue {
	private int value = -1;
	private int address = -1;
	
	public RegisterValue(int address) {
		setAddress(address);
	}

	protected static long parseLong(String input) {
		if(input.toUpperCase().trim().startsWith("0X")) {
			return Long.parseLong(input.toUpperCase().trim().substring(2).trim(), 16);
		} else if(input.toUpperCase().trim().startsWith("16#")) {
			return Long.parseLong(input.toUpperCase().trim().substring(3).trim(), 16);
		}
		// Decimal input is not trimmed, so surrounding spaces make Long.valueOf throw
		// NumberFormatException.
		return Long.valueOf(input);
	}

	public int getValue() { return value; }
	public void setValue(int value) {
		this.value = value;
	}

	public int getAddress() { return address; }
	public void setAddress(int address) {
		// Addresses outside 0..65535 are silently ignored, so the previous address (initially -1)
		// is kept.
		if(address >= 0 && address <= 65535) this.address = address;
	}
}
