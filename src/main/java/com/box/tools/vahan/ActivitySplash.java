/*
 * Shows a splash screen for three seconds, then a two-button menu; each button opens a configured
 * web page in an embedded WebView, while banner and timed interstitial ads run. Settings (an id,
 * the interstitial period, whether the licence button shows, and the two page addresses) are read
 * from private SharedPreferences at start. process_feedback refreshes them in the background by
 * posting the id to a server, and a successful reply is saved and copied into the fields.
 * current_screen records the visible view (1 splash, 2 menu, 3 web page), and onBackPressed uses
 * it to step from the page back to the menu. The first show_home call starts interstitial loading,
 * the first loaded ad starts a repeating show timer, and each show_home restarts a timer that
 * hides a modal element on the page; onDestroy cancels both timers.
 */
package com.box.tools.vahan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ActivitySplash extends AppCompatActivity implements View.OnClickListener {

    private WebView mBrowser;
    private AdView ads_banner;
    private InterstitialAd ads_inter;

    private ImageButton btn_vahan_details,
            btn_licence_details;

    private LinearLayout ll_menu;
    private RelativeLayout ll_splash;

    private ContentLoadingProgressBar mLoader;
    private FloatingActionButton fab;
    private ContentLoadingProgressBar pb_page_loading;

    private SharedPreferences mSession;
    /**
     * Set by the first show_home so the interstitial is requested from there only once; later
     * loads come from the ad timer task.
     */
    private boolean adStarted = false;
    /**
     * 1 splash, 2 menu, 3 web page; show_menu and show_home set it and onBackPressed reads it.
     */
    private int current_screen = 1;
    /**
     * time_delay is the interstitial repeat period in milliseconds, 25000 when nothing is stored;
     * show_licence 1 shows the licence button and any other value hides it.
     */
    private int time_delay, show_licence;
    private AdRequest request;
    /**
     * Both timers run their tasks on background threads, so each task posts its UI work through
     * runOnUiThread.
     */
    private Timer ad_timer, modal_timer;

    /**
     * Empty strings mean nothing is stored yet; onClick treats an empty page address as missing.
     */
    private String UNIQUE_ID = "";
    private String vahan_url = "";
    private String licence_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Values come from an earlier successful server reply; on first launch the defaults apply
        // until process_feedback finishes.
        mSession = getSharedPreferences("app_vahan_info", Context.MODE_PRIVATE);
        UNIQUE_ID    = mSession.getString("unique_id", "");
        time_delay   = mSession.getInt("time_delay", 25000);
        show_licence = mSession.getInt("show_licence", 1);
        vahan_url    = mSession.getString("vahan_url", "");
        licence_url  = mSession.getString("licence_url", "");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        pb_page_loading = findViewById(R.id.pb_page_loading);

        btn_vahan_details   = findViewById(R.id.btn_get_vahan_details);
        btn_licence_details = findViewById(R.id.btn_licence_details);

        ll_menu   = findViewById(R.id.ll_menus);
        ll_splash = findViewById(R.id.content_activity_splash);

        mLoader  = findViewById(R.id.address_looking_up);
        mBrowser = findViewById(R.id.web_browser);

        ads_banner = findViewById(R.id.adView);
        ads_inter  = new InterstitialAd(this);

        // One request is reused for the banner and every interstitial load; the two listed devices
        // receive test ads.
        request = new AdRequest.Builder()
                .addTestDevice("A621793B2789C0C35E3FC7D551005385")
                .addTestDevice("F6F7438E53B153AA385A6CB52AFA5706")
                .build();

        ads_inter.setAdUnitId(getString(R.string.inter_ad_unit_id));
        // The listener is attached before any interstitial load so that onAdLoaded can start the
        // show timer.
        ads_inter.setAdListener(listener_ads);

        // Decided once here from the stored value, so a show_licence change from the server takes
        // effect only on a later onCreate.
        if (show_licence == 1) {
            btn_licence_details.setVisibility(View.VISIBLE);
        } else {
            btn_licence_details.setVisibility(View.GONE);
        }

        ads_banner.loadAd(request);

        mBrowser.getSettings().setJavaScriptEnabled(true);
        mBrowser.getSettings().setDomStorageEnabled(true);
        // Returning true consumes long presses, so the WebView's default long-press handling such
        // as text selection does not run.
        mBrowser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // The server reply is handled in onPostExecute on the UI thread, where it updates the
        // stored values and fields.
        new process_feedback().execute();

        Animation animation = new AlphaAnimation(1.0f, 0.0f); //to change visibility from visible to invisible
        animation.setDuration(500); //half-second duration for each animation cycle
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE); //repeating indefinitely
        animation.setRepeatMode(Animation.REVERSE); //animation will start from end point once ended.
        fab.startAnimation(animation); //to start animation

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HelpBox(ActivitySplash.this).show();
            }
        });

        mBrowser.setLongClickable(false);
        // mClient swaps the WebView and the progress bar during loads and replaces failed
        // main-frame loads with a bundled error page.
        mBrowser.setWebViewClient(new mClient());

        // The Handler is created on the main thread, so show_menu runs there 3000 ms after
        // onCreate.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show_menu();
            }
        }, 3000);
    }

    /**
     * Click listeners are attached only here, so the buttons do nothing during the three-second
     * splash.
     */
    public void show_menu() {
        current_screen = 2;
        ll_splash.setVisibility(View.GONE);
        ll_menu.setVisibility(View.VISIBLE);
        btn_vahan_details.setOnClickListener(this);
        btn_licence_details.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_vahan_details:
                // The load starts before show_home hides the WebView; mClient then shows it again
                // when the page finishes. With an empty address only the toast appears, but
                // show_home still runs and switches to screen 3.
                if (!vahan_url.equalsIgnoreCase("")) {
                    mBrowser.loadUrl(vahan_url);
                } else {
                    Toast.makeText(this, "Restart Your App", Toast.LENGTH_SHORT).show();
                }
                show_home();
                break;
            case R.id.btn_licence_details:
                if (!licence_url.equalsIgnoreCase("")) {
                    mBrowser.loadUrl(licence_url);
                } else {
                    Toast.makeText(this, "Restart Your App", Toast.LENGTH_SHORT).show();
                }
                show_home();
                break;
            default:
                break;
        }
    }

    AdListener listener_ads = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // The timer is scheduled on the first load only; each show loads the next ad.
            if (ads_inter.isLoaded() && ad_timer == null) {
                // First show after 1500 ms, then every time_delay ms using the value at scheduling
                // time; with the default 25000 that is 1.5 s, 26.5 s, 51.5 s and so on. Each show
                // is followed by loadAd so the next tick has a fresh ad.
                ad_timer = new Timer();
                ad_timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ads_inter.show();
                                ads_inter.loadAd(request);
                            }
                        });
                    }
                }, 1500, time_delay);
            }
        }
    };

    /**
     * From the page, back returns to the menu instead of leaving; from the menu or splash the
     * default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (current_screen == 3) {
            ll_menu.setVisibility(View.VISIBLE);
            mBrowser.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            current_screen = 2;
        } else if (current_screen == 2 || current_screen == 1) {
            super.onBackPressed();
        }
    }

    /**
     * Hides the WebView at first; it becomes visible when mClient sees the page finish loading.
     */
    public void show_home() {
        current_screen = 3;
        ll_menu.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
        mBrowser.setVisibility(View.GONE);
        if (!adStarted) {
            ads_inter.loadAd(request);
            adStarted = true;
        }

        // periodically hide the site's modal message dialog
        if (modal_timer != null) {
            modal_timer.cancel();
        }
        // Cancelling the earlier timer keeps only one hider running across repeated visits; the
        // new one first runs after 1000 ms, then every 5000 ms.
        modal_timer = new Timer();
        modal_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs in whatever page is loaded, including the bundled error page,
                        // setting display none on the element with id primefacesmessagedlg_modal.
                        mBrowser.loadUrl("javascript:(function() { " +
                                "document.getElementById('primefacesmessagedlg_modal').style.display='none';" +
                                "})()");
                    }
                });
            }
        }, 1000, 5000);
    }

    private class mClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // While any main page loads, the WebView stays hidden behind the progress bar.
            mBrowser.setVisibility(View.GONE);
            pb_page_loading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures swap in the error page; failed images or scripts leave the
            // page as it is. Loading error.html starts a new load, so onPageStarted and
            // onPageFinished run again for it.
            if (request.isForMainFrame()) {
                view.loadUrl("file:///android_asset/error.html");
                pb_page_loading.setVisibility(View.GONE);
                mBrowser.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mBrowser.setVisibility(View.VISIBLE);
            pb_page_loading.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the stored unique_id to the server and returns its JSON reply, or null when the
     * request throws IOException.
     */
    public class process_feedback extends AsyncTask<Void, Void, JSONObject> {

        Uri.Builder queryBuilder = new Uri.Builder();
        Https http = new Https(ActivitySplash.this);
        String params;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread before the background work; on first launch UNIQUE_ID is
            // empty, giving a query of unique_id with no value.
            queryBuilder.appendQueryParameter("unique_id", UNIQUE_ID);
            params = queryBuilder.build().getEncodedQuery();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject fromServer = null;
            try {
                fromServer = http.POST("https://app-backend.example/master/control/vahaninfo.php", this.params);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return fromServer;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // A null reply leaves the stored settings and fields unchanged.
            if (json != null) {
                try {

                    int success = json.getInt("success");

                    // Any other success value is ignored. A missing key or wrong type throws and
                    // is caught below; because each key is committed separately, keys saved before
                    // the failing one stay saved.
                    if (success == 1) {

                        // SAVE
                        mSession.edit().putString("unique_id", json.getString("unique_id")).commit();
                        mSession.edit().putInt("time_delay", json.getInt("time_delay")).commit();
                        mSession.edit().putInt("show_licence", json.getInt("show_licence")).commit();
                        mSession.edit().putString("vahan_url", json.getString("vahan_url")).commit();
                        mSession.edit().putString("licence_url", json.getString("licence_url")).commit();


                        // GET TO INSTANCE VARIABLES
                        time_delay   = json.getInt("time_delay");
                        // Fields are reread from preferences after saving; an ad timer already
                        // scheduled keeps its old period.
                        UNIQUE_ID    = mSession.getString("unique_id", "");
                        time_delay   = mSession.getInt("time_delay", 25000);
                        show_licence = mSession.getInt("show_licence", 1);
                        vahan_url    = mSession.getString("vahan_url", "");
                        licence_url  = mSession.getString("licence_url", "");

                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the period from preferences; it only affects an ad timer scheduled after this
        // point.
        time_delay   = mSession.getInt("time_delay", 25000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops both timers from posting work to the destroyed activity.
        if (ad_timer != null) {
            ad_timer.cancel();
        }
        if (modal_timer != null) {
            modal_timer.cancel();
        }
    }
}
