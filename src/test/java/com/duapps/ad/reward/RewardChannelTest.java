/*
 * Robolectric tests of the reward channels. Each test builds a loader through
 * RewardChannelFactory, drives it through load, show and release, and checks two things: the
 * numbered events its listener gets, in order, and the report events the library posts to a
 * loopback AdServer. The SDK classes used here are based on FakeVideoAd, whose test hooks choose a
 * failing load or a click. Their callbacks are posted to the main looper, so the tests advance
 * Robolectric's main looper to let them run. start resets the AdMob manager's static fields and
 * DLAdInit's flag, starts the server and calls DuVideoAdSDK.init with placements for sids 1 and 2;
 * stop shuts the server down.
 */
package com.duapps.ad.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.daldato.dl.ad.states.DLAdInit;
import com.daldato.dl.ad.video.DuVideoView;
import com.daldato.dl.ad.video.VideoState;
import com.daldato.dl.utils.DownloadHelper;
import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.DuVideoAdSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import adserver.TestAdServer;
import adsdk.FakeVideoAd;

@RunWith(RobolectricTestRunner.class)
public class RewardChannelTest {
    /**
     * Set in start: the activity whose decor view the download test searches for the player, and
     * its application context, which every Recorded loader is built with.
     */
    private Activity activity;
    private Context context;
    /**
     * A new loopback server for each test; nextReport drains its events queue, so a report skipped
     * by one call is gone for the next.
     */
    private AdServer server;

    /**
     * Writes a private static field by reflection; a renamed or missing field throws
     * NoSuchFieldException and fails the setup of every test.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void start() throws Exception {
        // AdMob's manager and the video cache are process-wide: start each test anew
        AdmobRewardManager.rewardedVideoAd = null;
        setStatic(AdmobRewardManager.class, "playingSid", 0);
        setStatic(AdmobRewardManager.class, "listeners", new SparseArray<>());
        setStatic(AdmobRewardManager.class, "listenerIndex", 0);
        // listenerList is emptied in place rather than replaced, so anything already holding that
        // list object sees it empty.
        Field list = AdmobRewardManager.class.getDeclaredField("listenerList");
        list.setAccessible(true);
        ((List<?>) list.get(null)).clear();
        setStatic(DLAdInit.class, "initialized", false);
        server = TestAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = activity.getApplicationContext();
        // Only sids 1 and 2 get placements; sid 3 is left without one for the AdMob test that
        // expects no load, and sid 4 is used only with the download channel.
        Map<Integer, String> placements = new HashMap<>();
        placements.put(1, "placement-1");
        placements.put(2, "placement-2");
        DuVideoAdSDK.init(activity, placements);
    }

    @After
    public void stop() {
        TestAdServer.stop(context, server);
    }

    /** A loader of the channel for the sid, with its events recorded as "n" or "n data". */
    private static class Recorded {
        final AbstractRewardLoader<RewardChannel> loader;
        /**
         * Copy-on-write because the listener may append while the test thread calls contains and
         * toString in waitFor and the assertions.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Volatile for the same cross-thread reads; each holds the data of the latest event of its
         * number, so after "[4, 3]" both error and channel are set.
         */
        volatile RewardChannel channel;
        volatile AdResult result;
        volatile AdError error;

        Recorded(Context context, int sid, String name) {
            loader = RewardChannelFactory.createChannel(sid, name, context);
            // As the tests use them, 3 carries the ready RewardChannel, 2 the AdResult after a
            // show, and 4 an AdError; 1 comes between showReport and 2, and its data is not kept.
            loader.setEventListener((event, data) -> {
                events.add(String.valueOf(event));
                if (event == 3) {
                    channel = (RewardChannel) data;
                } else if (event == 2) {
                    result = (AdResult) data;
                } else if (event == 4) {
                    error = (AdError) data;
                }
            });
        }
    }

