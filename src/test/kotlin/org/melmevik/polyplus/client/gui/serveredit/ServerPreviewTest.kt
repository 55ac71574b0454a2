/*
 * Checks that the server edit dialog's preview pings the typed address and draws the favicon that
 * comes back. A loopback socket on a free port answers status requests with JSON whose favicon is
 * a 4x4 PNG filled with one colour. The dialog is rendered into an off-screen Compose scene and
 * the address is typed into field 1. The test then loops: it ticks the client, drains the UI
 * thread and renders, until a pixel of that colour appears or 15 seconds pass.
 */
package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import javax.imageio.ImageIO
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.Drawn
import org.melmevik.polyplus.client.gui.screens.UiThread
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.statusServer

/** The server form's preview card pings the typed address and shows the icon its server answers with. */
class ServerPreviewTest {
    /**
     * The ARGB value every pixel of the served icon is filled with; shows compares rendered pixels
     * against this exact value.
     */
    private val icon = 0xFFFF00FF.toInt()

    /**
     * Converts the image to a bitmap, closing both, and samples every second pixel each way, so
     * any patch of the colour at least 2x2 pixels is hit.
     */
    private fun Image.shows(argb: Int): Boolean = use { Bitmap.makeFromImage(it) }.use { pixels ->
        (0 until pixels.width step 2).any { x -> (0 until pixels.height step 2).any { y -> pixels.getColor(x, y) == argb } }
    }

    @Test
    fun `the preview card shows the icon of the typed address's server`() {
        val minecraft = client()
        val square = BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB).apply { for (x in 0 until 4) for (y in 0 until 4) setRGB(x, y, icon) }
        val png = ByteArrayOutputStream().also { ImageIO.write(square, "png", it) }.toByteArray()
        // Port 0 lets the system pick a free port, and backlog 1 suffices for a single pending
        // ping; use closes the socket at the end.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { socket ->
            statusServer(socket, """{"description":"Preview","favicon":"data:image/png;base64,${Base64.getEncoder().encodeToString(png)}"}""")
            val ui = UiThread()
            val scene = ImageComposeScene(1600, 900, Density(1f), ui) { ServerEditDialog(null, -1, {}, null) {} }
            try {
                Drawn(scene, ui).type(1, "127.0.0.1:${socket.localPort}")
                // The form pings a moment after typing stops; the answer is settled on the client's thread (its tick).
                val deadline = System.currentTimeMillis() + 15_000
                var shown = false
                while (!shown && System.currentTimeMillis() < deadline) {
                    minecraft.tick()
                    ui.drain()
                    // Each pass renders a fresh frame after the tick and drain, so an answer
                    // settled in this pass is already drawn.
                    shown = scene.render().shows(icon)
                    Thread.sleep(50)
                }
                assertTrue(shown)
            } finally {
                // Pending UI tasks are drained before the scene they belong to is closed.
                ui.drain()
                scene.close()
            }
        }
    }
}
