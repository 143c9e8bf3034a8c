package com.caldalin.android.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.Random;

/**
 * Provides methods for activating Caldalin Traffic reporting.
 *
 * <p>
 * <strong>Note:</strong> For this to work, the app must request the
 * {@code android.permission.INTERNET} permission in its {@code AndroidManifest.xml} like this:
 * </p>
 * <pre>
 * &lt;uses-permission android:name="android.permission.INTERNET" /&gt;
 * </pre>
 *
 * <p>
 * For using the SDK to track user activity for Caldalin traffic analysis, follow the following four steps:
 * <ol>
 * <li>Make sure the {@code android.permission.INTERNET} permission is set as described above</li>
 * <li>Start a session with {@code startSession()}, preferrably from your root activity's
 * {@code onCreate()} method:
 * <pre>
 * <code>Caldalin.startSession(context, "https://tracking.example", "123456789012345")</code>
 * </pre></li>
 * <li>Tag content using {@code trackContent()}, e.g. from your activity's {@code onStart()} method. This
 * will queue the page view for sending to the Caldalin server:
 * <pre>
 * <code>Caldalin.trackContent("HOME|Category[1]")</code>
 * </pre>
 * You can inspect the Caldalin logcat output using e.g.
 * </p>
 * <pre>
 *     adb logcat com.caldalin.android.tracking.Queue:*
 * </pre>
 *
 * </li>
 * <li></p>End the session with {@code endSession()}, preferrably from your root activity's
 * {@code onDestroy()} method:
 * <pre>
 * <code>Caldalin.endSession()</code>
 * </pre>
 * This will terminate the session after a short delay; waiting URLs are kept in a backup file.</li>
 * </ol>
 *
 * <p>
 * Depending on the sampling rate, a client may be sampled out; its tracking URLs are then
 * not sent to the server.
 *
 * </p>
 * <p>
 * URI requests to Caldalin are queued. This queue is preserved across restarts of the app
 * in a backup file.
 *
 * </p>
 * <p>
 * Basic process: Every tracking call adds a new item to the queue. After adding the item the
 * queue proceeds with a delay to work the queue from the top (the oldest tracking call known
 * not to have completed) to the bottom.
 *
 * </p>
 */
public final class Caldalin {
    /** Log tag. */
    private static final String TAG = Caldalin.class.getName();

    /** Preferences file name. */
    private static final String PREFERENCES_FILE_NAME = "caldalin";
    /** Name of the file where URLs waiting for being submitted are kept. */
    private static final String QUEUE_FILE_NAME = "caldalin-queue";
    /**
     * Session termination delay in milliseconds.
     *
     * <p>After {@code endSession()} has been called, the session is not terminated until the number of
     * milliseconds specified here have passed. This allows the session to be resumed when
     * {@code startSession()} is called again with the same base URL before the delay has passed.
     * </p>
     */
    private static final long SESSION_TERMINATION_DELAY = 10000;

    /** Current session. */
    private static Session session;
    /** The thread terminating session. */
    private static Thread sessionTerminationThread;

    
    private Caldalin() {
    }
    
    /**
     * Set the Time until the requests are flushed from the Queue
     *
     * @param requestTime time in seconds after which the queue is flushed
     */
    public synchronized static void setRequestTime(long requestTime)
    {
    	Queue.setRequestTime(requestTime);
    }
    
    /**
     * Cancels pending session termination.
     */
    private static void cancelPendingSessionTermination() {
        // Callers must check isSessionTerminationPending first, or this throws
        // NullPointerException.
        sessionTerminationThread.interrupt();
        sessionTerminationThread = null;
    }

    /**
     * Determines whether a new session should be created or an existing session
     * should be resumed.
     *
     * <p>An existing session must not be terminated if it already exists and is bound to
     * the same server URL.</p>
     *
     * @param baseUrl the base URL the newly started session would be bound to
     * @return {@code true}, if session can be resumed; otherwise, {@code false}
     */
    private static boolean canResumeSession(final String baseUrl) {
        if (session == null) {
            return false;
        }
        if (!session.getBaseUrl().equals(baseUrl)) {
            return false;
        }
        return true;
    }

    /**
     * Creates base URL from Caldalin server URL and track ID.
     *
     * @param serverUrl the Caldalin server URL
     * @param trackId the track ID
     * @return base URL
     */
    private static String createBaseUrl(final String serverUrl, final String trackId) {
        return serverUrl + "/" + Utility.urlEncode(trackId) + "/wt.pl";
    }

    /**
     * Creates a everId and returns an existing one, if it has already been created.
     *
     * @param context the context
     * @return everId
     */
    private static String createEverId(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String everId = preferences.getString("everId", null);
        if (everId == null) {
            Random random = new Random();
            // The id is created once and persisted, so it stays stable across sessions until app
            // data is cleared.
            everId = String.format("%06d%06d%07d", random.nextInt(1000000), random.nextInt(1000000),
                    random.nextInt(10000000));
            preferences.edit().putString("everId", everId).commit();
        }
        return everId;
    }

