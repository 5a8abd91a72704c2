/*
 * Runs the app's online jobs under Robolectric against StandInModule, whose image the tests set
 * and read and whose request log they count. In a logged request, entry 0 is the Modbus function
 * code (3 reads, 16 writes), entry 1 the start address and entry 2 the count. online opens a
 * session. Tests then check dialogs, menu items and views through waitUntil, because connecting,
 * reading and polling go on while the test waits. The last tests drive the graph views directly,
 * use SlowAdapter to delay or refuse Bluetooth, and feed the Modbus frame classes by hand.
 */
package wago.jumpflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import wago.graphic.histogram.BargraphHistory;
import wago.graphic.histogram.HistogramView;
import wago.graphic.histogram.LineGraph;
import wago.jumpflex.modbus.FrameChecksum;
import wago.jumpflex.modbus.ModbusCallback;
import wago.jumpflex.modbus.ModbusFrameCodec;
import wago.jumpflex.modbus.ModbusRequest;
import wago.jumpflex.modbus.ModbusResponseReceiver;
import wago.jumpflex.module.common.view.OnlineStatusView;
import wago.jumpflex.module.common.view.StatusBar;
import wago.jumpflex.module.config.M531Data;

/**
 * The online jobs through the activity, the stand-in adapter and the stand-in module (857-531
 * image; its description text at byte 10, its password switch word at 112).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInLink.class)
public class OnlineTest
{
    /**
     * Set by online from AppStart.module. Tests that launch on their own use AppStart.module
     * directly.
     */
    private StandInModule module;

    /** Launches, lets the stand-in module hold the description and goes online through the menu. */
    private JumpflexDeviceActivity online(String description, int passwordSwitches)
    {
        final JumpflexDeviceActivity activity = AppStart.launch();
        module = AppStart.module;
        // Both go into the StandInModule image before going online, so the first read already
        // returns them.
        setText(10, description);
        module.setWord(112, passwordSwitches);
        AppStart.step("menu:device_option_online");
        AppStart.step("pick:" + StandInAdapter.NAME);
        // the connect spinner came up (it may be gone already)
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(
            d -> AppStart.texts(d.getWindow().getDecorView()).contains("connect " + StandInAdapter.NAME)));
        // online returns only once the read-done message shows, and the test fails here if it does
        // not appear within 15 s.
        assertTrue(waitUntil(() -> shows(string(R.string.modbus_readdone)), 15));
        return activity;
    }

    private void setText(int address, String text)
    {
        // Fills exactly 24 bytes. Longer text is cut, shorter text is padded with 0 bytes, and
        // each char keeps only its low 8 bits.
        for (int k = 0; k < 24; k++)
            module.image[address + k] = (byte) (k < text.length() ? text.charAt(k) : 0);
    }

    private static String string(int id)
    {
        return AppStart.activity.getString(id);
    }

    /** Whether a dialog that shows holds the text. */
    private static boolean shows(String text)
    {
        // isShowing drops dialogs that were shown but are closed now. Joining with spaces lets a
        // text that spans several views still match.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && String.join(" ", AppStart.texts(dialog.getWindow().getDecorView())).contains(text))
                return true;
        return false;
    }

    private static boolean waitUntil(BooleanSupplier condition, double seconds)
    {
        // The condition is checked before the clock, so it runs at least once. Checks then repeat
        // about every 0.05 s through AppStart.waitFor. Example: 0.5 gives a 500 ms deadline.
        final long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            AppStart.waitFor(0.05);
        }
        return true;
    }

    private static String description()
    {
        return ((EditText) AppStart.find("txtDeviceDescription")).getText().toString();
    }

    private int writes()
    {
        // Counts write requests (function 16), leaving out address 44, the address the live page
        // reads.
        return module.count(r -> r[0] == 16 && r[1] != 44);
    }

    @Test
    public void onlineReadsHeaderThenImageAndOpensTheTypesScreenOnline()
    {
        final JumpflexDeviceActivity activity = online("Tank 1", 0);

        assertTrue(activity.getModule() instanceof M531Data);
        assertFalse(activity.getModule().isClosed());
        assertTrue(JumpflexState.master.isConnected());
        assertEquals("Tank 1", description());
        assertTrue(((OnlineStatusView) AppStart.find("onlineStatus")).isOnline());
        assertNotNull(AppStart.optionsMenu().findItem(R.id.device_option_write));
        assertNotNull(AppStart.optionsMenu().findItem(R.id.device_option_offline));
        // the header first, then every read request of the type
        assertEquals(0, module.requests.get(0)[1]);
        assertEquals(3, module.requests.get(0)[2]);
        assertEquals(1 + activity.getModule().getReadRequestCount(), module.count(r -> r[0] == 3));
    }

    @Test
    public void readReplacesUnwrittenEditsByTheModulesValues()
    {
        online("Tank 1", 0);
        AppStart.step("type:txtDeviceDescription=Edited");
        // Changed only in the module image. The typed Edited was never written, so Read must
        // replace it with Tank 2 without sending any write.
        setText(10, "Tank 2");

        AppStart.step("menu:device_option_read");

        assertTrue(waitUntil(() -> description().equals("Tank 2"), 10));
        assertEquals(0, writes());
    }

    @Test
    public void writeAsksThePasswordThenWritesEveryRequest()
    {
        final JumpflexDeviceActivity activity = online("Tank 1", 1);
        AppStart.step("type:txtDeviceDescription=Pump 7");

        AppStart.step("menu:device_option_write");
        assertTrue(shows(string(R.string.password_dialog_message_dipswitch)));
        // The type step has an empty view name. 1234 is accepted here, while 4321 in the
        // wrong-password test is refused.
        AppStart.step("type:=1234");
        AppStart.step("press:button1");

        assertTrue(waitUntil(() -> shows(string(R.string.modbus_writedone)), 15));
        assertEquals("Pump 7", module.text(10, 24));
        // writeRequests is private and read by reflection. The equal count means each write
        // request went out exactly once.
        assertEquals(((java.util.List<?>) ReflectionHelpers.getField(activity.getModule(), "writeRequests")).size(), writes());
    }

    @Test
    public void writeWithoutPasswordSwitchesWritesAtOnce()
    {
        online("Tank 1", 0);
        AppStart.step("type:txtDeviceDescription=Pump 8");

        AppStart.step("menu:device_option_write");

        // With switch word 0 no password dialog comes up at all.
        assertFalse(shows(string(R.string.password_dialog_title)));
        assertTrue(waitUntil(() -> shows(string(R.string.modbus_writedone)), 15));
        assertEquals("Pump 8", module.text(10, 24));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndWritesNothing()
    {
        online("Tank 1", 1);
        AppStart.step("type:txtDeviceDescription=Pump 7");
        AppStart.step("menu:device_option_write");

        AppStart.step("type:=4321");
        AppStart.step("press:button1");
        // Gives any write one second to go out, had the wrong password let one through.
        AppStart.waitFor(1);

        assertTrue(shows(string(R.string.password_dialog_error)));
        assertEquals(0, writes());
        assertEquals("Tank 1", module.text(10, 24));
    }

    @Test
    public void actualValuePagePollsTheModuleUntilAnotherPageIsChosen()
    {
        final JumpflexDeviceActivity activity = online("Tank 1", 0);
        // 12.5 as float at 48, overrange in the status word, relay on
        module.setWord(48, 0x4148);
        module.setWord(52, 0x0200);
        module.setWord(54, 0x0100);

        AppStart.step("select:spInformation=3");

        final BargraphHistory history = (BargraphHistory) AppStart.find("module_history");
        // The expected text depends on isScaled: 25 when scaled and 12.5 when not, formatted the
        // same way the graph formats its own value.
        final String value = history.formatNumber(((M531Data) activity.getModule()).isScaled() ? 25f : 12.5f, 2);
        assertTrue(waitUntil(() -> value.equals(history.getInputValue()), 10));
        // At least two reads of address 44 show that the page polls repeatedly, not once.
        assertTrue(waitUntil(() -> module.count(r -> r[0] == 3 && r[1] == 44) >= 2, 10));

        AppStart.step("select:spInformation=0");
        // 1.2 s lets a poll already under way finish. After that the count must hold still for 2
        // s.
        AppStart.waitFor(1.2);
        final int polls = module.count(r -> r[0] == 3 && r[1] == 44);
        AppStart.waitFor(2);
        assertEquals(polls, module.count(r -> r[0] == 3 && r[1] == 44));

        // offline the page shows no live value any more
        AppStart.step("select:spInformation=3");
        // Polling resumes when the live page is picked again, so going offline below ends a
        // running poll.
        assertTrue(waitUntil(() -> module.count(r -> r[0] == 3 && r[1] == 44) > polls, 5));
        AppStart.step("menu:device_option_offline");
        assertTrue(waitUntil(() -> history.getInputValue() == null, 5));
    }

    @Test
    public void livePageOfATypeThatReadsRegisterFFFFShowsTheMeasuredValue()
    {
        AppStart.launch("src/main/assets/module_defaults/857_811.JFL");
        AppStart.module.setWord(48, 0x4148);
        AppStart.step("menu:device_option_online");
        AppStart.step("pick:" + StandInAdapter.NAME);
        assertTrue(waitUntil(() -> shows(string(R.string.modbus_readdone)), 15));

        AppStart.step("select:spInformation=3");

        final BargraphHistory history = (BargraphHistory) AppStart.find("module_history");
        assertTrue(waitUntil(() -> history.formatNumber(12.5f, 2).equals(history.getInputValue()), 10));
        // This type reads its live value with count 2 from address 0xFFFF, and that request must
        // have gone out.
        assertTrue(AppStart.module.count(r -> r[0] == 3 && r[1] == 0xFFFF && r[2] == 2) >= 1);
    }

    @Test
    public void offlineClosesTheModuleAndEndsTheConnection()
    {
        final JumpflexDeviceActivity activity = online("Tank 1", 0);

        AppStart.step("menu:device_option_offline");
        AppStart.waitFor(0.5);

        assertTrue(activity.getModule().isClosed());
        // The description stays as read, so going offline ends the link but keeps the shown data.
        assertEquals("Tank 1", description());
        assertFalse(((OnlineStatusView) AppStart.find("onlineStatus")).isOnline());
        assertNotNull(AppStart.optionsMenu().findItem(R.id.device_option_online));
        assertNull(AppStart.optionsMenu().findItem(R.id.device_option_offline));
        assertNull(JumpflexState.master);
        // connected is a private static of BluetoothConnector, read by reflection.
        assertFalse((Boolean) ReflectionHelpers.getStaticField(wago.bluetooth.connection.BluetoothConnector.class, "connected"));
    }

    @Test
    public void modulesWhileOnlineShowsTheOpenModuleOffline()
    {
        final JumpflexDeviceActivity activity = online("Tank 1", 0);

        AppStart.step("menu:device_option_modules");
        // Picking the open type from the module list while online reopens it offline: the module
        // is closed and the master is gone.
        AppStart.step("pick:857-531");

        assertTrue(activity.getModule() instanceof M531Data);
        assertTrue(activity.getModule().isClosed());
        assertNull(JumpflexState.master);
        assertNotNull(AppStart.optionsMenu().findItem(R.id.device_option_online));
    }

    @Test
    public void noPairedAdapterShowsThePairingHelp()
    {
        AppStart.launch();
        // An empty bonded set leaves no adapter to list, so the pairing help shows instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());

        AppStart.step("menu:device_option_online");

        assertTrue(shows(string(R.string.help_pair_adapter_instruction)));
        assertNull(JumpflexState.master);
    }

    @Test
    public void replyWithWrongCheckBytesIsNotTakenAndTheRequestIsRetried()
    {
        final JumpflexDeviceActivity activity = AppStart.launch();
        // Only the first reply is corrupted, so the retried header read must succeed. 20 s leaves
        // room for the timeout before the retry.
        AppStart.module.corruptReplies = 1;
        AppStart.step("menu:device_option_online");
        AppStart.step("pick:" + StandInAdapter.NAME);

        assertTrue(waitUntil(() -> shows(string(R.string.modbus_readdone)), 20));
        assertTrue(activity.getModule() instanceof M531Data);
        // the retry after the timeout is checked with init 0x0000
        assertEquals(0, AppStart.module.requests.get(1)[3]);
        assertEquals(0, AppStart.module.requests.get(1)[1]);
    }

    @Test
    public void moduleThatDoesNotAnswerGivesTheModbusErrorAfterTheRetries()
    {
        final JumpflexDeviceActivity activity = AppStart.launch();
        // No reply ever comes. 30 s allows every retry before the error dialog, and no module is
        // created.
        AppStart.module.answering = false;
        AppStart.step("menu:device_option_online");
        AppStart.step("pick:" + StandInAdapter.NAME);

        assertTrue(waitUntil(() -> shows(string(R.string.modbus_error_title)), 30));
        assertNull(activity.getModule());
    }

    @Test
    public void moduleReadInAnotherSensorTypeKeepsItsTypeAndLimitsAndWritesThemBack()
    {
        AppStart.launch("src/main/assets/module_defaults/857_801.JFL");
        // sensor type 4 (resistance, low range: 0..1000)
        AppStart.module.image[76] = 4;
        AppStart.step("menu:device_option_online");
        AppStart.step("pick:" + StandInAdapter.NAME);
        assertTrue(waitUntil(() -> shows(string(R.string.modbus_readdone)), 15));
        AppStart.step("select:spInformation=1");
        // Position 4 shows the type read from the module was taken over, not the type of the
        // defaults file.
        assertEquals(4, ((Spinner) AppStart.find("spSensorType")).getSelectedItemPosition());

        AppStart.step("type:m801_edtStartValue=900");
        AppStart.step("menu:device_option_write");

        assertTrue(waitUntil(() -> shows(string(R.string.modbus_writedone)), 15));
        assertEquals(4, AppStart.module.image[76]);
        // 900 fits type 4's 0 to 1000 range. Word 42 holds it unchanged and byte 76 still holds 4,
        // so the write sent back the type and limits that were read.
        assertEquals(900, AppStart.module.word(42));
    }

    @Test
    public void faultIconShowsAgainAfterTheStatusBarsPanelsAreSetAnew()
    {
        online("Tank 1", 0);
        AppStart.step("select:spInformation=3");
        // Waits for a first poll, so the panel count is taken from a bar already set up for the
        // live page.
        assertTrue(waitUntil(() -> module.count(r -> r[0] == 3 && r[1] == 44) >= 1, 10));
        final StatusBar bar = (StatusBar) AppStart.find("linStatusBar");
        final int panels = bar.getChildCount();
        // overrange in the status word
        AppStart.step("module:52=0x0200");
        assertTrue(waitUntil(() -> bar.getChildCount() == panels + 1, 10));

        // Calls setUsedPanels with the bar's own current value. The fault panel must afterwards be
        // there again, one panel above the count before the fault.
        bar.setUsedPanels((Integer) ReflectionHelpers.getField(bar, "usedPanels"));

        assertTrue(waitUntil(() -> bar.getChildCount() == panels + 1, 10));
    }

    @Test
    public void liveGraphDrawsWithinItselfAtAnyPlaceAndScalesARangeThatEndsAtZero()
    {
        final View page = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.module_actual_value, null);
        final BargraphHistory history = (BargraphHistory) page.findViewById(R.id.module_history);
        history.setHeadLine("History");
        // Range from -50 up to 0, so its upper end is zero.
        history.setMaxYScale(0);
        history.setMinYScale(-50);
        history.setValue(new float[] { -25, -25 });
        // 480 px square, 100 px right of and 50 px below its parent's corner
        history.layout(100, 50, 580, 530);

        final List<String> drawn = drawn(history);
        // the plot's background fills the view, the labels end at its left edge and the headline
        // is centred at the view's top
        assertEquals("rect 0 0 480 480", drawn.get(0));
        assertTrue(drawn.contains("text 0.0 0 0"));
        assertTrue(drawn.contains("text History 240 0"));
        // -25 of 0 to -50 reaches halfway down, as bar and, after a click, as line
        assertTrue(drawn.contains("rect 0 240 237 0"));
        history.performClick();
        assertTrue(drawn(history).contains("line 0 240 480 240"));
    }

    @Test
    public void zoomableGraphTakesDragsAndPinchesWithoutCollapsingAndADoubleTapAfterACancelRestoresIt()
    {
        final LineGraph graph = new LineGraph(RuntimeEnvironment.getApplication());
        // Parent of 480 by 800 px with the graph filling it. Touches go through the parent, so its
        // dispatch delivers them.
        graph.setZoomable(true);
        final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(graph);
        parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 480, 800);

        // dragging down 150 px raises the minimum by 75; 150 px more would raise it to the maximum
        touch(parent, MotionEvent.ACTION_DOWN, 100);
        touch(parent, MotionEvent.ACTION_MOVE, 250);
        touch(parent, MotionEvent.ACTION_MOVE, 400);
        // The full range starts at 50 to -50. The move from 250 to 400 would lift the minimum from
        // 25 to 100, past the maximum 50. It is dropped whole rather than clamped, leaving 25.
        assertEquals("50.0 25.0", range(graph));
        // spreading a second finger 20 px lowers the maximum by 10; 80 px more would take it below the minimum
        touch(parent, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 600);
        touch(parent, MotionEvent.ACTION_MOVE, 400, 620);
        touch(parent, MotionEvent.ACTION_MOVE, 400, 700);
        // Likewise the move to 700 would bring the maximum from 40 to 0, under the minimum 25, so
        // it is dropped and 40 stays.
        assertEquals("40.0 25.0", range(graph));
        // the system cancels the gesture; a double tap then restores the whole range
        touch(parent, MotionEvent.ACTION_CANCEL, 400, 700);
        // touch stamps every event with time 0, so the two taps fall within any double-tap
        // interval.
        for (int k = 0; k < 2; k++)
        {
            touch(parent, MotionEvent.ACTION_DOWN, 100);
            touch(parent, MotionEvent.ACTION_UP, 100);
        }
        assertEquals("50.0 -50.0", range(graph));
    }

    /** What the view draws: "rect L T R B", "line X0 Y0 X1 Y1" and "text TEXT X Y", in whole pixels. */
    private static List<String> drawn(View view)
    {
        final List<String> drawn = new ArrayList<>();
        // Only rect, line and text draws are recorded. Any other draw goes to the plain Canvas and
        // is not listed.
        view.draw(new Canvas()
        {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint)
            {
                drawn.add("rect " + Math.round(left) + " " + Math.round(top) + " " + Math.round(right) + " " + Math.round(bottom));
            }

            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint)
            {
                drawn.add("line " + Math.round(x0) + " " + Math.round(y0) + " " + Math.round(x1) + " " + Math.round(y1));
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint)
            {
                drawn.add("text " + text + " " + Math.round(x) + " " + Math.round(y));
            }
        });
        return drawn;
    }

    /** Sends through the parent a touch event of pointers 0, 1, ... at x 100 and the heights given. */
    private static void touch(ViewGroup parent, int action, float... heights)
    {
        final MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[heights.length];
        final MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[heights.length];
        for (int k = 0; k < heights.length; k++)
        {
            pointers[k] = new MotionEvent.PointerProperties();
            pointers[k].id = k;
            places[k] = new MotionEvent.PointerCoords();
            places[k].x = 100;
            places[k].y = heights[k];
        }
        // Down time and event time 0, no meta or button state, precision 1 and touchscreen source.
        // The action may carry a pointer index, as the pinch above does for pointer 1.
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, heights.length, pointers, places, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** The graph's top and bottom label. */
    private static String range(HistogramView graph)
    {
        final String[] labels = graph.getYAxisDescriptions();
        // Labels run from top to bottom, so the first is the maximum and the last the minimum.
        // Example: 50.0 -50.0 for the whole range.
        return labels[0] + " " + labels[labels.length - 1];
    }

    @Test
    public void livePageOpenedOfflineShowsItsStatusBarAgainOnceOnline()
    {
        // Failing types are collected rather than asserted at once, so one run names every type
        // whose bar stayed hidden.
        final List<String> hidden = new ArrayList<>();
        // default file, entry and live page of M531InputView, M552InputView, M2857_550InputView and
        // M2857_533InputView
        for (String[] type : new String[][] {{"857_531", "857-531", "3"}, {"857_552", "857-552", "4"},
                {"2857_550", "2857-550", "5"}, {"2857_533", "2857-533", "4"}})
        {
            AppStart.launch("src/main/assets/module_defaults/" + type[0] + ".JFL");
            // Set before the type is opened, so the live page has a value to show once online.
            AppStart.module.setWord(48, 0x4148);
            AppStart.step("menu:device_option_modules");
            AppStart.step("pick:" + type[1]);
            AppStart.step("select:spInformation=" + type[2]);
            final View bar = AppStart.find("linStatusBar");
            // Offline the bar must be hidden. The type name serves as the assertion message.
            assertTrue(type[1], waitUntil(() -> bar.getVisibility() != View.VISIBLE, 5));

            AppStart.step("menu:device_option_online");
            AppStart.step("pick:" + StandInAdapter.NAME);
            assertTrue(type[1], waitUntil(() -> shows(string(R.string.modbus_readdone)), 15));
            final BargraphHistory history = (BargraphHistory) AppStart.find("module_history");
            assertTrue(type[1], waitUntil(() -> history.getInputValue() != null, 10));
            if (bar.getVisibility() != View.VISIBLE)
                hidden.add(type[1]);
            // the read-done message of this session is gone before the next one waits for its own
            assertTrue(waitUntil(() -> !shows(string(R.string.modbus_readdone)), 5));
        }
        assertEquals(new ArrayList<String>(), hidden);
    }

    /** Robolectric's adapter, but it refuses the first refusals requests to turn on and takes turnOnMillis to turn on. */
    @Implements(BluetoothAdapter.class)
    public static class SlowAdapter extends ShadowBluetoothAdapter
    {
        /**
         * Static and volatile because the app's threads read them and they outlive a test. Each
         * test using this shadow therefore sets them first.
         */
        static volatile int refusals = 0;
        static volatile long turnOnMillis = 0;
        private volatile long onAt = 0;

        @Override
        @Implementation
        protected boolean enable()
        {
            if (refusals > 0)
            {
                refusals--;
                return false;
            }
            // Only the first accepted enable sets a time. Later calls while turning on do not push
            // it back.
            if (onAt == 0)
                onAt = System.currentTimeMillis() + turnOnMillis;
            return true;
        }

        @Override
        @Implementation
        protected boolean isEnabled()
        {
            // The state turns on the first time isEnabled is asked after the delay. onAt is
            // cleared so this happens only once.
            if (onAt != 0 && System.currentTimeMillis() >= onAt)
            {
                onAt = 0;
                setState(BluetoothAdapter.STATE_ON);
            }
            return super.isEnabled();
        }
    }

    @Test
    @Config(shadows = { StandInLink.class, SlowAdapter.class })
    public void bluetoothOffThatRefusesToTurnOnIsAskedOnceAndListsNoAdapter()
    {
        SlowAdapter.turnOnMillis = 0;
        AppStart.launch();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SlowAdapter.refusals = 100;

        AppStart.step("menu:device_option_online");

        // One refusal was used up, so the app asked once to turn Bluetooth on and did not ask
        // again after the refusal.
        assertEquals(99, SlowAdapter.refusals);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(shows(StandInAdapter.NAME));
        assertNull(JumpflexState.master);
    }

    @Test
    public void cancelWhileTheLinkComesUpEndsTheConnectAtOnce()
    {
        AppStart.launch();
        AppStart.step("menu:device_option_online");
        AppStart.step("pick:" + StandInAdapter.NAME);

        assertTrue(cancelsAtOnce());
    }

    @Test
    @Config(shadows = { StandInLink.class, SlowAdapter.class })
    public void cancelWhileTheAdapterTurnsOnEndsTheConnectAtOnce()
    {
        SlowAdapter.refusals = 0;
        // 0 while launching, so Bluetooth comes on at once. The 3 s delay applies only to the
        // enable asked for after the adapter is picked.
        SlowAdapter.turnOnMillis = 0;
        AppStart.launch();
        AppStart.step("menu:device_option_online");
        // Bluetooth goes off as the adapter is picked, and takes 3 s to turn on again
        SlowAdapter.turnOnMillis = 3000;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AppStart.step("pick:" + StandInAdapter.NAME);
        // 0.3 s lets the connect start waiting for the adapter before the cancel.
        AppStart.waitFor(0.3);

        assertTrue(cancelsAtOnce());
        // the cancelled task leaves Bluetooth to come on as asked
        AppStart.waitFor(3.5);
        // 3.5 s is past the 3 s delay, so isEnabled now turns the state on.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /** Cancels the connect spinner; whether that ended the master within 1.5 s. */
    private static boolean cancelsAtOnce()
    {
        final long start = System.currentTimeMillis();
        ((Dialog) ReflectionHelpers.getField(AppStart.activity, "progressDialog")).cancel();
        AppStart.idle();
        return System.currentTimeMillis() - start < 1500 && JumpflexState.master == null;
    }

    @Test
    public void onlineAgainWhileTheLastMasterIsConnectedKeepsTheConnectSpinnerUntilConnected()
    {
        AppStart.launch();
        AppStart.module.answering = false;
        AppStart.step("menu:device_option_online");
        AppStart.step("pick:" + StandInAdapter.NAME);
        // connected (the spinner is gone): the module is being read, but does not answer
        assertTrue(waitUntil(() -> JumpflexState.master.isConnected() && !shows("connect " + StandInAdapter.NAME), 10));

        AppStart.module.answering = true;
        AppStart.step("menu:device_option_online");
        AppStart.step("pick:" + StandInAdapter.NAME);

        // the spinner goes when the new link is up, not with the last master
        assertTrue(waitUntil(() -> !shows("connect " + StandInAdapter.NAME), 10));
        // At least one link is still up, so the spinner did not close because every link was
        // dropped.
        assertFalse(StandInLink.allDropped());
        assertTrue(waitUntil(() -> shows(string(R.string.modbus_readdone)), 15));
    }

    @Test
    public void readResultOfAnotherInstanceOfTheOpenTypeIsShownByTheView()
    {
        final JumpflexDeviceActivity activity = online("Tank 1", 0);
        setText(10, "Tank 2");

        // a second live instance reads the module while the first is open
        activity.startModule();

        assertTrue(waitUntil(() -> description().equals("Tank 2"), 10));
        // The view must still be bound to the activity's module, the one whose description now
        // shows Tank 2.
        assertSame(activity.getModule(), activity.getModuleView().getModuleData());
    }

    @Test
    public void truncatedResponseAndDroppedLinkEndTheRequestCleanly() throws Exception
    {
        // a coil read whose reply lost its second data byte but still states two
        final ModbusRequest coils = new ModbusRequest(null, 127, 1, 0, 16, null, -1, true);
        final ArrayList<Byte> frame = new ArrayList<>();
        // The frame states two data bytes but carries only 0x55, followed by the check bytes from
        // FrameChecksum.append.
        for (byte b : FrameChecksum.append(new byte[] { 127, 1, 2, 0x55 }, -1))
            frame.add(b);
        assertNull(ModbusFrameCodec.parseResponse(frame, coils, null));
        assertEquals("Invalid Response", coils.getException().getMessage());

        // the link drops while a request awaits its reply: every stream call throws from then on
        final AtomicBoolean dropped = new AtomicBoolean();
        // read() returns whatever available() returns: 0 before the drop, and an IOException after
        // it, so every stream call throws once dropped.
        final InputStream stream = new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                return available();
            }

            @Override
            public int available() throws IOException
            {
                if (dropped.get())
                    throw new IOException("link dropped");
                return 0;
            }
        };
        // Synchronized because the callback may be called while the test thread sleeps.
        final List<ModbusCallback.CallbackResult> results = Collections.synchronizedList(new ArrayList<>());
        final ModbusCallback callback = new ModbusCallback()
        {
            @Override
            public void onResult(BluetoothSocket socket, ModbusRequest request, CallbackResult result)
            {
                results.add(result);
            }

            @Override
            public void onFailure(BluetoothSocket socket, ModbusRequest request, CallbackResult result)
            {
                results.add(result);
            }
        };
        final ModbusResponseReceiver receiver = new ModbusResponseReceiver(stream, 20, callback);
        receiver.setPendingRequest(new ModbusRequest(null, 127, 3, 0, 3, null));
        dropped.set(true);
        // 600 ms gives the receiver time to meet the drop before close. Exactly one ABORT must be
        // reported, with no further result from close.
        Thread.sleep(600);
        receiver.close();

        assertEquals(Collections.singletonList(ModbusCallback.CallbackResult.ABORT), new ArrayList<>(results));
    }
}
