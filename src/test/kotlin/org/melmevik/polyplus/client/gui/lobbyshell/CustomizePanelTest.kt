/*
 * Opens the lobby screen from MainMenuReplacement, renders it in a 1600x900 scene and drives it
 * through its semantics tree. The Customize lobby tile must open the panel, and the time-of-day
 * option opposite the saved one must be written to PolyPlusLobbyConfig. The Opening animation row
 * must open the Reveal page, and two back() calls must close the panel. The saved lobby time is
 * restored and saved in finally, so the config ends as it began.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.lobby.LobbyTime

/** The dock's "Customize lobby" tile opens the customize panel, whose choices are saved and whose rows open its pages. */
class CustomizePanelTest {
    /** Clicks the control labelled [label] (its text or description) as a player would. */
    private fun ImageComposeScene.click(label: String) {
        // Rendering first brings the semantics tree up to date with any state changed since the
        // last frame.
        render()
        // Depth-first walk: each node comes before its children, so firstOrNull picks the
        // outermost match.
        fun SemanticsNode.all(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
        val nodes = semanticsOwners.flatMap { it.rootSemanticsNode.all() }
        // Joins text and content description; a node with neither property yields an empty list.
        fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        // Only nodes with a click action count; if none match, the error lists every label found,
        // showing what was on screen.
        val target = nodes.firstOrNull { label in it.labels() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("no control \"$label\" among ${nodes.flatMap { it.labels() }}")
        // Runs the click action directly rather than through a pointer event, then renders so the
        // result is laid out.
        target.config[SemanticsActions.OnClick].action!!.invoke()
        render()
    }

    @Test
    fun `the Customize lobby tile opens the panel, the time of day picked is saved, and Back closes it`() {
        KnotClient.start()
        val time = PolyPlusLobbyConfig.lobbyTime
        onboarded {
            val screen = MainMenuReplacement.create() as PolyPlusLobbyScreen
            Minecraft.getInstance().setScreen(screen)
            val lobby = screen.lobby
            val scene = ImageComposeScene(1600, 900, Density(1f)) { screen.HostContent() }
            try {
                scene.click("Customize lobby")
                assertTrue(lobby.customizeOpen)
                // Picks whichever option differs from the saved one, so the assertion sees a
                // change: saved NIGHT clicks Day and expects DAY; any other value clicks Night and
                // expects NIGHT.
                scene.click(if (time == LobbyTime.NIGHT) "Day" else "Night")
                assertEquals(if (time == LobbyTime.NIGHT) LobbyTime.DAY else LobbyTime.NIGHT, PolyPlusLobbyConfig.lobbyTime)
                scene.click("Opening animation")
                assertEquals(CustomizePage.Reveal, lobby.customize.page)
                // The first back leaves the Reveal page for the panel; the second closes the
                // panel, which the assertion checks.
                lobby.customize.back()
                lobby.customize.back()
                assertFalse(lobby.customizeOpen)
            } finally {
                scene.close()
                PolyPlusLobbyConfig.lobbyTime = time
                PolyPlusLobbyConfig.save()
                Minecraft.getInstance().setScreen(null)
            }
        }
    }
}
