/*
 * Converts between Modbus request fields and raw frames for function codes 1 to 6, 15 and 16.
 * buildRequest lays out the frame body without a checksum; ModbusRequester appends that through
 * FrameChecksum before sending. ModbusResponseReceiver runs parseResponse on its growing byte
 * buffer after each read. parseResponse trims the buffer to the expected frame length and hands
 * it, with the request's CRC seed, to FrameChecksum.strip, then either fills the request with
 * decoded values or marks it failed. A null return means no usable response yet, so the receiver
 * keeps reading until one parses or its timer fires.
 */
package wago.jumpflex.modbus;

import wago.jumpflex.protocol.frame.BitValue;
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;

import java.util.ArrayList;

public class ModbusFrameCodec
{
    /**
     * Returns the expected length of the response-frame based on the functioncode and the quantity of values to read.
     */
    private static int expectedLength(int functionCode, int quantity)
    {
        // Counts slave address, function code and two checksum bytes plus the body. Coil and input
        // reads have a byte count and one data byte per started 8 bits, so 10 bits give 6 + 9/8 =
        // 7. Register reads have a byte count and two bytes per register, so 2 registers give 5 +
        // 4 = 9. Write replies have a fixed six-byte body, giving 8. Unknown codes give 0.
        switch(functionCode)
        {
            case 1 :
            case 2 : return 2 + 4 + (quantity - 1)/8;

            case 3 :
            case 4 : return 2 + 3 + quantity * 2;

            case 5 :
            case 6 :
            case 15 :
            case 16 : return 8;

            default : return 0;
        }
    }

