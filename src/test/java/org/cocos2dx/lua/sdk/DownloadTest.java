/*
 * Runs DownloadHelper tasks against an HttpServer on the loopback address and checks the event
 * list each task sends to Lua. A task ends in FINISH with a file path, FAIL on a size or md5
 * mismatch, or CANCEL. The server logs each request with its Range, plus an "end" entry once the
 * body is written, so the tests can check request order and count. Gates hold /slow bodies
 * part-way, so a cancel lands mid-download and later tasks can be seen waiting in the queue. The
 * last test reads Func.getStatus straight from a cache file and the size and md5 given in a
 * TaskInfo.
 */
package org.cocos2dx.lua.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.AppTestBase;
import org.cocos2dx.lib.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Downloads from a server on 127.0.0.1, which serves BODY unless files holds the path; paths
 * under /slow wait for their gate after 64 KB, and those under /whole ignore a Range.
 */
public class DownloadTest extends AppTestBase {
    /**
     * 256 KB filled from Random(7), so the bytes and their md5 are the same in every run.
     */
    private static final byte[] BODY = new byte[256 * 1024];
    /**
     * Per-path bodies that override BODY; tests put and remove entries to change what the server
     * sends.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    /**
     * The log is written from pool threads: "path" or "path bytes=N-" when a request arrives, and
     * "end path" after its body.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Released by a test or in stopServer, so a handler blocked on a gate always ends.
     */
    private final CountDownLatch gate1 = new CountDownLatch(1);
    private final CountDownLatch gate2 = new CountDownLatch(1);

