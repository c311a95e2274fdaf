// Stand-in for the Explorestack (Appodeal) consent manager's ConsentInfoUpdateListener: the outcome of requestConsentInfoUpdate.
package com.explorestack.consent;

import com.explorestack.consent.exception.ConsentManagerException;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(Consent consent);

    void onFailedToUpdateConsentInfo(ConsentManagerException e);
}
