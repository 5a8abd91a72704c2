/*
 * Launches the app and checks the start screen: the info message is among the texts shown in the
 * window and carries version 1.0, and the options menu offers the modules and online items but no
 * write item.
 */
package wago.jumpflex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wago.jumpflex.about.AboutDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startShowsTheVersionTextAndTheStartupMenu()
    {
        final JumpflexDeviceActivity activity = AppStart.launch();

        assertTrue(AppStart.texts(activity.getWindow().getDecorView()).contains(AboutDialog.getInfoMessage(activity)));
        assertTrue(AboutDialog.getInfoMessage(activity).contains("1.0"));
        final Menu menu = AppStart.optionsMenu();
        assertNotNull(menu.findItem(R.id.device_option_modules));
        assertNotNull(menu.findItem(R.id.device_option_online));
        // The write item is checked as absent, so a start menu that already offered it would fail
        // here.
        assertNull(menu.findItem(R.id.device_option_write));
    }
}