    static {
        new Random(7).nextBytes(BODY);
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(path + (range == null ? "" : " " + range));
            // Non-digits are stripped from the Range header, so "bytes=1000-" gives 1000; /whole
            // paths ignore it and send from 0.
            int from = range == null || path.startsWith("/whole") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            byte[] body = files.getOrDefault(path, BODY);
            // A partial answer is 206, and its length counts only the rest: 262144 - 1000 = 261144
            // for a start of 1000.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // A /slow request with no Range sends 64 KB, waits up to 10 s for its gate, then
                // sends the rest; resumed requests go out at once.
                if (path.startsWith("/slow") && range == null) {
                    out.write(BODY, 0, 65536);
                    out.flush();
                    (path.startsWith("/slow1") ? gate1 : gate2).await(10, TimeUnit.SECONDS);
                    out.write(BODY, 65536, BODY.length - 65536);
                } else {
                    out.write(body, from, body.length - from);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            requests.add("end " + path);
        });
        // A cached pool lets other requests be served while one handler waits on a gate.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The app starts only after base is known.
        startFromLauncher();
    }

    @After
    public void stopServer() {
        // Opening the gates lets blocked handlers finish before the server stops.
        gate1.countDown();
        gate2.countDown();
        server.stop(0);
    }

    private String add(String path, int callback, String extra) {
        // extra starts with a comma when it adds keys to the task JSON; the returned task id is
        // what cancelTask takes.
        return DownloadHelper.addTask("{\"url\":\"" + base + path + "\"" + extra + "}", callback);
    }

    /** Waits for the task's final event (any type but PROGRESS) and gives every event's data. */
    private List<JSONObject> events(int callback) throws Exception {
        // The list is rebuilt from lua(callback) every 20 ms until the last event isn't PROGRESS,
        // or 15 s pass.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> data = new ArrayList<>();
            for (String value : lua(callback)) {
                data.add(new JSONObject(value).getJSONObject("code"));
            }
            if (!data.isEmpty() && data.get(data.size() - 1).getInt("type") != EventType.PROGRESS) {
                return data;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no final event for " + callback);
    }

    private static int finalType(List<JSONObject> events) throws Exception {
        return events.get(events.size() - 1).getInt("type");
    }

    @Test
    public void downloadsTheFileAndReportsItsPath() throws Exception {
        // Giving BODY's md5 makes FINISH depend on the file matching byte for byte.
        String md5 = FileUtils.getInputStreamMD5(new java.io.ByteArrayInputStream(BODY));
        String id = add("/pack.zip", 41, ",\"md5\":\"" + md5 + "\"");
        List<JSONObject> events = events(41);
        assertEquals(EventType.PROGRESS, events.get(0).getInt("type"));
        // The first progress event already reports the total taken from the response length.
        assertEquals(BODY.length, events.get(0).getInt("total"));
        JSONObject finish = events.get(events.size() - 1);
        assertEquals(EventType.FINISH, finish.getInt("type"));
        assertEquals(id, finish.getString("id"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(finish.getString("filePath")).toPath()));

        // Already on disk with that md5: finishes without asking the server again.
        add("/pack.zip", 42, ",\"md5\":\"" + md5 + "\"");
        assertEquals(EventType.FINISH, finalType(events(42)));
        // Two entries are the arrival and end of the first task's request only, so the second task
        // never reached the server.
        assertEquals(2, requests.size());
    }

    @Test
    public void badInputAndAWrongMd5AreReported() throws Exception {
        // An empty URL makes addTask return "" and reply at once with PARAM_ERROR and URL_EMPTY.
        assertEquals("", DownloadHelper.addTask("{\"url\":\"\"}", 43));
        JSONObject answer = luaJson(43);
        assertEquals("PARAM_ERROR", answer.getString("result"));
        assertEquals("URL_EMPTY", answer.getString("code"));

        // BODY doesn't hash to this digest, so the task fails after downloading.
        add("/broken.zip", 44, ",\"md5\":\"0123456789abcdef0123456789abcdef\"");
        assertEquals(EventType.FAIL, finalType(events(44)));
    }

    @Test
    public void anMd5WithALeadingZeroMatches() throws Exception {
        files.put("/patch.txt", "patch 24".getBytes());
        // The expected digest starts with a 0 digit, and FINISH shows the comparison keeps it.
        add("/patch.txt", 54, ",\"md5\":\"0dcedba0e2d70801fdbd4fd73bbd6bdb\"");
        assertEquals(EventType.FINISH, finalType(events(54)));
    }

    @Test
    public void aRetryAfterAWrongFileDownloadsItAfresh() throws Exception {
        String md5 = FileUtils.getInputStreamMD5(new java.io.ByteArrayInputStream(BODY));
        String check = ",\"fileSize\":" + BODY.length + ",\"md5\":\"" + md5 + "\"";
        // All-zero bytes of the right length pass the size check but fail the md5 check.
        files.put("/level.zip", new byte[BODY.length]);
        add("/level.zip", 55, check);
        assertEquals(EventType.FAIL, finalType(events(55)));

        // The server now has the right file; Lua tries again with another task queued behind.
        files.remove("/level.zip");
        // The retry runs with c.zip queued behind it, and both must finish.
        add("/level.zip", 56, check);
        add("/c.zip", 57, "");
        List<JSONObject> events = events(56);
        assertEquals(EventType.FINISH, finalType(events));
        // The file now equals BODY, so the zero bytes left by the failed task were not reused.
        assertArrayEquals(BODY, Files.readAllBytes(new File(events.get(events.size() - 1).getString("filePath")).toPath()));
        assertEquals(EventType.FINISH, finalType(events(57)));
    }

    @Test
    public void theQueueRunsOneAtATimeAndACancelResumesLater() throws Exception {
        // a.zip and b.zip each stop after 64 KB until their gate opens.
        String first = add("/slow1/a.zip", 45, "");
        add("/slow2/b.zip", 46, "");
        add("/c.zip", 47, "");
        // A first event from task 45 means a.zip is underway when it is cancelled.
        awaitLua(45);
        DownloadHelper.cancelTask(first);
        // Opening gate1 lets the server finish writing, yet the task still ends in CANCEL.
        gate1.countDown();
        assertEquals(EventType.CANCEL, finalType(events(45)));
        // The pause gives c.zip time to start if the queue ran tasks in parallel.
        Thread.sleep(300);
        gate2.countDown();
        assertEquals(EventType.FINISH, finalType(events(46)));
        assertEquals(EventType.FINISH, finalType(events(47)));
        // b.zip ends before c.zip is asked for.
        assertTrue(requests.indexOf("end /slow2/b.zip") < requests.indexOf("/c.zip"));

        // The cancelled file keeps what it got, and the next task for it asks for the rest.
        add("/slow1/a.zip", 48, "");
        List<JSONObject> events = events(48);
        assertEquals(EventType.FINISH, finalType(events));
        // The last log entry is the end of this request, so the one before it is the resumed
        // request carrying a Range.
        assertTrue(requests.get(requests.size() - 2).startsWith("/slow1/a.zip bytes="));
        assertArrayEquals(BODY, Files.readAllBytes(new File(events.get(events.size() - 1).getString("filePath")).toPath()));

        // A server that ignores the Range sends the whole file, which replaces the cached part.
        TaskInfo whole = new TaskInfo("w", base + "/whole/d.zip", -1);
        // The path comes from a TaskInfo with the same URL, so the 1000-byte prefix sits where the
        // task looks for a partial file.
        Files.write(new File(Func.getFullPathForFileName(whole)).toPath(), Arrays.copyOf(BODY, 1000));
        add("/whole/d.zip", 49, "");
        events = events(49);
        assertEquals(EventType.FINISH, finalType(events));
        // The task asked for bytes=1000-, got the whole body with 200, and the result equals BODY
        // rather than the prefix plus the whole file.
        assertTrue(requests.contains("/whole/d.zip bytes=1000-"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(events.get(events.size() - 1).getString("filePath")).toPath()));
    }

    @Test
    public void cancelByUrlDropsEveryTaskWithThatEnding() throws Exception {
        add("/slow1/a.zip", 51, "");
        add("/b.zip", 52, "");
        add("/c.txt", 53, "");
        awaitLua(51);
        // Cancels the running a.zip and the queued b.zip by their ".zip" ending; c.txt still runs.
        DownloadHelper.cancelByUrl(".zip");
        gate1.countDown();
        assertEquals(EventType.CANCEL, finalType(events(51)));
        assertEquals(EventType.FINISH, finalType(events(53)));
        // b.zip was dropped before it started, so it sent no event and made no request.
        assertTrue(lua(52).isEmpty());
        assertFalse(requests.contains("/b.zip"));
    }

    @Test
    public void statusFollowsSizeAndMd5() throws Exception {
        // A fileSize of -1 leaves the size unknown.
        TaskInfo info = new TaskInfo("s", base + "/status.bin", -1);
        // No file at all gives NONE.
        assertEquals(Status.NONE, Func.getStatus(info));
        Files.write(new File(Func.getFullPathForFileName(info)).toPath(), Arrays.copyOf(BODY, 1000));
        // A file with neither size nor md5 to check still gives NONE.
        assertEquals(Status.NONE, Func.getStatus(info));
        info.fileSize = 2000;
        // A size mismatch gives NONE, not INVALID.
        assertEquals(Status.NONE, Func.getStatus(info));
        info.fileSize = 1000;
        assertEquals(Status.CACHE_FINISH, Func.getStatus(info));
        info.md5 = "0123456789abcdef0123456789abcdef";
        // A matching size with a wrong md5 gives INVALID.
        assertEquals(Status.INVALID, Func.getStatus(info));
        info.fileSize = -1;
        // With the size unknown, the wrong md5 gives NONE, and the right one below gives
        // CACHE_FINISH.
        assertEquals(Status.NONE, Func.getStatus(info));
        info.md5 = FileUtils.getFileMD5(Func.getFullPathForFileName(info));
        assertEquals(Status.CACHE_FINISH, Func.getStatus(info));
    }
}
