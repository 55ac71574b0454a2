package org.melmevik.polyplus.client.legal

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.loadLegalDocuments
import org.melmevik.polyplus.client.privacy.PrivacyEnforcement
import org.melmevik.polyplus.privacy.PrivacyConsent
import standin.LocalBackend

class ConsentTest {
    @Test
    fun `the published terms load from the backend and accepting them turns online services on`() = runBlocking {
        LocalBackend(null).use { backend ->
            val apiUrl = PolyPlusConfig.apiUrl
            PolyPlusConfig.apiUrl = backend.url
            PolyPlusConfig.acceptedTermsVersion = ""
            PolyPlusConfig.acceptedPrivacyVersion = ""
            try {
                // Nothing published yet: the load fails and can be retried.
                assertTrue(LegalDocuments.load().isFailure)
                backend.legalDocuments = """{"version":"2026-03","termsUrl":"legal/terms","privacyUrl":"https://vendor.example/privacy"}"""
                PolyPlusClient.loadLegalDocuments()
                val document = LegalDocuments.load().getOrThrow()
                assertEquals("${backend.url}/legal/terms", document.resolvedTermsUrl)
                assertEquals("https://vendor.example/privacy", document.resolvedPrivacyUrl)

                assertFalse(PrivacyConsent.allowsOnlineServices())
                PrivacyEnforcement.acceptDocuments(document.version, document.resolvedPrivacyVersion)
                assertTrue(PrivacyConsent.allowsOnlineServices())
                assertEquals("2026-03", PolyPlusConfig.acceptedPrivacyVersion)
            } finally {
                PolyPlusConfig.apiUrl = apiUrl
            }
        }
    }
}
