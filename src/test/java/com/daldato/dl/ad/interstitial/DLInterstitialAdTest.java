/*
 * Robolectric tests that drive DLInterstitialAd against a local ad server. Each test resets the
 * controller singleton, starts the server, and records every listener callback as a string in
 * heard. waitFor pumps the main looper until an expected string appears, and nextShowReason reads
 * the fail code of the next "show" report that the server receives. The tests cover loading with
 * the cache report, failure when offline, a show with a click and a close, a failed image, the
 * display strategy's blocks and a show with nothing loaded.
 */
package com.daldato.dl.ad.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.AdData;
import com.duapps.ad.AdError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import adserver.TestAdServer;

@RunWith(RobolectricTestRunner.class)
public class DLInterstitialAdTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private AdServer server;
    private DLInterstitialAd ad;

    @Before
    public void start() throws Exception {
        // the controller is a process singleton: start each test with a new one
        Field instance = InterstitialControler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The server starts before the ad is built, so the library's ad and stats properties
        // already point at it.
        server = TestAdServer.start();
        // Every callback becomes a short string, so a test waits for a callback by its text, and
        // for an error by its code.
        ad = new DLInterstitialAd(context);
        ad.setAdListener(new InterstitialAdListener() {
            public void onAdLoaded(DLInterstitialAd a) {
                heard.add("loaded");
            }

            public void onAdClicked(DLInterstitialAd a) {
                heard.add("clicked");
            }

            public void onError(DLInterstitialAd a, AdError error) {
                heard.add("error " + error.getErrorCode());
            }

            public void onInterstitialDisplayed(DLInterstitialAd a) {
                heard.add("displayed");
            }

            public void onInterstitialDismissed(DLInterstitialAd a) {
                heard.add("dismissed");
            }
        });
    }

    @After
    public void stop() {
        TestAdServer.stop(context, server);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds, before the assertion fails and shows what
        // was heard.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            // Runs what has been posted to the main thread, such as listener callbacks, before the
            // condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("heard " + heard, condition.getAsBoolean());
    }

    private void waitToHear(String event) throws InterruptedException {
        waitFor(() -> heard.contains(event));
    }

    /** The next "show" report's reason, skipping other events. */
    private int nextShowReason() throws Exception {
        while (true) {
            // Each wait lasts at most 20 s; a null from poll fails assertNotNull instead of
            // looping forever.
            String event = server.events.poll(20, TimeUnit.SECONDS);
            assertNotNull(event);
            JSONObject content = new JSONObject(event).getJSONObject("content");
            // Reports with other keys, such as request and cache results, are skipped until a show
            // report arrives.
            if ("show".equals(content.getString("key"))) {
                return content.getInt("fail");
            }
        }
    }

    private void setting(String key, int value) {
        // Writes to the preferences file that the display strategy reads; commit rather than
        // apply, so the value is stored before the next show.
        context.getSharedPreferences("dl_ad_settings", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    /**
     * A fresh install's first show is blocked with reason 1, so tests that need a real display
     * call this first; clearing heard keeps that error from satisfying a later wait.
     */
    private void loadAndPassNewUserShow() throws Exception {
        ad.load();
        waitToHear("loaded");
        ad.show();
        waitToHear("error " + AdError.DL_STRATEGY_ERROR.getErrorCode());
        assertEquals(1, nextShowReason());
        heard.clear();
    }

    /**
     * The second load is expected to be served from the cache. The loop polls until a cache report
     * with result OK arrives; a null poll throws on contains and fails the test.
     */
    @Test
    public void loadsThenServesFromCache() throws Exception {
        ad.load();
        waitToHear("loaded");
        assertTrue(ad.isReadyToShow());
        heard.clear();
        ad.load();
        waitToHear("loaded");
        String cache;
        do {
            cache = server.events.poll(20, TimeUnit.SECONDS);
        } while (!cache.contains("\"result\":\"OK\""));
    }

    @Test
    public void loadWithoutNetworkFails() throws Exception {
        // With no active network, the connectivity check fails and the load ends in NETWORK_ERROR
        // without any request.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ad.load();
        waitToHear("error " + AdError.NETWORK_ERROR.getErrorCode());
    }

    @Test
    public void showDisplaysClicksAndCloses() throws Exception {
        loadAndPassNewUserShow();
        ad.show();
        // Robolectric records the started intent without launching it, so the test builds the
        // interstitial activity from that intent.
        Intent intent = shadowOf(context).getNextStartedActivity();
        ActivityController<InterstitialAdActivity> controller =
                Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
        InterstitialAdActivity activity = controller.get();
        waitToHear("displayed");
        // Reason 0 is the report for a show that passed every strategy check.
        assertEquals(0, nextShowReason());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_close).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_ad).getVisibility());
        // the tall background keeps its 1:2 shape inside the padded window
        ViewGroup.LayoutParams bg = activity.findViewById(R.id.iv_is_bg).getLayoutParams();
        // The height is twice the width, within 2 px for rounding, and no taller than the screen.
        assertEquals(bg.width * 2.0, bg.height, 2.0);
        assertTrue(bg.height <= context.getResources().getDisplayMetrics().heightPixels);

        activity.findViewById(R.id.rl_parent).performClick();
        waitToHear("clicked");
        // A click sends the user to the Play app, whose package is com.android.vending.
        assertEquals("com.android.vending", shadowOf(context).getNextStartedActivity().getPackage());

        activity.findViewById(R.id.iv_close).performClick();
        assertTrue(activity.isFinishing());
        String event;
        // Polls until the close report arrives; its content carries a "clz" field.
        do {
            event = server.events.poll(20, TimeUnit.SECONDS);
        } while (!event.contains("\"clz\""));
        // The dismissed callback is only awaited after the activity has been destroyed.
        controller.destroy();
        waitToHear("dismissed");

        // back closes too
        ad.show();
        InterstitialAdActivity second = Robolectric.buildActivity(InterstitialAdActivity.class,
                shadowOf(context).getNextStartedActivity()).setup().get();
        second.onBackPressed();
        assertTrue(second.isFinishing());
    }

    @Test
    public void failedImageEndsTheShow() throws Exception {
        // This ad carries only a background image, at a server path that the test expects to fail
        // to download.
        AdData broken = new AdData(new JSONObject().put("id", 1).put("sid", 0).put("bkgImg", server.baseUrl() + "/files/none.png"));
        // The activity gets the ad directly through the ad_data extra, skipping the load and the
        // strategy checks.
        InterstitialAdActivity activity = Robolectric.buildActivity(InterstitialAdActivity.class,
                new Intent(context, InterstitialAdActivity.class).putExtra("ad_data", broken)).setup().get();
        waitToHear("error " + AdError.IMAGE_DOWNLOAD_FAIL_ERROR.getErrorCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void strategyBlocksByTotalIntervalAndSwitch() throws Exception {
        String blocked = "error " + AdError.DL_STRATEGY_ERROR.getErrorCode();
        loadAndPassNewUserShow();
        // A total cap of 1 with 1 show already counted blocks the show with reason 3.
        setting("is_show_total", 1);
        setting("is_show_num", 1);
        ad.show();
        waitToHear(blocked);
        assertEquals(3, nextShowReason());

        heard.clear();
        // A total of 0 lifts the cap; a one-hour interval after a show stamped now then blocks the
        // show with reason 2.
        setting("is_show_total", 0);
        setting("is_time_interval", 3_600_000);
        context.getSharedPreferences("dl_ad_settings", Context.MODE_PRIVATE).edit()
                .putLong("is_show_time", System.currentTimeMillis()).commit();
        ad.show();
        waitToHear(blocked);
        assertEquals(2, nextShowReason());

        heard.clear();
        // The switch then blocks the show with reason 5.
        setting("is_switch", 2); // only users whom the remote switch leaves out
        ad.show();
        waitToHear(blocked);
        assertEquals(5, nextShowReason());
        // None of the blocked shows started an activity.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void showWithNothingCachedHasNoFill() throws Exception {
        // A show before any load has nothing cached and ends in NO_FILL.
        ad.show();
        waitToHear("error " + AdError.NO_FILL.getErrorCode());
    }
}
