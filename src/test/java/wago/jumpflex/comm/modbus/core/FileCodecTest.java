/*
 * Round-trips a random 512-byte image through FileCodec and checks that decode refuses a changed,
 * shortened or tiny file by returning null. It also checks that every default module file under
 * the assets folder decodes to a 512-byte image.
 */
package wago.jumpflex.comm.modbus.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class FileCodecTest
{
    @Test
    public void imageComesBackWholeAndDamagedFilesAreRefused()
    {
        final byte[] image = new byte[512];
        // A fixed seed gives the same image on every run, so a failure can be repeated.
        new Random(7).nextBytes(image);

        final byte[] file = FileCodec.encode(image);
        // Encoding adds exactly two bytes to the 512-byte image.
        assertEquals(514, file.length);
        assertArrayEquals(image, FileCodec.decode(file));

        final byte[] changed = file.clone();
        // Flipping one bit inside the body must be enough for decode to refuse the file.
        changed[100] ^= 0x10;
        assertNull(FileCodec.decode(changed));
        assertNull(FileCodec.decode(Arrays.copyOf(file, 513)));
        assertNull(FileCodec.decode(new byte[1]));
    }

    @Test
    public void everyDefaultModuleFileIsAValidImageOfItsType() throws Exception
    {
        final File[] files = new File("src/main/assets/module_defaults").listFiles();
        // The asset folder must hold exactly 15 default files, one per module type the list
        // offers.
        assertEquals(15, files.length);
        for (File f : files)
        {
            final byte[] image = FileCodec.decode(Files.readAllBytes(f.toPath()));
            // The file name is the assertion message, so a failure names the file that did not
            // decode to 512 bytes.
            assertEquals(f.getName(), 512, image.length);
        }
        assertEquals(0x1B, FileCodec.decode(Files.readAllBytes(new File("src/main/assets/module_defaults/857_819.JFL").toPath()))[0]);
    }
}
