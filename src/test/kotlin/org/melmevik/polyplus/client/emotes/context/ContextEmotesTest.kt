/*
 * Checks that an emote whose manifest requires a wall is refused when no wall is near the player,
 * and is aimed at a spot in front of a wall once one is placed. The emote comes from a signed-in
 * test backend shared by the whole class. The refusal is read from DuoEmotes' visible notice, and
 * an accepted pick leaves its target in ContextEmotes. The level and player are set on the shared
 * client and cleared in finally.
 */
package org.melmevik.polyplus.client.emotes.context

import com.mojang.authlib.GameProfile
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Block
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes
import org.melmevik.polyplus.client.gui.EmoteWheelOverlay
import org.melmevik.polyplus.client.gui.screens.tickUntil

/** A wall emote picked on the wheel looks for a wall beside or behind the player, and is refused without one. */
class ContextEmotesTest {
    companion object {
        private lateinit var services: SignedInBackend

        @JvmStatic
        @BeforeAll
        fun start() {
            services = SignedInBackend()
        }

        @JvmStatic
        @AfterAll
        fun stop() = services.close()
    }

    @Test
    fun `a wall emote is refused with no wall about, and with a wall behind it waits for the player in front of it`() {
        // The manifest's requirement field marks this emote as needing a wall.
        val bundle = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("manifest.json"))
                zip.write("""{"kind":"emote","requirement":"wall"}""".toByteArray())
            }
        }.toByteArray()
        services.backend.publishCosmetic(41, "emote", "Lean", "emote", bundle)
        services.backend.grantCosmetic(services.steve.getProfileId()!!, 41)
        PolyPlusClient.refreshCosmetics()
        assertTrue(tickUntil { CosmeticCatalog.getEmoteDefinition(41) != null })

        val minecraft = Minecraft.getInstance()
        val level = ClientLevel()
        // Looking south, along +z, standing on the ground.
        minecraft.loadLevel(level, "test")
        // The player stands at the centre of block (0, 64, 0), so the wall face at z = 0 is 0.5
        // behind them.
        minecraft.player = LocalPlayer(level, GameProfile(UUID.randomUUID(), "Steve")).apply { snapTo(0.5, 64.0, 0.5, 0f, 0f); setOnGround(true) }
        try {
            EmoteWheelOverlay.pick(41, later = false)
            // The notice is read for the current time, and the wait ticks until the refusal text
            // appears.
            assertTrue(tickUntil { DuoEmotes.visibleNotice(System.currentTimeMillis()) == "Stand with your back or side to a wall" })

            val wall = Block().defaultBlockState()
            // Two blocks at z = -1, at heights 64 and 65, make a wall two blocks tall right behind
            // the player, who faces +z.
            level.setBlock(BlockPos(0, 64, -1), wall, 3)
            level.setBlock(BlockPos(0, 65, -1), wall, 3)
            EmoteWheelOverlay.pick(41, later = false)
            // The pick is accepted this time, so ContextEmotes holds a target.
            val target = ContextEmotes.target!!
            // The anchor is on the wall's face (z = 0), the spot 0.3 in front of it, facing away.
            assertEquals(0.0, target.anchor.z, 1e-9)
            // The spot keeps the player's x of 0.5 and sits at z = 0.3, which is the wall face at
            // 0 plus 0.3.
            assertEquals(0.5, target.spot.x, 1e-9)
            assertEquals(0.3, target.spot.z, 1e-9)
        } finally {
            // cancel clears the pending target so later tests start without one.
            ContextEmotes.cancel()
            minecraft.player = null
            minecraft.loadLevel(null, "test")
        }
    }
}
