/*
 * Checks ModbusFrameCodec and FrameChecksum byte by byte. buildRequest gives the frame without its
 * check, and FrameChecksum.append adds the two check bytes made from a seed of -1 or 0.
 * parseResponse takes the received bytes as an ArrayList<Byte> together with the pending
 * ModbusRequest. It returns that request, with the reply's words stored in it, only when the check
 * matches the request's seed. A write request's frame carries its words, and its echo is accepted.
 */
package wago.jumpflex.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import org.junit.Test;

import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;

public class ModbusFramingTest
{
    /**
     * Casts each int down to a byte, so frames can be written with values such as 0xD5 without a
     * cast on every one.
     */
    private static byte[] bytes(int... values)
    {
        final byte[] result = new byte[values.length];
        for (int k = 0; k < values.length; k++)
            result[k] = (byte) values[k];
        return result;
    }

    /**
     * Boxes a frame into the list form that parseResponse reads and may consume.
     */
    private static ArrayList<Byte> buffer(byte[] frame)
    {
        final ArrayList<Byte> result = new ArrayList<>();
        for (byte b : frame)
            result.add(b);
        return result;
    }

    @Test
    public void readRequestCarriesAddressQuantityAndCheckBytesOfItsSeed() throws ModbusException
    {
        // Unit 127 and function 3 give 0x7F 0x03, then start address 0 and quantity 3 as
        // big-endian words 0x0000 and 0x0003.
        final byte[] frame = ModbusFrameCodec.buildRequest(127, 3, 0, 3, null);

        // The same six bytes get check 0x0F 0xD5 from seed -1 but 0x0F 0xCE from seed 0, so the
        // seed changes only the check bytes.
        assertArrayEquals(bytes(0x7F, 0x03, 0x00, 0x00, 0x00, 0x03, 0x0F, 0xD5), FrameChecksum.append(frame, -1));
        // after a timeout the master seeds the check with 0
        assertArrayEquals(bytes(0x7F, 0x03, 0x00, 0x00, 0x00, 0x03, 0x0F, 0xCE), FrameChecksum.append(frame, 0));
        // Address 300 is split high byte first into 0x01 0x2C, and quantity 10 becomes 0x00 0x0A.
        assertArrayEquals(bytes(0x7F, 0x03, 0x01, 0x2C, 0x00, 0x0A),
                          ModbusFrameCodec.buildRequest(127, 3, 300, 10, null));
    }

    @Test
    public void readReplyBuiltByHandIsAcceptedAndWrongCheckIsNot()
    {
        // The request's last argument is -1, the same value the reply's check below is made with.
        final ModbusRequest request = new ModbusRequest(null, 127, 3, 44, 2, null, -1);
        // Byte count 4 is followed by two big-endian words, 0x012C = 300 and 0x0007 = 7.
        final byte[] reply = FrameChecksum.append(bytes(0x7F, 0x03, 0x04, 0x01, 0x2C, 0x00, 0x07), -1);

        assertSame(request, ModbusFrameCodec.parseResponse(buffer(reply), request, null));
        assertEquals(2, request.getResponseItems().getCount());
        assertEquals(300, request.getResponseItems().getItem(0).getValue());
        // The first item takes the request's start address 44, so the second item belongs to
        // address 45.
        assertEquals(44, request.getResponseItems().getItem(0).getAddress());
        assertEquals(7, request.getResponseItems().getItem(1).getValue());

        // Flipping the lowest bit of the last check byte corrupts the check and nothing else.
        reply[reply.length - 1] ^= 1;
        final ArrayList<Byte> wrong = buffer(reply);
        assertNull(ModbusFrameCodec.parseResponse(wrong, request, null));
        // the receiver keeps the bytes and waits for more
        assertEquals(reply.length, wrong.size());
        // a check made with the other seed is refused too
        assertNull(ModbusFrameCodec.parseResponse(buffer(FrameChecksum.append(bytes(0x7F, 0x03, 0x04, 1, 2, 3, 4), 0)),
                                                  request, null));
    }

    @Test
    public void writeRequestCarriesItsWordsAndItsEchoIsAccepted() throws ModbusException
    {
        final ValueList items = new ValueList();
        items.addItem(new WordValue(10, 0x1234));
        items.addItem(new WordValue(11, 5));

        // Function 16 frame: address 0x000A, quantity 0x0002, byte count 4, then the words 0x1234
        // and 0x0005 high byte first.
        assertArrayEquals(bytes(0x7F, 0x10, 0x00, 0x0A, 0x00, 0x02, 0x04, 0x12, 0x34, 0x00, 0x05),
                          ModbusFrameCodec.buildRequest(127, 16, 10, 2, items));

        final ModbusRequest request = new ModbusRequest(null, 127, 16, 10, 2, items, -1);
        // The echo of a write repeats only the unit, the function, the start address and the
        // quantity, with its own check.
        final byte[] echo = FrameChecksum.append(bytes(0x7F, 0x10, 0x00, 0x0A, 0x00, 0x02), -1);
        assertSame(request, ModbusFrameCodec.parseResponse(buffer(echo), request, null));
    }
}
