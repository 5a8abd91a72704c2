/*
 * Drives the app through AppStart steps and checks the module screens offline. Every entry of the
 * device type list opens with its header fields and pages. Each page scrolls into the pager window
 * alone and with no changed icon. Table-driven edits change the module's data buffer, show their
 * limited value after a refresh and mark their changed icon. Further tests set single bytes of the
 * buffer to check that an edit keeps shared bits and paired values, and that each preset output
 * type fills in the range its spinner label names.
 */
package wago.jumpflex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import wago.jumpflex.AppStart;
import wago.jumpflex.JumpflexState;
import wago.jumpflex.R;
import wago.jumpflex.module.data.M2857_550Data;

/**
 * Modules: every type of the list opens offline from its default image, every page of its screen
 * shows, and the settings classes store, limit and mark what the pages edit.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleScreensTest
{
    /** Every changed icon that shows on the open screen, by id name. */
    private static List<String> changedIcons()
    {
        final List<String> icons = new ArrayList<>();
        // Only views that are visible and on the current page are walked, so icons on other pager
        // pages never count.
        for (View view : shown(JumpflexState.moduleView, new ArrayList<>()))
            if (view instanceof ImageView && view.getId() > 0)
            {
                final String name = view.getResources().getResourceEntryName(view.getId());
                // Only ids whose entry name starts with imgChanged are collected, and the names
                // are kept in tree order.
                if (name.startsWith("imgChanged"))
                    icons.add(name);
            }
        return icons;
    }

    /**
     * Collects views depth first into out and returns the same list, so callers can pass a new
     * list inline.
     */
    private static List<View> shown(View view, List<View> out)
    {
        // A hidden or off-page view is left out together with its whole subtree, even when a child
        // is itself visible.
        if (view.getVisibility() == View.VISIBLE && !AppStart.offPage(view))
        {
            out.add(view);
            if (view instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++)
                    shown(((ViewGroup) view).getChildAt(c), out);
        }
        return out;
    }

    @Test
    public void everyEntryOpensOfflineWithItsInfoAndEveryPage()
    {
        AppStart.launch();
        // The expected entries come from the same string array that fills the module list, so the
        // list count must match it.
        final String[] entries = AppStart.activity.getResources().getStringArray(R.array.jumpflexdevicetypes);
        AppStart.step("menu:device_option_modules");
        assertEquals(entries.length, ((AdapterView<?>) AppStart.find("modulelist")).getCount());
        for (int e = 0; e < entries.length; e++)
        {
            final String entry = entries[e];
            // The first entry uses the menu opened before the loop, and every later entry reopens
            // it because picking a module leaves the list.
            if (e > 0)
                AppStart.step("menu:device_option_modules");
            // The pick uses the entry text up to its first space, so an entry must contain a space
            // or indexOf returns -1 and substring throws.
            AppStart.step("pick:" + entry.substring(0, entry.indexOf(' ')));
            // Opening from the list must leave the module closed, that is working on its default
            // image without a connection.
            assertTrue(entry, JumpflexState.module.isClosed());
            assertEquals(entry, ((TextView) AppStart.find("txtDeviceType")).getText().toString());
            // The header shows the module's hardware version and revision as plain decimal
            // strings.
            assertEquals(String.valueOf(JumpflexState.module.getHardwareVersion()), ((TextView) AppStart.find("txtHardwareVersion")).getText().toString());
            assertEquals(String.valueOf(JumpflexState.module.getRevision()), ((TextView) AppStart.find("txtSoftwareMajorVersion")).getText().toString());
            assertEquals(JumpflexState.module.getDescription(), ((EditText) AppStart.find("txtDeviceDescription")).getText().toString());
            assertNotNull(AppStart.optionsMenu().findItem(R.id.device_option_filewrite));
            final Spinner pages = (Spinner) AppStart.find("spInformation");
            // The pager is a private field of the module view, so it is read by reflection and
            // will fail if that field is renamed.
            final ViewPager pager = ReflectionHelpers.getField(JumpflexState.moduleView, "pager");
            // The page spinner and the pager adapter must have the same count, because each
            // spinner position selects one pager page.
            assertEquals(entry, pages.getCount(), pager.getAdapter().getCount());
            // Pages are visited from the last one down to page 0.
            for (int page = pages.getCount() - 1; page >= 0; page--)
            {
                AppStart.step("select:spInformation=" + page);
                assertEquals(entry + " page " + page, page, pager.getCurrentItem());
                // The pager must have scrolled to its page, for example page 2 of a pager 480
                // pixels wide scrolled to 960.
                assertEquals(entry + " page " + page + " in the window", page * pager.getWidth(), pager.getScrollX());
                int visible = 0;
                // Counts the pager's children that are both visible and on page, and exactly one
                // must be.
                for (int c = 0; c < pager.getChildCount(); c++)
                    if (pager.getChildAt(c).getVisibility() == View.VISIBLE && !AppStart.offPage(pager.getChildAt(c)))
                        visible++;
                assertEquals(entry + " page " + page, 1, visible);
                // A freshly opened page must show no changed icon, otherwise the icon checks in
                // checkEdits would mean nothing.
                assertEquals(entry + " page " + page + " opens unchanged", new ArrayList<String>(), changedIcons());
            }
        }
    }

    /**
     * Each row: entry, page, steps that set a mode first (';'-separated, may be empty; the field
     * must then be on the panel the mode shows), the edit as a step (type:field=text,
     * select:spinner=position or press:checkbox), the field's text after a refresh from the image
     * (empty for a spinner or check box) and the changed icon that must show.
     */
    private static void checkEdits(String[][] rows)
    {
        // The app is launched once, and every row reopens the module list from whatever screen the
        // previous row left.
        AppStart.launch();
        // Failures are gathered instead of asserted one by one, so a single run reports every
        // wrong row.
        final List<String> wrong = new ArrayList<>();
        for (String[] row : rows)
        {
            AppStart.step("menu:device_option_modules");
            AppStart.step("pick:" + row[0]);
            AppStart.step("select:spInformation=" + row[1]);
            // An empty mode column splits into one empty string, which the isEmpty test skips.
            for (String step : row[2].split(";"))
                if (!step.isEmpty())
                    AppStart.step(step);
            // A copy of the buffer is taken, because the edit changes the buffer the module holds
            // in place.
            final byte[] before = JumpflexState.module.getDataBuffer().clone();
            // An icon already shown before the edit would let a row pass without the edit marking
            // anything, so it counts as a failure.
            final boolean markedBefore = changedIcons().contains(row[5]);
            AppStart.step(row[3]);
            // The regex strips the step verb and any "=value", so "type:m801_edtFilterValue=7"
            // finds m801_edtFilterValue and "press:x" finds x.
            final View field = AppStart.find(row[3].replaceAll("^\\w+:|=.*$", ""));
            // the pages show what the image holds after a refresh
            JumpflexState.moduleView.refresh();
            // Lets the UI work posted by the refresh finish before the field's text is read.
            AppStart.idle();
            // Spinners and check boxes read as an empty string, which matches their empty expected
            // text.
            final String shown = field instanceof EditText ? ((EditText) field).getText().toString() : "";
            // A row fails if its icon showed before the edit, the field was disabled, the buffer
            // did not change, the refreshed text differs or the icon is missing.
            if (markedBefore || !field.isEnabled() || Arrays.equals(before, JumpflexState.module.getDataBuffer())
                    || !shown.equals(row[4]) || !changedIcons().contains(row[5]))
                wrong.add(String.join(" ", row) + ": shows " + shown + ", icons " + changedIcons());
        }
        // Comparing with an empty list prints every collected failure in the assertion message.
        assertEquals(new ArrayList<String>(), wrong);
    }

    @Test
    public void editsOnEveryPageFamilyReachTheImageAndShowChanged()
    {
        // Covers one input page per module type, then the analog output, digital output and relay
        // output pages, then the curve table. Output behaviour rows first select the mode that
        // shows their panel.
        checkEdits(new String[][] {
            // each type's input page
            {"857-801", "1", "", "type:m801_edtFilterValue=7", "7", "imgChangedFilterValue"},
            {"857-811", "1", "", "select:m811_spSensorType=2", "", "imgChangedSensorType"},
            {"857-531", "1", "", "type:m531_edtRelayOnDelayValue=7", "7", "imgChangedRelaisOnDelayValue"},
            {"857-401", "1", "", "select:m401_spInputType=7", "", "imgChangedInputType"},
            {"857-819", "1", "", "type:m819_edtFilterValue=7", "7", "imgChangedFilterValue"},
            {"857-550", "1", "", "type:m550_edtFilter=7", "7", "imgChangedFilter"},
            {"857-552", "1", "", "type:m552_edtEndValue=170", "170.00", "imgChangedEndValue"},
            {"857-809", "1", "", "type:m809_edtEndValue=7", "7.0", "imgChangedEndValue"},
            {"857-500", "1", "", "type:m500_edtAverageValue=7", "7", "imgChangedFilterAverage"},
            {"857-560", "1", "", "type:m550_edtStartValue=7", "7.00", "imgChangedStartValue"},
            {"857-569", "1", "", "select:m550_spInputChannel=2", "", "imgChangedInputChannel"},
            {"2857-550", "1", "", "type:edtFilter=7", "7", "imgChangedFilter"},
            {"2857-401", "1", "", "select:spFilterFrequency=2", "", "imgChangedFilterFrequency"},
            {"2857-533", "1", "", "select:spConnectType=2", "", "imgChangedConnectType"},
            {"2857-534", "1", "", "press:m2857_0534_chbColdJunctionCompensation", "", "imgChangedColdJunctionCompensation"},
            // analog outputs
            {"857-801", "2", "", "type:normoutput_edtOutEndValue=7", "7.00", "imgChangedOutputEndValue"},
            {"857-811", "2", "", "press:normoutput_chbOutInvers", "", "imgChangedOutputInvers"},
            {"857-560", "2", "", "type:normoutput_edtOutStartValue=7", "7.00", "imgChangedOutputStartValue"},
            {"2857-401", "2", "", "type:normoutput_edtUnderflow=7", "7.00", "imgChangedUnderflowValue"},
            // digital and relay outputs and their panels
            {"857-401", "3", "", "type:module_digitaloutput_edtOverflow=7", "7.00", "imgChangedOverflowValue"},
            {"857-809", "3", "", "press:module_digitaloutput_chbOutputActivate", "", "imgChangedOutputActivate"},
            {"857-531", "2", "", "type:module_digitaloutput_edtUnderflow=7", "7.00", "imgChangedUnderflowValue"},
            {"2857-401", "3", "select:module_digitaloutput_spOutputBehavior=1", "type:module_digitaloutput_edtOnDelay=7", "7", "imgChangedOnDelay"},
            {"2857-533", "3", "select:module_relayoutput_spOutputBehavior=1", "type:module_digitaloutput_edtHysteresis=7", "7", "imgChangedHysteresisValue"},
            {"857-560", "3", "select:module_digitaloutput_spOutputBehavior=3", "type:edtSwitchPoint_1_Value=7", "7.00", "imgChangedSwitchpoint_1"},
            {"857-569", "3", "select:module_digitaloutput_spOutputBehavior=4", "type:module_digitaloutput_edtFlashInterval=7", "7", "imgChangedFlashInterval"},
            {"2857-550", "3", "select:module_digitaloutput_spOutputBehavior=4", "type:module_digitaloutput_edtValueTime=7", "7", "imgChangedValuetimeValue"},
            {"857-560", "3", "select:module_digitaloutput_spOutputBehavior=5", "type:module_digitaloutput_edtValueTime=7", "7", "imgChangedValuetimeValue"},
            {"857-569", "3", "select:module_digitaloutput_spOutputBehavior=5", "type:module_digitaloutput_edtValueTime=7", "7", "imgChangedValuetimeValue"},
            {"2857-550", "4", "", "select:module_relayoutput_spOutputBehavior=1", "", "imgChangedOutputBehavior"},
            // curve table
            {"857-819", "3", "", "type:m819_edtQuantityCurvePoints=3", "3", "imgChangedQuantityCurvePoints"},
        });
    }

    @Test
    public void valuesOutsideTheirRangeAreLimitedAsTheSettingsClassSays()
    {
        // Each row types a value past its limit, and the refreshed field must show the limited
        // value instead of the typed one.
        checkEdits(new String[][] {
            // M552Data: the end is at least 100
            {"857-552", "1", "", "type:m552_edtEndValue=7", "100.00", "imgChangedEndValue"},
            // ModeSettings, manual output: B at most 10.5
            {"857-801", "2", "", "type:normoutput_edtOutEndValue=20", "10.50", "imgChangedOutputEndValue"},
            // FlexSettings, once a preset is chosen: a user-defined voltage within -12..12
            {"2857-401", "2", "select:normoutput_spOutputType=4", "type:normoutput_edtOutEndValue=99", "12.00", "imgChangedOutputEndValue"},
            // M560Data: switch points within the input range, 0..30 V as loaded
            {"857-560", "3", "select:module_digitaloutput_spOutputBehavior=3", "type:edtSwitchPoint_1_Value=999", "30.00", "imgChangedSwitchpoint_1"},
            // BaseRangeConfig: switch points within -11..11
            {"857-401", "3", "", "type:module_digitaloutput_edtOverflow=99", "11.00", "imgChangedOverflowValue"},
            // FlexAdvancedSettings: delays at most 60000 ms, hysteresis at most 100, flash interval
            // at most 5000, value time at least 1
            {"2857-401", "3", "select:module_digitaloutput_spOutputBehavior=1", "type:module_digitaloutput_edtOnDelay=65000", "60000", "imgChangedOnDelay"},
            {"2857-533", "3", "select:module_relayoutput_spOutputBehavior=1", "type:module_digitaloutput_edtHysteresis=150", "100", "imgChangedHysteresisValue"},
            {"857-569", "3", "select:module_digitaloutput_spOutputBehavior=4", "type:module_digitaloutput_edtFlashInterval=9000", "5000", "imgChangedFlashInterval"},
            {"2857-550", "3", "select:module_digitaloutput_spOutputBehavior=4", "type:module_digitaloutput_edtValueTime=0", "1", "imgChangedValuetimeValue"},
            // CurveBase: 2 to 30 points
            {"857-819", "3", "", "type:m819_edtQuantityCurvePoints=40", "30", "imgChangedQuantityCurvePoints"},
        });
    }

    @Test
    public void editsKeepWhatTheyShareAByteOrAPairWith()
    {
        // M2857_550Data: a lower value pushes the upper one 10 above it, also from a stored pair
        // less than 10 apart (0 and 0 as loaded)
        checkEdits(new String[][] {
            {"2857-550", "1", "select:spCalculationMode=1", "type:edtStartValue=-5", "-5.00", "imgChangedStartValue"},
        });
        // The upper value is pushed to -5 + 10 = 5, even though the loaded pair 0 and 0 was
        // already less than 10 apart.
        assertEquals(5f, ((M2857_550Data) JumpflexState.module).getUpperRaw(), 0);
        // M550Data: the input channel is bit 0 of its byte; the other bits stay
        AppStart.step("menu:device_option_modules");
        AppStart.step("pick:857-550");
        AppStart.step("select:spInformation=1");
        // Setting bit 1 by hand gives the input channel edit another bit in the same byte that it
        // must keep.
        JumpflexState.module.getDataBuffer()[154] = 2;
        AppStart.step("select:m550_spInputChannel=1");
        // Selecting channel 1 sets bit 0, so 2 becomes 3 only if bit 1 survives.
        assertEquals(3, JumpflexState.module.getDataBuffer()[154]);
        // M569Data: an output behaviour it does not hold is stored as Off in its byte and
        // keeps the voltage output's flag in the byte after it
        AppStart.step("menu:device_option_modules");
        AppStart.step("pick:857-569");
        AppStart.step("select:spInformation=2");
        // Output type 1 sets the voltage output flag in byte 204 before the behaviour is chosen on
        // the next page.
        AppStart.step("select:normoutput_spOutputType=1");
        AppStart.step("select:spInformation=3");
        AppStart.step("select:module_digitaloutput_spOutputBehavior=6");
        assertEquals(0, JumpflexState.module.getDataBuffer()[203]);
        assertEquals(1, JumpflexState.module.getDataBuffer()[204]);
    }

    @Test
    public void outputTypesSetTheRangeTheirLabelsName()
    {
        AppStart.launch();
        final List<String> wrong = new ArrayList<>();
        // one type for each analog output page
        for (String entry : new String[] {"857-801", "857-819", "857-552", "2857-401"})
        {
            AppStart.step("menu:device_option_modules");
            AppStart.step("pick:" + entry);
            AppStart.step("select:spInformation=2");
            final Spinner types = (Spinner) AppStart.find("normoutput_spOutputType");
            for (int p = 0; p < types.getCount(); p++)
            {
                final String label = String.valueOf(types.getItemAtPosition(p));
                // User-defined types are skipped, because their labels name no fixed range to
                // compare with.
                if (label.startsWith("User"))
                    continue;
                AppStart.step("select:normoutput_spOutputType=" + p);
                // The label's first and third words are the range ends, so a label such as "0 - 10
                // V" expects "0.00 to 10.00".
                final String range = String.format("%s.00 to %s.00", label.split(" ")[0], label.split(" ")[2]);
                final String shown = ((EditText) AppStart.find("normoutput_edtOutStartValue")).getText() + " to "
                        + ((EditText) AppStart.find("normoutput_edtOutEndValue")).getText();
                // The start and end fields are joined the same way, so any difference in either
                // end or its decimals is reported.
                if (!shown.equals(range))
                    wrong.add(entry + " " + label + ": " + shown);
            }
        }
        assertEquals(new ArrayList<String>(), wrong);
    }

    @Test
    public void replacementValueEditsShowTheUseReplacementChanged()
    {
        // The replacement values check box is pressed first, so the replacement field is enabled
        // and the edit can reach the image.
        checkEdits(new String[][] {
            // CurveOutputData: the replacement values are its gain and offset
            {"857-819", "2", "press:normoutput_output_chbUseReplacValues", "type:normoutput_edtReplaceUnderflowValue=3", "3.00", "imgChangedOutputUseReplaceValues"},
        });
    }
}