    /**
     * Creates a sampling decision for the application based on the given sampling rate.
     *
     * @param context the context
     * @param samplingRate the sampling rate
     * @return "sampled out|rate", e.g. "false|0"
     */
    private static String checkSampling(final Context context, final String samplingRate) {
        boolean samplingChanged = false;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String prefSamplingRate = preferences.getString("samplingRate", null);
        
        if (prefSamplingRate == null) {
            preferences.edit().putString("samplingRate", samplingRate).commit();
        } else if (Integer.parseInt(prefSamplingRate) != Integer.parseInt(samplingRate)) {
            samplingChanged=true;
            preferences.edit().putString("samplingRate", samplingRate).commit();
            Log.w(TAG, "checkSampling(): New sampling rate = " + samplingRate + ".");
        }
        
        String sampling = preferences.getString("sampling", null);
        if ( sampling == null || samplingChanged ) {
        	// Rates "0" and "1" always give "false", meaning the client is not sampled out.
        	if( !"0".equals(samplingRate) && !"1".equals(samplingRate)) {
            	Random rand = new Random();
                // nextInt needs a positive bound, so negative rates throw. For rate n, 0 is
                // drawn with probability 1/n.
                int draw = rand.nextInt(Integer.parseInt(samplingRate));
                if ( draw == 0) {
                	// A draw of 0 keeps the client. Every other draw stores "true", which Session
                	// treats as sampled out.
                	preferences.edit().putString("sampling", "false").commit();
                	sampling = "false";
                }
                else {
                	preferences.edit().putString("sampling","true").commit();
                	sampling = "true";
                }
            }
            else {
            	preferences.edit().putString("sampling", "false").commit();
            	sampling = "false";
            }
        }

        if( !Boolean.parseBoolean(sampling) ) {
        	Log.w(TAG, "checkSampling(): ( false | " + samplingRate + " ).");
        	return "false|" + samplingRate;
        }
        else {
            Log.w(TAG, "checkSampling(): ( true | " + samplingRate + " ).");
            return "true|" + samplingRate;
        }
    }

    /**
     * Creates the queue file.
     *
     * @param context the context
     * @return queue file
     */
    private static File createQueueFile(final Context context) {
        return new File(context.getCacheDir(), QUEUE_FILE_NAME);
    }

    /**
     * Ends current session.
     *
     * <p>Usually, this should be called from the app's main activity {@code Activity.onDestroy()} method.</p>
     *
     */
    public static void endSession() {
        endSession(SESSION_TERMINATION_DELAY);
    }

    /**
     * Ends current session.
     *
     * <p>Usually, this should be called from the app's main activity {@code Activity.onDestroy()} method.</p>
     *
     * @param delay the session is not terminated directly, but after a delay in milliseconds;
     *            use a negative value to terminate session without delay
     */
    private static synchronized void endSession(final long delay) {
        if (!isSessionRunning()) {
            Log.w(TAG, "endSession(): There is no session running.");
            return;
        }
        terminateSessionDelayed(delay);
    }

