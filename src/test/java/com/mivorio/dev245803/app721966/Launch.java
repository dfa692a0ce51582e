/*
 * Drives the app as a user on a device would and records each screen: launch() resolves the
 * launcher activity and starts it, then for each step runs act, settle and show in that order. A
 * deque of activity controllers plays the back stack, and its top is always the screen acted on.
 * settle sends each intent the top started either to outside (other packages, system screens) or
 * to navigate (this package's activities). Started and bound services live in the static RUNNING
 * map, which the shadow classes reach through bind, unbind and selfStopped. show prints the
 * visible texts, dialog, changed default sounds and new toasts, and writes a PNG for each screen.
 */
package com.mivorio.dev245803.app721966;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Starts the app in its host, Robolectric, doing the device's part: the MAIN/LAUNCHER activity of the
 * manifest, then the steps -Dtaps=a;b names (see the README): taps on the view (in a showing dialog
 * first) or options menu item showing a text or with an id (#play), "Up", "Back", long-presses
 * (~text or ~#id, then >item for a context menu entry), "seek m:ss" and "wait N" seconds. It follows each
 * activity a step starts, prints what goes to other apps and system screens, answers as a user who
 * grants, and runs the services as a device does. Prints each screen's title, texts, open dialog and
 * new toasts and saves it as target/launch-N.png. Not a *Test class, so the suite does not run it:
 * mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dtaps="Podcast 29879"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp", shadows = {Launch.DeviceContext.class, Launch.DeviceService.class,
        Launch.DeviceIntentService.class, Launch.DeviceActivity.class})
public class Launch {

    private final Application app = RuntimeEnvironment.getApplication();
    // Back stack with the top at peek(); navigate pops only while more than one entry remains, so
    // the launcher entry stays for the whole run.
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
    // Last default sound URI printed per RingtoneManager type, so show reports a sound only when
    // it differs from what was printed before.
    private final Map<Integer, Uri> sounds = new HashMap<Integer, Uri>();
    // Count of saved screenshots; the next PNG is named launch-(screens+1).
    private int screens;
    // Index of the first toast in the application's shown-toast list not yet printed; show
    // advances it to the list size.
    private int toasts;

