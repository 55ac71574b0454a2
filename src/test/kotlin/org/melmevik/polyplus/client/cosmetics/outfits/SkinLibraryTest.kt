/*
 * Tests the skin library against the test profile service. Uploaded PNGs are identified by their
 * SHA-256 in hex, so the test computes the same hash to check which skin and model the service
 * holds for the account after each add or wear. A second test reads back the file that
 * writeTexture writes for an old 64 x 32 skin, to check its conversion to the modern layout.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.await
import org.melmevik.polyplus.client.gui.wardrobe.wearSkin

class SkinLibraryTest {
    /**
     * Each call makes a 64 x 64 ARGB image that differs only at (0, 0), so two colours give PNGs
     * with different bytes and so different hashes.
     */
    private fun skin(rgb: Int): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * Lower-case hex of the SHA-256 digest, the form the profile service holds the skin under in
     * this test.
     */
    private fun hash(png: ByteArray) = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png))

    @Test
    fun `skins added from files are worn on the Mojang account and kept in the library, and an older one is worn again`() {
        SignedInBackend("Steve").use { services ->
            val steve = services.steve.getProfileId().toString().replace("-", "")
            val beach = skin(0xFF3366CC.toInt())
            val forest = skin(0xFF228833.toInt())
            runBlocking {
                SkinLibrary.refresh().getOrThrow()
                // The Skins tab's add panel hands the chosen file's bytes to the library.
                val first = SkinLibrary.addFromBytes(beach, "Beach", SkinModel.Slim).getOrThrow()
                assertEquals(hash(beach) to "slim", services.profiles.skins[steve])
                // No name is given here, and the set below expects the library to call it "Skin
                // 2".
                SkinLibrary.addFromBytes(forest, null, SkinModel.Classic).getOrThrow()
                assertEquals(hash(forest) to "classic", services.profiles.skins[steve])
                // Compared as a set, so the order of the library's list doesn't matter.
                assertEquals(setOf("Beach" to SkinModel.Slim, "Skin 2" to SkinModel.Classic), SkinLibrary.skins.map { it.name to it.model }.toSet())

                val statuses = CopyOnWriteArrayList<String>()
                // Wearing the first skin again should upload it again, taking the service back to
                // beach's hash and the slim model.
                wearSkin(first) { statuses += it }
                await("worn") { Minecraft.getInstance().tick(); "Wearing Beach." in statuses }
                assertEquals(hash(beach) to "slim", services.profiles.skins[steve])
            }
        }
    }

    @Test
    fun `a legacy 64x32 skin is cached in the modern layout, its left leg mirrored from the right`() {
        val legacy = BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB)
        // The right leg's top face starts at (4, 16); the left leg's, mirrored, ends at (23, 48).
        legacy.setRGB(4, 16, 0xFFCC3333.toInt())
        val file = File.createTempFile("legacy", ".png").apply { deleteOnExit() }
        writeTexture(file, legacy)
        // Reading the file back checks the pixels that were written, not the image held in memory.
        val saved = ImageIO.read(file)
        assertEquals(0xFFCC3333.toInt(), saved.getRGB(4, 16))
        // Row 48 lies past the 32 rows of the legacy image, so a pixel there also shows the file
        // was written at the modern height.
        assertEquals(0xFFCC3333.toInt(), saved.getRGB(23, 48))
    }
}