    /**
     * The two checksum bytes; the stripped frame is compared against expectedLength minus this.
     */
    private static final int LENGTHSUBTRACT = 2;
    /**
     * Returns the request on success after telling the callback OK, and null otherwise. A frame
     * that strips but is wrong also sets an exception on the request and reports FAILED. The
     * receiver passes a null callback and signals OK itself, so there a rejected frame only leaves
     * its exception on the request while buffering goes on, until the timeout replaces it with
     * code 99.
     */
    public static ModbusRequest parseResponse(ArrayList<Byte> buffer, ModbusRequest request, ModbusCallback callback)
    {
        if (request == null)
            return null;
        int expectedLength = ModbusFrameCodec.expectedLength(request.getFunctionCode(), request.getQuantity());
        byte[] response = null;

        if(!request.isAllowPartial())
        {
            // Bytes past the expected length are removed from the caller's own buffer, so strip
            // sees one frame's worth of bytes. With allowPartial the whole buffer is kept, because
            // a reply of another length is accepted.
            if( buffer.size() > expectedLength)
                while (buffer.size() > expectedLength)
                    buffer.remove(expectedLength);
        }

        response = FrameChecksum.strip(buffer, request.getCrcSeed());
        // A null from strip returns null without setting an exception or calling back, so the
        // receiver treats it as incomplete and waits for more bytes.
        if (response==null)
            return null;

        if (response.length >= 3 )
        {
            // A function code with its top bit set is a Modbus exception reply; byte 2 holds the
            // slave's exception code, which ModbusException turns into text.
            if(response[1] < 0)
            {
                request.setException(new ModbusException(response[2]));

                if (callback != null)
                    callback.onResult(null, request, ModbusCallback.CallbackResult.FAILED);

                return null;
            }

            // For a read of 2 registers expectedLength is 9, so a stripped frame under 7 bytes is
            // rejected unless partial replies are allowed.
            if ((response.length < expectedLength - LENGTHSUBTRACT) && !request.isAllowPartial() )
            {
                request.setException(new ModbusException("Invalid Response"));
                if (callback != null)
                    callback.onResult(null, request, ModbusCallback.CallbackResult.FAILED);

                return null;
            }

            // Checked after the exception test, so response[1] is non-negative here and compares
            // directly with the requested code.
            if(response[1] != request.getFunctionCode()) {
                request.setException(new ModbusException("Invalid Response"));
                if (callback != null)
                    callback.onResult(null, request, ModbusCallback.CallbackResult.FAILED);

                return null;
            }

            ValueList responseItems = new ValueList();
            int index = 0;
            int itemcount = 0;

            switch(request.getFunctionCode())
            {
                case 3 :
                case 4 : {
                    // Words are big-endian after the three header bytes: the body 01 03 04 00 0A
                    // 01 F4 gives items at startAddress and startAddress + 1 with values 10 and
                    // 500. The count comes from the frame length rather than the quantity, so a
                    // partial reply yields fewer items.
                    itemcount = (response.length - 1 - 1 - 1)/2;
                    for (index = 0; index < itemcount; index++)
                        responseItems.addItem(new WordValue(request.getStartAddress()+ index, String.valueOf((response[1+1+1 +2*index] & 255) * 256 + (response[1+ 3 +2*index] & 255))));

                    request.setResponseItems(responseItems);

                    if (callback != null)
                        callback.onResult(null, request, ModbusCallback.CallbackResult.OK);

                    return request;
                }

                case 5 :
                case 6 :
                case 15 :
                case 16 :
                {
                    // Write replies are checked only for length and function code; the echoed
                    // address and value are not compared with the request.
                    request.setResponseSet(true);

                    if (callback != null)
                        callback.onResult(null, request, ModbusCallback.CallbackResult.OK);

                    return request;
                }

                case 1 :
                case 2 :
                {
                    int quantity = request.getQuantity();
                    // Bits are packed least significant first from byte 3, and decoding stops at
                    // the requested quantity. 10 coils use two bytes and ignore six padding bits.
                    // Too few bytes fall through to Invalid Response: only the bytes the frame
                    // holds are decoded, whatever its byte count states.
                    itemcount = Math.min(response[1+1] & 0xFF, response.length - 1 - 1 - 1);
                    for(index=0; index < itemcount; index++)
                    {
                        for (int i = 0; i < 8; i++)
                        {
                            BitValue b = new BitValue(index * 8 + i + request.getStartAddress(), String.valueOf((response[1 + 1 + 1 + index] >> i) & 1));
                            responseItems.addItem(b);
                            if( (index * 8 + i + 1) == quantity )
                            {
                                request.setResponseItems(responseItems);
                                if (callback != null)
                                    callback.onResult(null, request, ModbusCallback.CallbackResult.OK);

                                return request;
                            }
                        }
                    }
                }
            }
        }

        // Reached for frames under 3 bytes and for bit reads whose data bytes run out before
        // quantity bits are decoded.
        request.setException(new ModbusException("Invalid Response"));
        if (callback != null)
            callback.onResult(null, request, ModbusCallback.CallbackResult.FAILED);

        return null;
    }

