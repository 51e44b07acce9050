/*
 * Receives a broadcast carrying a referrer extra, pulls the invitation id out of it and hands that
 * id to a SendReferralRunnable on a fresh thread, keeping the network work off the receiver's
 * thread.
 */
package com.galdador.android.acernote.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.d(ReferralData.TAG, "referrer:" + referrer);
        if(referrer != null) {
            String invitationId = getInvitationID(referrer);
            Log.d(ReferralData.TAG,"receive invitation id:" + invitationId);
            // invitationId may be null here when the first parameter is not invitation_id.
            Thread httpThread = new Thread(new SendReferralRunnable(invitationId));
            httpThread.start();
        }
    }
    
    /**
     * Only the first &-separated parameter is checked. For example, invitation_id=abc&x=1 gives
     * abc, while x=1&invitation_id=abc gives null.
     */
    private String getInvitationID(String _referrer) {
        String invitationId = null;
        if(_referrer.contains("&")) {
            String [] parts = _referrer.split("&");
            String subParts [] = parts[0].split("=");
            if(subParts.length > 0 && subParts[0].equalsIgnoreCase("invitation_id")) {
                invitationId = subParts[1];
            }
        } else {
            String subParts [] = _referrer.split("=");
            if(subParts.length > 0 && subParts[0].equalsIgnoreCase("invitation_id")) {
                invitationId = subParts[1];
            }
        }
        return invitationId;
    }

}
