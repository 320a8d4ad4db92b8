/*
 * Drives the manifest's launcher activity under Robolectric through its splash, its menu, menu
 * buttons that load stored URLs into a WebView, the page's loading and error states, help, back
 * navigation and the interstitial timer. Tests seed and read control values in the app_vahan_info
 * shared preferences, and start records each controller so destroy can tear down any activity
 * still alive. Time moves in two ways: idle advances the paused main looper's clock, while pass
 * sleeps in real time and drains the looper.
 */
package com.box.tools.vahan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import control.ControlServer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// With no server on port 443, the start-up fetch changes nothing.
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    /**
     * Seeded into vahan_url or licence_url; the shadow WebView only records loaded URLs, so this
     * host is never contacted.
     */
    private static final String PAGE = "https://vahan.example/";
    /**
     * Controllers in start order; two tests destroy started.get(0) themselves.
     */
    private final List<ActivityController<Activity>> started = new ArrayList<>();

    @After
    public void destroy() {
        // Skips any activity a test has already destroyed.
        started.stream().filter(app -> !app.get().isDestroyed()).forEach(ActivityController::destroy);
    }

    @Test
    public void splashThenMenuWithLicenceButtonAsStored() throws Exception {
        // The clock is read before start; idling to created + 2900 lands 100 ms before the 3 s
        // mark, however much start used, and 200 ms more crosses it.
        long created = SystemClock.uptimeMillis();
        Activity app = start();
        idle(created + 2900 - SystemClock.uptimeMillis()); // the host's start takes some of the 3 s
        assertEquals("splash", Launcher.screen(app));
        idle(200);
        assertEquals("menu, Vehicle details button, Licence details button", Launcher.screen(app));

        // A fresh activity reads show_licence 0 from preferences and leaves out the Licence
        // button, which showed above with nothing stored.
        stored().edit().putInt("show_licence", 0).commit();
        assertEquals("menu, Vehicle details button", Launcher.screen(menu()));
    }

    @Test
    public void controlValuesFetchedStoredAndKept() throws Exception {
        ControlServer server = new ControlServer();
        // These differ from the server's defaults of 25000 and 1, so the stored values are known
        // to come from these fields.
        server.timeDelay = 7000;
        server.showLicence = 0;
        server.start();
        Map<String, ?> fetched;
        try {
            Activity app = menu();
            fetched = stored().getAll();
            // The id is generated, so only its presence is checked; the full map then takes
            // whatever id came back.
            assertNotEquals("", fetched.get("unique_id"));
            // Exactly five keys are stored, with Integer values for time_delay and show_licence
            // and String values for the rest.
            assertEquals(Map.of("unique_id", fetched.get("unique_id"), "time_delay", 7000, "show_licence", 0,
                    "vahan_url", server.vahanUrl, "licence_url", server.licenceUrl), fetched);
            // The Vehicle details button opens the fetched vahan_url.
            assertEquals(server.vahanUrl, open(app, R.id.btn_get_vahan_details));

            start(); // posts the stored unique_id
            // The second fetch leaves every stored value, unique_id included, as it was.
            assertEquals(fetched, stored().getAll());
        } finally {
            server.stop();
        }
        // With the server stopped the fetch fails, and the stored values must survive that failure
        // unchanged.
        start();
        assertEquals(fetched, stored().getAll());
    }

    @Test
    public void menuButtonsOpenTheirStoredPages() throws Exception {
        // Parallel arrays: each button pairs with the preference key that holds its URL.
        int[] buttons = {R.id.btn_get_vahan_details, R.id.btn_licence_details};
        String[] keys = {"vahan_url", "licence_url"};
        for (int i = 0; i < buttons.length; i++) {
            // With no URL stored, a click gives the Restart Your App toast.
            open(menu(), buttons[i]);
            assertEquals("Restart Your App", ShadowToast.getTextOfLatestToast());

            // The URL is stored before a new activity starts, and that activity's button loads it.
            stored().edit().putString(keys[i], PAGE + keys[i]).commit();
            Activity app = menu();
            assertEquals(PAGE + keys[i], open(app, buttons[i]));
            assertEquals("nothing", Launcher.screen(app)); // until the page has loaded
            // The help button shows as soon as a page is opened, before it has loaded.
            assertTrue(app.findViewById(R.id.fab).isShown());
        }
    }

    @Test
    public void pageStatesErrorPageAndModalTimer() throws Exception {
        Activity app = page();
        WebView web = app.findViewById(R.id.web_browser);
        View loading = app.findViewById(R.id.pb_page_loading);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The shadow WebView loads nothing, so the test calls the client's callbacks itself: the
        // web view hides behind the progress bar while loading and returns when done.
        client.onPageStarted(web, PAGE, null);
        assertTrue(web.getVisibility() == View.GONE && loading.getVisibility() == View.VISIBLE);
        client.onPageFinished(web, PAGE);
        assertTrue(web.getVisibility() == View.VISIBLE && loading.getVisibility() == View.GONE);

        WebResourceError failed = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "";
            }
        };
        for (boolean page : new boolean[] {false, true}) { // a failed image, then a failed page
            // Each proxy method returns Uri.EMPTY if it returns a Uri and page otherwise, so a
            // boolean query such as isForMainFrame answers false on the first pass and true on the
            // second.
            client.onReceivedError(web, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class},
                    (proxy, method, args) -> method.getReturnType() == Uri.class ? Uri.EMPTY : page), failed);
            assertEquals(page, shadowOf(web).getLastLoadedUrl().equals("file:///android_asset/error.html"));
        }
        // Opening the asset throws, failing the test, if error.html is not bundled.
        app.getAssets().open("error.html").close();

        // After 1.5 s of real time the page timer has loaded a URL containing
        // primefacesmessagedlg_modal.
        pass(1500);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("primefacesmessagedlg_modal"));
        // Destroying the activity must stop that timer: PAGE, loaded by hand, is still the last
        // URL 5.5 s later.
        started.get(0).destroy();
        web.loadUrl(PAGE);
        pass(5500); // past the timer's second run
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void helpButtonShowsHelp() throws Exception {
        Activity app = page();
        app.findViewById(R.id.fab).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help instanceof HelpBox && help.isShowing());
        assertEquals(app.getString(R.string.help_text), shadowOf(help).getMessage().toString());
    }

    @Test
    public void backGoesFromPageToMenuThenLeaves() throws Exception {
        Activity app = page();
        WebView web = app.findViewById(R.id.web_browser);
        // The page finishes loading first, so back is pressed with the page showing.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        app.onBackPressed();
        assertTrue(Launcher.screen(app).startsWith("menu") && !app.isFinishing());
        assertTrue(!web.isShown() && !app.findViewById(R.id.fab).isShown());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void interstitialShownByOneTimerUntilDestroyed() throws Exception {
        // With time_delay 1000, shows fall at 1.5, 2.5 and 3.5 s; the next, at 4.5 s, lies past
        // the 4 s waited, giving 3.
        stored().edit().putInt("time_delay", 1000).commit();
        page();
        // The banner is loaded before any interstitial, so its line comes first under the Ads tag.
        assertEquals("banner loaded", ShadowLog.getLogsForTag("Ads").get(0).msg);
        pass(4000); // shows at 1.5 s, 2.5 s and 3.5 s after the first page
        assertEquals(3, interstitialsShown());
        // At the 1 s interval, 1.2 s would hold another show were the timer still running after
        // destroy; the count must stay 3.
        started.get(0).destroy();
        pass(1200);
        assertEquals(3, interstitialsShown());
    }

    /**
     * Each call starts a separate activity over the same preferences and keeps its controller for
     * teardown.
     */
    private Activity start() throws Exception {
        started.add(Launcher.start());
        return started.get(started.size() - 1).get();
    }

    /**
     * 3 s of looper time takes the splash to the menu, as the splash test checks between 2.9 s and
     * 3.1 s.
     */
    private Activity menu() throws Exception {
        Activity app = start();
        idle(3000);
        return app;
    }

    /**
     * PAGE is stored before the activity starts, and the Vehicle details button then opens it,
     * leaving the page unloaded.
     */
    private Activity page() throws Exception {
        stored().edit().putString("vahan_url", PAGE).commit();
        Activity app = menu();
        open(app, R.id.btn_get_vahan_details);
        return app;
    }

    /**
     * Clicks, runs whatever the click posted to the main looper, then returns the last URL the
     * WebView was asked to load.
     */
    private static String open(Activity app, int button) {
        app.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf((WebView) app.findViewById(R.id.web_browser)).getLastLoadedUrl();
    }

    private static SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_vahan_info", Context.MODE_PRIVATE);
    }

    /**
     * Advances the paused looper's clock and runs the tasks due by then; no real time passes.
     */
    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Real time, for the app's timers.
    private static void pass(long millis) throws InterruptedException {
        // Drains the looper every 20 ms so anything the app's timers post runs while real time
        // passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * The Ads log records a show only when an ad was loaded, so this counts real shows.
     */
    private static long interstitialsShown() {
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals("interstitial shown")).count();
    }
}
