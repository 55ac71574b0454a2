package org.melmevik.polyplus.privacy

import java.awt.event.KeyEvent
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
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
 * A first start's lobby shows the onboarding card: the startup accessibility intro first (its controls work from
 * the card), then the terms; it records the consent and the answers, and is not shown at the next start. (Here, beside PrivacyConsent, it runs after ConsentTest: the terms it loads stay
 * loaded for the run.) After the intro, the terms and welcome cards are worked by keyboard.
 */
class OnboardingConsentTest {
    @Test
    fun `the first start's onboarding card shows the accessibility intro, records the consent and the answers, and the next start shows none`() {
        firstStart { lobby ->
            drawn({ lobby.HostContent() }) {
                assertFalse(shows("I agree to both"), "the terms came before the accessibility intro")
                val motion = StartupAccessibility.reducedMotion
                click(StartupAccessibility.label(Control.ReducedMotion))
                assertEquals(!motion, StartupAccessibility.reducedMotion)
                click(StartupAccessibility.label(Control.ReducedMotion))
                click(StartupAccessibility.continueLabel())
                // Left by Continue, the intro is done: neither a lobby made afresh nor the next start (the saved options) shows it.
                assertFalse(StartupAccessibility.pending() || Minecraft.getInstance().options.onboardAccessibility)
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
    }

    @Test
    fun `after the intro, Tab reaches the terms card's tick, Not now and Agree and the welcome card's Done, keys work them and Escape takes the defaults`() {
        firstStart { lobby ->
            Minecraft.getInstance().setScreen(lobby)
            try {
                drawn({ lobby.HostContent() }) {
                    click(StartupAccessibility.continueLabel())
                    fun tabTo(label: String) {
                        repeat(40) { if (label in focused()) return; key(KeyEvent.VK_TAB) }
                        fail<Unit>("Tab never reached $label")
                    }
                    tabTo("Not now")
                    tabTo("I agree to both")
                    key(KeyEvent.VK_SPACE)
                    val deadline = System.currentTimeMillis() + 10_000
                    while (!shows("Agree")) {
                        assertTrue(System.currentTimeMillis() < deadline, "the terms never loaded")
                        Thread.sleep(20)
                    }
                    tabTo("Agree")
                    key(KeyEvent.VK_ENTER)
                    assertEquals("2026-03", PolyPlusConfig.acceptedTermsVersion)
                    tabTo("Done")
                    key(KeyEvent.VK_ESCAPE)
                }
                assertFalse(lobby.lobby.setup)
                assertFalse(onboardingPending())
            } finally {
                A11y.keyboardMode = false
                Minecraft.getInstance().setScreen(null)
            }
        }
    }

    /** Runs [block] over the lobby of a first start (nothing answered, the accessibility onboarding due) against a backend publishing terms. */
    private fun firstStart(block: (PolyPlusLobbyScreen) -> Unit) {
        val minecraft = KnotClient.start()
        val apiUrl = PolyPlusConfig.apiUrl
        val backend = LocalBackend(null)
        try {
            backend.legalDocuments = """{"version":"2026-03","termsUrl":"legal/terms","privacyUrl":"legal/privacy"}"""
            PolyPlusConfig.apiUrl = backend.url
            onboarded {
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
                block(lobby)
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
