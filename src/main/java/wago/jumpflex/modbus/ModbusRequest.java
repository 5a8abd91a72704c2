/*
 * Holds one Modbus request's fields and, once answered, its outcome. The setters clamp each field
 * into a range the frame codec can encode. The three result setters keep one outcome at a time: an
 * exception, decoded response items, or a write acknowledgement. The requester overwrites the CRC
 * seed when the request is queued, and the receiver and codec fill in the result.
 */
package wago.jumpflex.modbus;

import wago.jumpflex.handler.BaseHandler;
import wago.jumpflex.protocol.frame.ValueList;

public class ModbusRequest {
    private ValueList requestItems;

    public ModbusRequest(BaseHandler handler, int slaveAddress, int functionCode, int startAddress, int quantity, ValueList items){
        setHandler(handler);
        setSlaveAddress(slaveAddress);
        setFunctionCode(functionCode);
        setStartAddress(startAddress);
        setQuantity(quantity);
        // The field initializers below run before this body, so the setters here and the crcSeed
        // and allowPartial assignments in the chained constructors replace the defaults.
        this.requestItems = items;
    }

    public ModbusRequest(BaseHandler handler, int slaveAddress, int functionCode, int startAddress, int quantity, ValueList items, int crcSeed){
        this(handler, slaveAddress, functionCode, startAddress, quantity, items);
        this.crcSeed = crcSeed;
    }

    public ModbusRequest(BaseHandler handler, int slaveAddress, int functionCode, int startAddress, int quantity, ValueList items, int crcSeed, boolean allowPartial){
        this(handler, slaveAddress, functionCode, startAddress, quantity, items, crcSeed);
        this.allowPartial = allowPartial;
    }

    public void setCrcSeed(int crcSeed)
    {
        this.crcSeed = crcSeed;
    }

    public int getCrcSeed()
    {
        return this.crcSeed;
    }

    private BaseHandler handler = null;
    public void setRequestItems(ValueList items)
    {
        requestItems = items;
    }

    public void setHandler(BaseHandler handler) { this.handler = handler; }

    /**
     * Each result setter clears the other two outcomes, so a retried request that later succeeds
     * no longer carries its earlier exception.
     */
    public void setException(ModbusException exception)
    {
        this.exception = exception;
        this.responseItems = null;
        this.responseSet = false;
    }

    public void setResponseItems(ValueList items)
    {
        this.responseItems = items;
        this.exception = null;
        this.responseSet = true;
    }

    public void setResponseSet(boolean state)
    {
        this.exception = null;
        this.responseItems = null;
        this.responseSet = state;
    }

    public void setSlaveAddress(int address)
    {
        // Out-of-range values are clamped, not rejected: -5 becomes 0 and 300 becomes 255.
        if (address < 0) address = 0;
        slaveAddress = (address <= 255) ? address : 255;
    }

    public void setFunctionCode(int functionCode)
    {
        switch(functionCode)
        {
            case 1 : break;
            case 2 : break;
            case 3 : break;
            case 4 : break;
            case 5 : break;
            case 6 : break;
            case 15 : break;
            case 16 : break;
            // Unsupported codes become 3, a register read, so any stored code still builds a
            // frame.
            default : functionCode = 3; // default
        }

        this.functionCode = functionCode;
    }

    public void setStartAddress(int address)
    {
        if (address < 0)
            address = 0;

        startAddress = (address <= 65535) ? address : 65535;
    }

    public void setQuantity(int quantity)
    {
        // Quantity stays between 1 and 125; asking for 200 registers reads 125.
        if (quantity < 1) quantity = 1;

        this.quantity = ( quantity <= 125) ? quantity : 125;
    }

    private int slaveAddress = 1;
    private int functionCode = 3;
    private int startAddress = 0;
    private int quantity = 1;

    public BaseHandler getHandler() {
        return this.handler;
    }

    private ValueList responseItems = null;
    private ModbusException exception = null;

    private boolean responseSet = false;
    public boolean isResponseSet() { return responseSet; }

    public int getSlaveAddress() { return slaveAddress; }
    public int getFunctionCode() { return functionCode; }
    public int getStartAddress() { return startAddress; }
    public int getQuantity() { return quantity; }

    public ValueList getRequestItems() {
        return requestItems;
    }

    public ModbusException getException() {
        return exception;
    }
    public ValueList getResponseItems() { return responseItems; }

    /**
     * Default when no CRC seed is given; the requester replaces it when the request is queued.
     */
    private int crcSeed = 65535;

    private boolean allowPartial = false;

    public boolean isAllowPartial() {
        return allowPartial;
    }

}
