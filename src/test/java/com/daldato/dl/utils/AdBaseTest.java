/*
 * Robolectric tests that drive DLRequestHelper, DLReportHelper and DLClickHandler against a local
 * ad server, which TestAdServer starts before each test and stops after it. A request is watched
 * through Callback, which records its callback names in order and opens a latch on the first fail
 * or success. Reports are watched through nextEvent, which takes events from the server's events
 * queue and reads each one's "content" object. A test reads reports in the order it triggers them,
 * and the skip list lets it prove that a report was not sent before a later one arrived.
 */
package com.daldato.dl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.ad.base.AdModel;
import com.duapps.ad.base.RequestCallback;
import com.duapps.ad.stats.AdStatusData;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;
import adserver.TestAdServer;

@RunWith(RobolectricTestRunner.class)
public class AdBaseTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AdServer server;

    @Before
    public void start() throws Exception {
        // Each test gets a fresh server, so events left over from one test cannot reach the next.
        server = TestAdServer.start();
    }

    @After
    public void stop() {
        TestAdServer.stop(context, server);
    }

    /** Records a request's callbacks in order. */
    static class Callback implements RequestCallback<AdModel> {
        final List<String> calls = new ArrayList<>();
        /**
         * The count is one and onStart never counts down, so await returns at the first fail or
         * success.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Only onSuccess sets this, so it stays null after a failure.
         */
        AdModel model;

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onFail(int errorCode, String errorMsg) {
            calls.add("fail " + errorCode);
            done.countDown();
        }

        @Override
        public void onSuccess(int code, AdModel data) {
            calls.add("success " + code);
            model = data;
            done.countDown();
        }

        Callback await() throws InterruptedException {
            // A request that never ends fails the test after 20 seconds instead of hanging it;
            // returning this allows chained calls such as offline.await().calls.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    /** The next report event of the key, skipping others; fails on a key in skipped. */
    private JSONObject nextEvent(String key, String... notExpected) throws Exception {
        while (true) {
            // poll gives null after 20 seconds with no event, and assertNotNull turns that into a
            // failure that names the missing key.
            String event = server.events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + key + " event", event);
            JSONObject content = new JSONObject(event).getJSONObject("content");
            // The skip list is checked before the match, and events that are neither matched nor
            // skipped are consumed here, so a later call cannot see them.
            for (String bad : notExpected) {
                assertTrue("unexpected " + bad, !bad.equals(content.getString("key")));
            }
            if (key.equals(content.getString("key"))) {
                return content;
            }
        }
    }

    @Test
    public void loadNetAdGivesTheServedAds() throws Exception {
        Callback cb = new Callback();
        DLRequestHelper.loadNetAd(context, 7, cb);
        cb.await();
        // The expected string is the order of the recorded calls: onStart first, then onSuccess
        // with code 200.
        assertEquals("[start, success 200]", cb.calls.toString());
        List<AdData> ads = cb.model.getAdList();
        assertEquals(3, ads.size());
        // The ad's sId equals the 7 passed to loadNetAd.
        assertEquals(7, ads.get(0).getsId());
        assertTrue(ads.get(0).isVideo());
        assertTrue(!ads.get(1).isVideo());
        // The background image URL points at the local test server, not at an outside host.
        assertTrue(ads.get(1).getBkgImg().startsWith(server.baseUrl()));
        // the request's outcome is reported with the logId of the page
        assertEquals(ads.get(0).getLogId(), nextEvent("srv").getString("logid"));
    }

    @Test
    public void loadNetAdFailsWithoutNetwork() throws Exception {
        // With no active network the helper fails with code 1000 after onStart, and makes no
        // server call that the test waits for.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Callback offline = new Callback();
        DLRequestHelper.loadNetAd(context, 7, offline);
        assertEquals("[start, fail 1000]", offline.await().calls.toString());
    }

    @Test
    public void replyWithoutDatasFails() throws Exception {
        // Port 0 lets the system pick a free port. The reply has a responseHeader with status 200
        // but no list of ads, and the expected result is fail 2000.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", ex -> {
            byte[] body = "{\"responseHeader\":{\"status\":200}}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bare.start();
        // The request helper takes its endpoint from this property, which points it at the bare
        // server instead of the test ad server.
        System.setProperty("dl.ad.url", "http://127.0.0.1:" + bare.getAddress().getPort() + "/?");
        try {
            Callback cb = new Callback();
            DLRequestHelper.loadNetAd(context, 7, cb);
            assertEquals("[start, fail 2000]", cb.await().calls.toString());
        } finally {
            bare.stop(0);
        }
    }

    /**
     * The test ad has id 5, sid 9 and logId L1; the show report checked below must carry these as
     * ids[0], sid and logid.
     */
    private AdData ad(String url) throws Exception {
        return new AdData(new JSONObject().put("id", 5).put("pkg", "com.example.app").put("sid", 9)
                .put("sType", "native").put("logId", "L1").put("url", url));
    }

    @Test
    public void reportsReachStatsServerAtTheirLevel() throws Exception {
        AdData data = ad("https://notes.example/get");
        // Click reports and the click handler take the AdStatusData built from the ad's entity,
        // not the AdData itself.
        AdStatusData st = new AdStatusData(data.adEntity);
        DLReportHelper.reportShow(context, data, 3);
        JSONObject show = nextEvent("show");
        assertEquals(9, show.getInt("sid"));
        // The show report's fail field carries the third argument of reportShow, here 3.
        assertEquals(3, show.getInt("fail"));
        assertEquals(5, show.getJSONArray("ids").getLong(0));
        assertEquals("L1", show.getString("logid"));
        DLReportHelper.reportInvokeShow(context, data);
        nextEvent("invoke_show");
        DLReportHelper.reportClick(context, st);
        assertEquals("com.example.app", nextEvent("tctc").getString("adpkg"));
        DLReportHelper.reportClick2Browser(context, st);
        nextEvent("tctb");
        DLReportHelper.reportClick2Play(context, st);
        assertTrue(nextEvent("tctp").has("directgp"));
        DLReportHelper.reportClick2Toast(context, st);
        nextEvent("tct");
        DLReportHelper.reportClose(context, data);
        nextEvent("clz");
        DLReportHelper.reportIsInstalled(context, data);
        nextEvent("is_installed");

        // level 1 keeps show and click reports but skips close and installed ones
        context.getSharedPreferences("du_ad_settings", Context.MODE_PRIVATE).edit().putInt("report_level", 1).commit();
        DLReportHelper.reportClose(context, data);
        DLReportHelper.reportIsInstalled(context, data);
        DLReportHelper.reportClick(context, st);
        // If the close or installed report were sent at level 1, it would reach the queue before
        // the click report and fail this call.
        nextEvent("tctc", "clz", "is_installed");
        // level 0 skips them all
        context.getSharedPreferences("du_ad_settings", Context.MODE_PRIVATE).edit().putInt("report_level", 0).commit();
        DLReportHelper.reportShow(context, data, 0);
        context.getSharedPreferences("du_ad_settings", Context.MODE_PRIVATE).edit().putInt("report_level", 2).commit();
        DLReportHelper.reportClose(context, data);
        // The show sent at level 0 would arrive before this close report, so finding clz with no
        // show first proves the show was skipped.
        nextEvent("clz", "show");
    }

    @Test
    public void playLinkOpensGooglePlay() throws Exception {
        // The link carries a referrer parameter besides the package id.
        AdStatusData st = new AdStatusData(ad("https://play.google.com/store/apps/details?id=com.example.app&referrer=x").adEntity);
        new DLClickHandler(context).handleClick(st, false);
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals("com.android.vending", opened.getPackage());
        // The market URI keeps only the id, so the referrer is dropped from the opened intent.
        assertEquals(Uri.parse("market://details?id=com.example.app"), opened.getData());
        assertEquals(true, nextEvent("tctp").getBoolean("directgp"));
    }

    @Test
    public void webLinkOpensPreferredBrowser() throws Exception {
        String url = "https://notes.example/get";
        // Both browsers resolve the same VIEW intent. Chrome is added second, so choosing it shows
        // a preference, not a pick of the first match.
        for (String pkg : new String[]{"org.other.browser", "com.android.chrome"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Main";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
        }
        new DLClickHandler(context).handleClick(new AdStatusData(ad(url).adEntity), false);
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals("com.android.chrome", opened.getPackage());
        assertEquals(Uri.parse(url), opened.getData());
        nextEvent("tctb");
    }

    @Test
    public void nothingToOpenShowsToast() throws Exception {
        // No activity is registered for this URL, so the handler can open neither a browser nor
        // Play and shows the toast instead.
        new DLClickHandler(context).handleClick(new AdStatusData(ad("https://notes.example/get").adEntity), false);
        assertEquals(context.getString(R.string.duapps_ad_no_browser_play), ShadowToast.getTextOfLatestToast());
        // The toast click report must come without a browser click report before it.
        nextEvent("tct", "tctb");
    }
}