    /**
     * Up to 400 rounds, each advancing the main looper 25 ms so posted and delayed callbacks run,
     * then sleeping 25 ms of real time so other threads progress. That gives about 10 s of each
     * before the final assertTrue fails. It returns as soon as the condition holds, so later
     * events may still be pending.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); // delayed retries come due
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Takes report events in arrival order, dropping any whose content.key differs, until one
     * matches. Each poll waits at most 20 s, and a null poll fails with "no <key>". Because
     * skipped and matched events are consumed, repeated calls with one key walk forward, as in the
     * st 0, 1, 2 checks of sdkChannelsLoadShowAndRetry.
     */
    private JSONObject nextReport(String key) throws Exception {
        while (true) {
            String event = server.events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + key, event);
            JSONObject content = new JSONObject(event).getJSONObject("content");
            if (key.equals(content.getString("key"))) {
                return content;
            }
        }
    }

    /**
     * Waits for the first ready event; an earlier failure does not end the wait, so a failed first
     * try shows as "[4, 3]".
     */
    private Recorded loaded(int sid, String name) throws Exception {
        Recorded r = new Recorded(context, sid, name);
        r.loader.load(context, new LoadParams());
        r.loader.scheduleLoad(0);
        waitFor(() -> r.events.contains("3"));
        return r;
    }

    /**
     * Beyond the name-to-class table, an unknown name gives null and a report with key
     * "unsupport", and filterSupportedChannels drops unknown names while keeping order and
     * duplicates.
     */
    @Test
    public void factoryBuildsKnownChannelsOnly() throws Exception {
        String[] names = {"download", "facebook", "admobv", "unity", "vungle", "intowow", "ironsource", "applovinvideo"};
        Class<?>[] loaders = {DownloadRewardLoader.class, FacebookRewardLoader.class, AdmobRewardLoader.class,
                UnityRewardLoader.class, VungleRewardLoader.class, IntowowRewardLoader.class,
                IronSourceRewardLoader.class, ApplovinRewardLoader.class};
        for (int i = 0; i < names.length; i++) {
            assertEquals(loaders[i], RewardChannelFactory.createChannel(1, names[i], context).getClass());
        }
        assertNull(RewardChannelFactory.createChannel(1, "nope", context));
        nextReport("unsupport");
        assertEquals(Arrays.asList("unity", "admobv", "unity"),
                RewardChannelFactory.filterSupportedChannels(Arrays.asList("unity", "foo", "admobv", "unity")));
    }

    @Test
    public void channelWithoutItsSdkIsNullWithWarning() throws Exception {
        // the factory's package loaded anew where the Facebook SDK's classes can't be found
        ClassLoader parent = getClass().getClassLoader();
        // Child-first for the reward package: those classes are defined again from the parent's
        // bytes, so the factory copy resolves its own references through this loader and every
        // com.facebook lookup fails; other names go to the parent.
        ClassLoader withoutFacebook = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.facebook.")) {
                    throw new ClassNotFoundException(name);
                }
                if (!name.startsWith("com.duapps.ad.reward.")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    // findLoadedClass keeps a class from being defined twice, which defineClass
                    // would reject with a LinkageError.
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        try (java.io.InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                            byte[] bytes = in.readAllBytes();
                            loaded = defineClass(name, bytes, 0, bytes.length);
                        } catch (java.io.IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return loaded;
                }
            }
        };
        // Called by reflection because this copy of RewardChannelFactory is a different class from
        // the one the test compiled against.
        Object loader = withoutFacebook.loadClass(RewardChannelFactory.class.getName())
                .getMethod("createChannel", int.class, String.class, Context.class).invoke(null, 1, "facebook", context);
        assertNull(loader);
        assertEquals("Facebook rewarded video ad class not found",
                org.robolectric.shadows.ShadowLog.getLogsForTag("AD_CHANNEL_ERROR").get(0).msg);
    }

    /**
     * The load gives "3" and an amve report with co 200, and showReport reports st 0. The click
     * and the one-second play then give 1 and 2, with rewarded and clicked set, and the click
     * reaches AdConfig.clickListener as "1 admobv". Finally, 600 ms more looper time brings a
     * fresh "3".
     */
    @Test
    public void admobLoadsShowsAndReloads() throws Exception {
        List<String> clicks = new ArrayList<>();
        AdConfig.clickListener = (sid, channel) -> clicks.add(sid + " " + channel);
        Recorded r = loaded(1, "admobv");
        assertEquals(200, nextReport("amve").getInt("co"));
        assertTrue(r.channel instanceof AdmobRewardChannel && r.channel.isReady());

        r.channel.showReport(activity, 1);
        assertEquals(0, nextReport("admobv").getInt("st"));
        // Runs the posted opened callback before the click is posted behind it.
        shadowOf(Looper.getMainLooper()).idle();
        FakeVideoAd.clickShown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("[3, 1, 2]", r.events.toString());
        assertTrue(r.result.rewarded && r.result.clicked);
        nextReport("admobv_click");
        assertEquals(Arrays.asList("1 admobv"), clicks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("[3, 1, 2, 3]", r.events.toString()); // the next ad after the close
        AdConfig.clickListener = null;
    }

    @Test
    public void admobFailureRetriesAndMissingPlacementLoadsNothing() throws Exception {
        // Sid 3 has no placement in start, so two seconds of looper time bring no event at all.
        Recorded none = new Recorded(context, 3, "admobv");
        none.loader.load(context, new LoadParams());
        none.loader.scheduleLoad(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(none.events.isEmpty());

        // The next FakeVideoAd load fails with code 3 and the code is then cleared, so the retry
        // succeeds: error first, then ready, with an amve report of co 3 and tsi -1.
        FakeVideoAd.failNextLoad(3);
        Recorded r = loaded(1, "admobv");
        assertEquals("[4, 3]", r.events.toString());
        assertEquals(3, r.error.getErrorCode());
        JSONObject pull = nextReport("amve");
        assertEquals(3, pull.getInt("co"));
        assertEquals(-1, pull.getInt("tsi"));
    }

    @Test
    public void twoSidsShareAdmob() throws Exception {
        // Both sids go through the one AdMob manager whose statics start resets; the show for sid
        // 2 must reach only sid 2's recorder, leaving sid 1 at "[3]".
        Recorded one = new Recorded(context, 1, "admobv");
        Recorded two = new Recorded(context, 2, "admobv");
        for (Recorded r : new Recorded[]{one, two}) {
            r.loader.load(context, new LoadParams());
            r.loader.scheduleLoad(0);
        }
        waitFor(() -> one.events.contains("3") && two.events.contains("3"));
        assertEquals("[3]", one.events.toString());
        two.channel.showReport(activity, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("[3]", one.events.toString());
        assertEquals("[3, 1, 2]", two.events.toString());
    }

    @Test
    public void sdkChannelsLoadShowAndRetry() throws Exception {
        String[] names = {"facebook", "unity", "vungle", "intowow", "ironsource", "applovinvideo"};
        for (String name : names) {
            // Each channel's first load fails with code 7 and the retry loads; the show then gives
            // three reports under the channel's own name with st 0, 1 and 2 in that order.
            FakeVideoAd.failNextLoad(7);
            Recorded r = loaded(1, name);
            assertEquals(name, "[4, 3]", r.events.toString());
            assertEquals(name, r.channel.getName());
            assertTrue(r.channel.isReady());
            r.channel.showReport(activity, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(name, "[4, 3, 1, 2]", r.events.toString());
            assertTrue(r.result.rewarded);
            assertEquals(0, nextReport(name).getInt("st"));
            assertEquals(1, nextReport(name).getInt("st"));
            assertEquals(2, nextReport(name).getInt("st"));
            r.loader.release();
        }
    }

    @Test
    public void downloadChannelPlaysTheSidsVideo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the download loader answers NETWORK_ERROR; the saved NetworkInfo
        // is put back before the second loader.
        shadowOf(cm).setActiveNetworkInfo(null);
        Recorded offline = new Recorded(context, 4, "download");
        offline.loader.load(context, new LoadParams());
        waitFor(() -> offline.events.contains("4"));
        assertEquals(AdError.NETWORK_ERROR.getErrorCode(), offline.error.getErrorCode());
        offline.loader.release();
        shadowOf(cm).setActiveNetworkInfo(network);

        Recorded r = new Recorded(context, 4, "download");
        r.loader.load(context, new LoadParams());
        waitFor(() -> r.events.contains("3"));
        DownloadHelper helper = DownloadHelper.getInstance();
        // The played file is looked up in DownloadHelper's cache by the key of the video's URL on
        // this server.
        File video = helper.getCachedFile(helper.getCacheKey(server.baseUrl() + "/files/racer.mp4"));
        // Registers a 3000 ms media with no preparation delay for that file, which Robolectric's
        // ShadowMediaPlayer needs before it will play that data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(video)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        r.channel.showReport(activity, 4);
        shadowOf(Looper.getMainLooper()).idle();
        DuVideoView player = find((ViewGroup) activity.getWindow().getDecorView());
        // Robolectric draws nothing, so the test hands the player a surface and calls the
        // availability callback itself; only then is the state STARTED.
        SurfaceTexture texture = new SurfaceTexture(false);
        player.setSurfaceTexture(texture);
        player.onSurfaceTextureAvailable(texture, 320, 240);
        assertEquals(VideoState.STARTED, player.getState());
        assertEquals("[3, 1]", r.events.toString());
        // 2500 ms of looper time, plus waitFor's further idling, carry playback past its 3000 ms
        // end, after which the result arrives and the player leaves the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        waitFor(() -> r.events.contains("2"));
        assertTrue(r.result.rewarded);
        assertNull(find((ViewGroup) activity.getWindow().getDecorView()));
    }

    /**
     * Depth-first search for the first DuVideoView under group; null when there is none.
     */
    private static DuVideoView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof DuVideoView) {
                return (DuVideoView) child;
            }
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
                return find((ViewGroup) child);
            }
        }
        return null;
    }
}
