/*
 * Exception carried on a failed ModbusRequest. It is built either from a one-byte code, which
 * picks a fixed text and is kept for getCode, or from a free message, which leaves the code at -1.
 */
package wago.jumpflex.modbus;

public class ModbusException extends Exception {

    private String text = null;
    private byte code = -1;

    public ModbusException(byte errorcode){
        code = errorcode;
        switch(errorcode){
            case 0x01 : text = "Illegal Function"; break;
            case 0x02 : text = "Illegal Data Address"; break;
            case 0x03 : text = "Illegal Data Value"; break;
            case 0x04 : text = "Slave Device Failure"; break;
            case 0x05:  text = "Acknowledge"; break;
            case 0x06 : text = "Slave Device Busy"; break;
            case 0x08 : text = "Memory Parity Error"; break;
            case 0xA :  text = "Gateway Path Unavailable"; break;
            case 0xB :  text = "Gateway Target Device Failed To Response"; break;
            // 99 is not a slave exception code. The receiver raises it for a response timeout, and
            // ModbusMaster checks it to flip its CRC seed.
            case 99: text = "Modbus Timeout"; break;
            // Codes not listed above, such as 0x07 and 0x09, fall to a text holding the signed
            // byte value, so a code of 0x83 prints as -125.
            default : text = "Slave Errorcode : " + String.valueOf(errorcode);
        }
    }

    public ModbusException(String message){
        text = message;
    }

    public byte getCode()
    {
        return code;
    }

    @Override
    public String getMessage() {
        return (text == null) ? "ModbusException ???" : text;
    }
}
