package wago.jumpflex.protocol.frame;

public class BitValue extends RegisterValue {
	
	private int rawBit = 0;
	private int lastBit = 0;
	
	/** Create a build from a parsed string*/
	public BitValue(int address, String value){
		// The parsed bit is stored through setValue().
		super(address);
		setFromString(value);	
	}
		
	/**
	 * Accepts hex, decimal and the prefixes TRUE/FALSE. Only 0 or 1 is allowed, so "0x1" and
	 * "TRUE" give 1 and "2" throws.
	 */
	private int parseBit(String text) {
		
		long value = 0;
		
		if(text.toUpperCase().trim().startsWith("0X")) {
			value = Long.parseLong(text.toUpperCase().trim().substring(2).trim(), 16);
		} else if(text.toUpperCase().trim().startsWith("16#")) {
			value = Long.parseLong(text.toUpperCase().trim().substring(3).trim(), 16);
		} else if (text.toUpperCase().trim().startsWith("TRUE")) {
			value = 1;
		} else if (text.toUpperCase().trim().startsWith("FALSE")) {
			value = 0;
		} else value = Long.valueOf(text);
		
		if(value < 0 || value > 1) throw new NumberFormatException("Can not convert -> " +text);

		// The value is already 0 or 1 here, so % 2 leaves it unchanged.
		return (int) (value % 2);
	}
	
	public void setFromString(String text) {
		// Null stores -1 as the value instead of throwing.
		if(text == null) {
			
			// no value
			// - default value
			
			setValue(-1);

		} else {
			
			// value is not empty
			// - parse and validate value
			
			setValue(parseBit(text));
		}
	}

}
