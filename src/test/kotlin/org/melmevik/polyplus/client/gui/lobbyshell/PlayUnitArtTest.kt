/*
 * Picks a server with a solid red 16x16 icon and then one with a solid blue icon, measuring the
 * average red and blue of a 300x60 band of the rendered lobby after each choice. tintUntil keeps
 * re-rendering until the band's tint passes a check or ten seconds pass, which gives the icon time
 * to appear. The final assertion needs the red-minus-blue difference to fall by more than 0.15
 * between the two choices. The tour is marked seen for the run and restored with the screen in
 * finally.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.onboarded

/** The play panel's backdrop is the art of the server chosen to play, and follows the choice. */
class PlayUnitArtTest {
    /**
     * An opaque 16x16 PNG filled with one colour, used as a server's icon bytes.
     */
    private fun icon(color: Color): ByteArray {
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, 16, 16); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Renders until the average red and blue of the play panel's top band (1600x900 layout) pass [check]. */
    private fun ImageComposeScene.tintUntil(check: (red: Float, blue: Float) -> Boolean): Pair<Float, Float> {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Renders at the current nanoTime so time-driven changes advance with the wall clock,
            // then crops the 300x60 band starting at (1250, 540).
            val pixels = render(System.nanoTime()).use { it.toComposeImageBitmap() }.toPixelMap(1250, 540, 300, 60)
            var red = 0f
            var blue = 0f
            for (x in 0 until 300) for (y in 0 until 60) {
                red += pixels[x, y].red
                blue += pixels[x, y].blue
            }
            // 300 × 60 = 18,000 pixels, so each sum becomes a mean channel value between 0 and 1.
            val tint = red / 18_000 to blue / 18_000
            // Returns the last measured tint even after the deadline, so the caller's assertion
            // message reports it.
            if (check(tint.first, tint.second) || System.currentTimeMillis() > deadline) return tint
            Thread.sleep(20)
        }
    }

    @Test
    fun `the play panel shows the chosen server's icon behind it`() {
        KnotClient.start()
        val seen = PolyPlusLobbyConfig.tourSeen
        PolyPlusLobbyConfig.tourSeen = true
        onboarded {
            val screen = MainMenuReplacement.create() as PolyPlusLobbyScreen
            Minecraft.getInstance().setScreen(screen)
            val lobby = screen.lobby
            val scene = ImageComposeScene(1600, 900, Density(1f)) { screen.HostContent() }
            try {
                lobby.select(ServerData("Red", "127.0.0.1:1", ServerData.Type.OTHER).apply { iconBytes = icon(Color.RED) })
                // The red phase ends once red exceeds blue by more than 0.08.
                val red = scene.tintUntil { r, b -> r - b > 0.08f }
                lobby.select(ServerData("Blue", "127.0.0.1:2", ServerData.Type.OTHER).apply { iconBytes = icon(Color.BLUE) })
                // Waits until the difference is 0.15 below the red phase's; e.g. a red-phase tint
                // of (0.50, 0.30), a difference of 0.20, needs a blue-phase difference under 0.05.
                val blue = scene.tintUntil { r, b -> r - b < red.first - red.second - 0.15f }
                // The panel reddens under the red icon and turns blue under the blue one.
                assertTrue(red.first - red.second - (blue.first - blue.second) > 0.15f, "panel tint (red, blue): $red under the red icon, $blue under the blue one")
            } finally {
                // The config and screen are restored inside onboarded, before it returns.
                scene.close()
                PolyPlusLobbyConfig.tourSeen = seen
                PolyPlusLobbyConfig.save()
                Minecraft.getInstance().setScreen(null)
            }
        }
    }
}
