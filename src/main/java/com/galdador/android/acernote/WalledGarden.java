/*
 * Runs a connectivity check on its own thread and reports the outcome to the Messenger given at
 * construction. run() calls isWalledGardenConnection up to MAX_RETRY_TIMES times, 100 ms apart,
 * and stops at the first attempt that gets HTTP 204. It then sends one Message whose what is
 * WALLED_GARDEN_CONNNECTED if an attempt got 204, and WALLED_GARDEN_NOTCONNNECTED if none of the
 * five did.
 */
package com.galdador.android.acernote;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class implements walled garden connectivity test.
 * Send message to notify client walled garden connection success or fail.
 *
 */
public class WalledGarden extends Thread  {
    private static final String TAG = "WalledGardenThread";
    private static final int MAX_RETRY_TIMES = 5;
    /**
     * Applied to both connect and read, so one attempt can take about 12 s, and five failing
     * attempts about a minute.
     */
    private static final int WALLED_GARDEN_SOCKET_TIMEOUT_MS = 6000;
    private static final String DEFAULT_WALLED_GARDEN_URL =
            "http://clients3.google.com/generate_204";
    public static final int WALLED_GARDEN_CONNNECTED = 1;
    public static final int WALLED_GARDEN_NOTCONNNECTED = 2;

    private Messenger mMessenger;

    public WalledGarden(Messenger messenger) {
        mMessenger = messenger;
    }

    public void run() {
        // Starts true so that, when every attempt fails, res is still true after the loop and the
        // not-connected message is sent.
        boolean res = true;
        for (int i=0; i<MAX_RETRY_TIMES; i++) {
            res = isWalledGardenConnection();
            if (!res) {
                break;
            } else  {
                // Make retry delay.
                try {
                    // The pause also runs after the fifth failed attempt, adding 100 ms before the
                    // report.
                    sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop goes on to the next attempt.
                    e.printStackTrace();
                }
                Log.v(TAG, "ping out times:" + i);
            }
        }
        // The mapping is inverted here: res false means a 204 was seen, and that is reported as
        // connected.
        Message msg = new Message();
        if (!res) {
            msg.what = WALLED_GARDEN_CONNNECTED;
        } else {
            msg.what = WALLED_GARDEN_NOTCONNNECTED;
        }

        try {
            // If the send throws, the result is only logged, and the receiver never gets it.
            mMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "send walled garden mesage exception occurred!!");
            e.printStackTrace();
        }
    }

    // Walled garden connectivity check.
    private boolean isWalledGardenConnection() {
        // Stays true unless a 204 arrives, so any other status, a redirect or an IOException all
        // count as a failed check.
        boolean walledGardenResult = true;
        HttpURLConnection urlConnection = null;
        try {
            // A local stand-in of Google's servers, when set, answers the check instead.
            String server = System.getProperty("acernote.google.url");
            // A set system property is used as a prefix and needs a trailing slash, or
            // "generate_204" is glued onto its last path segment.
            URL url = new URL(server != null ? server + "generate_204" : DEFAULT_WALLED_GARDEN_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx answer keeps its own code rather than the
            // status of the page it points to.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
            urlConnection.setReadTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
            urlConnection.setUseCaches(false);
            // Opening the stream sends the request. A 4xx or 5xx status makes it throw an
            // IOException, which also counts as no 204.
            urlConnection.getInputStream();

            // A 204 response code indicates the absence of a Web portal.
            if (urlConnection.getResponseCode() == 204) {
                walledGardenResult = false;
            }
        } catch (IOException e) {
            Log.d(TAG, "Walled garden check - probably not a portal: exception " + e);
        } finally {
            if (urlConnection != null)
            {
                Log.d(TAG, "url disconnect !!");
                // Runs in finally, so the connection is released after success and after an
                // exception alike.
                urlConnection.disconnect();
            }
        }
        return walledGardenResult;
    }
}
