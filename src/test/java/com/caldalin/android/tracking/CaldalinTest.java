package com.caldalin.android.tracking;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaldalinTest {
    private static final String TRACK_ID = "123456789012345";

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

    @Test
    public void trackContentSendsPageView() throws Exception {
        Caldalin.startSession(context, server.url(), TRACK_ID);
        Caldalin.trackContent("HOME|Category[1]");
        String request = server.next(5);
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

        Caldalin.endSession();
        Caldalin.trackContent("HOME");
        assertNull(server.next(3));
    }

    @Test
    public void trackClickSendsClickId() throws Exception {
        Caldalin.startSession(context, server.url(), TRACK_ID);
        Caldalin.trackClick("HOME", "Button");
        String request = server.next(5);
        assertTrue(request, request.matches(".*\\?p=210,HOME,0,0,0,0,\\d+&eid=\\d{19}&sid=\\d{19}&ct=Button&ps=0&.*"));

        try {
            Caldalin.trackClick("HOME", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
