package com.soldevik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.locks.LockSupport;

/**
 * The device's activity manager and its user under Robolectric (stubs/host, for the README start):
 * starts the app's activities that the app starts (an intent for the singleTop activity in front
 * reaches its onNewIntent), gives the front activity's surfaces, returns a finished activity's
 * result to its caller, and plays a user's steps on the screen in front:
 * tap:ID (a view by its R.id name, else its tag), text:TEXT (the view showing TEXT, list rows
 * too), link:ID (the first link in a text view), notification:TEXT (the posted system notification
 * showing TEXT: its content intent is sent), type:ID=TEXT, back, rotate (turns the device),
 * wait:SECONDS (that much real time passes, the device's clock with it), and answer:KEY=VALUE,...
 * (another app answers the app's last request to it with OK and these extras; video=PATH hands
 * back that clip from the media store, data=URI a data URI).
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
    private String lastToast;
    private Activity otherAppCaller;
    private Intent otherAppIntent;
    private boolean closed;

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

    /** The window in front: a showing dialog, else the front activity's. */
    public View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : front().getWindow().getDecorView();
    }

    /** Lets the app run, then starts and finishes activities as the app asked, until nothing changes. */
    public void update() {
        while (true) {
            Host.settleShowingImages();
            Activity top = front();
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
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
            } else if (!Host.surfaces(top.getWindow().getDecorView(), true)) {
                break;
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("(toast) " + toast);
            lastToast = toast;
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Activity caller, Intent intent, int requestCode) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null ? info.activityInfo.name : null;
        if (name == null || !name.startsWith(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("(another app) " + intent);
            otherAppCaller = caller;
            otherAppIntent = intent;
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

    /** The activity leaves the front: paused, its window's surfaces go, then it stops. */
    private static ActivityController<? extends Activity> leave(ActivityController<? extends Activity> controller) {
        controller.pause();
        Host.surfaces(controller.get().getWindow().getDecorView(), false);
        return controller.stop();
    }

    /** Plays one step, then lets the app run. */
    public void play(String step) {
        System.out.println("> " + step);
        if (closed) {
            throw new IllegalStateException("the app has closed: no screen of it is left for " + step);
        }
        String[] parts = step.split(":", 2);
        switch (parts[0]) {
            case "tap":
                click(named(parts[1]));
                break;
            case "text":
                click(find(window(), 0, parts[1]));
                break;
            case "link":
                TextView text = (TextView) named(parts[1]);
                ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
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
                ((TextView) named(field[0])).setText(field[1]);
                break;
            case "back":
                front().onBackPressed();
                break;
            case "answer":
                Intent data = new Intent();
                for (String extra : parts[1].split(",")) {
                    String[] pair = extra.split("=", 2);
                    if (pair[0].equals("video")) {
                        data.setData(Media.addVideo(new File(pair[1])));
                    } else if (pair[0].equals("data")) {
                        data.setData(Uri.parse(pair[1]));
                    } else {
                        data.putExtra(pair[0], pair[1]);
                    }
                }
                shadowOf(otherAppCaller).receiveResult(otherAppIntent, Activity.RESULT_OK, data);
                break;
            case "rotate":
                Host.turn(front().getResources().getConfiguration().orientation
                        != Configuration.ORIENTATION_LANDSCAPE);
                stack.peek().controller.configurationChange();
                break;
            case "wait":
                // Time passes for the device and the world alike (camera, microphone, servers).
                long last = System.currentTimeMillis(), end = last + 1000 * Long.parseLong(parts[1]);
                for (long now = last; now < end; last = now, now = System.currentTimeMillis()) {
                    Host.runServices();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                    LockSupport.parkNanos(10_000_000);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        update();
    }

    /** The first shown view with that id name, else the view with that tag. */
    private View named(String name) {
        int id = id(name);
        return id != 0 ? find(window(), id, null) : window().findViewWithTag(name);
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The first shown view with that id, or showing that text. */
    private static View find(View root, int id, String text) {
        if (root.isShown() && (id != 0 ? root.getId() == id
                : root instanceof TextView && text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, text);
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

    /** A tap: on a list row it is the row's click, else the click of the view or its nearest clickable parent. */
    private static void click(View view) {
        if (view == null) {
            throw new IllegalArgumentException("no such view on screen");
        }
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
    }
}
