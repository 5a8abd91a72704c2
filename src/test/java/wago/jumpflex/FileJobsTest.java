/*
 * Drives the file jobs through AppStart.step commands and compares the bytes in the VendorData
 * folder with FileCodec.encode of the open module's data buffer. openModule runs before every
 * test, and once more by hand in the read test. It launches the app, takes entry 2857-401 from the
 * module list and selects entry 1 of spInformation. The tests read the app's messages from the
 * texts of the top window and close each error with button1 before starting the next job.
 */
package wago.jumpflex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wago.jumpflex.AppStart.step;
import static wago.jumpflex.AppStart.texts;
import static wago.jumpflex.AppStart.top;

import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import wago.jumpflex.comm.modbus.core.FileCodec;

/** Write file and Read file with a module opened offline, through the menu and the file browser. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest
{
    /**
     * Public VendorData folder of the shadowed external storage. Files written through the dialog
     * get the .JFL ending added to the typed name.
     */
    private File folder;

    @Before
    public void openModule()
    {
        AppStart.launch();
        folder = Environment.getExternalStoragePublicDirectory("VendorData");
        step("menu:device_option_modules");
        step("pick:2857-401");
        step("select:spInformation=1");
    }

    @Test
    public void writeSavesTheImageAndAsksBeforeOverwriting() throws Exception
    {
        // Captured before writing, so the first file must hold exactly the buffer as it was
        // opened.
        final byte[] old = FileCodec.encode(JumpflexState.module.getDataBuffer());
        write("mine");
        assertTrue(texts(top()).contains("The settings were saved."));
        final File file = new File(folder, "mine.JFL");
        assertArrayEquals(old, Files.readAllBytes(file.toPath()));

        step("type:edtEndValue=7.5");
        write("mine");
        assertTrue(texts(top()).contains("The file " + file + " already exists. Replace it?"));
        // button2 turns the replacement down and leaves the old bytes. After that, two presses of
        // button1 are needed before the file holds the buffer with 7.5.
        step("press:button2");
        assertArrayEquals(old, Files.readAllBytes(file.toPath()));
        step("press:button1");
        step("press:button1");
        assertArrayEquals(FileCodec.encode(JumpflexState.module.getDataBuffer()), Files.readAllBytes(file.toPath()));
        assertTrue(texts(top()).contains("The settings were saved."));
    }

    @Test
    public void readLoadsTheImageBelowTheHeaderAndShowsIt() throws Exception
    {
        final byte[] before = JumpflexState.module.getDataBuffer().clone();
        step("type:edtEndValue=7.5");
        final byte[] image = JumpflexState.module.getDataBuffer().clone();
        // Byte 1 lies in the first 8 bytes, which a read keeps from the open module. The check
        // below fails if this 9 arrives.
        image[1] = 9;
        save("mine.JFL", FileCodec.encode(image));
        // A fresh launch drops the typed 7.5, so the 0.00 asserted next shows that the later 7.50
        // came from the file. openModule launches once more on its own.
        AppStart.launch();
        openModule();
        assertEquals("0.00", text("edtEndValue"));
        assertTrue(AppStart.find("imgChangedEndValue").getVisibility() != View.VISIBLE);

        assertTrue(read("mine.JFL").contains("The settings were loaded from the file."));
        assertEquals("7.50", text("edtEndValue"));
        assertEquals(View.VISIBLE, AppStart.find("imgChangedEndValue").getVisibility());
        final byte[] loaded = JumpflexState.module.getDataBuffer();
        assertArrayEquals(Arrays.copyOf(before, 8), Arrays.copyOf(loaded, 8));
        assertArrayEquals(Arrays.copyOfRange(image, 8, 512), Arrays.copyOfRange(loaded, 8, 512));
    }

    @Test
    public void otherTypesDamagedFilesAndMissingStorageAreRefused() throws Exception
    {
        final byte[] before = JumpflexState.module.getDataBuffer().clone();
        // A defaults file of type 857-401 while 2857-401 is open, so the type check refuses it.
        save("other.JFL", Files.readAllBytes(new File("src/main/assets/module_defaults/857_401.JFL").toPath()));
        final byte[] damaged = FileCodec.encode(before);
        // One flipped bit at byte 300 breaks the checksum but keeps the length. The short file is
        // a 256-byte buffer with a valid encoding, so only its length is wrong.
        damaged[300] ^= 1;
        save("damaged.JFL", damaged);
        save("short.JFL", FileCodec.encode(Arrays.copyOf(before, 256)));

        assertTrue(read("other.JFL").contains("The file holds settings for another module type."));
        step("press:button1");
        assertTrue(read("damaged.JFL").contains("The file is not a valid settings file (checksum error)."));
        step("press:button1");
        assertTrue(read("short.JFL").contains("The file has the wrong length."));
        step("press:button1");
        // None of the three refused files changed the buffer.
        assertArrayEquals(before, JumpflexState.module.getDataBuffer());

        // Read-only storage is enough to refuse writing. Removed storage refuses reading.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        step("menu:device_option_filewrite");
        assertTrue(texts(top()).contains("No storage is available to write to."));
        step("press:button1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        step("menu:device_option_fileread");
        assertTrue(texts(top()).contains("No storage is available to read from."));
    }

    private void write(String name)
    {
        step("menu:device_option_filewrite");
        step("type:edtFileName=" + name);
        step("press:button1");
    }

    private List<String> read(String name)
    {
        step("menu:device_option_fileread");
        step("pick:" + name);
        step("press:button1");
        return texts(top());
    }

    private void save(String name, byte[] content) throws Exception
    {
        // mkdirs because the folder may not exist yet on the fresh shadowed storage.
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), content);
    }

    private static String text(String idName)
    {
        return texts(AppStart.find(idName)).get(0);
    }

    @Test
    public void writeLeavesNoDescriptorOpenOnTheFile() throws Exception
    {
        // The second write meets the existing file, and button1 confirms the replacement, so both
        // the create and the overwrite path have run.
        write("mine");
        write("mine");
        step("press:button1");

        final String file = new File(folder, "mine.JFL").getCanonicalPath();
        // Each /proc/self/fd entry links to an open file, and its canonical path names that file.
        // A match means a descriptor on the file is still open.
        for (File descriptor : new File("/proc/self/fd").listFiles())
            assertFalse(file.equals(descriptor.getCanonicalPath()));
    }
}
