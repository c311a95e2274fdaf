// Stand-in for the Explorestack (Appodeal) consent manager's Consent: a consent of unknown status, so ads stay non-personalised.
package com.explorestack.consent;

public final class Consent {
    Consent() {
    }

    public enum ShouldShow {
        TRUE,
        FALSE,
        UNKNOWN
    }

    @Override
    public String toString() {
        return "Consent(status unknown, non-personalised)";
    }
}
