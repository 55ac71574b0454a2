/*
 * Runs the lobby's bundled backdrop scenes inside the test client. onBackdrop temporarily sets the
 * lobby music option and starts a scene through LobbyApi in embedded mode. It waits for the scene
 * to leave LOADING, requires READY, shows it, runs the test's block, and always stops it again.
 * tickScene calls the Minecraft mixin's tick hook directly. The tests check each scene's floor
 * block and event props, the ambience voices starting and fading, and that a typed key sequence
 * moves LobbyAntics' clock.
 */
package org.melmevik.polyplus.client.lobby

import java.time.Instant
import java.time.temporal.ChronoUnit
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.api.lobby.LobbyApi
import org.melmevik.polyplus.api.lobby.LobbyHandle
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.events.EventsRepository
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.overTheGamesTitle
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.mixin.client.lobby.MixinMinecraft as LobbyMinecraftHooks
import org.melmevik.polyplus.mixin.fieldValue
import org.melmevik.polyplus.mixin.handler
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import standin.EventsRoutes

/** The lobby on its bundled placeholder backdrops, with their sounds and the typed code. */
class LobbyBackdropTest {
    /** Runs [block] on the bundled scene [id], built and shown, its own music off unless [music]. */
    private fun onBackdrop(id: String, music: LobbyMusic = LobbyMusic.OFF, block: (LobbyHandle) -> Unit) {
        // Makes sure a client exists before the scene is started.
        client()
        val chosen = PolyPlusLobbyConfig.lobbyMusic
        PolyPlusLobbyConfig.lobbyMusic = music
        // get blocks until the start finishes and the handle is usable.
        val handle = LobbyApi.start(id, midnightFeed, LobbyMode.EMBEDDED).get()
        try {
            // Loading may end in any other phase, so the next line demands READY specifically.
            assertTrue(tickUntil { handle.phase() != LobbyPhase.LOADING })
            assertEquals(LobbyPhase.READY, handle.phase())
            handle.setVisible(true)
            block(handle)
        } finally {
            handle.stop()
            PolyPlusLobbyConfig.lobbyMusic = chosen
        }
    }

    /** Minecraft.tick, as the lobby's MixinMinecraft hooks it: the shown scene ticks. */
    private fun tickScene() = LobbyMinecraftHooks().handler("polyplus\$tickLobby", CallbackInfo("tick", false))

    @Test
    fun `each bundled backdrop builds on its own platform, and the running event's tree, gifts and board stand in it`() {
        // Each scene id maps to the block expected at 8, 63, 8, the spot checked as its platform.
        val floors = mapOf(
            "bundled:snowy_village" to Blocks.STONE_BRICKS, "bundled:desert_village" to Blocks.SANDSTONE,
            "bundled:cherry_grove" to Blocks.GRASS_BLOCK, "bundled:lush_cave" to Blocks.MOSS_BLOCK,
        )
        overTheGamesTitle {
            for ((id, floor) in floors) onBackdrop(id) { handle ->
                assertEquals(floor, handle.level()!!.getBlockState(BlockPos(8, 63, 8)).getBlock(), id)
            }
        }
        // The entrance's clips: an avatar that finds no way in drops in with the fall pose.
        assertNotNull(LobbyEntrance.fallPose())
        // A backend with a signed-in player; finally closes it.
        val services = SignedInBackend("Cleo")
        // Slot times are hours from this instant: day d runs from 24d-25 to 24d-1, so day 1 spans
        // -1 h to +23 h and is open now, while days 2 and 3 start 23 h and 47 h ahead; the event
        // runs from 1 h ago to 72 h ahead.
        val now = Instant.now()
        val hour = ChronoUnit.HOURS
        // An advent calendar (December's days): its first door is open.
        services.backend.events.events += EventsRoutes.Event(
            32, "Advent", now.minus(1, hour), now.plus(72, hour),
            (1..3).map { day ->
                EventsRoutes.Slot("2025-12-0$day", now.plus(day * 24L - 25, hour), now.plus(day * 24L - 1, hour), EventsRoutes.Reward("cosmetic", 5, "Lantern"))
            },
        )
        try {
            // The events load with the terms accepted (online services), as after a first start.
            onboarded {
                // The start's lobby opened with the first run's onboarding pending; it is answered, as its setup's end does.
                LobbyFraming.onboarding = false
                // A forced refresh, then a wait until it has both loaded and stopped loading.
                EventsRepository.refresh(force = true)
                assertTrue(tickUntil { EventsRepository.loaded && !EventsRepository.loading })
                overTheGamesTitle {
                    onBackdrop("bundled:cherry_grove") {
                        // Scene ticks are driven by hand on every pass until the gift crown
                        // appears.
                        assertTrue(tickUntil { tickScene(); LobbyGift.crown() != null })
                        assertTrue(LobbyAdvent.shown())
                    }
                }
            }
        } finally {
            // Shared gift and events state is cleared so later tests start with no doors and no
            // loaded event.
            LobbyGift.doors = emptyList()
            LobbyGift.wanted = false
            EventsRepository.reset()
            services.close()
        }
    }

    @Test
    fun `the lobby's sound layers play from its sounds_json while its scene runs, and fade once it is gone`() {
        // voices is a field of LobbyAmbience read by reflection; being a lambda, each call reads
        // it afresh.
        val voices = { LobbyAmbience.fieldValue("voices") as List<*> }
        overTheGamesTitle {
            onBackdrop("bundled:snowy_village", LobbyMusic.MATCH_SCENE) {
                // LobbyScene's tick runs the ambience's.
                assertTrue(tickUntil { LobbyAmbience.tick(); voices().isNotEmpty() })
            }
            // By now onBackdrop has stopped the scene, so ticking the ambience alone must empty
            // the voices.
            assertTrue(tickUntil { LobbyAmbience.tick(); voices().isEmpty() })
        }
    }

    @Test
    fun `the code typed on the lobby screen eases the sky toward a golden hour`() {
        client()
        val tourSeen = PolyPlusLobbyConfig.tourSeen
        // The tour is marked seen for this test, and finally puts back the player's value.
        PolyPlusLobbyConfig.tourSeen = true
        onboarded {
            onBackdrop("bundled:desert_village") {
                // The screen is made as the main menu replacement makes it and shown, since the
                // keys go to its handler.
                val screen = MainMenuReplacement.create() as PolyPlusLobbyScreen
                Minecraft.getInstance().setScreen(screen)
                try {
                    val code = intArrayOf(
                        GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_DOWN,
                        GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT,
                        GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_A,
                    )
                    // Ten presses go through the screen's key handler with no modifiers.
                    for (key in code) screen.handleKeyPressed(key, 0)
                    // 200 ms gives the sky time to start easing before the clock is read.
                    Thread.sleep(200)
                    // clock returns 6000 unchanged when nothing shifts it, so any other value
                    // shows the code took effect.
                    assertNotEquals(6_000L, LobbyAntics.clock(6_000L))
                } finally {
                    Minecraft.getInstance().setScreen(null)
                    PolyPlusLobbyConfig.tourSeen = tourSeen
                }
            }
        }
    }
}
