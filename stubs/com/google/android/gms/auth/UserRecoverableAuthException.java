// Stand-in for Play services auth (com.google.android.gms.auth, play-services-auth, not on Maven Central):
// a sign-in failure the user can mend through the activity of getIntent().
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        // Returns the stored intent itself, where Play services' getIntent returns a copy of it.
        return mIntent;
    }
}
