package org.melmevik.polyplus.client.legal

import java.net.URI
import kotlinx.serialization.Serializable
import org.melmevik.polyplus.client.PolyPlusConfig

/**
 * The current Terms of Service and Privacy Policy as the backend publishes them. The policy shares
 * the terms' [version] unless it names its own; links may be relative to the backend's address.
 */
@Serializable
class LegalDocument(
    val version: String,
    val termsUrl: String,
    val privacyUrl: String,
    val privacyVersion: String? = null,
) {
    val resolvedPrivacyVersion: String get() = privacyVersion ?: version
    val resolvedTermsUrl: String get() = resolve(termsUrl)
    val resolvedPrivacyUrl: String get() = resolve(privacyUrl)

    private fun resolve(link: String) = URI(PolyPlusConfig.apiUrl.trimEnd('/') + "/").resolve(link).toString()
}
