package com.caldalin.android.tracking;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Encapsuates a user session, triggers tracking for assigned actions and provides the
 * {@link Queue} of tracking URLs that will be sent to the server.
 */
public final class Session {
    /** Log tag. */
    private static final String TAG = Session.class.getName();

    /** Data version sent as the first part of the data parameter. */
    
    private static final String PARAMETER_DATA_VERSION = "210";
    /** Name of the click id albeit prefix, chapter and sub-chapter. */
    private static final String PARAMETER_CLICK_ID = "ct";
    /** Name of the content id albeit prefix, chapter and sub-chapter. */
    private static final String PARAMETER_DATA = "p";
    /** Name of the parameter for sending the user identifier. */
    private static final String PARAMETER_EVER_ID = "eid";
    /** Name of the parameter for sending the session ID. */
    private static final String PARAMETER_SESSION_ID = "sid";
    /** Name of the parameter for sending the client sampling rate */
    private static final String PARAMETER_SAMPLINGRATE = "ps";
    /** Parameter name to submit the user agent. */
    private static final String PARAMETER_USER_AGENT = "X-WT-UA";

    /** Caldalin server and track id urls. */
    
    private final String baseUrl;
    /** Webtrackk user identifier. */
    private final String everId;
    /** Caldalin sampling rate. */
    private final String samplingRate;
    /** Indicates wether the application is in sampling mode or not. */
    private final String sampling;
    /** Caldalin queue. */
    private Queue queue;
    /** Session identifier. */
    private String sessionId;
    /** Whether lifetime of the session has been terminated. */
    private boolean terminated;

    /**
     * Creates the data parameter based on data version, content id and
     * time of creation.
     *
     * @param contentId the content id; may be {@code null}
     * @return a string versioning data contained in the content id with timestamp
     */
    private static String dataParameterWithContentId(String contentId) {
        if (contentId == null) {
            contentId = "";
        }
        // The layout is version, encoded content id, four zeros, then Unix seconds, e.g.
        // "210,HOME,0,0,0,0,1700000000". Null becomes an empty id.
        return PARAMETER_DATA_VERSION + ',' + Utility.urlEncode(contentId) + ",0,0,0,0,"
                + System.currentTimeMillis() / 1000L;
    }

    /**
     * Create a new session.
     *
     * @param baseUrl the base URL which is attached the wt data
     * @param everId the eid
     * @param queueFile a file used for backing up URLs
     * @param sampling a string indicating wether sampling is active or not and
     *            the client specific sampling rate
     */
    public Session(final String baseUrl, final String everId, final File queueFile, final String sampling) {
        this.baseUrl = baseUrl;
        this.everId = everId;
        // "sampled out|rate", e.g. "true|10"
        String[] samplingParts = sampling.split("[|]");
        this.sampling = samplingParts[0];
        this.samplingRate = samplingParts[1];
        setupQueue(queueFile);
        setupSessionId();
    }

    @Override
    protected void finalize() throws Throwable {
        // If the session is collected without terminate(), this still saves the queue backup.
        if (!isTerminated()) {
            terminate();
        }
        super.finalize();
    }

    /**
     * Getter for session base URL.
     *
     * @return base URL
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Checks whether the session has been terminated.
     *
     * @return true, if it has been terminated; otherwise, false
     */
    private boolean isTerminated() {
        return terminated;
    }

    /**
     * Sets up queue of tracking URLs.
     *
     * @param queueFile a file used for backing up URLs
     */
    private void setupQueue(final File queueFile) {
        queue = new Queue(queueFile);
    }

    /**
     * Sets up session ID. Creates a random string consisting of three zero-padded numbers
     * (6, 6 and 7 digits).
     */
    private void setupSessionId() {
        Random random = new Random();
        // The format gives a 19-digit id, each part zero-padded, e.g. 42, 7, 123 becomes
        // "0000420000070000123". It is new for each Session.
        sessionId = String.format("%06d%06d%07d", random.nextInt(1000000), random.nextInt(1000000),
                random.nextInt(10000000));
    }

    /**
     * Ends the session and terminates the associated queue of the tracking URLs.
     */
    public synchronized void terminate() {
        if (isTerminated()) {
            return;
        }
        // The queue is terminated before the flag is set. Both happen under the lock that the
        // tracking methods hold, so no URL is added to a terminated queue.
        terminateQueue();
        terminated = true;
    }

