/*
 * Wraps and unwraps file contents with the FrameChecksum CRC, using seed -1 both ways, so encode
 * followed by decode returns the original bytes.
 */
package wago.jumpflex.comm.modbus.core;

import java.util.ArrayList;

import wago.jumpflex.modbus.FrameChecksum;

/**
 * Format of .JFL files: the module image followed by its CRC-16, as a Modbus frame with the
 * initial register 0xFFFF.
 */
public class FileCodec
{
    private FileCodec()
    {
    }

    public static byte[] encode(byte[] data)
    {
        return FrameChecksum.append(data, -1);
    }

    /**
     * Returns the image without its CRC, or null when the CRC does not match.
     */
    public static byte[] decode(byte[] file)
    {
        // Each byte is boxed because strip reads an ArrayList<Byte>. A file shorter than two bytes
        // makes decode return null.
        final ArrayList<Byte> buffer = new ArrayList<>(file.length);
        for (byte b : file)
            buffer.add(b);

        return FrameChecksum.strip(buffer, -1);
    }
}