    @Test
    public void launch() throws Exception {
        // A device has storage mounted, plays whatever it is given and lets a new app change no system settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Every media source reports a 61000 ms duration (1:01) with no preparation delay, so a
        // seek such as 0:30 lies within range.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // Gives every file-descriptor data source the same key, so it resolves through the
        // provider above.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        // The class is set explicitly because start() reads the component's class name.
        start(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        show(stack.peek().get());
        // An unset property splits into one empty step, which is skipped, so only the launch
        // screen is shown.
        for (String step : System.getProperty("taps", "").split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            // Each step acts on the current top; settle then follows whatever it started before
            // show prints the new top.
            act(stack.peek().get(), step.trim());
            settle();
            show(stack.peek().get());
        }
    }

    private void act(Activity activity, String step) throws Exception {
        // Up sends the home item to onOptionsItemSelected as the action bar would; Back goes to a
        // showing dialog before the activity.
        if (step.equals("Up")) {
            activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        } else if (step.equals("Back")) {
            Dialog dialog = showingDialog();
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
            }
        } else if (step.startsWith("wait ")) {
            // Each second is ten rounds of 100 ms on the main looper clock plus 100 ms of real
            // sleep, with queued services started between, so "wait 3" gives 30 rounds: 3 s of
            // looper time and at least 3 s of wall time for background threads.
            for (int i = 0; i < Integer.parseInt(step.substring(5).trim()) * 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                while (startNextService()) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                Thread.sleep(100);
            }
        } else if (step.startsWith("seek ")) {
            // "seek 1:05" gives minutes 1 and seconds 5, so the progress set is (60+5)*1000 =
            // 65000 ms; a value without ':' throws, and only the first SeekBar shown is used.
            String[] time = step.substring(5).trim().split(":");
            SeekBar bar = (SeekBar) find(activity.getWindow().getDecorView(), view -> view instanceof SeekBar);
            // As a drag: the touch starts, the progress moves as from the user, the touch ends.
            ReflectionHelpers.callInstanceMethod(AbsSeekBar.class, bar, "onStartTrackingTouch");
            // fromUser true makes the listener's onProgressChanged see a user change; the last
            // false skips the animation.
            ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                    ClassParameter.from(int.class, (Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1])) * 1000),
                    ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
            ReflectionHelpers.callInstanceMethod(AbsSeekBar.class, bar, "onStopTrackingTouch");
        } else if (step.startsWith("~")) {
            // "~Title>Delete" splits into the view text and the menu entry; without '>' the menu
            // is only printed.
            longPress(activity, step.substring(1).split(">", 2));
        } else {
            tap(activity, step);
        }
    }

    /** As Android on a long-press: the view and its parents build the context menu; the entry picked goes to the activity. */
    private void longPress(Activity activity, String[] step) {
        View view = find(activity, step[0]);
        if (view == null) {
            throw new AssertionError("Nothing to long-press shows \"" + step[0] + "\"");
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the menu from the view, its listener, then each parent in turn.
        view.createContextMenu(menu);
        System.out.println("   menu: " + menu.getHeaderTitle());
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("   [" + menu.getItem(i).getTitle() + "]");
                // Every visible entry is printed; the last visible one whose title equals the
                // requested text is kept, and invisible entries can't be picked.
                picked = step.length > 1 && step[1].equals(String.valueOf(menu.getItem(i).getTitle())) ? menu.getItem(i) : picked;
            }
        }
        if (step.length > 1) {
            if (picked == null) {
                throw new AssertionError("The menu has no \"" + step[1] + "\"");
            }
            // Sent with FEATURE_CONTEXT_MENU, so Activity routes it to onContextItemSelected.
            activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, picked);
        }
    }

    /** After a step: the services run, the user answers the system, and the screens change as the app asked. */
    private void settle() throws Exception {
        // The loop ends only when navigate reports that nothing was popped or started; an intent
        // for another package, or with no component, goes to outside and always leads to another
        // round.
        for (boolean again = true; again; ) {
            runServices();
            Activity activity = stack.peek().get();
            // getNextStartedActivity consumes the intent, so each started intent is handled once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName()))) {
                outside(activity, next);
            } else {
                again = navigate(next);
            }
        }
    }

    /**
     * Another app or a system screen: printed; the permission request is answered as a user who grants it,
     * the write-settings screen as a user who allows it.
     */
    private void outside(Activity activity, Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            String[] permissions = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            System.out.println("-> the system asks for " + Arrays.toString(permissions) + "; the user grants it");
            // The results array is all zeros, which equals PERMISSION_GRANTED for each name, so
            // the activity's result handling sees every permission granted.
            shadowOf(app).grantPermissions(permissions);
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[permissions.length]));
            // Permission requests are not printed as leaving the app; the line above stands for
            // them.
            return;
        }
        System.out.println("-> outside the app: " + describe(intent));
        // The app op changes from the MODE_DEFAULT set in launch to MODE_ALLOWED before the result
        // arrives, so a check made on the result already passes; any other outside intent gets no
        // result.
        if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())) {
            AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
            shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            System.out.println("   (the user allows changing system settings)");
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        }
    }

    // Renders the action, then key=value extras sorted by key so the output is stable across runs;
    // a nested Intent extra is described recursively in brackets, and a null action prints as
    // "null".
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<String>(extras.keySet())) {
            Object value = extras.get(key);
            text.append(" ").append(key).append("=").append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
        }
        return text.toString();
    }

    /**
     * As on a device: finished screens leave the back stack, as does everything above a CLEAR_TOP target;
     * the screen going away stops after the one coming up has resumed.
     */
    private boolean navigate(Intent next) throws Exception {
        // Pops while more than one screen remains and either the top is finishing, or next has
        // CLEAR_TOP and its class is somewhere on the stack.
        boolean popped = false;
        while (stack.size() > 1 && (stack.peek().get().isFinishing() || next != null
                && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && onStack(next))) {
            ActivityController<? extends Activity> top = stack.pop().pause();
            // Once the CLEAR_TOP target is uncovered the intent is used up: the existing instance
            // resumes and no new one starts.
            if (next != null && next.getComponent().getClassName().equals(stack.peek().get().getClass().getName())) {
                next = null;
            }
            // E.g. B finishing over A: B pauses, A restarts and resumes, then B stops and is
            // destroyed.
            if (next == null) {
                stack.peek().restart().resume();
            }
            top.stop().destroy();
            popped = true;
        }
        if (next != null) {
            // After a pop the uncovered screen has already restarted, so it isn't paused;
            // otherwise the current top pauses, the new activity reaches resumed, and only then
            // does the covered one stop.
            ActivityController<? extends Activity> covered = popped ? null : stack.peek().pause();
            start(next);
            if (covered != null) {
                covered.stop();
            }
        }
        // True when the stack changed, which makes settle check again for what the new top
        // started.
        return popped || next != null;
    }

    // Matches by class name only, so any instance of the target class counts.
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
        // setup() takes the new activity through create, start, resume and visible; a class name
        // that isn't a loadable Activity subclass throws.
        stack.push(Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup());
    }

    /** Runs the main looper and the started services until nothing has happened for half a second. */
    private void runServices() throws Exception {
        // quiet counts consecutive 50 ms rounds with no service started; any start resets it, so a
        // chain of starts keeps the loop going until ten empty rounds in a row.
        for (int quiet = 0; quiet < 10; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (startNextService()) {
                quiet = 0;
            } else {
                Thread.sleep(50);
                quiet++;
            }
        }
    }

    // Takes one queued startService intent, creates the service on its first start, marks it
    // started and gives it the next start id: 1 for the first start, 2 for the second, which
    // selfStopped compares against.
    private boolean startNextService() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return false;
        }
        Running running;
        int startId;
        // RUNNING entries are shared with bind, unbind and selfStopped under the Launch class
        // lock; onStartCommand runs after the lock is released so other threads can stop or bind
        // while it works.
        synchronized (Launch.class) {
            running = running(component(started), started);
            running.started = true;
            startId = ++running.lastStartId;
        }
        running.service.onStartCommand(started, 0, startId);
        return true;
    }

    /** The services running, as the system keeps them: created on the first bind or start, destroyed once stopped and unbound. */
    private static final Map<ComponentName, Running> RUNNING = new HashMap<ComponentName, Running>();

    // Per-service state: the instance, the connections bound to it, one binder per distinct
    // intent, whether it was started, and the latest start id.
    private static final class Running {
        final Service service;
        final Set<ServiceConnection> connections = new HashSet<ServiceConnection>();
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<Intent.FilterComparison, IBinder>();
        /**
         * Set by a start, cleared by a stop that selfStopped accepts; while set, the last unbind
         * leaves the service alive.
         */
        boolean started;
        int lastStartId;

        Running(Service service) {
            this.service = service;
        }
    }

    // The first request for a component creates the service, with onCreate run by create(), from
    // the intent that first started or bound it; later calls return the same entry.
    private static synchronized Running running(ComponentName component, Intent intent) throws Exception {
        if (!RUNNING.containsKey(component)) {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            RUNNING.put(component, new Running(Robolectric.buildService(type, intent).create().get()));
        }
        return RUNNING.get(component);
    }

    // An explicit component is used as is; otherwise the intent is resolved against the package
    // manager, and null means no service matches.
    private static ComponentName component(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    // Returns false when no service matches; otherwise the connection is recorded at once, while
    // onBind and onServiceConnected run later on the main looper.
    static synchronized boolean bind(final Intent intent, final ServiceConnection connection) throws Exception {
        final ComponentName component = component(intent);
        if (component == null) {
            return false;
        }
        final Running running = running(component, intent);
        running.connections.add(connection);
        new Handler(Looper.getMainLooper()).post(() -> {
            IBinder binder;
            synchronized (Launch.class) {
                // A connection unbound before this runs gets no callback.
                if (!running.connections.contains(connection)) {
                    return;
                }
                // The copy keeps the key fixed if the caller changes its intent; keys compare as
                // filterEquals does, ignoring extras, so onBind runs once per distinct intent and
                // equal ones share the binder.
                Intent.FilterComparison key = new Intent.FilterComparison(new Intent(intent));
                if (!running.binders.containsKey(key)) {
                    running.binders.put(key, running.service.onBind(intent));
                }
                binder = running.binders.get(key);
            }
            // Called outside the lock so the connection's code can bind or unbind from another
            // thread meanwhile.
            connection.onServiceConnected(component, binder);
        });
        return true;
    }

    // When a service's last connection leaves, onUnbind runs once per cached intent and the cache
    // empties, so a later bind calls onBind again; a service not also started is dropped and
    // destroyed on the main looper.
    static synchronized void unbind(ServiceConnection connection) {
        for (Iterator<Running> it = RUNNING.values().iterator(); it.hasNext(); ) {
            Running running = it.next();
            if (running.connections.remove(connection) && running.connections.isEmpty()) {
                for (Intent.FilterComparison bound : running.binders.keySet()) {
                    running.service.onUnbind(bound.getIntent());
                }
                running.binders.clear();
                if (!running.started) {
                    it.remove();
                    new Handler(Looper.getMainLooper()).post(running.service::onDestroy);
                }
            }
        }
    }

    /** stopSelf(startId) stops the service only when startId is the last one given (-1 always); unbound, it is destroyed. */
    static synchronized boolean selfStopped(Service service, int startId) {
        for (Iterator<Running> it = RUNNING.values().iterator(); it.hasNext(); ) {
            Running running = it.next();
            if (running.service == service) {
                // E.g. after starts 1 and 2, stopSelf(1) returns false and the service keeps
                // running; stopSelf(2) or stopSelf() stops it.
                if (startId >= 0 && startId != running.lastStartId) {
                    return false;
                }
                running.started = false;
                // Still bound: only the started flag clears, and the last unbind destroys it.
                if (running.connections.isEmpty()) {
                    it.remove();
                    new Handler(Looper.getMainLooper()).post(service::onDestroy);
                }
                return true;
            }
        }
        // A service not held in RUNNING reports false.
        return false;
    }

    /** Binding goes to the services Launch runs as a device does. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class DeviceContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            try {
                // Checked exceptions from creating the service are rethrown unchecked, since
                // bindService declares none.
                return bind(intent, connection);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            unbind(connection);
        }
    }

    /** A service stopping itself is stopped as on a device. */
    @Implements(Service.class)
    public static class DeviceService extends ShadowService {
        @RealObject
        private Service service;

        @Implementation
        @Override
        protected void stopSelf() {
            // The shadow's own stop still runs before the device-like one.
            super.stopSelf();
            selfStopped(service, -1);
        }

        @Implementation
        @Override
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            selfStopped(service, startId);
        }

        @Implementation
        @Override
        protected boolean stopSelfResult(int startId) {
            // The result reported is the one selfStopped gives.
            super.stopSelfResult(startId);
            return selfStopped(service, startId);
        }
    }

    /** The same for an IntentService, whose own shadow would take the place of the one above. */
    @Implements(IntentService.class)
    public static class DeviceIntentService extends DeviceService {
    }

    /** As Android: a managed dialog is prepared on every showDialog, not only when it is created, and removeDialog dismisses it. */
    @Implements(Activity.class)
    public static class DeviceActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // A dialog from an earlier showDialog is prepared here; a first call finds none and
            // leaves creating and preparing it to the superclass.
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // onPrepareDialog is protected, hence the reflective call.
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                        ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Dismissed before the superclass forgets it, so it no longer counts as showing.
            if (getDialogById(id) != null) {
                getDialogById(id).dismiss();
            }
            super.removeDialog(id);
        }
    }

    private void show(Activity activity) throws Exception {
        // Pending looper work and services run first so the texts and screenshot reflect them.
        runServices();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(root);
        Dialog dialog = showingDialog();
        if (dialog != null) {
            System.out.println("   dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // sounds.put returns the previous URI for the type, so the first non-null URI and each
            // change print, while an unchanged or null one doesn't.
            if (sound != null && !sound.equals(sounds.put(type, sound))) {
                System.out.println("   (the device's " + (type == RingtoneManager.TYPE_RINGTONE ? "ringtone" : type == RingtoneManager.TYPE_ALARM
                        ? "alarm sound" : "notification sound") + " is now " + sound + ")");
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            // The toast text is read from the shadow's field by reflection.
            System.out.println("   toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        // The bitmap takes the decor view's laid-out size under w360dp-h720dp; NATIVE graphics
        // mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Numbered from 1 in the order screens are shown; the target directory must already exist.
        File png = new File("target", "launch-" + (++screens) + ".png");
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   saved " + png);
    }

    // Scans a copy of the shown-dialog list from the newest and returns the most recent one still
    // showing, or null.
    private static Dialog showingDialog() {
        List<Dialog> dialogs = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    // Depth-first in child order; a view not shown is skipped with its whole subtree, and only
    // non-empty TextView texts, buttons and edit fields included, print.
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

    // A found view is clicked at the nearest of itself and its ancestors that is clickable or sits
    // directly in an AdapterView; a list row goes through performItemClick with its position and
    // id, so the list's item listener runs.
    private static void tap(Activity activity, String text) {
        View view = find(activity, text);
        if (view != null) {
            View row = view;
            // The climb also stops at the root, whose parent isn't a View, and the root is clicked
            // then.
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
        // With no matching view, the options menu is built fresh through onCreateOptionsMenu and
        // onPrepareOptionsMenu, and the first visible item whose title equals the text is
        // selected.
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

    /** The view showing that text, or with that id (#name), in the showing dialog first, then on the screen. */
    private static View find(Activity activity, String text) {
        // "#play" looks up the id named play; an unknown name gives 0, and the text "#play" itself
        // is then matched instead.
        int id = text.startsWith("#") ? activity.getResources().getIdentifier(text.substring(1), "id", activity.getPackageName()) : 0;
        Dialog dialog = showingDialog();
        for (View root : dialog != null ? Arrays.asList(dialog.getWindow().getDecorView(), activity.getWindow().getDecorView())
                : Arrays.asList(activity.getWindow().getDecorView())) {
            // The text must equal the TextView's whole text exactly.
            View found = find(root, view -> id != 0 ? view.getId() == id
                    : view instanceof TextView && text.equals(((TextView) view).getText().toString()));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Depth-first pre-order returning the first match; a view not shown is never matched, nor is
    // anything inside it, so hidden views can't be tapped.
    private static View find(View view, java.util.function.Predicate<View> wanted) {
        if (!view.isShown()) {
            return null;
        }
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
