package adsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in engine shared by the ad SDK stand-ins in stubs/, whose ads extend it and whose listeners
 * extend its Events: it loads and plays nothing real. A load
 * answers loaded, or failed with the code a test asked for; a show of a loaded ad goes opened, then
 * a second later completed, rewarded, closed. Every answer comes on the main thread.
 */
public class FakeVideoAd {
    public interface Events {
        void loaded();

        void failed(int code);

        void opened();

        void completed();

        void rewarded();

        void closed();

        void clicked();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static int nextLoadError;
    private static FakeVideoAd lastShown;
    private Events events;
    private volatile boolean loaded;

    public void setListener(Events events) {
        this.events = events;
    }

    /** Test hook: the next load of any stand-in fails with this code. */
    public static synchronized void failNextLoad(int code) {
        nextLoadError = code;
    }

    /** Test hook: the user clicks the ad shown last and leaves the app. */
    public static void clickShown() {
        final FakeVideoAd ad = lastShown;
        MAIN.post(new Runnable() {
            public void run() {
                ad.events.clicked();
            }
        });
    }

    private static synchronized int takeLoadError() {
        int code = nextLoadError;
        nextLoadError = 0;
        return code;
    }

    public void load() {
        final int error = takeLoadError();
        MAIN.post(new Runnable() {
            public void run() {
                if (error != 0) {
                    events.failed(error);
                } else {
                    loaded = true;
                    events.loaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        lastShown = this;
        MAIN.post(new Runnable() {
            public void run() {
                events.opened();
            }
        });
        // the video "plays" for a second
        MAIN.postDelayed(new Runnable() {
            public void run() {
                events.completed();
                events.rewarded();
                events.closed();
            }
        }, 1000);
    }
}
