package org.melmevik.polyplus.client

import org.melmevik.polyplus.privacy.PrivacyConsent

/** The client's word to the lobby's friends panel on the online-services consent. */
object LoomBridge {
    /** True while online services are off: the button asking to turn them on is called out (warning colour). */
    fun consentCallout(): Boolean = !PrivacyConsent.allowsOnlineServices()
}