    /**
     * Checks whether a session is running.
     *
     * @return {@code true}, if session is running; otherwise, {@code false}
     */
    private static boolean isSessionRunning() {
        // A session waiting for delayed termination counts as not running, so tracking calls made
        // during the delay are ignored.
        if (session != null && !isSessionTerminationPending()) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether a session termination is pending.
     *
     * @return {@code true}, if session termination is pending; otherwise, {@code false}
     */
    private static boolean isSessionTerminationPending() {
        if (sessionTerminationThread != null) {
            return true;
        }
        return false;
    }

    /**
     * Performs a pending session termination.
     */
    protected static void performPendingSessionTermination() {
        // The field is cleared first so isSessionTerminationPending is false once the session is
        // gone. This is called with the class lock held.
        sessionTerminationThread = null;
        terminateSession();
    }

    /**
     * Start a new session the standard way with automatic sampling control.
     *
     * @param baseUrl the base URL, attached to the wt data
     * @param everId the eid
     * @param queueFile the Caldalin queue for queueing request URIs
     * @param sampling a delimeted pair consisting of a boolean if sampling is active
     * 		  and the cient sampling rate
     */
    private static void setupSession(final String baseUrl,
                                     final String everId,
                                     final File queueFile,
                                     final String sampling) {
        session = new Session(baseUrl, everId, queueFile, sampling);
    }

    /**
     * Starts a new session with the default sampling rate of 0.
     *
     *
     * @param context the context
     * @param serverUrl the Caldalin server URL attached to the wt data
     * @param trackId the Caldalin trackId attached to the wt data
     */
    public static synchronized void startSession(final Context context,
    								final String serverUrl,
    								final String trackId) {
        startSession(context, serverUrl, trackId, "0");
    }

    /**
     * Starts a new session with a sampling rate of n.
     * An eventually running session will be either ended or resumed.
     *
     * @param context the context
     * @param serverUrl the Caldalin server URL attached to the wt data
     * @param trackId the Caldalin trackId attached to the wt data
     * @param samplingRate the sampling rate
     */
    public static synchronized void startSession(final Context context,
								    final String serverUrl,
								    final String trackId,
								    final String samplingRate) {
        if (context == null) {
            throw new IllegalArgumentException("'context' must not be null.");
        }
        if (serverUrl == null) {
            throw new IllegalArgumentException("'serverUrl' must not be null.");
        }
        if (trackId == null) {
            throw new IllegalArgumentException("'trackId' must not be null.");
        }
        String baseUrl = createBaseUrl(serverUrl, trackId);
        if (isSessionTerminationPending()) {
            // Resuming keeps the existing session, sid and queue, and cancels the pending
            // termination. The early return skips the sampling update.
            if (canResumeSession(baseUrl)) {
                // Reuse running session.
                cancelPendingSessionTermination();
                return;
            }
            // Terminate existing session immediately.
            cancelPendingSessionTermination();
            // The pending thread is interrupted before terminating, so it cannot terminate the
            // replacement session created below.
            terminateSession();
        } else if (isSessionRunning()) {
            // Terminate existing session immediately.
            Log.w(TAG, "startSession(): Did you forget to end the previous session? Will do that for you...");
            terminateSession();
        }

        // Process the rest.
        String everId = createEverId(context);
        // This must run on every start, because it persists a changed rate and redraws the
        // sampling decision.
        String sampling = checkSampling(context, samplingRate);

        File queueFile = createQueueFile(context);
        setupSession(baseUrl, everId, queueFile, sampling);
    }

    /**
     * Terminates current session.
     */
    private static void terminateSession() {
        session.terminate();
        session = null;
    }

    /**
     * Terminates session after a specified delay.
     *
     * @param delay after the specified number of milliseconds elapsed the session is terminated;
     *            use a negative value to terminate session without delay
     */
    private static void terminateSessionDelayed(final long delay) {
        if (delay < 0) {
            // This is a synchronous termination, with no thread and no pending state.
            terminateSession();
        } else {
            sessionTerminationThread = new Thread() {
                @Override
                public void run() {
                    // Wait for the delay, then terminate the session
                    // unless the termination has been cancelled.
                    try {
                        // The class lock is not held while sleeping, so startSession can cancel
                        // the termination in the meantime.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (Caldalin.class) {
                        // An interrupt that arrives after sleep returns but before the lock is
                        // taken is caught here. Without this check, a cancelled termination would
                        // still run.
                        if (Thread.interrupted()) {
                            return;
                        }
                        performPendingSessionTermination();
                    }
                }
            };
            sessionTerminationThread.start();
        }
    }

    /**
     * Tracks a user interaction that should trigger a server request.
     *
     * @param contentId a content id representing the current screen or screen part; may be {@code null}
     * @param clickId a click id describing user interaction on the current screen
     */
    public static void trackClick(final String contentId, final String clickId) {
        trackClick(contentId, clickId, null);
    }

    /**
     * Tracks a user interaction that should trigger a server request.
     *
     * @param contentId a content id representing the current screen or screen part; may be {@code null}
     * @param clickId a click id describing user interaction on the current screen
     * @param additionalParameters parameters are added to the tracking request in key-value pairs;
     *            may be {@code null} or empty
     */
    public static synchronized void trackClick(final String contentId,
                                        final String clickId,
                                        final Map<String, String> additionalParameters) {
        if (clickId == null) {
            throw new IllegalArgumentException("'clickId' must not be null.");
        }
        if (!isSessionRunning()) {
            Log.w(TAG, "trackClick(): There is no session running. Ignoring click event.");
            return;
        }
        session.trackClick(contentId, clickId, additionalParameters);
    }

    /**
     * Tracks a content screen.
     *
     * @param contentId a content id representing the current screen or screen part
     */
    public static void trackContent(final String contentId) {
        trackContent(contentId, null);
    }

    /**
     * Tracks a content screen.
     *
     * @param contentId a content id representing the current screen or screen part
     * @param additionalParameters parameters are added to the tracking request in key-value pairs;
     *            may be {@code null} or empty
     */
    public static synchronized void trackContent(final String contentId, final Map<String, String> additionalParameters) {
        if (contentId == null) {
            throw new IllegalArgumentException("'contentId' must not be null.");
        }
        if (!isSessionRunning()) {
            Log.w(TAG, "trackContent(): There is no session running. Ignoring content event.");
            return;
        }
        session.trackContent(contentId, additionalParameters);
    }
}