    /**
     * Terminates the associated queue of the tracking URLs.
     */
    private void terminateQueue() {
        queue.terminate();
    }

    /**
     * Tracks a user interaction that should trigger a server request.
     *
     * @param contentId a content id representing the current screen or screen part; may be {@code null}
     * @param clickId a click id describing user interaction on the current screen
     * @param additionalParameters parameters are added to the tracking request in key-value pairs;
     *            may be {@code null} or empty
     */
    public synchronized void trackClick(final String contentId,
                                        final String clickId,
                                        final Map<String, String> additionalParameters) {
        if (clickId == null) {
            throw new IllegalArgumentException("'clickId' must not be null.");
        }
        if (isTerminated()) {
            Log.w(TAG, "trackClick(): Session already terminated. Ignoring click event.");
            return;
        }
        
        Map<String, String> trackParameters = new LinkedHashMap<String, String>();
        trackParameters.put(PARAMETER_CLICK_ID, clickId);
        if (additionalParameters != null) {
            // Caller parameters are added after "ct", so a caller key "ct" overwrites the click
            // id.
            trackParameters.putAll(additionalParameters);
        }
        trackWithParameters(trackParameters, contentId);
    }

    /**
     * Tracks a content screen.
     *
     * @param contentId a content id representing the current screen or screen part
     * @param additionalParameters parameters to be added to the tracking request as key-value pairs;
     *            may be {@code null} or empty
     */
    public synchronized void trackContent(final String contentId, final Map<String, String> additionalParameters) {
        if (contentId == null) {
            throw new IllegalArgumentException("'contentId' must not be null.");
        }
        if (isTerminated()) {
            Log.w(TAG, "trackContent(): Session already terminated. Ignoring content event.");
            return;
        }
        // The caller map is passed directly and only read, never modified.
        trackWithParameters(additionalParameters, contentId);
    }

    /**
     * Tracks an event by constructing a URL with the given parameters and adding it to the queue.
     *
     * @param trackParameters parameters for the event
     * @param contentId the content id
     */
    private void trackWithParameters(final Map<String, String> trackParameters, final String contentId) {
        String data = dataParameterWithContentId(contentId);

        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put(PARAMETER_DATA, data);
        parameters.put(PARAMETER_EVER_ID, everId);
        parameters.put(PARAMETER_SESSION_ID, sessionId);
        if (trackParameters != null) {
            // Caller parameters go in last and can overwrite p, eid or sid. An overwritten "p" is
            // still appended unencoded, because the check below compares the key.
            parameters.putAll(trackParameters);
        }

        StringBuilder url = new StringBuilder();
        url.append(baseUrl);
        url.append('?');
        boolean firstParameter = true;
        for (String parameterName : parameters.keySet()) {
            if (firstParameter) {
                firstParameter = false;
            } else {
                url.append('&');
            }
            String parameterValue = parameters.get(parameterName);
            url.append(Utility.urlEncode(parameterName));
            url.append('=');
            // The reference comparison works only because the key is the same constant string
            // object as PARAMETER_DATA. A caller-supplied "p" built at runtime would be encoded
            // instead.
            if (parameterName == PARAMETER_DATA) {
                // The data parameter is sent without URL encoding;
                // its content id part is already encoded.
                url.append(parameterValue);
            } else {
                url.append(Utility.urlEncode(parameterValue));
            }
        }
        // ps and the user-agent parameter are appended after the map, so callers cannot overwrite
        // them.
        url.append("&" + PARAMETER_SAMPLINGRATE + "=" + Utility.urlEncode(samplingRate));

        url.append("&" + PARAMETER_USER_AGENT + "=" + Utility.urlEncode("Tracking Library 1.1("));
        url.append(Utility.urlEncode(System.getProperty("os.name") + "; "));
        url.append(Utility.urlEncode("Android " + Build.VERSION.RELEASE + "; "));
        url.append(Utility.urlEncode(Build.MODEL + "; "));
        url.append(Utility.urlEncode(Locale.getDefault().toString()));
        url.append(Utility.urlEncode(")"));

        // Sampling: only send URLs if this client is not sampled out
        if (!Boolean.parseBoolean(sampling))
            queue.addUrl(url.toString());
    }
}
