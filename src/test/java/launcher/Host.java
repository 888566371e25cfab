/*
 * Every action a test or the launcher takes ends in pump(). pump alternates single main-looper
 * tasks with startServices and deliverIntents, so services the app starts or binds, activities it
 * opens and permissions it requests are answered between tasks, as on a device. start() must run
 * first, since it sets app and activity; service and binder appear once the app first starts or
 * binds the service; over and overRequest hold an activity opened over PttActivity until it
 * finishes. Views are found through roots(): the top activity's window, then each dialog shown,
 * searched from the last root back.
 */
package launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import org.robolectric.shadows.ShadowAudioRecord;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.service.ESChatService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.lang.reflect.Method;


/**
 * The host's part of a device under Robolectric: the application is created from the manifest
 * (Robolectric does that), the service the app starts is created and bound as the system would,
 * PttActivity is launched as the launcher does, the permissions the app asks for are granted as a
 * user would, and the screen is read and touched by view id names or texts. Launcher (the README's
 * start command) and the tests drive the app through it.
 */
public class Host {
    /** The permissions a device's installer grants at install time, and those ESChatService needs to start. */
    private static final String[] INSTALLED = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.WAKE_LOCK", "android.permission.FOREGROUND_SERVICE", "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.ACCESS_NOTIFICATION_POLICY"};

    /**
     * Receives everything Host prints: screens, browser steps and permissions granted.
     */
    public final PrintStream out;
    public Application app;
    /**
     * Built lazily by create() when the app first starts or binds the service; null until then.
     */
    public ServiceController<ESChatService> service;
    public ActivityController<PttActivity> activity;
    /** An activity of the app that PttActivity started for a result (the image cropper), while it is open. */
    private ActivityController<? extends Activity> over;
    /**
     * The intent that opened over, kept so the result goes back with the same request when over
     * finishes.
     */
    private Intent overRequest;
    /**
     * Returned once by onBind at creation and given to every connection that binds.
     */
    private android.os.IBinder binder;
    /**
     * An identity set, so each ServiceConnection gets onServiceConnected once even if it overrides
     * equals; the bound list is read again on every pump.
     */
    private final java.util.Set<ServiceConnection> connected = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public Host(PrintStream out) {
        this.out = out;
    }

    /** The app process is up (Robolectric created PttApp); the user taps the launcher icon. */
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the service it starts finds them already held.
        Shadows.shadowOf(app).grantPermissions(INSTALLED);
        ShadowAudioRecord.setSource(new Microphone());
        org.robolectric.shadows.ShadowAudioManager audio = Shadows.shadowOf(app.getSystemService(android.media.AudioManager.class));
        // An earpiece and a speaker as outputs and a built-in microphone as input, as a phone
        // reports them.
        audio.setOutputDevices(List.of(audioDevice(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, true),
                audioDevice(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, true)));
        audio.setInputDevices(List.of(audioDevice(android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC, false)));
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        activity = Robolectric.buildActivity(PttActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Runs what the launch posted and starts what it asked for.
        pump();
    }

    public void tap(String key) {
        View v = find(key);
        // Walks up from the found view; a row of an AdapterView takes an item click at its
        // position rather than a plain click.
        for (View at = v; at.getParent() instanceof View; at = (View) at.getParent()) {
            if (at.getParent() instanceof android.widget.AdapterView) { // a list's item, as a context menu's
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                pump();
                return;
            }
        }
        // Otherwise the view itself or its nearest clickable parent takes the click.
        touched(v, false).performClick();
        pump();
    }

    public void longPress(String key) { touched(find(key), true).performLongClick(); pump(); }

