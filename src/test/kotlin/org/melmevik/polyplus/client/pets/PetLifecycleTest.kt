/*
 * Checks that once the client has started, each game tick advances the pet clock and keeps a pet
 * that was ensured, and that a tick after the level is unloaded removes that pet. The finally
 * block despawns the pet and puts back the level that was loaded before, so other tests see the
 * world as it was.
 */
package org.melmevik.polyplus.client.pets

import java.util.UUID
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The program's start hooks the pets to the game: their clock runs with its ticks, and leaving the world despawns them. */
class PetLifecycleTest {
    @Test
    fun `pets tick with the game once it started and go with the world`() {
        // If getInstance fails, the client is started instead.
        val minecraft = runCatching { Minecraft.getInstance() }.getOrElse { KnotClient.start() }
        val owner = UUID.randomUUID()
        val level = minecraft.level
        minecraft.loadLevel(ClientLevel(), "test")
        try {
            val before = PetClock.seconds(0f)
            PetManager.ensurePet(owner, 7)
            minecraft.tick()
            assertTrue(PetClock.seconds(0f) > before, "the pet clock ticks")
            assertNotNull(PetManager.pet(owner))

            minecraft.loadLevel(null, "test")
            minecraft.tick()
            assertNull(PetManager.pet(owner), "the pet left with the world")
        } finally {
            PetManager.despawn(owner)
            minecraft.loadLevel(level, "test")
        }
    }
}
