package org.melmevik.polyplus.privacy

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility
import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility.Control
import org.melmevik.polyplus.client.gui.lobbyshell.onboardingPending
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.mixin.field
import standin.LocalBackend

/**
 * S4/S5: a first start's lobby shows the onboarding card: the startup accessibility intro first (its controls work from
 * the card), then the terms; it records the consent and the answers, and is not shown at the next start. (Here, beside PrivacyConsent, it runs after ConsentTest: the terms it loads stay
 * loaded for the run.)
 */
class OnboardingConsentTest {
    @Test
    fun `the first start's onboarding card shows the accessibility intro, records the consent and the answers, and the next start shows none`() {
        val minecraft = KnotClient.start()
        val apiUrl = PolyPlusConfig.apiUrl
        val backend = LocalBackend(null)
        try {
            backend.legalDocuments = """{"version":"2026-03","termsUrl":"legal/terms","privacyUrl":"legal/privacy"}"""
            PolyPlusConfig.apiUrl = backend.url
            onboarded {
                // A first start: nothing answered, no terms accepted, the game's accessibility onboarding due.
                PolyPlusConfig.onboardingCompleted = false
                PolyPlusConfig.onboardingModSettingsChosen = false
                PolyPlusConfig.onboardingGuidesSeen = false
                PolyPlusScreensConfig.onboardingAsked = false
                PolyPlusConfig.acceptedTermsVersion = ""
                PolyPlusConfig.acceptedPrivacyVersion = ""
                minecraft.options.onboardAccessibility = true
                StartupAccessibility.field("done", false)
                val lobby = MainMenuReplacement.create() as PolyPlusLobbyScreen
                assertTrue(lobby.lobby.setup)
                drawn({ lobby.HostContent() }) {
                    assertFalse(shows("I agree to both"), "the terms came before the accessibility intro")
                    val motion = StartupAccessibility.reducedMotion
                    click(StartupAccessibility.label(Control.ReducedMotion))
                    assertEquals(!motion, StartupAccessibility.reducedMotion)
                    click(StartupAccessibility.label(Control.ReducedMotion))
                    click(StartupAccessibility.continueLabel())
                    click("I agree to both")
                    val deadline = System.currentTimeMillis() + 10_000
                    while (runCatching { click("Agree") }.isFailure) {
                        assertTrue(System.currentTimeMillis() < deadline, "the terms never loaded")
                        Thread.sleep(20)
                    }
                    click("Done")
                }
                assertEquals("2026-03", PolyPlusConfig.acceptedTermsVersion)
                assertFalse(lobby.lobby.setup)
                assertFalse(onboardingPending())
                // The next start reads the game's options again: the accessibility onboarding is done.
                KnotClient.start()
                assertFalse(Minecraft.getInstance().options.onboardAccessibility)
                assertFalse((MainMenuReplacement.create() as PolyPlusLobbyScreen).lobby.setup)
            }
        } finally {
            backend.close()
            // The answers and the consent as they were, in the saved settings too.
            PolyPlusConfig.apiUrl = apiUrl
            PolyPlusConfig.save()
            PolyPlusScreensConfig.save()
        }
    }
}
