/*
 * Drives Queue directly and through Caldalin against RecordingServer. It checks retries, drops,
 * the limit of 1000 URLs and the backup file. Each Queue is built on a file in the cache
 * directory. After terminate(), the tests read unsent URLs from that file, one per line, or expect
 * the file to be gone once nothing is left.
 */
package com.caldalin.android.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File backupFile = new File(context.getCacheDir(), "queue-test");
    private RecordingServer server;

    @Before
    public void setUp() throws Exception {
        Caldalin.setRequestTime(1);
        server = new RecordingServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void serverErrorIsRetriedAndClientErrorDropped() throws Exception {
        Queue queue = new Queue(backupFile);
        // Reads the private httpClient by reflection to cut the socket timeout to 500 ms, so a
        // 2000 ms stall counts as a timeout.
        Field client = Queue.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        HttpConnectionParams.setSoTimeout(((HttpClient) client.get(queue)).getParams(), 500);
        // A first answer of 503 must be followed by a second request for the same URL. Once the
        // planned statuses are used up, the server answers 200.
        server.statuses.add(503);
        queue.addUrl(server.url() + "/retry");
        assertTrue(server.next(5).startsWith("GET /retry"));
        assertTrue(server.next(5).startsWith("GET /retry"));

        // Holding the first answer back for 2000 ms, well past the 500 ms timeout, must cause a
        // resend.
        server.stall = 2000;
        queue.addUrl(server.url() + "/timeout");
        assertTrue(server.next(5).startsWith("GET /timeout"));
        assertTrue(server.next(5).startsWith("GET /timeout"));

        // A 404 ends the attempts: no second request arrives within 3 seconds.
        server.statuses.add(404);
        queue.addUrl(server.url() + "/drop");
        assertTrue(server.next(5).startsWith("GET /drop"));
        assertNull(server.next(3));
        queue.terminate();
        // With every URL sent or dropped, terminate leaves no backup file behind.
        assertFalse(backupFile.exists());
    }

    @Test
    public void replacedSessionLeavesBackupForNextQueue() throws Exception {
        Caldalin.startSession(context, server.url(), "1");
        Caldalin.trackContent("HOME");
        try (RecordingServer other = new RecordingServer()) {
            // The HOME hit queued in the first session must still reach the first server after the
            // session is replaced, and must not reach the new one.
            Caldalin.startSession(context, other.url(), "1");
            assertTrue(server.next(5).startsWith("GET /1/wt.pl?p=210,HOME,"));
            assertNull(other.next(1));
        }
    }

    @Test
    public void keepsAtMostThousandUrlsDroppingOldest() throws Exception {
        // A request time of 60 keeps the queue from sending while 1001 URLs are added. The oldest,
        // "/0", is then dropped, so the file runs from "/1" to "/1000".
        Caldalin.setRequestTime(60);
        Queue queue = new Queue(backupFile);
        for (int i = 0; i <= 1000; i++) {
            queue.addUrl(server.url() + "/" + i);
        }
        queue.terminate();
        List<String> lines = Files.readAllLines(backupFile.toPath(), StandardCharsets.UTF_8);
        assertEquals(1000, lines.size());
        assertEquals(server.url() + "/1", lines.get(0));
        assertEquals(server.url() + "/1000", lines.get(999));
    }
}
