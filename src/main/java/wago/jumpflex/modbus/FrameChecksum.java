/*
 * Computes, appends and checks a two-byte CRC on byte frames. append adds the check bytes and
 * strip verifies and removes them. Both use the private crc routine, so a frame written by append
 * with a given seed is accepted by strip with the same seed.
 */
package wago.jumpflex.modbus;

import java.util.ArrayList;

/**
 * CRC-16 of Modbus RTU frames (reflected polynomial 0xA001, no final XOR), appended low byte
 * first. The seed is the initial register; only its low 16 bits count.
 */
public class FrameChecksum
{
    private FrameChecksum()
    {
    }

    /**
     * Returns a new array: frame followed by its CRC, low byte first.
     */
    public static byte[] append(byte[] frame, int seed)
    {
        // An empty frame is valid: its CRC is the masked seed, so seed -1 produces the two bytes
        // FF FF.
        final int crc = crc(frame, frame.length, seed);
        final byte[] result = new byte[frame.length + 2];

        System.arraycopy(frame, 0, result, 0, frame.length);
        // The byte casts keep the low 8 bits, so a CRC of 0x1234 is written as 0x34 and then 0x12.
        result[frame.length] = (byte) crc;
        result[frame.length + 1] = (byte) (crc >> 8);

        return result;
    }

    /**
     * Returns the buffer's bytes without their trailing CRC, or null if fewer than two bytes are
     * held or the CRC does not match. The buffer is left as it is.
     */
    public static byte[] strip(ArrayList<Byte> buffer, int seed)
    {
        final int length = buffer.size() - 2;

        // With exactly two bytes the frame is empty and its CRC is the masked seed, so for seed -1
        // only FF FF passes.
        if (length < 0)
            return null;

        final byte[] data = new byte[length];
        for (int k = 0; k < length; k++)
            data[k] = buffer.get(k);

        final int crc = crc(data, length, seed);
        // The Byte elements unbox for the comparison, so a null element throws
        // NullPointerException.
        if (buffer.get(length) != (byte) crc || buffer.get(length + 1) != (byte) (crc >> 8))
            return null;

        return data;
    }

    private static int crc(byte[] data, int length, int seed)
    {
        int crc = seed & 0xFFFF;

        for (int k = 0; k < length; k++)
        {
            crc ^= data[k] & 0xFF;
            for (int j = 0; j < 8; j++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }

        return crc;
    }
}
