/*
 * Robolectric tests for the video ad, its player view and its popup wrapper, run against a local
 * ad server. Setup clears the video controller singleton and DLAdInit's flag, starts the server,
 * places an empty FrameLayout in a host activity and waits until the asynchronous init reports
 * done. Listener callbacks are recorded as strings in heard and awaited with waitFor, which pumps
 * the main looper. Show outcomes are read from the "fail" field of the server's show reports.
 * Video files come from the download cache, and ShadowMediaPlayer is given each file's media info,
 * so that DuVideoView can move through its states under test.
 */
package com.daldato.dl.ad.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.states.DLAdInit;
import com.daldato.dl.utils.DownloadHelper;
import com.duapps.ad.AdError;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import adserver.TestAdServer;

@RunWith(RobolectricTestRunner.class)
public class DLVideoAdTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private AdServer server;
    private ActivityController<Activity> host;
    private Activity activity;
    private FrameLayout container;

    /**
     * Writes a private static field through reflection; tests use it to clear process-wide state
     * between runs.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void start() throws Exception {
        // controller and init are process-wide: start each test anew
        setStatic(VideoAdControler.class, "instance", null);
        // With the flag cleared, DLAdInit.init below runs its setup again instead of returning
        // early.
        setStatic(DLAdInit.class, "initialized", false);
        server = TestAdServer.start();
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        container = new FrameLayout(activity);
        // A different id from frame_container, which the ad layout uses inside this container;
        // with the same id, findViewById would return the container itself.
        container.setId(R.id.frame_container + 1000);
        activity.setContentView(container);
        // Init runs asynchronously. The private flag is read through reflection, and setup waits
        // for it to turn true before any test starts.
        DLAdInit.init(activity);
        Field initialized = DLAdInit.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        waitFor(() -> {
            try {
                return initialized.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @After
    public void stop() {
        TestAdServer.stop(context, server);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds, running what was posted to the main
        // thread between checks.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("heard " + heard, condition.getAsBoolean());
    }

    private VideoAdListener recorder() {
        return new VideoAdListener() {
            public void onAdLoaded(DLVideoAd ad) {
                heard.add("loaded");
            }

            public void onAdClicked(DLVideoAd ad) {
                heard.add("clicked");
            }

            public void onError(DLVideoAd ad, AdError error) {
                heard.add("error " + error.getErrorCode());
            }
        };
    }

    /**
     * Loads an ad and waits for the loaded callback, then clears heard so that later waits only
     * match new events.
     */
    private DLVideoAd loadedAd() throws Exception {
        DLVideoAd ad = new DLVideoAd(activity);
        ad.setAdListener(recorder());
        ad.loadAd();
        waitFor(() -> heard.contains("loaded"));
        heard.clear();
        return ad;
    }

    /**
     * Uses the download helper's cache key for the server URL; the returned file exists only once
     * that video has been downloaded.
     */
    private File cached(String name) {
        DownloadHelper helper = DownloadHelper.getInstance();
        return helper.getCachedFile(helper.getCacheKey(server.baseUrl() + "/files/" + name));
    }

    /** Gives the player the media info of a file and, as the renderer would, a surface. */
    private static void playable(Context context, File file) {
        // MediaInfo(5000, 0) gives the file a 5000 ms duration and no preparation delay; without
        // this entry the shadow player has nothing to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /**
     * Sets a texture on the view and calls the availability callback itself, because the test
     * never draws the view.
     */
    private static void giveSurface(DuVideoView video) {
        SurfaceTexture texture = new SurfaceTexture(false);
        video.setSurfaceTexture(texture);
        video.onSurfaceTextureAvailable(texture, 320, 240);
    }

    private void setting(String key, int value) {
        context.getSharedPreferences("dl_ad_settings", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    private int nextShowReason() throws Exception {
        while (true) {
            String event = server.events.poll(20, TimeUnit.SECONDS);
            assertNotNull(event);
            JSONObject content = new JSONObject(event).getJSONObject("content");
            if ("show".equals(content.getString("key"))) {
                return content.getInt("fail");
            }
        }
    }

    /**
     * The first load downloads only the first ad's video, racer.mp4; puzzle.mp4 is not fetched
     * yet.
     */
    @Test
    public void loadDownloadsTheFirstVideo() throws Exception {
        DLVideoAd ad = loadedAd();
        assertTrue(cached("racer.mp4").length() > 0);
        assertFalse(cached("puzzle.mp4").exists());
        assertTrue(ad.isReadyToShow());
    }

    /**
     * When racer's package is already installed, that ad is dropped: its video is never cached,
     * and an is_installed report names the package.
     */
    @Test
    public void installedAdIsDroppedAndImageAdLoadsAtOnce() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.racer";
        shadowOf(context.getPackageManager()).installPackage(installed);
        loadedAd();
        assertFalse(cached("racer.mp4").exists());
        String event;
        do {
            // Polls until the report that contains is_installed arrives; a null poll throws and
            // fails the test.
            event = server.events.poll(20, TimeUnit.SECONDS);
        } while (!event.contains("is_installed"));
        assertTrue(event.contains("com.example.racer"));
    }

    @Test
    public void loadFailsWithoutNetworkOrVideo() throws Exception {
        DLVideoAd ad = new DLVideoAd(activity);
        ad.setAdListener(recorder());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The original network info is saved first, so the second half can restore connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        ad.loadAd();
        waitFor(() -> heard.contains("error " + AdError.NETWORK_ERROR.getErrorCode()));

        shadowOf(cm).setActiveNetworkInfo(network);
        // A separate server on a free port. Its /ad path returns one ad whose video URL is on the
        // same server, and every other path answers 404, so the load fails when fetching the video
        // and ends in INTERNAL_ERROR.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + bare.getAddress().getPort();
        bare.createContext("/", ex -> {
            byte[] body = ("{\"datas\":{\"logId\":\"x\",\"list\":[{\"id\":1,\"pkg\":\"p.q\",\"videoUrl\":\"" + base
                    + "/missing.mp4\"}]}}").getBytes();
            // The body is written for the 404 as well, since the length was already declared in
            // the headers.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ad") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bare.start();
        // Points the library at the bare server; TestAdServer.stop clears the property after the
        // test.
        System.setProperty("dl.ad.url", base + "/ad?");
        try {
            ad.loadAd();
            waitFor(() -> heard.contains("error " + AdError.INTERNAL_ERROR.getErrorCode()));
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void showPlaysVideoThenImageAndClicks() throws Exception {
        DLVideoAd ad = loadedAd();
        ad.show(container);
        waitFor(() -> heard.contains("error " + AdError.DL_STRATEGY_ERROR.getErrorCode()));
        // The first show after a load is blocked for a new user, reason 1, so the second show is
        // the one that plays.
        assertEquals(1, nextShowReason()); // a new user's first show is skipped

        // Media info must be registered before the show, because the show starts preparing the
        // cached file at once.
        playable(context, cached("racer.mp4"));
        ad.show(container);
        assertEquals(0, nextShowReason());
        assertEquals("Street Racer", ((TextView) container.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Install", ((TextView) container.findViewById(R.id.tv_action)).getText().toString());
        DuVideoView video = VideoAdControler.getInstance().getDuVideoView();
        assertEquals(video, ((FrameLayout) container.findViewById(R.id.frame_container)).getChildAt(0));
        // The view stays PREPARING until the looper runs the prepared callback, then becomes
        // PREPARED; it starts only once a surface exists.
        assertEquals(VideoState.PREPARING, video.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoState.PREPARED, video.getState());
        giveSurface(video);
        assertEquals(VideoState.STARTED, video.getState());

        // A click on the container counts as an ad click, opens the Play app and starts the
        // download of the next ad's video.
        container.performClick();
        waitFor(() -> heard.contains("clicked"));
        assertEquals("com.android.vending", shadowOf(context).getNextStartedActivity().getPackage());
        waitFor(() -> cached("puzzle.mp4").exists()); // the next video is fetched

        // The next ad has no video, so the frame holds an ImageView instead of the player.
        ad.show(container); // the image-only ad
        assertTrue(((FrameLayout) container.findViewById(R.id.frame_container)).getChildAt(0) instanceof ImageView);
        ad.destroy();
        assertEquals(0, container.getChildCount());
        // performClick returns false because destroy removed the container's click listener.
        assertFalse(container.performClick()); // no ad click once destroyed
    }

    @Test
    public void strategyBlocksAndEmptyCacheHasNoFill() throws Exception {
        DLVideoAd ad = new DLVideoAd(activity);
        ad.setAdListener(recorder());
        // A show before any load has nothing cached and ends in NO_FILL.
        ad.show(container);
        waitFor(() -> heard.contains("error " + AdError.NO_FILL.getErrorCode()));

        ad = loadedAd();
        // With vd_new_user at 1 the new-user block does not fire, so each round reports the rule
        // it sets up: a total cap of 2 with 2 shows counted gives reason 3.
        setting("vd_new_user", 1);
        setting("vd_show_total", 2);
        setting("vd_show_num", 2);
        String blocked = "error " + AdError.DL_STRATEGY_ERROR.getErrorCode();
        int[] reasons = new int[3];
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                // A total of 0 lifts the cap; a one-hour interval after a show stamped now gives
                // reason 2.
                setting("vd_show_total", 0);
                setting("vd_time_interval", 3_600_000);
                context.getSharedPreferences("dl_ad_settings", Context.MODE_PRIVATE).edit()
                        .putLong("vd_show_time", System.currentTimeMillis()).commit();
            } else if (i == 2) {
                setting("vd_switch", 1); // new users only: the test app is not new
            }
            heard.clear();
            ad.show(container);
            waitFor(() -> heard.contains(blocked));
            reasons[i] = nextShowReason();
        }
        assertEquals("[3, 2, 5]", java.util.Arrays.toString(reasons));
        // None of the blocked shows added a view to the container.
        assertEquals(0, container.getChildCount());
    }

    /**
     * Drives DuVideoView directly with a temporary file, recording state changes and position
     * callbacks.
     */
    @Test
    public void playerPausesResumesSeeksAndStops() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        playable(context, file);
        DuVideoView video = new DuVideoView(activity);
        List<String> changes = new ArrayList<>();
        List<int[]> positions = new CopyOnWriteArrayList<>();
        video.setVideoStateChangeListener(new VideoStateListener() {
            public void onStateChange(VideoState newState, VideoState targetState) {
                changes.add(newState.name());
            }

            public void onSeekComplete(int position, int seekTo) {
                changes.add("seeked " + seekTo);
            }
        });
        video.setPositionCallback((position, buffered, duration) -> positions.add(new int[]{position, duration}));
        giveSurface(video);
        video.setup(Uri.fromFile(file));
        shadowOf(Looper.getMainLooper()).idle();
        video.start();
        video.seekTo(1000);
        // Advancing the clock by 1.5 s lets the playing player reach a position callback; the
        // duration it reports is the 5000 ms set by playable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> !positions.isEmpty());
        assertEquals(5000, positions.get(0)[1]);
        video.pause();
        assertEquals(VideoState.PAUSED, video.getState());
        int saved = video.getCurrentPosition();
        video.stop();
        video.start(); // the player is rebuilt and resumes at the saved position
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoState.STARTED, video.getState());
        assertTrue(video.getCurrentPosition() >= saved);
        // The second run ends with a seek to the saved position, which is how the rebuilt player
        // resumes.
        assertEquals("[PREPARING, PREPARED, STARTED, seeked 1000, PAUSED, IDLE, PREPARING, PREPARED, STARTED, seeked "
                + saved + "]", changes.toString());
        video.stopComplete();
        assertEquals(VideoState.IDLE, video.getState());

        File broken = File.createTempFile("broken", ".mp4");
        // setDataSource throws for this file, so setup ends in ERROR immediately, without waiting
        // on the looper.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.fromFile(broken)), new IOException("unreadable"));
        video.setup(Uri.fromFile(broken));
        assertEquals(VideoState.ERROR, video.getState());
    }

    @Test
    public void playerMakesOnlyTheCallsItsStateAllows() throws Exception {
        // as on a device, a call in a state that forbids it throws
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // ASSERT makes the shadow player fail the test on any call that its current state
            // forbids.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
        File file = File.createTempFile("clip", ".mp4");
        playable(context, file);
        DuVideoView video = new DuVideoView(activity);
        giveSurface(video);
        video.setup(Uri.fromFile(file));
        // Seek and start both arrive while the player is preparing; the view holds them and
        // applies both after prepare.
        video.seekTo(1000);
        video.start(); // still preparing: it starts and seeks once prepared
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoState.STARTED, video.getState());
        assertTrue(video.getCurrentPosition() >= 1000);
        // A player error returns the view to IDLE.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(VideoState.IDLE, video.getState());

        video.setup(Uri.fromFile(file));
        // Losing the surface during preparation also returns the view to IDLE.
        video.onSurfaceTextureDestroyed(video.getSurfaceTexture()); // while preparing
        assertEquals(VideoState.IDLE, video.getState());

        File broken = File.createTempFile("broken", ".mp4");
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.fromFile(broken)), new IOException("unreadable"));
        video.setup(Uri.fromFile(file));
        video.setup(Uri.fromFile(broken)); // reuses the player, which fails and is released
        assertEquals(VideoState.ERROR, video.getState());
        // Stop from ERROR goes back to IDLE.
        video.stop();
        assertEquals(VideoState.IDLE, video.getState());
    }

    @Test
    public void activityLifecyclePausesResumesAndStopsVideo() throws Exception {
        DLVideoAd ad = loadedAd();
        setting("vd_new_user", 1);
        playable(context, cached("racer.mp4"));
        ad.show(container);
        shadowOf(Looper.getMainLooper()).idle();
        DuVideoView video = VideoAdControler.getInstance().getDuVideoView();
        giveSurface(video);
        assertEquals(VideoState.STARTED, video.getState());
        // The host activity's lifecycle drives the view: pause pauses it, resume restarts it, and
        // destroy stops it.
        host.pause();
        assertEquals(VideoState.PAUSED, video.getState());
        host.resume();
        assertEquals(VideoState.STARTED, video.getState());
        host.pause().stop().destroy();
        assertEquals(VideoState.IDLE, video.getState());
    }

    @Test
    public void popupWrapperShowsMovesHidesAndDestroys() throws Exception {
        setting("vd_new_user", 1);
        // The wrapper is checked through the popup window it shows, as recorded by the shadow
        // application.
        DLVideoAdWrapper wrapper = new DLVideoAdWrapper(activity, 10, 20);
        wrapper.setAdListener(recorder());
        wrapper.loadAd();
        waitFor(() -> heard.contains("loaded"));
        assertTrue(wrapper.isReadyToShow());
        playable(context, cached("racer.mp4"));
        wrapper.show();
        PopupWindow popup = shadowOf(context).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView() instanceof FrameLayout);
        // The popup's content is a FrameLayout that holds one child while the ad shows, and none
        // after destroy.
        assertEquals(1, ((FrameLayout) popup.getContentView()).getChildCount());
        wrapper.setPosition(30, 40);
        assertTrue(popup.isShowing());
        wrapper.hide();
        assertFalse(popup.isShowing());
        wrapper.destroy();
        assertEquals(0, ((FrameLayout) popup.getContentView()).getChildCount());
    }
}
