package com.dalviza.meteoapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of the tests: the stub API server from stubs/ on a free port of this machine,
 * the main looper run until replies are in, and the texts that a window shows.
 */
public final class TestHost {
    private static Process server;
    private static List<String> serverArgs;
    private static int port;
    /** The controller of the activity that launch started. */
    public static ActivityController<MeteoReadingActivity> controller;

    public interface DataChange {
        void apply(JSONObject data) throws Exception;
    }

    /** A copy of the stub server's data with one change, for its --data argument. */
    public static String changedData(DataChange change) throws Exception {
        // The path is relative to the working directory, which must be the project root.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api_data.json")), StandardCharsets.UTF_8));
        change.apply(data);
        // This is a fixed file name, so each call overwrites the previous change.
        Files.write(Paths.get("target/changed-data.json"), data.toString().getBytes(StandardCharsets.UTF_8));
        return "target/changed-data.json";
    }

    /** Runs the stub server with these arguments (restarting it when they differ) and points the app at it. */
    public static void startServer(String... args) throws Exception {
        List<String> wanted = Arrays.asList(args);
        // A running server with the same arguments is reused to save start time. Any other
        // argument list restarts it.
        if (server != null && server.isAlive() && wanted.equals(serverArgs)) {
            return;
        }
        stopServer();
        if (port == 0) {
            // Binding port 0 lets the system pick a free port, which is chosen once. Every restart
            // reuses it, so the base URL property keeps the same value.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The hook is registered only once, guarded by port. At exit it kills whichever server
            // is current then.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (server != null) server.destroyForcibly();
            }));
        }
        // This must be set before an activity is built, since the app takes its server from this
        // property.
        System.setProperty("meteoapp.base_url", "http://127.0.0.1:" + port);
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/api_server.py", "--port", String.valueOf(port)));
        command.addAll(wanted);
        server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        serverArgs = wanted;
        // This polls for up to 10 s until the port accepts a connection. It then rethrows the last
        // IOException.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    /** Holds the stub server's replies back, or lets them go, by stopping or continuing its process. */
    public static void holdServer(boolean hold) throws Exception {
        // This needs a running server and a Unix kill command. A stopped process keeps the app's
        // requests pending until -CONT.
        new ProcessBuilder("kill", hold ? "-STOP" : "-CONT", String.valueOf(server.pid())).start().waitFor();
    }

    public static void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroyForcibly();
            // waitFor ensures the old process is gone before the next one binds the same port.
            server.waitFor();
            server = null;
        }
    }

    /** Starts the stub server and the app, and waits until the map's stations are in. */
    public static MeteoReadingActivity launch() throws Exception {
        startServer();
        // setup runs create, start and resume, as a device would on launch.
        controller = Robolectric.buildActivity(MeteoReadingActivity.class).setup();
        MeteoReadingActivity activity = controller.get();
        waitUntil("the map's stations", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The wait ends when a dialog exists and it is not a loader still showing. An error
            // alert also ends it.
            return dialog != null && !(dialog instanceof ProgressDialog && dialog.isShowing());
        });
        return activity;
    }

    /** Picks a drawer item and returns the fragment that it shows. */
    public static Fragment select(MeteoReadingActivity activity, int itemId) throws Exception {
        NavigationView navigation = activity.findViewById(R.id.nvView);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(itemId));
        idle(100);
        return shown(activity);
    }

    /** Opens the drawer's List and waits for its five stations. */
    public static ListView stationList(MeteoReadingActivity activity) throws Exception {
        select(activity, R.id.nav_list);
        ListView list = activity.findViewById(R.id.list);
        // Five is the station count in the stub server's data.
        waitUntil("the stations", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        return list;
    }

    public static Fragment shown(MeteoReadingActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Runs the main looper and its clock until condition holds; fails after 20 s. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The real sleep gives background threads time to deliver replies. idleFor then runs
            // what they posted and advances the looper's clock by 50 ms.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper for millis of its clock, letting background work in between. */
    public static void idle(long millis) throws InterruptedException {
        // The time is run in 50 ms steps, rounded up, so idle(100) makes two steps and idle(120)
        // three.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Waits until a dialog other than a loader is the newest one showing, and returns it. */
    public static Dialog waitForDialog() throws Exception {
        waitUntil("a dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        return ShadowDialog.getLatestDialog();
    }

    /** A private field of the app's own code, where a test has no other way to its state. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on target's exact class, not on its
        // superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    /** A tap (down and up) at x, y of view. */
    public static void tap(View view, float x, float y) throws InterruptedException {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up happen at the same point, 10 ms apart, so the view handles them as a click
        // rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also excludes views under a hidden parent, and empty texts are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
