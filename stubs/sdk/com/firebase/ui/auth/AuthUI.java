// Stand-in for the FirebaseUI Auth SDK's AuthUI: its sign-in intent opens AuthStandInActivity, a local name/e-mail form.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public final class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A sign-in provider. The stand-in screen offers the same form whichever providers are asked for. */
    public static final class IdpConfig {
        private IdpConfig() {
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static final class SignInIntentBuilder {
        private int logo;

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        /** The drawable shown above the form. */
        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        /** An explicit intent for AuthStandInActivity in the running application. */
        public Intent build() {
            Intent intent = new Intent(currentApplication(), AuthStandInActivity.class);
            if (logo != 0) {
                intent.putExtra(AuthStandInActivity.EXTRA_LOGO, logo);
            }
            return intent;
        }
    }

    /**
     * AuthUI.getInstance() takes no Context, yet an explicit intent needs the app's package, so the
     * running Application is read from the framework's ActivityThread.
     */
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
            if (app instanceof Context) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot find the running application", e);
        }
        throw new IllegalStateException("No application is running");
    }
}