    /** As a finger's touch: the view itself, or the nearest parent that takes the click (a list's row). */
    private static View touched(View v, boolean longClick) {
        // Climbs to the first ancestor that takes this kind of click; when none does, the view
        // itself is returned.
        for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (longClick ? at.isLongClickable() : at.isClickable()) return at;
        }
        return v;
    }

    /**
     * Sets the text directly, with no key events; the pump runs whatever the change posted.
     */
    public void type(String key, String text) { ((EditText) find(key)).setText(text); pump(); }

    /** The back button: the top dialog takes it if one shows, else the activity. */
    public void back() {
        List<View> roots = roots();
        // More than one root means a dialog shows; the shown dialog whose window is the last root
        // gets the back press, searched from the last shown.
        if (roots.size() > 1) {
            List<Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing() && shown.get(i).getWindow().getDecorView() == roots.get(roots.size() - 1)) {
                    shown.get(i).onBackPressed();
                    break;
                }
            }
        } else {
            // With no dialog, the back press goes through PttActivity's dispatcher, so its
            // registered callbacks and fragments see it.
            current().getOnBackPressedDispatcher().onBackPressed();
        }
        pump();
    }

    /** A finger put on a view (down) or lifted from it (up), as the PTT button is held. */
    public void touch(String key, boolean down) {
        View v = find(key);
        long now = android.os.SystemClock.uptimeMillis();
        // An event at the view's centre, with its down and event times both now and no meta state.
        MotionEvent e = MotionEvent.obtain(now, now, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        // Returns the event to MotionEvent's pool once dispatched.
        e.recycle();
        pump();
    }

    /** A finger's swipe to the left over a list's row, as the list's ItemTouchHelper takes it. */
    public void swipe(String key) throws ReflectiveOperationException {
        View row = find(key);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) row.getParent();
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof androidx.recyclerview.widget.ItemTouchHelper) {
                // ItemTouchHelper keeps its callback in the private field mCallback. It is read by
                // reflection, and onSwiped is called with LEFT directly, skipping gesture
                // detection.
                java.lang.reflect.Field callback = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((androidx.recyclerview.widget.ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.getChildViewHolder(row), androidx.recyclerview.widget.ItemTouchHelper.LEFT);
                pump();
                return;
            }
        }
        // Reached when no decoration on the list is an ItemTouchHelper.
        throw new IllegalArgumentException("the list takes no swipe");
    }

    public void key(int code) {
        // A down then an up, so handlers that act on either see the press.
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        pump();
    }

    public void broadcast(Intent intent) { app.sendBroadcast(intent); pump(); }

    /** The user leaves the app for another one and comes back: the activity pauses and resumes. */
    public void away() {
        // Pause then resume on the same activity, so onPause and onResume run without a stop.
        activity.pause().resume();
        pump();
    }

    /** The device's ringer switch: silent, vibrate or normal, announced as the system does. */
    public void ringer(String mode) {
        // "silent" and "vibrate" map to their modes; any other string gives normal.
        int m = mode.equals("silent") ? android.media.AudioManager.RINGER_MODE_SILENT
                : mode.equals("vibrate") ? android.media.AudioManager.RINGER_MODE_VIBRATE : android.media.AudioManager.RINGER_MODE_NORMAL;
        app.getSystemService(android.media.AudioManager.class).setRingerMode(m);
        // The mode is set before the broadcast, so a receiver reading the AudioManager sees the
        // new one.
        broadcast(new Intent(android.media.AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(android.media.AudioManager.EXTRA_RINGER_MODE, m));
    }

    /** The device's GPS has a fix here; location providers that listen get it, as the device reports it. */
    public void location(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Accuracy 5 m, with a wall-clock time and the elapsed-realtime stamp that fresh-fix
        // checks compare with.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(app.getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
        pump();
    }

    public FragmentActivity current() {
        return activity.get();
    }

    /** The activity on top: one the app opened over PttActivity, or PttActivity. */
    private Activity top() {
        return over != null ? over.get() : current();
    }

    /** Runs the main looper a task at a time, starting the services and answering the intents the app asks for in between. */
    public void pump() {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        // The cap of 100000 tasks stops a task that reposts itself forever from hanging the call.
        for (int i = 0; i < 100000; i++) {
            // Services and intents are handled before the idle check, so work queued by the
            // previous task is answered before the looper counts as idle.
            startServices();
            deliverIntents();
            if (looper.isIdle()) break;
            looper.runOneTask();
        }
        // Covers a service start that the last task requested.
        startServices();
    }

    /**
     * As the system would: an intent started for PttActivity (singleTask) reaches the running one as
     * a new intent; another activity of the app opens over it and, when it finishes, hands its result
     * back. The device's gallery answers a pick with its one picture, as a user picks it.
     */
    private void deliverIntents() {
        // Before start() there is no activity to route intents to.
        if (activity == null) return;
        // Drains every activity start the app requested since the last call.
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName c = intent.getComponent();
            if (c != null && c.getClassName().equals(PttActivity.class.getName())) {
                activity.newIntent(intent);
            } else if (c != null && c.getPackageName().equals(app.getPackageName())) {
                overRequest = intent;
                over = Robolectric.buildActivity(activityClass(c.getClassName()), intent).setup();
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                grantPermissions(intent);
            } else if (Intent.ACTION_PICK.equals(intent.getAction())) {
                // The result goes to PttActivity with the pick intent as the request, so its
                // request code matches.
                Shadows.shadowOf((Activity) activity.get()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
            } else if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                // The user enables drawing over other apps and comes back with the back button,
                // which gives RESULT_CANCELED.
                org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);      // the user allows it, then goes back
                Shadows.shadowOf((Activity) activity.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
            } else if (android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())) {
                Shadows.shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
                // Any other intent, such as one for another app, is dropped.
                Shadows.shadowOf((Activity) activity.get()).receiveResult(intent, Activity.RESULT_OK, null);
            }
        }
        // Once over is finishing, its result code and data go back to PttActivity with the request
        // that opened it; then over is destroyed and cleared.
        if (over != null && over.get().isFinishing()) {
            ShadowActivity finished = Shadows.shadowOf(over.get());
            Shadows.shadowOf((Activity) activity.get()).receiveResult(overRequest, finished.getResultCode(), finished.getResultIntent());
            over.destroy();
            over = null;
        }
    }

    /** The options menu of the activity over PttActivity; one without an action bar shows it on the menu key. */
    private Menu overMenu() {
        Menu menu = Shadows.shadowOf(over.get()).getOptionsMenu();
        // No menu is recorded when the activity has no action bar to create one, so a RoboMenu is
        // built and filled by the activity.
        if (menu == null) {
            menu = new org.robolectric.fakes.RoboMenu(over.get());
            over.get().onCreateOptionsMenu(menu);
        }
        return menu;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // An unknown class name means an activity that cannot be built, so it fails at once.
            throw new IllegalStateException(e);
        }
    }

    /** The one picture in the device's gallery: a 64 x 48 JPEG, a blue field with a white bar. */
    private Uri galleryPicture() {
        java.io.File file = new java.io.File(app.getExternalFilesDir(null), "gallery.jpg");
        // Written once and reused on later picks.
        if (!file.exists()) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                // Rows 20 to 27 form the white bar, 8 pixels high across the full width.
                for (int y = 0; y < 48; y++) image.setRGB(x, y, y >= 20 && y < 28 ? 0xFFFFFF : 0x1E50A0);
            }
            try {
                file.getParentFile().mkdirs();
                javax.imageio.ImageIO.write(image, "jpg", file);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return Uri.fromFile(file);
    }

    private List<Notification> shownNotifications() {
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The notifications shown, each as "title | text". */
    public List<String> notifications() {
        List<String> lines = new ArrayList<>();
        for (Notification n : shownNotifications()) {
            // A missing title or text prints as "null".
            lines.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return lines;
    }

    /** The user taps the notification with this title or text. */
    public void tapNotification(String text) throws android.app.PendingIntent.CanceledException {
        for (Notification n : shownNotifications()) {
            // String.valueOf makes a missing title or text compare as "null"; the first match is
            // tapped.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    || text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                n.contentIntent.send();
                pump();
                return;
            }
        }
        throw new IllegalArgumentException("no notification " + text);
    }

    /**
     * As the system would: a started or bound (BIND_AUTO_CREATE) ESChatService is created once,
     * each start delivered, and each connection bound to it handed the service's binder once.
     */
    private void startServices() {
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        ComponentName component = new ComponentName(app, ESChatService.class);
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            // Starts of any other service are taken off the queue and dropped.
            if (!component.equals(intent.getComponent())) continue;
            create(intent);
            // Each start is delivered with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        // The bound list is not cleared between pumps; connected keeps each connection from being
        // called twice.
        if (!shadowApp.getBoundServiceConnections().isEmpty()) {
            create(new Intent(app, ESChatService.class));
            for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
                if (connected.add(connection)) connection.onServiceConnected(component, binder);
            }
        }
    }

    private void create(Intent intent) {
        // Created at most once; onBind sees only the first intent, and its binder serves every
        // later connection.
        if (service == null) {
            service = Robolectric.buildService(ESChatService.class, intent).create();
            binder = service.get().onBind(intent);
        }
    }

    /**
     * The user allows each permission the app asks for, and the system's permission screen hands the
     * result back as the activity's result (which ends the request, so the next one may come).
     */
    private void grantPermissions(Intent request) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Shadows.shadowOf(app).grantPermissions(names);
        // Every permission is reported as granted, in the order requested.
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Handing back the result ends the request, so the app's next request can come.
        Shadows.shadowOf((Activity) activity.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        out.println("(permissions allowed: " + String.join(", ", names) + ")");
    }

    /** Lets time pass until the condition holds; false when it still does not after timeoutMs. */
    public boolean waitUntil(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the clock, so one that holds at once returns true
        // without waiting; a timeout of 5000 ms allows about 100 steps.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            waitFor(50);
        }
        return true;
    }

    /** Lets real time pass: the service's threads run and the main looper follows. */
    public void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // In steps of 5 ms, as a device's main thread runs what other threads post to it at once.
            Thread.sleep(Math.min(5, Math.max(1, end - System.currentTimeMillis())));
            // The looper's clock moves 5 ms a step, so delayed tasks come due at about the rate
            // real time passes; waitFor(50) takes about 10 steps.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            pump();
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // The top activity's window comes first, then each shown dialog's window once, in the
        // order getShownDialogs gives.
        roots.add(top().getWindow().getDecorView());
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !roots.contains(d.getWindow().getDecorView())) roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    private static List<Fragment> allFragments(FragmentManager fm) {
        List<Fragment> all = new ArrayList<>();
        for (Fragment f : fm.getFragments()) {
            all.add(f);
            // Child managers are read only for added fragments.
            if (f.isAdded()) all.addAll(allFragments(f.getChildFragmentManager()));
        }
        return all;
    }

    /** The texts of the visible views with this id name, in screen order (a list's rows). */
    public List<String> texts(String id) {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) texts(root, id, texts);
        return texts;
    }

    private void texts(View v, String id, List<String> texts) {
        // A hidden view's children are skipped with it; texts come in depth-first, pre-order
        // sequence.
        if (!v.isShown()) return;
        if (v instanceof TextView && id.equals(idName(v))) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), id, texts);
        }
    }

    /** Whether a view with this id name or text is visible. */
    public boolean shown(String key) {
        // find throws IllegalArgumentException when no visible view matches.
        try {
            find(key);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** As a user scrolls: each visible list is scrolled a row at a time until a view with this id name or text shows. */
    public void scroll(String key) {
        List<View> lists = new ArrayList<>();
        // The lists are collected once, before any scrolling.
        for (View root : roots()) findTypes(root, androidx.recyclerview.widget.RecyclerView.class, lists);
        for (View v : lists) {
            // A ViewPager2's inner RecyclerView holds its pages.
            if (v.getParent() instanceof androidx.viewpager2.widget.ViewPager2) continue;   // pages are swiped, not scrolled
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) v;
            // Scrolls one position at a time and stops as soon as the key shows or the adapter
            // runs out.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount() && !shown(key); i++) {
                list.scrollToPosition(i);
                pump();
            }
        }
        // Throws when the key never showed in any list.
        find(key);
    }

    /** A visible view by its id name or its text; dialogs are searched first. KEY[N] is the N-th such view of the screen. */
    public View find(String key) {
        // With "title[2]", the second visible view matching "title" across all roots is returned.
        // N counts from 1, and an out-of-range N throws.
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)\\[(\\d+)\\]").matcher(key);
        if (nth.matches()) {
            List<View> found = new ArrayList<>();
            for (View root : roots()) findAll(root, nth.group(1), found);
            int n = Integer.parseInt(nth.group(2));
            if (n < 1 || n > found.size()) throw new IllegalArgumentException("no view " + key);
            return found.get(n - 1);
        }
        List<View> roots = roots();
        // Without an index, the last root, the top dialog, is searched first, and the first match
        // in depth-first order wins.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), key);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view " + key);
    }

    private void findAll(View v, String key, List<View> found) {
        if (!v.isShown()) return;
        if (matches(v, key)) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findAll(((ViewGroup) v).getChildAt(i), key, found);
        }
    }

    /** The view has this id name or shows this text. */
    private boolean matches(View v, String key) {
        // contentEquals compares by characters, so styled text still matches a plain key.
        return key.equals(idName(v)) || (v instanceof TextView && key.contentEquals(((TextView) v).getText()));
    }

    private View find(View v, String key) {
        // A hidden view and all its children are skipped.
        if (!v.isShown()) return null;
        if (matches(v, key)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An item of the drawer's menu if the drawer shows it, else of the options menu. */
    public void menu(String key) throws InterruptedException {
        // as a user looks until the entry shows (the drawer's entries come once the configuration has)
        if (!waitUntil(() -> pickMenuItem(key), 5000)) throw new IllegalArgumentException("no menu item " + key);
    }

    private boolean pickMenuItem(String key) {
        // While an activity is open over PttActivity, only its options menu is searched.
        if (over != null) {
            MenuItem item = menuItem(overMenu(), key);
            if (item == null) return false;
            over.get().onOptionsItemSelected(item);
            pump();
            return true;
        }
        for (View root : roots()) {
            // findType does not check visibility, so the drawer's menu is found even while the
            // drawer is closed.
            View nav = findType(root, NavigationView.class);
            if (nav != null) {
                Menu menu = ((NavigationView) nav).getMenu();
                MenuItem item = menuItem(menu, key);
                if (item != null) {
                    menu.performIdentifierAction(item.getItemId(), 0);
                    pump();
                    return true;
                }
            }
        }
        // PttActivity's visible toolbars, the last found first; the item must also be visible.
        List<View> bars = new ArrayList<>();
        findTypes(current().getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class, bars);
        for (int i = bars.size() - 1; i >= 0; i--) { // the screen on top first
            Menu options = ((androidx.appcompat.widget.Toolbar) bars.get(i)).getMenu();
            MenuItem item = menuItem(options, key);
            if (item != null && item.isVisible()) {
                options.performIdentifierAction(item.getItemId(), 0);
                pump();
                return true;
            }
        }
        return false;
    }

    private static void findTypes(View v, Class<?> type, List<View> found) {
        if (!v.isShown()) return;
        // Only visible views are collected, in depth-first pre-order.
        if (type.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findTypes(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    private MenuItem menuItem(Menu menu, String key) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Id 0 means the item has no id. Only top-level items are searched, not submenus.
            String id = item.getItemId() != 0 ? idName(item.getItemId()) : null;
            if (key.equals(id) || (item.getTitle() != null && key.contentEquals(item.getTitle()))) return item;
        }
        return null;
    }

    /**
     * As a browser would: fetches what the WebView loaded, or with FIELD=VALUE pairs fills the loaded
     * page's form with them and submits it, and gives each redirect to the app's client; a page that
     * does not redirect is shown (its text printed).
     */
    public void web(String... fields) throws Exception {
        // The first WebView in PttActivity's window, whether shown or not; its client and last
        // loaded URL come from the shadow.
        WebView view = (WebView) findType(current().getWindow().getDecorView(), WebView.class);
        if (view == null) throw new IllegalArgumentException("no web view");
        WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
        String url = Shadows.shadowOf(view).getLastLoadedUrl();
        HttpURLConnection c = fields.length > 0 ? submit(url, fields) : get(url);
        // Follows at most 10 redirects; after that it returns with nothing printed.
        for (int hop = 0; hop < 10; hop++) {
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            // A status outside 300 to 399, or one with no Location, ends the walk with the page's
            // text printed.
            if (code < 300 || code >= 400 || location == null) {
                String page = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                // Tags are replaced by spaces and runs of whitespace collapsed to one.
                out.println("(browser: " + code + ", no redirect: " + page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim() + ")");
                return;
            }
            c.disconnect();
            // Location is resolved against the current URL, so a relative redirect works.
            Uri next = Uri.parse(new URL(c.getURL(), location).toString());
            // If the app's client takes the URL, the browser stops, as a WebView would.
            if (client.shouldOverrideUrlLoading(view, request(next))) return;
            c = get(next.toString());
        }
    }

    private HttpURLConnection get(String url) throws java.io.IOException {
        out.println("(browser: GET " + url + ")");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so each one comes back to web() to be offered to the client.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    /**
     * Group 1 holds the form's attributes and group 2 its body. DOTALL lets a form span lines, and
     * the lazy body stops at the first closing tag.
     */
    private static final java.util.regex.Pattern FORM = java.util.regex.Pattern.compile("<form([^>]*)>(.*?)</form>", java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern INPUT = java.util.regex.Pattern.compile("<input([^>]*)>", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** The page's first form, its inputs' values with these FIELD=VALUE pairs in their place, posted to its action. */
    private HttpURLConnection submit(String url, String[] fields) throws java.io.IOException {
        HttpURLConnection page = get(url);
        // Only the first form on the page is used.
        java.util.regex.Matcher form = FORM.matcher(new String(page.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        page.disconnect();
        if (!form.find()) throw new IllegalArgumentException("no form on " + url);
        Map<String, String> values = new java.util.LinkedHashMap<>();
        for (java.util.regex.Matcher input = INPUT.matcher(form.group(2)); input.find(); ) {
            String name = attribute(input.group(1), "name");
            String value = attribute(input.group(1), "value");
            // Inputs without a name are skipped. Html.fromHtml unescapes the value, so &amp; is
            // posted as &. The LinkedHashMap keeps page order.
            if (name != null) values.put(name, value == null ? "" : android.text.Html.fromHtml(value, 0).toString());
        }
        for (String field : fields) {
            // The split limit of 2 keeps any later '=' in the value, so "pass=a=b" sets pass to
            // "a=b". A field without '=' is posted empty.
            String[] kv = field.split("=", 2);
            values.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(java.net.URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(java.net.URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        String action = attribute(form.group(1), "action");
        // The action resolves against the page's URL; with no action, the form posts back to the
        // page itself.
        URL target = new URL(new URL(url), action != null ? action : url);
        out.println("(browser: POST " + target + ")");
        HttpURLConnection c = (HttpURLConnection) target.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return c;
    }

    /** An HTML tag's attribute (double-quoted), or null. */
    private static String attribute(String tag, String name) {
        // Only double-quoted values match. The \b keeps "name" from matching inside "username",
        // though "data-name" still matches.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + name + "=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    private static WebResourceRequest request(Uri uri) {
        // A main-frame GET redirect with no user gesture, the form that shouldOverrideUrlLoading
        // receives.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    private View findType(View v, Class<?> type) {
        // Unlike findTypes, visibility is not checked, and the first match in depth-first order is
        // returned.
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findType(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The top screen's toolbar (the last one shown), or null. */
    private androidx.appcompat.widget.Toolbar toolbar() {
        List<View> bars = new ArrayList<>();
        // The last visible toolbar found in PttActivity's window, in depth-first order.
        findTypes(current().getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class, bars);
        return bars.isEmpty() ? null : (androidx.appcompat.widget.Toolbar) bars.get(bars.size() - 1);
    }

    /**
     * The user taps the top screen's toolbar navigation button (on the main screen, the drawer's
     * icon), and the screen draws what slides in meanwhile.
     */
    public void navigate() {
        androidx.appcompat.widget.Toolbar bar = toolbar();
        for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            // The navigation button is the ImageButton holding the very drawable set as the
            // navigation icon, compared by identity.
            if (child instanceof android.widget.ImageButton && ((android.widget.ImageButton) child).getDrawable() == bar.getNavigationIcon()) {
                child.performClick();
                // 500 ms of frames gives the drawer time to slide fully in.
                drawFrames(500);
                return;
            }
        }
        throw new IllegalArgumentException("no navigation button");
    }

    /** The screen draws its frames for a while: a view's animated scroll (a drawer sliding in) moves as it is drawn. */
    private void drawFrames(long ms) {
        View root = top().getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        // Each 16 ms step advances the clock, draws the root so animated scrolls take their next
        // position, and pumps. 500 ms takes 32 steps.
        for (long t = 0; t < ms; t += 16) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            root.draw(canvas);
            pump();
        }
    }

    /** The screen: each root's visible views, the last toast and the notifications. */
    public void print(String after) {
        out.println("=== after: " + after + " | activity " + top().getClass().getSimpleName()
                + " | fragments " + (over != null ? "" : fragmentNames()));
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) out.println("--- dialog");
            print(roots.get(i), 0);
        }
        androidx.appcompat.widget.Toolbar bar = toolbar();
        if (over != null || bar != null) {
            // Lists the visible options: those of the activity over PttActivity, or else of the
            // top toolbar.
            Menu options = over != null ? overMenu() : bar.getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < options.size(); i++) {
                MenuItem item = options.getItem(i);
                if (item.isVisible()) items.append(items.length() > 0 ? ", " : "").append(item.getTitle());
            }
            if (items.length() > 0) out.println("options menu: " + items);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.println("toast: " + toast);
        for (String n : notifications()) out.println("notification: " + n);
        out.flush();
    }

    private String fragmentNames() {
        StringBuilder sb = new StringBuilder();
        for (Fragment f : allFragments(current().getSupportFragmentManager())) {
            if (f.isVisible()) sb.append(f.getClass().getSimpleName()).append(' ');
        }
        return sb.toString().trim();
    }

    private void print(View v, int depth) {
        if (!v.isShown()) return;
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        // A line is printed only for views with an id name, non-empty text, or a TextInputLayout
        // that can carry an error.
        if (id != null || (text != null && text.length() > 0) || v instanceof TextInputLayout) {
            // Indentation stops at 12 levels, 24 spaces.
            StringBuilder line = new StringBuilder("  ".repeat(Math.min(depth, 12)));
            line.append(v.getClass().getSimpleName());
            if (id != null) line.append(" #").append(id);
            if (text != null && text.length() > 0) line.append(" \"").append(text).append('"');
            CharSequence error = v instanceof EditText ? ((EditText) v).getError()
                    : v instanceof TextInputLayout ? ((TextInputLayout) v).getError() : null;
            if (error != null) line.append(" error=\"").append(error).append('"');
            if (v instanceof android.widget.CompoundButton) line.append(((Checkable) v).isChecked() ? " [on]" : " [off]");
            if (!v.isEnabled()) line.append(" (disabled)");
            out.println(line);
        }
        // Children are printed one level deeper even when their parent printed no line.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1);
        }
    }

    private String idName(View v) {
        return v.getId() == View.NO_ID ? null : idName(v.getId());
    }

    private String idName(int id) {
        // Resource ids carry their package in the top byte, such as 0x7f for the app, so a top
        // byte of 0 has no resource name.
        if ((id >>> 24) == 0) return null; // generated ids (View.generateViewId) have no name
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The device's keyguard: the app may ask to dismiss it with no callback, as Android allows;
     * Robolectric's keyguard calls the callback without looking, so it gets one that does nothing.
     */
    @org.robolectric.annotation.Implements(android.app.KeyguardManager.class)
    public static class Keyguard extends org.robolectric.shadows.ShadowKeyguardManager {
        @org.robolectric.annotation.Implementation
        @Override
        protected void requestDismissKeyguard(Activity activity, android.app.KeyguardManager.KeyguardDismissCallback callback) {
            // A null callback is replaced with one that does nothing, so the shadow's call on it
            // succeeds.
            super.requestDismissKeyguard(activity, callback != null ? callback : new android.app.KeyguardManager.KeyguardDismissCallback() {});
        }
    }

    /**
     * A phone's built-in audio device, named by the phone's model as a phone names them. Robolectric's
     * builder leaves the port's role and name unset, so the device would be neither an output nor an
     * input: the host sets them as the phone has them.
     */
    private static android.media.AudioDeviceInfo audioDevice(int type, boolean output) {
        android.media.AudioDeviceInfo device = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The port's role and name are set by reflection on the private mPort, mRole and mName
        // fields.
        Object port = org.robolectric.util.ReflectionHelpers.getField(device, "mPort");
        org.robolectric.util.ReflectionHelpers.setField(port, "mRole", output ? android.media.AudioPort.ROLE_SINK : android.media.AudioPort.ROLE_SOURCE);
        org.robolectric.util.ReflectionHelpers.setField(port, "mName", android.os.Build.MODEL);
        return device;
    }

    /** The device's microphone: a 440 Hz tone at 8000 samples a second, in real time as a device records. */
    public static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * A running sample count shared across reads, so the tone continues unbroken from one
         * buffer to the next.
         */
        private long sample;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
            try {
                // 8 samples a millisecond at 8000 Hz, so a read of 160 samples takes 20 ms.
                Thread.sleep(size / 8);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and no samples are returned.
                Thread.currentThread().interrupt();
                return 0;
            }
            for (int i = 0; i < size; i++, sample++) {
                buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
            }
            return size;
        }
    }
}
