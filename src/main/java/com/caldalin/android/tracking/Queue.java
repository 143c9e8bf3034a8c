package com.caldalin.android.tracking;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class handles the backlog of tracking URLs and makes sure they are sent to the server.
 *
 * In case of failed requests, the URLs will be sent again later.
 */
class Queue {
    /** Log tag. */
    protected static final String TAG = Queue.class.getName();

    /** Maximum URLs in the queue. If it is exceeded the first URL is discarded. */
    private static final int MAXIMUM_URL_COUNT = 1000;

    /** Delay requests by some time */
    private static long networkBurstDelay = 0;
    /** Network timeout for connecting and receiving. */
    private static final int NETWORK_CONNECTION_TIMEOUT = 60 * 1000;

    /** File used for backing up URLs. */
    private final File backupFile;
    /** HTTP client to send the requests. */
    private final HttpClient httpClient;

    /** The thread sending requests. */
    private Thread sendRequestsThread;
    /** URLs still waiting to be sent. */
    
    private List<String> urls;
    /** Whether lifetime of the queue has been terminated. */
    private boolean terminated;

    /**
     * @param backupFile file for storing the backlog of URLs
     */
   
    public Queue(final File backupFile) {
	    // Both timeouts use the same 60 s budget, so a stalled connect or a stalled read each hold
	    // the sender thread for at most a minute before it is treated as a retry or a drop.
	    HttpParams httpParameters = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParameters, NETWORK_CONNECTION_TIMEOUT);
	    HttpConnectionParams.setSoTimeout(httpParameters, NETWORK_CONNECTION_TIMEOUT);
        this.backupFile = backupFile;
        this.httpClient = new DefaultHttpClient(httpParameters);
        this.urls = new ArrayList<String>();
        // The backlog has to be loaded before the check below, or URLs left over from an earlier
        // run would wait until the next addUrl.
        loadBackup();
        if (!urls.isEmpty()) {
            Log.d(TAG, "Queue(): Sending " + urls.size() + " backupped requests now.");
            // Backed-up URLs are sent without the burst delay. Later additions go through the
            // delayed path.
            sendRequests(true);
        }
    }

    public synchronized static void setRequestTime(long time)
    {
    	// Seconds are converted to milliseconds, e.g. 30 becomes 30000. The value is static, so it
    	// applies to every queue, including one already waiting.
    	networkBurstDelay = time *1000;
    	
    }

    /**
     * Adds a URL to the queue and starts sending requests if it is not already running.
     *
     * If the queue exceeds the maximum number of URLs set by {@code MAXIMUM_URL_COUNT}
     * discrads the first URL.
     *
     * @param url the URL that shall be added to the queue
     */
    public synchronized void addUrl(final String url) {
        if (isTerminated()) {
            Log.d(TAG, "addUrl(): Queue already terminated. Cannot add URL.");
            return;
        }
        // The oldest entry is dropped to hold the cap at 1000. With 1000 queued, adding one
        // removes index 0 first, so the size stays at 1000.
        if (urls.size() >= MAXIMUM_URL_COUNT) {
            urls.remove(0);
        }
        urls.add(url);
        // This returns at once if a sender thread already exists, so at most one thread drains the
        // queue.
        sendRequests(false);
    }

    /**
     * Checks whether the queue has been terminated.
     *
     * @return true, if it has been terminated; otherwise, false
     */
    private boolean isTerminated() {
        return terminated;
    }

    /**
     * Loads a backup of URLs.
     */
    private void loadBackup() {
        try {
            if (backupFile.exists()) {
                final List<String> urls = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(backupFile), "UTF-8"), 2048);
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        urls.add(line);
                    }
                } finally {
                    reader.close();
                }
                // The loaded list replaces the field only after the whole file has been read. A
                // read error keeps the empty list instead of a partial one.
                this.urls = urls;
            }
        } catch (Exception e) {
            Log.e(TAG, "loadBackup(): Cannot load backup file '" + backupFile.getAbsolutePath() + "'", e);
        }
    }

    /**
     * Saves a backup of URLs.
     */
    public synchronized void saveBackup() {
        // An empty queue deletes the file instead of writing an empty one, so the next start loads
        // nothing.
        if (!urls.isEmpty()) {
            Log.d(TAG, "saveBackup(): Saving backup of " + urls.size() + " URLs.");
            // Save URLs to file.
            try {
                // FileOutputStream truncates, so the file always mirrors the current list rather
                // than adding to an older backup.
                PrintWriter writer = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(backupFile), "UTF-8"), 2048));
                try {
                    for (String url : urls) {
                        writer.println(url);
                    }
                } finally {
                    writer.close();
                }
                if (writer.checkError()) {
                    Log.e(TAG, "saveBackup(): Cannot save backup of URLs.");
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "saveBackup(): Cannot save backup of URLs.", e);
            } catch (UnsupportedEncodingException e) {
                // Should not happen - UTF-8 is always supported.
                throw new RuntimeException(e);
            }
        } else {
            // Delete backup.
            Log.d(TAG, "saveBackup(): Deleting backup - queue is clear.");
            if (backupFile.exists()) {
                backupFile.delete();
            }
        }
    }
    /**
     * Starts a thread sending the queued requests, either right away or
     * after the configured delay.
     */
    private synchronized void sendRequests(final boolean immediately) {
        if (isTerminated()) {
            return;
        }
        // A non-null thread means a drain is already scheduled or running. Each exit path of the
        // loop must clear this field, or no new thread is ever started.
        if (sendRequestsThread != null) {
            return;
        }
        if (urls.isEmpty()) {
            return;
        }
        sendRequestsThread = new Thread() {
            @Override
            public void run() {
                if (!immediately) {
                    // There is no urgency - wait before sending
                    try {
						// make sure the request time is set to flush the URLs
                        if(networkBurstDelay==0)
						networkBurstDelay=300000;
                        Log.d(TAG, "sendRequests(): Will process next URL in " + networkBurstDelay + " ms.");
                        // An interrupt here comes from terminate(), which has already saved the
                        // backup and cleared the thread field.
                        Thread.sleep(networkBurstDelay);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // The queue is backed up before sending, so URLs survive if the process dies
                    // mid-drain.
                    saveBackup();
                }
                sendRequestsThreadLoop();
            }
        };
        sendRequestsThread.start();
    }

    /**
     * Sends requests one by one. Terminates when the queue is empty.
     */
    protected void sendRequestsThreadLoop() {
        while (true) {
            String url;
            HttpGet httpGet;
            // Only choosing the URL happens under the lock. The network call below runs unlocked
            // so addUrl is not blocked for up to the timeout.
            synchronized (Queue.this) {
                if (isTerminated()) {
                    sendRequestsThread = null;
                    return;
                }
                if (urls.isEmpty()) {
                    Log.d(TAG, "sendRequestsThreadLoop(): Nothing to do.");
                    sendRequestsThread = null;
                    return;
                }
                url = urls.get(0);
                try {
                    httpGet = new HttpGet(url);
                } catch (IllegalArgumentException e) {
                    // Throw away invalid URLs.
                    Log.w(TAG, "sendRequestsThreadLoop(): Removing invalid URL '" + url + "' from queue.");
                    // Malformed URLs would fail on every attempt, so they are dropped instead of
                    // being retried.
                    urls.remove(0);
                    continue;
                }
            }
            boolean success = false;
            boolean retry = false;
            try {
                Log.d(TAG, "sendRequestsThreadLoop(): Opening connection to '" + url + "'.");
                HttpResponse response = httpClient.execute(httpGet);
                int status = response.getStatusLine().getStatusCode();
                if (response.getEntity() != null) {
                    // Reading the body to its end releases the connection for the next request.
                    response.getEntity().consumeContent();
                }
                if (status >= 200 && status <= 299) {
                    Log.d(TAG, "sendRequestsThreadLoop(): Completed request to '" + url + "'.");
                    success = true;
                } else {
                    Log.d(TAG, "sendRequestsThreadLoop(): Received status " + status + " for '" + url + "'.");
                    // Only 5xx responses are retried. 3xx and 4xx fall through and are removed
                    // like a success.
                    if (status > 499 && status < 600) {
                        // Server problems. Try again later.
                        retry = true;
                    } else {
                        Log.d(TAG, "sendRequestsThreadLoop(): Removing URL from queue because status code cannot be handled.");
                    }
                }
            } catch (ConnectTimeoutException e) {
                Log.d(TAG, "sendRequestsThreadLoop(): User is too deep in the jungle. Will retry later.", e);
                retry = true;
            } catch (NoHttpResponseException e) {
                Log.d(TAG, "sendRequestsThreadLoop(): Server is nuts! Will retry later.", e);
                retry = true;
            } catch (HttpHostConnectException e) {
                Log.d(TAG, "sendRequestsThreadLoop(): Uhm, server down? Will retry later.", e);
                retry = true;
            } catch (SocketTimeoutException e) {
                Log.d(TAG, "sendRequestsThreadLoop(): No answer in time. Will retry later.", e);
                retry = true;
            } catch (InterruptedIOException e) {
                // Request has been cancelled because the thread has been interrupted.
                sendRequestsThread = null;
                return;
            } catch (IOException e) {
                Log.d(TAG, "sendRequestsThreadLoop(): Removing URL from queue because exception cannot be handled.", e);
            }
            synchronized (Queue.this) {
                if (success) {
                    // Removal is by value, not index, because addUrl may have evicted index 0
                    // while the request ran unlocked. If the URL was evicted, this is a no-op.
                    urls.remove(url);
                } else if (retry) {
                    // The failed URL moves to the tail, and the loop stops. A new thread then
                    // waits the burst delay, so a down server is not hammered.
                    urls.remove(url);
                    urls.add(url);
                    // The field must be cleared first, or sendRequests would see a running thread
                    // and return without scheduling anything.
                    sendRequestsThread = null;
                    sendRequests(false);
                    return;
                } else {
                    urls.remove(url);
                }
                if (urls.isEmpty()) {
                    // Work done.
                    Log.d(TAG, "sendRequestsThreadLoop(): All done!");
                    // An empty queue deletes the backup file, so sent URLs are not replayed on the
                    // next start.
                    saveBackup();
                    sendRequestsThread = null;
                    return;
                }
            }
        }
    }

    /**
     * Ends the lifetime of this instance.
     */
    public synchronized void terminate() {
        if (isTerminated()) {
            return;
        }
        // The flag is set before interrupting, so the sender loop exits at its next locked check
        // even if the interrupt lands outside sleep or I/O.
        terminated = true;
        if (sendRequestsThread != null) {
            sendRequestsThread.interrupt();
            sendRequestsThread = null;
        }
        // Any URLs still queued, including one in flight, are written to the backup for the next
        // Queue on the same file.
        saveBackup();
    }
}
