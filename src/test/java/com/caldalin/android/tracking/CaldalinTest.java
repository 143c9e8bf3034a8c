/*
 * Checks the Caldalin tracking calls under Robolectric against a local RecordingServer, matching
 * the exact GET requests that reach it. Each test sets the request time to 1 before starting a
 * session, so queued hits arrive well within the 5-second waits of next(). A null from next()
 * means no request came in that window. That is how the tests show a hit was not sent. The sid()
 * helper pulls the session id out of each request, so ids can be compared across session restarts.
 */
package com.caldalin.android.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CaldalinTest {
    private static final String TRACK_ID = "123456789012345";
    /**
     * Captures the 19 digits between "&sid=" and the next "&". For example,
     * "...&sid=1234567890123456789&ps=0" yields "1234567890123456789".
     */
    private static final Pattern SID = Pattern.compile("&sid=(\\d{19})&");

    private final Context context = RuntimeEnvironment.getApplication();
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

    private static String sid(final String request) {
        Matcher matcher = SID.matcher(request);
        // Fails with the whole request as the message when no sid is present.
        assertTrue(request, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void trackContentSendsPageView() throws Exception {
        Caldalin.startSession(context, server.url(), TRACK_ID);
        Caldalin.trackContent("HOME|Category[1]");
        String request = server.next(5);
        // The content name is form-encoded in the p field, so "|", "[" and "]" become %7C, %5B and
        // %5D. The field is followed by a numeric value, 19-digit eid and sid, ps=0 and a
        // user-agent field.
        assertTrue(request, request.matches("GET /" + TRACK_ID
                + "/wt\\.pl\\?p=210,HOME%7CCategory%5B1%5D,0,0,0,0,\\d+&eid=\\d{19}&sid=\\d{19}&ps=0&X-WT-UA=.+"));

        try {
            Caldalin.trackContent(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            Caldalin.startSession(context, null, TRACK_ID);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // Once the session has ended, a hit must not reach the server within 3 seconds.
        Caldalin.endSession();
        Caldalin.trackContent("HOME");
        assertNull(server.next(3));
    }

    @Test
    public void trackClickSendsClickId() throws Exception {
        Caldalin.startSession(context, server.url(), TRACK_ID);
        Caldalin.trackClick("HOME", "Button");
        String request = server.next(5);
        // The click name travels as ct, placed between sid and ps.
        assertTrue(request, request.matches(".*\\?p=210,HOME,0,0,0,0,\\d+&eid=\\d{19}&sid=\\d{19}&ct=Button&ps=0&.*"));

        try {
            Caldalin.trackClick("HOME", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void endedSessionResumesOnlyWithinDelayAndSameServer() throws Exception {
        Caldalin.startSession(context, server.url(), TRACK_ID);
        Caldalin.trackContent("ONE");
        String sid = sid(server.next(5));

        Caldalin.endSession();
        // Clearing the log first makes the warning from the second endSession entry 0 under
        // Caldalin's class name.
        ShadowLog.clear();
        Caldalin.endSession();
        assertTrue(ShadowLog.getLogsForTag(Caldalin.class.getName()).get(0).msg.contains("no session running"));

        Caldalin.startSession(context, server.url(), TRACK_ID);
        Caldalin.trackContent("TWO");
        assertEquals(sid, sid(server.next(5)));
        // A running session keeps its sid across a 10.5-second gap between hits.
        Thread.sleep(10500);
        Caldalin.trackContent("THREE");
        assertEquals(sid, sid(server.next(5)));

        // Starting against a different server URL must give a new sid, even right after ending the
        // session.
        try (RecordingServer other = new RecordingServer()) {
            Caldalin.endSession();
            Caldalin.startSession(context, other.url(), TRACK_ID);
            Caldalin.trackContent("FOUR");
            assertNotEquals(sid, sid(other.next(5)));
        }
    }

    @Test
    public void samplingKeepsOneClientInRate() throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("caldalin", Context.MODE_PRIVATE);
        Set<String> outcomes = new HashSet<String>();
        // Even starts use rate "2" and record the stored "sampling" value. Odd starts use "3", so
        // each recorded start comes right after a change of rate. The loop stops as soon as both
        // outcomes are seen, and allows up to 40 starts.
        for (int i = 0; i < 40 && outcomes.size() < 2; i++) {
            Caldalin.startSession(context, server.url(), TRACK_ID, i % 2 == 0 ? "2" : "3");
            if (i % 2 == 0) {
                outcomes.add(preferences.getString("sampling", null));
            }
        }
        assertEquals(2, outcomes.size());

        // The stored rate "5" matches the requested rate, and the stored flag is "true". With
        // these preset values, the hit must not be sent.
        preferences.edit().putString("samplingRate", "5").putString("sampling", "true").commit();
        Caldalin.startSession(context, server.url(), TRACK_ID, "5");
        Caldalin.trackContent("HOME");
        assertNull(server.next(3));
        // Rates "1" and "0" must send despite the same stored values, and report the rate as ps. A
        // fresh server for each rate keeps earlier requests out.
        for (String rate : new String[] {"1", "0"}) {
            try (RecordingServer kept = new RecordingServer()) {
                preferences.edit().putString("samplingRate", "5").putString("sampling", "true").commit();
                Caldalin.startSession(context, kept.url(), TRACK_ID, rate);
                Caldalin.trackContent("HOME");
                assertTrue(kept.next(5).contains("&ps=" + rate + "&"));
            }
        }
    }
}
