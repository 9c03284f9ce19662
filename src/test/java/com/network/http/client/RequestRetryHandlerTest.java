/*
 * Tests RequestRetryHandler as the retry handler of an Apache HttpClient. Against a loopback
 * socket that reads each request and closes without answering, the client must try three times and
 * wait between tries, then give up with NoHttpResponseException. Direct calls to retryRequest show
 * which exceptions and contexts get a retry.
 */
package com.network.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

@RunWith(RobolectricTestRunner.class)
public class RequestRetryHandlerTest {

    @Test
    public void unansweredRequestIsRetriedAtIntervalsThenFails() throws Exception {
        // Counts accepted connections; each try of the request opens a new one, since the server
        // closes after reading.
        final AtomicInteger connections = new AtomicInteger();
        final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    connections.incrementAndGet();
                    InputStream in = s.getInputStream();
                    in.read(new byte[4096]); // read the request, then close without a reply
                } catch (Exception e) {
                    return;
                }
            }
        });
        // The acceptor returns on any exception, including accept failing once server.close() runs
        // in the finally block.
        acceptor.start();
        // plain http only: android-all's older org.apache.http.conn.ssl classes shadow the client's
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.INSTANCE).build());
        // With RequestRetryHandler(2, 300) the test expects 1 try plus 2 retries, so 3
        // connections, and at least 2 × 300 = 600 ms on the clock between start and the failure.
        CloseableHttpClient client = HttpClients.custom().setConnectionManager(manager)
                .setRetryHandler(new RequestRetryHandler(2, 300)).build();
        long start = SystemClock.uptimeMillis(); // Robolectric's clock: a sleep advances it
        try {
            client.execute(new HttpGet("http://127.0.0.1:" + server.getLocalPort() + "/"));
            fail("no response expected");
        } catch (NoHttpResponseException expected) {
            // given up
        } finally {
            client.close();
            server.close();
        }
        long elapsedMs = SystemClock.uptimeMillis() - start;
        assertEquals(3, connections.get());
        assertTrue("waited " + elapsedMs, elapsedMs >= 600);
    }

    @Test
    public void nonRetriableExceptionOrMissingRequestGivesNoRetry() {
        RequestRetryHandler handler = new RequestRetryHandler(3, 0);
        BasicHttpContext withRequest = new BasicHttpContext();
        // The handler finds the request under the "http.request" context attribute. With no such
        // attribute it refuses even a retriable NoHttpResponseException, and it refuses an
        // SSLException even with the request present.
        withRequest.setAttribute("http.request", new HttpGet("http://127.0.0.1/"));
        assertTrue(handler.retryRequest(new NoHttpResponseException("x"), 1, withRequest));
        assertFalse(handler.retryRequest(new SSLException("x"), 1, withRequest));
        assertFalse(handler.retryRequest(new NoHttpResponseException("x"), 1, new BasicHttpContext()));
    }
}
