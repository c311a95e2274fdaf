// Stand-in for the Firebase Auth SDK: keeps the user signed in through AuthStandInActivity in memory, for this process only.
package com.google.firebase.auth;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when nobody is signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Stand-in only (no such call in the real SDK): makes the given name and e-mail the current
     * user. Called by com.firebase.ui.auth.AuthStandInActivity when its form is confirmed.
     */
    public FirebaseUser signInStandIn(String displayName, String email) {
        FirebaseUser user = new FirebaseUser(displayName, email);
        currentUser = user;
        return user;
    }
}
