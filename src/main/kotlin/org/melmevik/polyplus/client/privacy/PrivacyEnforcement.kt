package org.melmevik.polyplus.client.privacy

import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig

/** Records the player's consent to the online-services terms (see PrivacyConsent). */
object PrivacyEnforcement {
    /** Stores the accepted Terms and Privacy Policy versions; online services start now. */
    fun acceptDocuments(termsVersion: String, privacyVersion: String) {
        PolyPlusConfig.acceptedTermsVersion = termsVersion
        PolyPlusConfig.acceptedPrivacyVersion = privacyVersion
        PolyPlusConfig.save()
        PolyPlusClient.startOnlineServices()
    }
}
