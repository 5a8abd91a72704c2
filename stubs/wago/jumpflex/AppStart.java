package wago.jumpflex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's start of the app (not app logic): Robolectric stands in for the Android device. It
 * starts JumpflexDeviceActivity as Android does and carries out the steps of -Dsteps, separated
 * by ';': menu:ID, pick:TEXT, press:ID, type:ID=TEXT, select:ID=POSITION, wait:SECONDS, shot:NAME.
 * Run it with: mvn -q test -Dtest=AppStart -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    public static JumpflexDeviceActivity activity;

    @Test
    public void start()
    {
        launch();
        final String steps = System.getProperty("steps", "");
        for (String step : steps.split(";"))
            if (!step.trim().isEmpty())
                step(step.trim());
        if (steps.trim().isEmpty())
            step("shot:start");
    }

    /** Clears the app's shared state, then creates, starts and resumes the activity. */
    public static JumpflexDeviceActivity launch()
    {
        JumpflexState.master = null;
        JumpflexState.module = null;
        JumpflexState.moduleView = null;
        JumpflexState.bluetoothState = -1;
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
            case "select": ((Spinner) find(arg.substring(0, eq))).setSelection(Integer.parseInt(arg.substring(eq + 1))); break;
            case "wait": waitFor(Double.parseDouble(arg)); break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        idle();
    }

    /** Selects the item of the activity's current options menu. */
    public static void menu(String idName)
    {
        final int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        // the menu the activity inflates its item sets into
        final Menu menu = ReflectionHelpers.getField(activity, "optionsMenu");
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

    /** Enters text and finishes the entry as the keyboard's Done key does. */
    public static void type(String idName, String text)
    {
        final EditText edit = (EditText) find(idName);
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

    /** Lets the app's threads and main looper run. */
    public static void waitFor(double seconds)
    {
        final long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end)
        {
            idle();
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
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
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
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++)
                collect(((ViewGroup) view).getChildAt(c), result);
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
