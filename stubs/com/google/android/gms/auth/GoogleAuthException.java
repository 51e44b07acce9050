// Stand-in for Play services auth (com.google.android.gms.auth, play-services-auth, not on Maven Central):
// a sign-in failure, as google-api-client-android's GoogleAccountCredential catches it.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
