package org.melmevik.polyplus.privacy

import org.melmevik.polyplus.client.PolyPlusConfig

/**
 * The player's answer to the online-services terms. Online features run only once both the terms
 * and the privacy policy have been accepted, a version of each recorded in the settings.
 */
object PrivacyConsent {
    @JvmStatic
    fun allowsOnlineServices(): Boolean =
        PolyPlusConfig.acceptedTermsVersion.isNotEmpty() && PolyPlusConfig.acceptedPrivacyVersion.isNotEmpty()

    /** The online-services prompt (the onboarding's Terms step) is due until both documents are accepted. */
    @JvmStatic
    fun needsPrompt(): Boolean = !allowsOnlineServices()
}
