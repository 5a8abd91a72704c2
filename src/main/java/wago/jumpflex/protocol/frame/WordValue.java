package wago.jumpflex.protocol.frame;

public class WordValue extends RegisterValue {
	
	public WordValue(int address, int value){
		super(address);
		// Masks to 16 bits before parsing. For example, -1 becomes 65535 and 70000 becomes 4464.
		setFromString(String.valueOf(value & 0xffff));
	}
	
	public WordValue(int address, String value){
		super(address);
		setFromString(value);	
	}
	
	public void setFromString(String text) {
		if(text == null) {
			
			// no value
			// - default value
			
			setValue(-1);

		} else {
			
			// value is not empty
			// - parse and validate value
			
			long value = parseLong(text);

			// Only 0..65535 is accepted.
			if(value < 0 || value > 65535) throw new NumberFormatException("Invallid value ->" +text);
			setValue((int) value);
		}
	}
	
	/**
	 * The bytes are signed. For example, 0x12AB gives high 0x12 and low 0xAB, which reads as -85.
	 */
	public byte getHighByte(){ return (byte)(getValue()>>8); }
	public byte getLowByte() { return (byte)(getValue()&0xff); }

}
