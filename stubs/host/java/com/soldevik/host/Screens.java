package com.soldevik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

/**
 * The device's activity manager and its user under Robolectric (stubs/host, for the README start):
 * starts the app's activities that the app starts (an intent for the singleTop activity in front
 * reaches its onNewIntent), gives the front activity's surfaces, returns a finished activity's
 * result to its caller, closes the app when its last activity finishes, and plays a user's steps on the window in front (a popup, else a dialog, else the
 * activity), a finger's touches where the view is on the window:
 * tap:NAME (NAME: a view's R.id name, NAME#N the n-th shown view with that id, else a tag, else
 * the view or list row showing that text), text:TEXT (the same), link:NAME[=TEXT] (the first link,
 * or the one showing TEXT, in a text view or a web page), type:NAME=TEXT (taps the field, then
 * types if the tap focused it), notification:TEXT (the posted system notification showing TEXT: its content intent is
 * sent), drag:NAME[@FX,FY]=DX,DY (a finger pressed on the view, at FX,FY of its size or its
 * centre, moved DX,DY dp and lifted: swipes, pulls, trim handles), hold:NAME[@FX,FY]=DX,DY (the
 * same after a long press: reordering), date:YYYY-MM-DD (turns the shown date picker to it), back
 * (cancels a dialog or popup, else goes back), rotate (turns the device), wait:SECONDS (that much
 * real time passes, the device's clock with it), calendar (prints the device calendar's events),
 * and answer:KEY=VALUE,... (another app answers the app's last request to it with OK and these
 * extras; video=PATH hands back that clip from the media store, document=PATH that file from the
 * document picker, drive=PATH the Drive file id of PATH in the Drive folder, data=URI a data URI).
 * After each step the device's clock runs on half a second, its frames drawn, so transitions and
 * animations end.
 */
public final class Screens {

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private int toastsPrinted;
    private Activity otherAppCaller;
    private Intent otherAppIntent;
    private boolean closed;
    private int otherAppRequestCode;
    private ShadowActivity.IntentSenderRequest lastIntentSender;

    public Screens(ActivityController<? extends Activity> first) {
        stack.push(new Entry(first, null, first.getIntent(), -1));
    }

    public Activity front() {
        return stack.peek().controller.get();
    }

    /** True once the app's last activity has finished: no screen of it is in front. */
    public boolean closed() {
        return closed;
    }

