/*
 * Posts the invitation_id form to the server's accept URL at background thread priority and only
 * logs the outcome; nothing is retried or returned.
 */
package com.galdador.android.acernote.referral;

import android.os.Process;
import android.util.Log;

import com.galdador.android.acernote.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.net.URL;

/**
 * Tells the referral server that the invitation invitationId was accepted.
 */
public class SendReferralRunnable implements Runnable {

    private static String TAG = SendReferralRunnable.class.getSimpleName();

    private String mInvitationId;

    public SendReferralRunnable(String invitationId) {
        mInvitationId = invitationId;
    }

    @Override
    public void run() {
        // Lowers the priority of the thread running this, so the request does not compete with the
        // UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        URL httpUrl = ReferralUtils.getInvitationAcceptUrl();
        // A server setting that is not a valid URL ends the run without sending a request.
        if (httpUrl == null) {
            return;
        }
        // A null id goes out as an empty form, which the server refuses with 400.
        byte[] form = ReferralUtils.getInvitationForm(mInvitationId).getBytes();
        ByteArrayOutputStream response = HttpUtils.httpRequest(HttpUtils.METHOD_POST, httpUrl, null,
                "application/x-www-form-urlencoded", form);
        // A null response is the failure case, and the only detail logged is the last status code
        // HttpUtils recorded.
        if (response == null) {
            Log.d(TAG, "send referral failed, response code:" + HttpUtils.lastResponseCode);
        } else {
            Log.d(TAG, "referral sent:" + mInvitationId);
        }
    }
}
