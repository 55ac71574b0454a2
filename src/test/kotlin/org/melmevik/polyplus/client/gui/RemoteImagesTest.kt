/*
 * Serves a two-pixel PNG and a non-image body from a loopback HTTP server, then checks how
 * RemoteImageCache treats each URL. For the PNG, it checks that the cache decodes it, returns the
 * same bitmap on the second call and asks the server only once. For the broken URL, it checks that
 * the cache returns null twice in a row and also asks only once. The AtomicInteger counts every
 * request the handler sees, so its value after each phase shows whether the cache went to the
 * network.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.ui.graphics.toPixelMap
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class RemoteImagesTest {
    @Test
    fun `a remote image is fetched once and kept, and a broken one is not asked for again during its cooldown`() = runBlocking {
        val png = ByteArrayOutputStream().also { out ->
            val image = BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB)
            // Pixel (0,0) is opaque red and (1,0) opaque blue; the checks below read full red at
            // x=0 and full blue at x=1.
            image.setRGB(0, 0, 0xFFFF0000.toInt())
            image.setRGB(1, 0, 0xFF0000FF.toInt())
            ImageIO.write(image, "png", out)
        }.toByteArray()
        val requests = AtomicInteger()
        // Port 0 lets the system pick a free port, which is read back from server.address when
        // building the base URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            // Every other path still gets status 200, so the broken image fails at decoding, not
            // through an HTTP error.
            val body = if (exchange.requestURI.path == "/cover.png") png else "not an image".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://localhost:${server.address.port}"
            val cover = RemoteImageCache.get("$base/cover.png")!!
            assertEquals(2, cover.width)
            val pixels = cover.toPixelMap()
            assertEquals(1f, pixels[0, 0].red)
            assertEquals(1f, pixels[1, 0].blue)
            assertSame(cover, RemoteImageCache.get("$base/cover.png"))
            assertEquals(1, requests.get())

            assertNull(RemoteImageCache.get("$base/broken.png"))
            assertNull(RemoteImageCache.get("$base/broken.png"))
            // The count goes from 1 to 2: only the first request for broken.png reached the
            // server.
            assertEquals(2, requests.get())
        } finally {
            server.stop(0)
        }
    }
}
