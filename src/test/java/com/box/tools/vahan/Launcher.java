/*
 * Starts the app's launcher activity under Robolectric, both for ActivitySplashTest and as a
 * runnable test of its own. run copies the kept preference file into the simulated data directory
 * before start and back afterwards, starts a local ControlServer unless one already holds the
 * port, and prints the screen and stored values after 3 s. start waits in real time for the
 * start-up fetch on AsyncTask's pool, and screen reports which views show.
 */
package com.box.tools.vahan;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import control.ControlServer;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a user would; target/device keeps its stored values between runs. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        File kept = new File("target/device/app_vahan_info.xml");
        File stored = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/" + kept.getName());
        // Copied in before the activity starts, so the app sees last run's values; with no kept
        // file nothing is copied.
        copy(kept, stored);
        ControlServer server = null;
        try {
            // A BindException leaves server null, so run neither owns nor stops whatever server
            // already holds the port.
            server = new ControlServer().start();
        } catch (BindException servedAlready) {
        }
        Activity app = start().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("After the splash: " + screen(app));
        System.out.println("Stored control values: "
                + app.getSharedPreferences("app_vahan_info", Context.MODE_PRIVATE).getAll());
        // Reached only if nothing above threw; otherwise the kept file stays as it was.
        copy(stored, kept);
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the manifest's launcher activity and waits until its start-up fetch has landed. */
    static ActivityController<Activity> start() throws Exception {
        // Its completed-task count before start is the baseline for spotting that the fetch has
        // finished.
        ThreadPoolExecutor fetches = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = fetches.getCompletedTaskCount();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.box.tools.vahan");
        @SuppressWarnings("unchecked")
        Class<Activity> activity = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<Activity> app = Robolectric.buildActivity(activity, launch).setup();
        // Polls every 50 ms for up to 200 tries, about 10 s, until one more pool task completes;
        // on timeout it returns without the fetch.
        for (int i = 0; i < 200 && fetches.getCompletedTaskCount() == done; i++) {
            Thread.sleep(50);
        }
        // Runs what the finished fetch posted back to the main thread, so its results are applied
        // before return.
        shadowOf(getMainLooper()).idle();
        return app;
    }

    /** Which of menu, splash or page shows, topmost first, and the menu buttons that show. */
    static String screen(Activity app) {
        // isShown needs the view and every ancestor visible; "nothing" means none of the three
        // shows, as while a page is still loading.
        String screen = app.findViewById(R.id.ll_menus).isShown() ? "menu"
                : app.findViewById(R.id.content_activity_splash).isShown() ? "splash"
                : app.findViewById(R.id.web_browser).isShown() ? "page" : "nothing";
        if (app.findViewById(R.id.btn_get_vahan_details).isShown()) {
            screen += ", Vehicle details button";
        }
        if (app.findViewById(R.id.btn_licence_details).isShown()) {
            screen += ", Licence details button";
        }
        return screen;
    }

    /**
     * A missing source is skipped, so a first run leaves the target untouched.
     */
    private static void copy(File from, File to) throws Exception {
        if (from.exists()) {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