    /**
     * Builds the request frame and responds the frame as byte-array.
     */
    public static byte[] buildRequest(int slaveAddress, int functionCode, int startAddress, int quantity, ValueList requestItems) throws ModbusException
    {
        int index;

        byte[] request;

        // Reads and single writes need only the six-byte header. Code 15 adds a byte-count byte
        // and one data byte per started group of 8 bits. Code 16 adds a byte-count byte and two
        // bytes per item. Write codes without an item list throw before any byte is written.
        switch(functionCode)
        {
            case 1 : case 2 : case 3 : case 4 :  request = new byte[6]; break; //read

            case 5 :  if (requestItems == null) throw new ModbusException("Illegal Itemlist");
                request = new byte[6]; break; //write single bit

            case 15 : if (requestItems == null) throw new ModbusException("Illegal Itemlist");
                request = new byte[7 + (requestItems.getCount()+ 8 - 1) / 8]; break; //write multiple bits (Values >= 8 need more than 1 byte.)

            case 16 : if (requestItems == null) throw new ModbusException("Illegal Itemlist");
                request = new byte[7 + requestItems.getCount()*2]; break; //write multiple words
            case 6 : if (requestItems == null) throw new ModbusException("Illegal Itemlist");
                request = new byte[6]; break; //write single word

            default  : throw new ModbusException("Illegal functioncode : " + functionCode);
        }

        // The header is slave, function code, start address and quantity, with each 16-bit field
        // big-endian: start 300 and quantity 2 give 01 2C 00 02. The write cases below overwrite
        // start and quantity from the items.
        request[0] = (byte) (slaveAddress % 256);
        request[1] = (byte) (functionCode % 128);
        request[1+1] = (byte) ((startAddress/256) % 256);
        request[1+1 +1] = (byte) (startAddress % 256);
        request[1+1+1 +1] = (byte) ((quantity/256) % 256);
        request[1+1 +1+1 +1] = (byte) (quantity % 256);

        int byteindex = 6;

        switch(functionCode)
        {
            case 5 :
                // For single writes, the first item's getAddress() fills the address field and its
                // getValue() supplies the data.
                request[1+1] = (byte) ((requestItems.getItem(0).getAddress()/256) % 256);
                request[1+1 +1] = (byte) (requestItems.getItem(0).getAddress() % 256);
                // Any positive getValue() sends 0xFF00, the Modbus coil-on value; otherwise
                // 0x0000.
                if (requestItems.getItem(0).getValue() > 0) request[1+1 +1 +1] = (byte) (255 % 256);
                else request[1+1 +1 +1] = 0;
                request[1+1 +1+1 +1] = 0;
                break;

            case 15 :
                request[1+1] = (byte) ((requestItems.getItem(0).getAddress()/256) % 256);
                request[1+1 +1] = (byte) (requestItems.getItem(0).getAddress() % 256);
                // For code 15 the quantity field is the item count, not the quantity argument, and
                // byte 6 is the data byte count: 10 items give 00 0A and then 2.
                request[1+1 +1 +1] = (byte) ((requestItems.getCount()/256) % 256);
                request[1+1 +1+1 +1] = (byte) (requestItems.getCount() % 256);
                request[1+1 +1+1 +1+1] = (byte) ((requestItems.getCount() + 8 - 1) / 8);
                // Bits fill each data byte least significant first. byteindex starts at 6 and
                // moves on before items 0, 8, 16 and so on, so 10 items put bits 0 to 7 in byte 7
                // and the last two in bits 0 and 1 of byte 8.
                int i = 1;
                for(index=0; index < requestItems.getCount(); index++)
                {
                    // Every item must be a BitValue; any other type aborts the whole frame with
                    // Illegal Itemlist.
                    BitValue bit = requestItems.getItem(index) instanceof BitValue ? (BitValue) requestItems.getItem(index) : null;
                    if (bit != null)
                    {
                        if ((index % 8 == 0))
                        {
                            i = 1;
                            byteindex++;
                            request[byteindex] = 0;
                        }
                        if (bit.getValue() > 0)
                            request[byteindex] |= (byte) ( (i % 255));
                        i <<= 1;
                    }
                    else throw new ModbusException("Illegal Itemlist");
                }
                break;

            case 6 :
                request[1+1] = (byte) ((requestItems.getItem(0).getAddress()/256) % 256);
                request[1+1 +1] = (byte) (requestItems.getItem(0).getAddress() % 256);
                int v = requestItems.getItem(0).getValue();
                request[1+1 +1+1] = (byte) ((v/256) % 256);
                request[1+1+1 +1+1] = (byte) (v % 256);
                break;

            case 16 :
                request[1+1] = (byte) ((requestItems.getItem(0).getAddress()/256) % 256);
                request[1+1 +1] = (byte) (requestItems.getItem(0).getAddress() % 256);
                request[1+1 +1 +1] = (byte) ((requestItems.getCount()/256) % 256);
                request[1+1 +1+1 +1] = (byte) (requestItems.getCount() % 256);
                // The byte count is two per item, and registers start at byte 7, so items 10 and
                // 500 fill bytes 7 to 10 with 00 0A 01 F4.
                request[1+1 +1+1 +1+1] = (byte) ((requestItems.getCount() * 2) % 256);
                for(index=0; index < requestItems.getCount(); index++)
                {
                    // Each item's getValue() is written as its big-endian register value.
                    int v2 = requestItems.getItem(index).getValue();
                    request[1+1+1+1+1+1+1 + index*2] = (byte) ((v2/256) % 256);
                    request[1+1+1+1+1+1+1+1 + index*2] = (byte) (v2 % 256);
                }
                break;
        }

        return request;
    }
}
