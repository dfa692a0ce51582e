package com.mivorio.dev245803.app721966;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app in its host, Robolectric: the MAIN/LAUNCHER activity of the manifest, then taps
 * the views (or options menu items; "Up" is the toolbar's Up button) whose texts -Dtaps=a;b names,
 * following each activity a tap starts and going back when one finishes; the app's services run as
 * on a device. Prints each screen's title and visible texts and saves it as target/launch-N.png.
 * Not a *Test class, so the suite does not run it:
 * mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dtaps="Podcast 29879"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Launch {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int screens;
    private int startId;

    @Test
    public void launch() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        start(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        for (String text : System.getProperty("taps", "").split(";")) {
            if (text.trim().isEmpty()) {
                continue;
            }
            System.out.println("> tap \"" + text.trim() + "\"");
            Activity activity = stack.peek().get();
            tap(activity, text.trim());
            runServices();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Finished screens leave the back stack, as does everything above a CLEAR_TOP target.
            boolean covered = true;
            while (stack.size() > 1 && (stack.peek().get().isFinishing() || next != null
                    && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && onStack(next))) {
                stack.pop().pause().stop().destroy();
                covered = false;
                if (next != null && next.getComponent().getClassName().equals(stack.peek().get().getClass().getName())) {
                    next = null;
                }
                if (next == null) {
                    stack.peek().restart().resume();
                }
            }
            if (next != null) {
                if (covered) {
                    stack.peek().pause().stop();
                }
                start(next);
            } else {
                show(stack.peek().get());
            }
        }
    }

    private boolean onStack(Intent intent) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void start(Intent intent) throws Exception {
        String className = intent.getComponent().getClassName();
        System.out.println("-> " + className);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        stack.push(Robolectric.buildActivity(type, intent).setup());
        show(stack.peek().get());
    }

    /**
     * As on a device: binding creates the service (Robolectric's real bound services) and an intent
     * started goes to onStartCommand of the bound instance, else of one created for it.
     */
    private Service service(ComponentName component) throws Exception {
        Object record = boundRecord(component);
        if (record != null) {
            return ReflectionHelpers.getField(record, "service");
        }
        if (!services.containsKey(component.getClassName())) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            services.put(component.getClassName(), Robolectric.buildService(type).create().get());
        }
        return services.get(component.getClassName());
    }

    private static Object boundRecord(ComponentName component) {
        Object realBoundServices = ReflectionHelpers.getField(
                Shadow.extract(InstrumentationRegistry.getInstrumentation()), "realBoundServices");
        return ((Map<?, ?>) ReflectionHelpers.getField(realBoundServices, "records")).get(component);
    }

    /**
     * Robolectric lists each bind among the started services too: intents like those a service
     * was bound with are not started (a bind intent such as START does nothing when started).
     */
    private static boolean isBind(Intent started) {
        Object record = boundRecord(started.getComponent());
        if (record != null) {
            for (Object bound : ((Map<?, ?>) ReflectionHelpers.getField(record, "binders")).keySet()) {
                if (((Intent.FilterComparison) bound).getIntent().filterEquals(started)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the main looper and the started services until nothing has happened for half a second.
     */
    private void runServices() throws Exception {
        for (int quiet = 0; quiet < 10; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                if (!isBind(started)) {
                    service(started.getComponent()).onStartCommand(started, 0, ++startId);
                }
                quiet = 0;
            } else {
                Thread.sleep(50);
                quiet++;
            }
        }
    }

    private void show(Activity activity) throws Exception {
        runServices();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "launch-" + (++screens) + ".png");
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   saved " + png);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void tap(Activity activity, String text) {
        if (text.equals("Up")) {
            activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            return;
        }
        View view = find(activity.getWindow().getDecorView(), text);
        if (view != null) {
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView) && !row.isClickable()) {
                row = (View) row.getParent();
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else {
                row.performClick();
            }
            return;
        }
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && text.equals(String.valueOf(item.getTitle()))) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new AssertionError("Nothing to tap shows \"" + text + "\"");
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
