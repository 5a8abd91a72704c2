/*
 * Drives the app under Robolectric from the command line: start() launches JumpflexDeviceActivity
 * after resetting the app's static state, then hands each step to step(), which dispatches on the
 * verb and drains the main looper after every step. Lookups such as find, pick and type search the
 * top shown dialog before the activity's window. shot and texts walk the same view tree, skipping
 * pages a ViewPager has scrolled out of view.
 */
package wago.jumpflex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import wago.bluetooth.connection.BluetoothConnector;
import wago.jumpflex.modbus.ModbusMaster;

/**
 * The host's start of the app (not app logic): Robolectric stands in for the Android device. It
 * starts JumpflexDeviceActivity as Android does and carries out the steps of -Dsteps, separated
 * by ';': menu:ID, pick:TEXT, press:ID, type:[ID]=TEXT, select:ID=POSITION, wait:SECONDS, shot:NAME,
 * module:ADDRESS=WORD (sets a word of the stand-in module's image: its switches, its live values).
 * The stand-in adapter is paired and leads to the stand-in module with the image of -Dmodule.
 * -Dstorage=DIR puts the public external storage (the app's VendorData folder) below DIR, so files
 * outlast the run; by default each run gets a fresh temporary folder.
 * Run it with: mvn -q test -Dtest=AppStart -Dsteps="..." [-Dmodule=FILE.JFL] [-Dstorage=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInLink.class)
public class AppStart
{
    public static JumpflexDeviceActivity activity;
    /** the stand-in module behind the paired stand-in adapter */
    public static StandInModule module;

    @Test
    public void start()
    {
        launch();
        if (System.getProperty("storage") != null)
            ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        final String steps = System.getProperty("steps", "");
        for (String step : steps.split(";"))
            if (!step.trim().isEmpty())
                step(step.trim());
        if (steps.trim().isEmpty())
            step("shot:start");
    }

    /**
     * Clears the app's shared state, pairs the stand-in adapter and module, mounts external
     * storage, then creates, starts and resumes the activity.
     */
    public static JumpflexDeviceActivity launch()
    {
        return launch(System.getProperty("module", "src/main/assets/module_defaults/857_531.JFL"));
    }

    /** As launch(), with the stand-in module holding the image of the .JFL file. */
    public static JumpflexDeviceActivity launch(String moduleFile)
    {
        if (JumpflexState.module != null)
            JumpflexState.module.close();
        if (JumpflexState.master != null)
            JumpflexState.master.finalize();
        // the links of the session before close on their own threads: their ACL_DISCONNECTED
        // broadcasts are handled now rather than during this session
        for (int k = 0; k < 100 && !StandInLink.allDropped(); k++)
            waitFor(0.05);
        idle();
        StandInLink.forget();
        ReflectionHelpers.setStaticField(BluetoothConnector.class, "connected", false);
        // the listener the connector's static handler took at the last ACL_CONNECTED
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(BluetoothConnector.class, "eventHandler"), "connectionListener", null);
        ReflectionHelpers.setStaticField(ModbusMaster.class, "crcSeed", -1);
        // each view's static live-value timer: a timer no longer stored there ends its loop
        for (String view : ("analogoutput2.M801InputView analogoutput2.VoltageInputView analogoutput2.M401InputView "
                            + "analogoutput2.M551InputView analogoutput2.M550InputView analogoutput2.M531InputView "
                            + "analogoutput2.PotiInputView analogoutput2.ThermoInputView analogoutput2.M552InputView "
                            + "analogoutput2.M500InputView analogoutput2.M569InputView analogoutput2.M819View "
                            + "analogoutput.M2857_533InputView analogoutput.M2857_550InputView "
                            + "analogoutput.M2857_534InputView analogoutput.M2857_401InputView").split(" "))
            for (Field field : ReflectionHelpers.loadClass(AppStart.class.getClassLoader(), "wago.jumpflex.module." + view).getDeclaredFields())
                if (field.getType().getSimpleName().equals("ActualValueTimer"))
                    ReflectionHelpers.setStaticField(field, null);
        try
        {
            module = new StandInModule(moduleFile);
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException(e);
        }
        StandInAdapter.pair(module);
        JumpflexState.master = null;
        JumpflexState.module = null;
        JumpflexState.moduleView = null;
        JumpflexState.bluetoothState = -1;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final ActivityController<JumpflexDeviceActivity> controller = Robolectric.buildActivity(JumpflexDeviceActivity.class);
        activity = controller.setup().get();
        idle();
        return activity;
    }

    public static void step(String step)
    {
        System.out.println("step " + step);
        final int colon = step.indexOf(':');
        final String verb = step.substring(0, colon);
        final String arg = step.substring(colon + 1);
        final int eq = arg.indexOf('=');
        switch (verb)
        {
            case "menu": menu(arg); break;
            case "pick": pick(arg); break;
            case "press": find(arg).performClick(); break;
            case "type": type(arg.substring(0, eq), arg.substring(eq + 1)); break;
            case "select": ((Spinner) find(arg.substring(0, eq))).setSelection(Integer.parseInt(arg.substring(eq + 1))); frames(); break;
            case "module": module.setWord(Integer.parseInt(arg.substring(0, eq)), Integer.decode(arg.substring(eq + 1))); break;
            case "wait": waitFor(Double.parseDouble(arg)); break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        idle();
    }

    /** The menu the activity inflates its item sets into. */
    public static Menu optionsMenu()
    {
        return ReflectionHelpers.getField(activity, "optionsMenu");
    }

    /** Selects the item of the activity's current options menu. */
    public static void menu(String idName)
    {
        final int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        final Menu menu = optionsMenu();
        final MenuItem item = menu == null ? null : menu.findItem(id);
        if (item == null)
            throw new IllegalStateException("no menu item " + idName);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** Clicks the first row of the top list with a text equal to text, else the first that shows it. */
    public static void pick(String text)
    {
        final AdapterView<?> list = first(top(), AdapterView.class);
        for (int pass = 0; pass < 2; pass++)
            for (int p = 0; p < list.getAdapter().getCount(); p++)
            {
                final View row = list.getAdapter().getView(p, null, list);
                if (pass == 0 ? texts(row).contains(text) : String.join(" ", texts(row)).contains(text))
                {
                    list.performItemClick(row, p, list.getAdapter().getItemId(p));
                    return;
                }
            }
        throw new IllegalStateException("no row with " + text);
    }

    /** Enters text (no id: in the top window's first field) and finishes it as the Done key does. */
    public static void type(String idName, String text)
    {
        final EditText edit = idName.isEmpty() ? first(top(), EditText.class) : (EditText) find(idName);
        edit.requestFocus();
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The view with that id name, in the top dialog first, then on the screen. */
    public static View find(String idName)
    {
        final int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = top().findViewById(id);
        if (view == null)
            view = activity.getWindow().getDecorView().findViewById(id);
        if (view == null)
            throw new IllegalStateException("no view " + idName);
        return view;
    }

    /** The decor view of the top dialog that shows, else of the activity. */
    public static View top()
    {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int d = dialogs.size() - 1; d >= 0; d--)
            if (dialogs.get(d).isShowing())
                return dialogs.get(d).getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The frames a display draws while a page change scrolls: Robolectric draws none, so the
     * pager's smooth scroll (600 ms at most) is carried to its end here.
     */
    private static void frames()
    {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // the first frame ends the scroll, the second lets the pager settle its pages
        draw(activity.getWindow().getDecorView());
        draw(activity.getWindow().getDecorView());
    }

    /** Draws view into a bitmap of its size, as a frame of the display. */
    private static Bitmap draw(View view)
    {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Lets the app's threads and main looper run; the looper's clock follows the wall clock. */
    public static void waitFor(double seconds)
    {
        // A zero or negative duration skips the loop, so the looper is not advanced at all.
        final long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /** Writes target/screens/NAME.png of the top window and prints the texts shown. */
    public static void shot(String name)
    {
        final View view = top();
        final File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        final Bitmap bitmap = draw(view);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException(e);
        }
        System.out.println("screen: " + texts(activity.getWindow().getDecorView()));
        if (view != activity.getWindow().getDecorView())
            System.out.println("dialog: " + texts(view));
        System.out.println("wrote " + file);
    }

    /** The texts of the visible text views below view, in order. */
    public static List<String> texts(View view)
    {
        final List<String> result = new ArrayList<>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> result)
    {
        if (view.getVisibility() != View.VISIBLE || offPage(view))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++)
                collect(((ViewGroup) view).getChildAt(c), result);
    }

    /** A pager's page outside its window, as the pages beside the current one are. */
    public static boolean offPage(View view)
    {
        if (!(view.getParent() instanceof ViewPager))
            return false;
        final ViewPager pager = (ViewPager) view.getParent();
        return view.getRight() <= pager.getScrollX() || view.getLeft() >= pager.getScrollX() + pager.getWidth();
    }

    private static <T> T first(View view, Class<T> type)
    {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++)
            {
                final T found = first(((ViewGroup) view).getChildAt(c), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
