package com.caldalin.android.tracking.example;

import android.content.Context;

import com.caldalin.android.tracking.Caldalin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, as Caldalin's javadoc describes it. Robolectric is the
 * Android host. Run against the stand-in server:
 * mvn -B test -Dtest=Example -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void trackScreenAndClick() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The server URL comes from the "server" system property and defaults to localhost port
        // 8080.
        String server = System.getProperty("server", "http://localhost:8080");

        // Send queued hits after a second instead of the default five minutes.
        Caldalin.setRequestTime(1);
        Caldalin.startSession(context, server, "123456789012345");
        Caldalin.trackContent("HOME|Category[1]");
        // Per CaldalinTest, this hit carries "Button" as the ct parameter.
        Caldalin.trackClick("HOME", "Button");

        // Give the queue time to send, then end the session as onDestroy() would.
        Thread.sleep(3000);
        Caldalin.endSession();
    }
}
