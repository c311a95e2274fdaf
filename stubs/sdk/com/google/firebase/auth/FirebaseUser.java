// Stand-in for the Firebase Auth SDK's FirebaseUser: the name and e-mail typed into the stand-in sign-in screen, no photo, no ID token.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public final class FirebaseUser {
    private final String displayName;
    private final String email;

    FirebaseUser(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** The stand-in sign-in collects no picture, so this is always null. */
    public Uri getPhotoUrl() {
        return null;
    }

    /**
     * There is no Firebase backend to issue a token, so the task always completes unsuccessfully
     * with no result.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return new Task<GetTokenResult>(false, null);
    }
}
