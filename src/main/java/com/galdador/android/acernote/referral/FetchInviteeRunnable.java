/*
 * Runs on a background thread to learn how many people accepted the user's invitations, and saves
 * a positive count in referral preferences. The invitation id is a name-based UUID of a Google
 * account name, so the same account always maps to the same id. The account used is the one
 * already stored in preferences; if none is stored, each device account is tried in turn until one
 * yields a count, and that account is then stored. Each lookup is one HTTP request whose JSON
 * reply carries accepted_count.
 */
package com.galdador.android.acernote.referral;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Process;
import android.util.Log;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.HttpUtils;
import com.galdador.android.acernote.NoteUtil;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchInviteeRunnable implements Runnable{

    private static String TAG = FetchInviteeRunnable.class.getSimpleName();
    
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        int inviteeCount = getInviteeCount();
        // A zero result also covers every failure path, and it leaves the stored count untouched.
        if(inviteeCount > 0) {
            ReferralUtils.setPrefInviteeCount(inviteeCount);
        }       
    }
    
    /**
     * Returns the reply's accepted_count as an int. Returns 0 when no URL can be built, the
     * request yields no body, the JSON cannot be parsed, or the key is absent.
     */
    private int fetchHttpResponse(final String invitationId){
        Log.d(TAG, "invitationId:" + invitationId);
        URL httpUrl = ReferralUtils.getInviteeFetchUrl(invitationId);
        if(httpUrl == null) {
            return 0;
        }
        
        ByteArrayOutputStream tmpOutputStream = HttpUtils.httpRequest(0, httpUrl, null, null, null);
        if(tmpOutputStream != null) {
            try {
                JSONObject jsonObject = new JSONObject(tmpOutputStream.toString());
                if(jsonObject.has("accepted_count")){
                    int inviteeCount = Integer.valueOf(jsonObject.getString("accepted_count"));   
                    Log.d(TAG, "get invitee count:" + inviteeCount);
                    return inviteeCount;
                } 
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(HttpUtils.lastResponseCode == 400) {
            //this indicates url doesn't contain the required parameter of invitation id
            Log.d(TAG, "url doesn't contain the required parameter of invitation id");
        }
        return 0;
    }
    
    private int getInviteeCount() {
        int inviteeCount = 0;
        //check if there is invitation info stored in pref
        String storedInvitationAccount = ReferralUtils.getPrefInvitationAccount();
        
        if(storedInvitationAccount == null) {
            // check if google account exists
            if(NoteUtil.isAccountExist(GlobalApp.getContext())){
                // get all user's google accounts (if any) to check which one accept invitation
                List<String> googleAccounts = getGAccounts();
                for (String account : googleAccounts) {
                    // nameUUIDFromBytes hashes the account name's bytes into a type 3 UUID, and
                    // its string form is sent as the invitation id; the same name gives the same
                    // id on every run.
                    UUID invitationId = UUID.nameUUIDFromBytes(account.getBytes());
                    inviteeCount = fetchHttpResponse(invitationId.toString());
                    if(inviteeCount > 0){
                        //store the account that accepted invitations
                        ReferralUtils.setPrefInvitationAccount(account);
                        return inviteeCount;
                    } 
                }
                // No device account had accepted invitations, so nothing is stored and the next
                // run scans them all again.
                return 0;
            } else {
                Log.d(ReferralData.TAG, "gmail account does not exist");
            }

        } else {
            UUID invitationId = UUID.nameUUIDFromBytes(storedInvitationAccount.getBytes());
            inviteeCount = fetchHttpResponse(invitationId.toString());
        }
        
        return inviteeCount;
    }
    
    private List<String> getGAccounts() {
        List<String> gAccount = new ArrayList<String>();
        final String GMAIL_TYPE = "com.google";
        AccountManager am = AccountManager.get(GlobalApp.getContext());
        Account[] gmailAccounts = am.getAccountsByType(GMAIL_TYPE);
        for(Account account : gmailAccounts) {
            gAccount.add(account.name);
        }
        return gAccount;
    }

}
