package org.melmevik.polyplus.client.privacy

import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.featured.FeaturedServers

/** Records the player's consent to the online-services terms (see PrivacyConsent). */
object PrivacyEnforcement {
    /**
     * Stores the accepted Terms and Privacy Policy versions; online services start now, and the
     * featured servers and the cosmetics (which a menu opened before consent, or the start, could not load) load.
     */
    fun acceptDocuments(termsVersion: String, privacyVersion: String) {
        PolyPlusConfig.acceptedTermsVersion = termsVersion
        PolyPlusConfig.acceptedPrivacyVersion = privacyVersion
        PolyPlusConfig.save()
        PolyPlusClient.startOnlineServices()
        FeaturedServers.refresh(true)
        PolyPlusClient.refreshCosmetics()
    }
}
