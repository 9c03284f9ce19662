package adserver;

import android.content.Context;

import com.daldato.library.dnet.NetworkThreadHelper;

import java.io.IOException;

/**
 * The replacement ad server for one test, with the library pointed at it.
 */
public final class TestAdServer {
    public static AdServer start() throws IOException {
        // Port 0 lets the system pick a free port.
        AdServer server = AdServer.start(0);
        // Both properties stay set until stop clears them, which sends later code back to the
        // built-in addresses.
        System.setProperty("dl.ad.url", server.adUrl());
        System.setProperty("dl.stats.url", server.statsUrl());
        return server;
    }

    /**
     * Waits until the network thread has sent what the test queued (a post queues behind them),
     * so that no report is left retrying against a stopped server; then stops the server.
     */
    public static void stop(Context context, AdServer server) {
        NetworkThreadHelper.getInstance().commonPost(context, 2, server.statsUrl(), "{}".getBytes(), null, "wifi");
        // Stopped only after the post above has gone through.
        server.stop();
        System.clearProperty("dl.ad.url");
        System.clearProperty("dl.stats.url");
    }
}