    /** Lets the app run, then starts and finishes activities as the app asked, until nothing changes. */
    public void update() {
        while (true) {
            Host.settleShowingImages();
            Activity top = front();
            ShadowActivity.IntentSenderRequest sender = shadowOf(top).getLastIntentSenderRequest();
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (sender != null && sender != lastIntentSender) {
                // Another app's screen started through a pending intent (the Drive picker; the
                // start it made is the one just taken).
                lastIntentSender = sender;
                otherApp(top, shadowOf(((RoboIntentSender) sender.intentSender).getPendingIntent()).getSavedIntent(),
                        sender.requestCode);
            } else if (started != null) {
                start(top, started.intent, started.requestCode);
            } else if (top.isFinishing() && stack.size() > 1) {
                Entry entry = stack.pop();
                if (entry.requestCode >= 0) {
                    shadowOf(entry.caller).receiveResult(entry.intent, shadowOf(top).getResultCode(),
                            shadowOf(top).getResultIntent());
                }
                leave(entry.controller).destroy();
                stack.peek().controller.restart().resume();
            } else if (top.isFinishing() && !closed) {
                // The app's last screen has gone (Back at its root): the device shows its home screen.
                leave(stack.peek().controller).destroy();
                closed = true;
                System.out.println("(the app has closed)");
            } else if (!Host.surfaces(top.getWindow().getDecorView(), true) && !focus()) {
                break;
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            System.out.println("(toast) " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsPrinted)), "text"));
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Activity caller, Intent intent, int requestCode) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null ? info.activityInfo.name : null;
        if (name == null || !name.startsWith(RuntimeEnvironment.getApplication().getPackageName())) {
            otherApp(caller, intent, -1);
            return;
        }
        if (name.equals(caller.getClass().getName()) && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            stack.peek().controller.newIntent(intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            leave(stack.peek().controller);
            stack.push(new Entry(Robolectric.buildActivity(cls, intent).setup(), caller, intent, requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another app's screen: answer: gives its result (to a request code, or as the answer to intent). */
    private void otherApp(Activity caller, Intent intent, int requestCode) {
        System.out.println("(another app) " + request(intent));
        otherAppCaller = caller;
        otherAppIntent = intent;
        otherAppRequestCode = requestCode;
    }

    /** What another app is asked: its action, data (address) and type, the text handed to it, a chooser's request. */
    private static String request(Intent intent) {
        Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        return intent.getAction() + (intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString() : "")
                + (intent.getData() != null ? " " + intent.getData() : "") + (intent.getType() != null ? " " + intent.getType() : "")
                + (text != null ? " \"" + text + "\"" : "") + (chosen != null ? " [" + request(chosen) + "]" : "");
    }

    /** The activity leaves the front: paused, its window's surfaces go, then it stops. */
    private static ActivityController<? extends Activity> leave(ActivityController<? extends Activity> controller) {
        controller.pause();
        Host.surfaces(controller.get().getWindow().getDecorView(), false);
        return controller.stop();
    }

    /** Plays one step, then lets the app run until its transitions and animations have ended. */
    public void play(String step) {
        System.out.println("> " + step);
        if (closed) {
            throw new IllegalStateException("the app has closed: no screen of it is left for " + step);
        }
        String[] parts = step.split(":", 2);
        switch (parts[0]) {
            case "tap":
            case "text":
                tap(named(parts[1]));
                break;
            case "link":
                String[] link = parts[1].split("=", 2);
                View view = named(link[0]);
                if (view instanceof WebView) {
                    DeviceWebView.follow((WebView) view, link.length > 1 ? link[1] : null);
                } else {
                    Spanned spanned = (Spanned) ((TextView) view).getText();
                    ClickableSpan followed = null;
                    for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                        if (followed == null && (link.length == 1 || link[1].equals(spanned.subSequence(
                                spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString()))) {
                            followed = span;
                        }
                    }
                    if (followed == null) {
                        throw new IllegalArgumentException("no such link: " + parts[1]);
                    }
                    followed.onClick(view);
                }
                break;
            case "notification":
                try {
                    notification(parts[1]).contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                break;
            case "type":
                String[] field = parts[1].split("=", 2);
                TextView input = (TextView) named(field[0]);
                tap(input);
                if (input.isFocused()) {
                    input.setText(field[1]);
                }
                break;
            case "drag":
            case "hold":
                // NAME[@FX,FY]=DX,DY: pressed at FX,FY of the view's size (its centre), moved DX,DY dp.
                String[] target = parts[1].split("=", 2);
                String[] at = target[0].split("@", 2);
                float[] from = at.length > 1 ? numbers(at[1]) : new float[] {0.5f, 0.5f};
                float[] by = numbers(target[1]);
                float dp = front().getResources().getDisplayMetrics().density;
                gesture(named(at[0]), from[0], from[1], by[0] * dp, by[1] * dp, parts[0].equals("hold"));
                break;
            case "date":
                String[] date = parts[1].split("-");
                DatePicker picker = (DatePicker) shown(window(), v -> v instanceof DatePicker);
                picker.updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
                break;
            case "back":
                // The key goes to the window in front: a dialog or a popup is cancelled, else the activity goes back.
                View window = window();
                long now = SystemClock.uptimeMillis();
                window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
                window.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
                break;
            case "answer":
                Intent data = new Intent();
                for (String extra : parts[1].split(",")) {
                    String[] pair = extra.split("=", 2);
                    if (pair[0].equals("video")) {
                        data.setData(Media.addVideo(new File(pair[1])));
                    } else if (pair[0].equals("document")) {
                        data.setData(Documents.add(new File(pair[1])));
                    } else if (pair[0].equals("drive")) {
                        data.putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, DriveId.decodeFromString("DriveId:" + pair[1]));
                    } else if (pair[0].equals("data")) {
                        data.setData(Uri.parse(pair[1]));
                    } else {
                        data.putExtra(pair[0], pair[1]);
                    }
                }
                if (otherAppRequestCode >= 0) {
                    shadowOf(otherAppCaller).callOnActivityResult(otherAppRequestCode, Activity.RESULT_OK, data);
                } else {
                    shadowOf(otherAppCaller).receiveResult(otherAppIntent, Activity.RESULT_OK, data);
                }
                break;
            case "rotate":
                Activity turned = front();
                Host.turn(turned.getResources().getConfiguration().orientation
                        != Configuration.ORIENTATION_LANDSCAPE);
                stack.peek().controller.configurationChange();
                if (front() != turned) {
                    // Made again for the new orientation: the old window goes, the new one is shown.
                    Host.surfaces(turned.getWindow().getDecorView(), false);
                    stack.peek().controller.visible();
                    otherAppCaller = otherAppCaller == turned ? front() : otherAppCaller;
                }
                break;
            case "wait":
                // Time passes for the device and the world alike (camera, microphone, servers).
                long last = System.currentTimeMillis(), end = last + 1000 * Long.parseLong(parts[1]);
                for (long time = last; time < end; last = time, time = System.currentTimeMillis()) {
                    Host.runServices();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - last));
                    LockSupport.parkNanos(10_000_000);
                }
                break;
            case "calendar":
                calendar();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        update();
        // Half a second of frames drawn as the device's clock runs on: transitions and animations
        // (which step as they are drawn) run to their end.
        DisplayMetrics screen = front().getResources().getDisplayMetrics();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            for (View window : windows()) {
                if (!window.isAttachedToWindow()) {
                    continue;
                }
                // The frame's time, which animations step to, as the window's frame sets it.
                ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime",
                        SystemClock.uptimeMillis());
                window.draw(canvas);
            }
            idle(50);
        }
        update();
    }

    /**
     * The windows on screen, bottom to top: the front activity's, then the dialogs and popups shown
     * over it.
     */
    public List<View> windows() {
        List<View> windows = new ArrayList<>();
        View activity = front().getWindow().getDecorView();
        windows.add(activity);
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (root != activity && root.isShown() && params.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                    && ownedByShown(params.token, windows)) {
                windows.add(root);
            }
        }
        return windows;
    }

    /** Whether a window with that token lies over one of the windows (its activity's or its parent window). */
    private boolean ownedByShown(IBinder token, List<View> windows) {
        if (token == front().getActivityToken()) {
            return true;
        }
        for (View window : windows) {
            if (token == window.getWindowToken()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The window manager's part: the topmost window that takes focus (not a dropdown) has the
     * window focus, the others not. Returns whether any window's focus changed.
     */
    private boolean focus() {
        List<View> windows = windows();
        View focused = null;
        for (View window : windows) {
            if (window.getViewRootImpl() != null && (((WindowManager.LayoutParams) window.getLayoutParams()).flags
                    & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                focused = window;
            }
        }
        boolean changed = false;
        for (View window : windows) {
            if (window.hasWindowFocus() != (window == focused) && window.getViewRootImpl() != null) {
                ((ShadowViewRootImpl) Shadow.extract(window.getViewRootImpl())).callWindowFocusChanged(window == focused);
                idle(0);
                changed |= window.hasWindowFocus() == (window == focused);
            }
        }
        return changed;
    }

    /** The window in front: a showing popup or dialog, else the front activity's. */
    public View window() {
        List<View> windows = windows();
        return windows.get(windows.size() - 1);
    }

    /**
     * The shown view in the window in front: NAME is its R.id name (NAME#N the n-th shown with that id),
     * else its tag, else the text it shows (list rows too).
     */
    private View named(String name) {
        String[] numbered = name.split("#", 2);
        int id = numbered[0].matches("\\d+") ? 0 : id(numbered[0]);
        int n = numbered.length > 1 ? Integer.parseInt(numbered[1]) : 1;
        List<View> windows = windows();
        for (int w = windows.size() - 1; w >= 0; w--) {
            int[] count = {0};
            View found = shown(windows.get(w), id != 0 ? v -> v.getId() == id && ++count[0] == n
                    : v -> name.equals(String.valueOf(v.getTag())));
            if (found == null && id == 0) {
                found = shown(windows.get(w), v -> v instanceof TextView && name.equals(((TextView) v).getText().toString()));
            }
            if (found != null) {
                return found;
            }
            // A finger outside a window that isn't touch modal (not focusable: a text toolbar,
            // suggestions) reaches the one below.
            if ((((WindowManager.LayoutParams) windows.get(w).getLayoutParams()).flags
                    & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0) {
                break;
            }
        }
        throw new IllegalArgumentException("no such view on screen: " + name);
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The first shown view under root, in layout order, that matches. */
    private static View shown(View root, Predicate<View> matches) {
        if (!root.isShown()) {
            return null;
        }
        if (matches.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The posted system notification showing that text. */
    private static Notification notification(String text) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        throw new IllegalArgumentException("no such notification");
    }

    private static float[] numbers(String pair) {
        String[] xy = pair.split(",");
        return new float[] {Float.parseFloat(xy[0]), Float.parseFloat(xy[1])};
    }

    /** A finger's tap on the view's centre, where the window it shows in takes it. */
    private void tap(View view) {
        gesture(view, 0.5f, 0.5f, 0, 0, false);
    }

    /**
     * A finger on the view's window (the one in front, or one below a window that lets touches
     * outside it through): pressed at fx,fy of the view's size (held past the long press timeout
     * if hold), moved by dx,dy pixels in steps a frame apart, then lifted. The view is first
     * scrolled into the window, as the user would.
     */
    private void gesture(View view, float fx, float fy, float dx, float dy, boolean hold) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle(20);
        View window = view.getRootView();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + fx * (view.getWidth() - 1), y = location[1] + fy * (view.getHeight() - 1);
        long down = SystemClock.uptimeMillis();
        touch(window, down, MotionEvent.ACTION_DOWN, x, y);
        idle(hold ? ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100 : 50);
        int steps = dx == 0 && dy == 0 ? 0 : 20;
        for (int i = 1; i <= steps; i++) {
            touch(window, down, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
            idle(16);
        }
        touch(window, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle(100);
    }

    private static void touch(View window, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The device's clock runs on by ms, the main looper doing what falls due. */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lists the device calendar's events by calendar, as its calendar app would show them. */
    private static void calendar() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Map<Long, String> names = new HashMap<>();
        try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[] {
                CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}, null, null, null)) {
            while (calendars.moveToNext()) {
                names.put(calendars.getLong(0), calendars.getString(1));
            }
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        try (Cursor events = resolver.query(CalendarContract.Events.CONTENT_URI, new String[] {
                CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                CalendarContract.Events.EVENT_LOCATION}, null, null, CalendarContract.Events.DTSTART)) {
            if (events.getCount() == 0) {
                System.out.println("(calendar) no events");
            }
            while (events.moveToNext()) {
                System.out.println("(calendar) " + names.get(events.getLong(0)) + ": " + events.getString(1) + ", "
                        + format.format(new Date(events.getLong(2)))
                        + (events.isNull(3) ? "" : ", " + events.getString(3)));
            }
        }
    }
}
