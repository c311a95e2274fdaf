// Stand-in for the Explorestack (Appodeal) consent manager: no consent form or server; an update yields a consent of unknown status.
package com.explorestack.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentManager {
    private static ConsentManager instance;

    private volatile Consent consent;

    private ConsentManager() {
    }

    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    /** Null until an update has completed in this process. */
    public Consent getConsent() {
        return consent;
    }

    /**
     * Stores a consent of unknown status and hands it to onConsentInfoUpdated, posted to the main
     * looper after this call returns.
     */
    public void requestConsentInfoUpdate(String appKey, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Consent updated = new Consent();
                consent = updated;
                listener.onConsentInfoUpdated(updated);
            }
        });
    }

    /** There is no consent form to show. */
    public Consent.ShouldShow shouldShowConsentDialog() {
        return Consent.ShouldShow.FALSE;
    }
}
