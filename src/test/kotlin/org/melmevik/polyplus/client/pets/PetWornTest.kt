/*
 * Builds a pet bundle in memory: a zip holding a pet.json with a flying archetype and a blank 4x4
 * PNG. The bundle is published and granted on the test backend, and the test then joins a world as
 * the player who holds the grant. Ticks are run until the owner's pet has spawned within 4 blocks.
 * They run again after the player jumps 20 blocks along x, which checks both the arrival and the
 * following. The finally block despawns the pet and puts back the earlier level.
 */
package org.melmevik.polyplus.client.pets

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.await
import kotlin.math.hypot

/** The pet the player wears comes from its bundle on the backend as they join a world, and each frame's entity pass brings it to them. */
class PetWornTest {
    @Test
    fun `a worn pet's bundle makes the pet, which follows its owner in the world`() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", it) }
        // use closes the zip before toByteArray is called on the outer stream, so the archive's
        // closing records are in the bytes.
        val bundle = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                for ((name, bytes) in listOf("pet.json" to """{"archetype":"flying"}""".toByteArray(), "pet.png" to png.toByteArray())) {
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(bytes)
                }
            }
        }.toByteArray()
        SignedInBackend().use { services ->
            services.backend.publishCosmetic(71, "pet", "Fox", "pet", bundle)
            services.backend.grantCosmetic(services.steve.getProfileId()!!, 71, "pet")
            val minecraft = Minecraft.getInstance()
            val level = minecraft.level
            val world = ClientLevel()
            val player = LocalPlayer().apply { setUUID(services.steve.getProfileId()!!); snapTo(20.5, 64.0, 20.5, 0f, 0f) }
            world.addEntity(player)
            minecraft.player = player
            // Joining the world refreshes the cosmetics: the fox's bundle is fetched and what Steve wears is shown.
            minecraft.loadLevel(world, "join")
            try {
                // near() holds when the pet exists, its body has spawned, and its horizontal
                // distance to the player is under 4 blocks; height is not compared. After the move
                // from x 20.5 to 40.5, a pet still at the old spot is about 20 away, so near()
                // stays false until the pet follows.
                fun near() = PetManager.pet(player.getUUID())?.body?.let { it.spawned && hypot(it.x - player.getX(), it.z - player.getZ()) < 4 } == true
                // runTick(true) advances one frame, and await repeats it until near() holds.
                await("the fox by Steve") { minecraft.runTick(true); near() }
                player.snapTo(40.5, 64.0, 20.5, 0f, 0f)
                await("the fox followed Steve") { minecraft.runTick(true); near() }
            } finally {
                PetManager.despawn(player.getUUID())
                minecraft.player = null
                minecraft.loadLevel(level, "test")
                minecraft.tick()
            }
        }
    }
}
