/*
 * Robolectric tests for NetworkThreadHelper, run against a local HttpServer. Its /file handler
 * serves changeable content with an ETag, an optional Last-Modified, open-ended Range support and
 * an optional slow mode; other endpoints cover redirect, gzip, 503, echo and 404. Each test starts
 * downloads or posts through commonGet or commonPost and waits on a Recorder for the one onTaskEnd
 * status. The volatile fields let a test change what /file returns between tasks, and fileRequests
 * keeps each /file request's headers in arrival order so resumes can be checked. The tests expect
 * 600 after a cancel, 497 when the server keeps answering 503, and 9 for a post answered 404.
 */
package com.daldato.library.dnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NetworkThreadHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A singleton, so every test shares the same helper instance.
     */
    private final NetworkThreadHelper helper = NetworkThreadHelper.getInstance();
    private HttpServer server;
    private String base;
    /** What the server holds at /file and the requests it got there. */
    private volatile byte[] content = bytes(20000, 1);
    private volatile String etag = "\"v1\"";
    private volatile boolean slow;
    /** The Last-Modified time of /file in ms, or 0 for a server that sends none. */
    private volatile long lastModified;
    /**
     * Server threads add while the test thread reads, hence the synchronized list. The stored
     * Headers keys are normalised to an upper-case first letter and lower-case rest, which is why
     * tests look up "If-match", not "If-Match".
     */
    private final List<Map<String, List<String>>> fileRequests = Collections.synchronizedList(new ArrayList<>());

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // For seed 1 and i = 14 this gives 14 + 2 = 16; the byte cast wraps values past 127,
            // and a different seed changes every byte after the first.
            b[i] = (byte) (i * seed + i / 7);
        }
        return b;
    }

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", this::serveFile);
        server.createContext("/moved", ex -> {
            // A relative Location, so the client must resolve it against the request URL to reach
            // /file.
            ex.getResponseHeaders().add("Location", "/file");
            send(ex, 302, new byte[0]);
        });
        server.createContext("/gzip", ex -> {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            // Closing the gzip stream in the try block writes the gzip trailer before toByteArray
            // reads the bytes; without it the client would get a truncated stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                gzip.write(content);
            }
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            send(ex, 200, packed.toByteArray());
        });
        server.createContext("/busy", ex -> send(ex, 503, new byte[0]));
        server.createContext("/echo", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // The echo reports how many bytes it received, e.g. 3 for "abc", and prefixes the body
            // with "got ".
            ex.getResponseHeaders().add("X-Len", String.valueOf(body.length));
            send(ex, 200, ("got " + new String(body)).getBytes());
        });
        server.createContext("/missing", ex -> send(ex, 404, new byte[0]));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        // In HttpServer a length of -1 means no body, while 0 would mean a chunked body of unknown
        // length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /**
     * Serves content with its ETag, answering If-Match with 412 and Range with 206; with a
     * Last-Modified, it answers the date conditions as RFC 7232 says (If-Unmodified-Since only
     * without If-Match).
     */
    private void serveFile(HttpExchange ex) throws IOException {
        // A copy is stored so the recorded headers stay readable after the exchange is closed.
        fileRequests.add(new HashMap<>(ex.getRequestHeaders()));
        String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
        // After the ETag changes to "v2", a resume that still sends "v1" is refused here with 412.
        if (ifMatch != null && !ifMatch.equals(etag)) {
            send(ex, 412, new byte[0]);
            return;
        }
        if (lastModified > 0) {
            String unmodifiedSince = ex.getRequestHeaders().getFirst("If-Unmodified-Since");
            // If-Unmodified-Since is only checked when no If-Match was sent.
            if (ifMatch == null && unmodifiedSince != null && lastModified > httpDate(unmodifiedSince)) {
                send(ex, 412, new byte[0]);
                return;
            }
            String modifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
            // The answer is 304 when the file has not changed since the given date.
            if (modifiedSince != null && lastModified <= httpDate(modifiedSince)) {
                send(ex, 304, new byte[0]);
                return;
            }
            // The date has only whole-second precision; 1700000000000 ms is a whole second, so it
            // parses back to the same value.
            ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC)));
        }
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // All non-digits are stripped, so "bytes=1234-" gives 1234; only an open-ended start
            // offset is understood.
            from = Integer.parseInt(range.replaceAll("\\D", ""));
        }
        ex.getResponseHeaders().add("ETag", etag);
        ex.getResponseHeaders().add("X-Extra", "x1");
        byte[] body = Arrays.copyOfRange(content, from, content.length);
        // A non-zero offset gets 206 with the rest of the content, with no Content-Range header.
        ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length);
        OutputStream out = ex.getResponseBody();
        // Slow mode sends 1000 bytes, flushes and pauses 500 ms, so the client reports progress
        // and can cancel mid-transfer; this needs a body of at least 1000 bytes.
        if (slow) {
            out.write(body, 0, 1000);
            out.flush();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(body, 1000, body.length - 1000);
        } else {
            out.write(body);
        }
        ex.close();
    }

    private static long httpDate(String value) {
        return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }

    /** Records every onTaskEnd; cancels its task at the first progress when asked to. */
    private static class Recorder implements INetworkProgressListener {
        final List<Integer> ends = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * Progress may arrive before download() has stored the controller, so onUpdateProgress
         * waits on this latch before reading cancelAtProgress.
         */
        final CountDownLatch controllerSet = new CountDownLatch(1);
        volatile IDownloadController cancelAtProgress;
        volatile byte[] data;

        @Override
        public void onTaskStart(Context context, NetWorkTaskInfo info, long totalSize) {
        }

        @Override
        public void onUpdateProgress(Context context, NetWorkTaskInfo info, long progress) {
            try {
                // After up to 5 seconds of waiting, a null controller means no cancel was asked
                // for and the download goes on.
                if (controllerSet.await(5, TimeUnit.SECONDS) && cancelAtProgress != null) {
                    cancelAtProgress.cancelTask();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored, since the listener cannot rethrow the exception.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onTaskEnd(Context context, NetWorkTaskInfo info, byte[] data) {
            ends.add(info.status);
            this.data = data;
            ended.countDown();
        }

        /** Waits for the end, then long enough for a second end to show. */
        int awaitStatus() throws InterruptedException {
            assertTrue(ended.await(30, TimeUnit.SECONDS));
            Thread.sleep(300);
            // The 300 ms pause above lets a duplicate onTaskEnd be recorded before the count is
            // checked.
            assertEquals("onTaskEnd calls", 1, ends.size());
            return ends.get(0);
        }
    }

    private File target(String name) {
        return new File(Environment.getExternalStorageDirectory(), "dl/" + name);
    }

    private Recorder download(String path, File file, boolean cancel) {
        Recorder r = new Recorder();
        // The controller exists only once commonGet returns, so it is handed to the recorder
        // afterwards, and the latch opens only after cancelAtProgress is set.
        IDownloadController c = helper.commonGet(context, 1, base + path, "wifi", file.getPath(),
                content.length, r, false, 0);
        r.cancelAtProgress = cancel ? c : null;
        r.controllerSet.countDown();
        return r;
    }

    @Test
    public void downloadsWholeFile() throws Exception {
        File file = target("whole.bin");
        assertEquals(200, download("/file", file, false).awaitStatus());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelledDownloadResumesWithRangeThenStateIsCleared() throws Exception {
        File file = target("resume.bin");
        slow = true;
        // The first 1000 bytes are sent before the pause, so the cancel at the first progress
        // leaves a partial file.
        assertEquals(600, download("/file", file, true).awaitStatus());
        long partial = file.length();
        assertTrue(partial > 0 && partial < content.length);
        slow = false;

        assertEquals(200, download("/file", file, false).awaitStatus());
        // Index 1 is the second request to /file: the resume.
        Map<String, List<String>> resumed = fileRequests.get(1);
        assertEquals("bytes=" + partial + "-", resumed.get("Range").get(0));
        // The resume sends the ETag from the first response as If-Match.
        assertEquals(etag, resumed.get("If-match").get(0));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        // success cleared the stored ETag, so a new task of the URL sends no If-Match
        assertEquals(200, download("/file", target("again.bin"), false).awaitStatus());
        // This is a new task for the same URL, writing to a different file.
        assertNull(fileRequests.get(2).get("If-match"));
    }

    @Test
    public void cancelledDownloadResumesWhenServerAlsoSendsLastModified() throws Exception {
        File file = target("dated.bin");
        // With a Last-Modified set, the server also checks the date conditions on the resume.
        lastModified = 1700000000000L;
        slow = true;
        assertEquals(600, download("/file", file, true).awaitStatus());
        long partial = file.length();
        slow = false;

        assertEquals(200, download("/file", file, false).awaitStatus());
        assertEquals("bytes=" + partial + "-", fileRequests.get(1).get("Range").get(0));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void changedEtagRestartsFromZero() throws Exception {
        File file = target("changed.bin");
        slow = true;
        assertEquals(600, download("/file", file, true).awaitStatus());
        slow = false;
        // The content and ETag change between the cancelled task and the retry.
        content = bytes(20000, 3);
        etag = "\"v2\"";

        assertEquals(200, download("/file", file, false).awaitStatus());
        // the resume under the old ETag is refused with 412, then the file is fetched whole
        assertEquals("\"v1\"", fileRequests.get(1).get("If-match").get(0));
        // Three requests: the cancelled one, the resume refused with 412, and the full fetch.
        assertEquals(3, fileRequests.size());
        assertNull(fileRequests.get(2).get("Range"));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadsGzipEncodedFile() throws Exception {
        File file = target("packed.bin");
        assertEquals(200, download("/gzip", file, false).awaitStatus());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void followsRedirect() throws Exception {
        File file = target("moved.bin");
        assertEquals(200, download("/moved", file, false).awaitStatus());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unavailableServerIsRetriedThenGivenUp() throws Exception {
        Recorder r = download("/busy", target("busy.bin"), false);
        // /busy always answers 503, and the task ends with 497.
        assertEquals(497, r.awaitStatus());
    }

    @Test
    public void downloadsIntoMemoryWithListedHeaders() throws Exception {
        Recorder r = new Recorder();
        r.controllerSet.countDown();
        Map<String, List<String>> headers = new HashMap<>();
        // Only the listed header names are copied into the map; X-none is not sent by the server,
        // so the map ends with two keys.
        helper.commonGet(context, 1, base + "/file", Arrays.asList("Etag", "X-extra", "X-none"), headers, null, r);
        assertEquals(200, r.awaitStatus());
        assertArrayEquals(content, r.data);
        assertEquals(Collections.singletonList(etag), headers.get("Etag"));
        assertEquals(Collections.singletonList("x1"), headers.get("X-extra"));
        assertEquals(2, headers.size());
    }

    @Test
    public void blockingPostReturnsFinalStatus() {
        assertEquals(200, helper.commonPost(context, 2, base + "/echo", "hi".getBytes(), null, "wifi"));
        // The same blocking call returns 200, 9 or 497, depending on what the endpoint answers.
        assertEquals(9, helper.commonPost(context, 2, base + "/missing", "hi".getBytes(), null, "wifi"));
        assertEquals(497, helper.commonPost(context, 2, base + "/busy", "hi".getBytes(), null, "wifi"));
    }

    @Test
    public void postListenerReceivesBody() throws Exception {
        Recorder r = new Recorder();
        r.controllerSet.countDown();
        Map<String, List<String>> headers = new HashMap<>();
        // X-Test is an extra request header, X-len is the only response header copied back, and
        // the echo reports a request body of 3 bytes.
        helper.commonPost(context, 2, base + "/echo", "abc".getBytes(), Collections.singletonList("X-len"), headers,
                Collections.singletonMap("X-Test", "1"), r);
        assertEquals(200, r.awaitStatus());
        assertEquals("got abc", new String(r.data));
        assertEquals(Collections.singletonList("3"), headers.get("X-len"));
    }
}
