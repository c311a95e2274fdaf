// Stand-in for the Firebase Auth SDK's GetTokenResult: the type getIdToken's task would carry (the stand-in never produces one).
package com.google.firebase.auth;

public final class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
