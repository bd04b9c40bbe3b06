/*
 * Runs one replacement API server per JVM and points the app's API host at it. It also drives
 * Robolectric's main looper while network answers arrive on other threads, and searches the shown
 * view tree. Callers use server or freshServer first, since served reads the shared server
 * directly. The view searches walk depth first in child order and take only shown views.
 */
package com.rentalio.umasou.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.rentalio.umasou.app.api.FinalRequest;
import com.rentalio.umasou.app.config.DeviceID;
import com.rentalio.umasou.app.config.Profile;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the start runner: the replacement server, the API host setting, and driving the main looper.
 */
public class AppHarness {

    /**
     * Shared by all callers in the JVM; null until the first server call, and again briefly inside
     * freshServer.
     */
    private static ApiServer server;
    /**
     * The application context last seen, used to notice that a new test, with its own application,
     * has begun.
     */
    private static Context application;

    /** Starts the replacement server once per JVM and points the app at it, as ApiBaseActivity's setting does. */
    public static ApiServer server(Context context) {
        // Identity comparison, so only a change of application, not every call, resets the bus.
        if (context.getApplicationContext() != application) {
            // A new test: screens of earlier tests in this JVM stay alive, so they leave the event bus here.
            application = context.getApplicationContext();
            try {
                // Clearing EventBus's static default instance makes the next default lookup build
                // a new bus, so events posted now reach only this test's screens.
                java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
                bus.setAccessible(true);
                bus.set(null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (server == null) {
            server = ApiServer.start(0);
        }
        // commit writes synchronously, so a screen started right after reads the new base; mode 0
        // is the private mode.
        context.getSharedPreferences("com.rentalio.umasou.app", 0).edit().putString("apiBase", server.baseUrl()).commit();
        FinalRequest.setHost(server.baseUrl());
        return server;
    }

    /** A new server with the seed data, for a test that needs the store as the data file has it. */
    public static ApiServer freshServer(Context context) {
        // Dropping the old server makes server() start a new one from seed data and rewrite the
        // host setting with its base URL.
        if (server != null) {
            server.stop();
            server = null;
        }
        return server(context);
    }

    /** Logs this device in as the user, as the server's sign-in answer does. */
    public static void login(Context context, String userId) {
        // The device is bound to the user on the server, and the local login flag is set on its
        // own, so both sides agree.
        server(context).bind(DeviceID.get(context), userId);
        Profile.toggleLoginStatus(context, true);
    }

    /** Runs the main looper (its clock moving on with real time, so animations end) until the condition holds (network answers arrive on other threads), or fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition, so a condition met on the last pass
        // still succeeds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The real sleep gives background threads time to post their answers before the next
            // check.
            Thread.sleep(20);
        }
    }

    /** Lets pending network answers arrive for a while. */
    public static void settle(long millis) throws Exception {
        // Unlike waitFor it never ends early and never fails; it spends the given real time,
        // pumping the looper every 20 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The first shown list in the view tree with at least one row, or null. */
    public static AbsListView shownList(View view) {
        // A list with no adapter or no rows falls through to the child search, so a non-empty list
        // inside it can still be found.
        if (view instanceof AbsListView && view.isShown() && ((AbsListView) view).getAdapter() != null
                && ((AbsListView) view).getAdapter().getCount() > 0) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = shownList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown view of the given class in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A private field's value (a listener the app set on a framework view, say). */
    public static Object field(Object target, Class<?> owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The number of requests the server has served whose target contains the text. */
    public static int served(String text) {
        int n = 0;
        // Counts over a copy of the log, so entries added while counting can't upset the loop;
        // throws NullPointerException if no server was started.
        for (String line : new ArrayList<>(server.log())) {
            if (line.contains(text)) {
                n++;
            }
        }
        return n;
    }

    /** Texts of the shown TextViews, in tree order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs native graphics). */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
