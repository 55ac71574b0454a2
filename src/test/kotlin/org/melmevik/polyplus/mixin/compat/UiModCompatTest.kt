/*
 * Three tests check that other UI mods' hooks follow PolyPlus's client state: Better F3's boss-bar
 * flag follows the F3 overlay as F3 key presses toggle it, Hotwire's owner note stays shut only
 * while "hotwire-core" is installed, and a OneConfig world-load listener hears a real world's load
 * but not an embedded lobby scene's. Each test restores what it touches (overlay, player, level,
 * installed mod, listener) in its finally block.
 */
package org.melmevik.polyplus.mixin.compat

import dev.moon.hotwire.engine.HotwireEngine
import dev.moon.hotwire.fabric.ClientWarning
import me.cominixo.betterf3.mixin.bossbar.BossbarMixin
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.api.lobby.LobbyApi
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.lobby.midnightFeed
import org.melmevik.polyplus.compat.install
import org.melmevik.polyplus.compat.uninstall

/** Other UI mods' hooks see PolyPlus's state. */
class UiModCompatTest {
    @Test
    fun `Better F3 hides the boss bars only while the F3 overlay is open`() {
        val minecraft = client()
        install("betterf3")
        minecraft.setScreen(null)
        minecraft.screen = null
        minecraft.loadLevel(ClientLevel(), "test")
        minecraft.player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) }
        // The press goes through the game's keyboard handler with the window's handle, as a real
        // F3 key press would.
        fun f3() = minecraft.keyboardHandler.keyPress(minecraft.window.handle(), GLFW.GLFW_PRESS, KeyEvent(GLFW.GLFW_KEY_F3, 0, 0))
        try {
            // A tick follows each press so the flag is read after the game has processed it.
            minecraft.runTick(true)
            assertFalse(BossbarMixin.hidden)
            f3()
            minecraft.runTick(true)
            assertTrue(BossbarMixin.hidden)
            f3()
            minecraft.runTick(true)
            assertFalse(BossbarMixin.hidden)
        } finally {
            // An overlay left open would carry into later tests, so it is closed only if still
            // visible.
            if (minecraft.debugEntries.isOverlayVisible()) minecraft.debugEntries.toggleOverlay()
            minecraft.player = null
            minecraft.loadLevel(null, "test")
            uninstall("betterf3")
        }
    }

    @Test
    fun `with Hotwire's core installed its owner note doesn't open on the first start`() {
        client()
        // Clearing the seen flag sets up a first start, where the note would otherwise open.
        HotwireEngine.setOwnerNoteSeen(false)
        install("hotwire-core")
        try {
            assertFalse(ClientWarning.openWhenReady())
        } finally {
            uninstall("hotwire-core")
        }
        // Once uninstalled, the same state opens the note, so the install alone kept it shut.
        assertTrue(ClientWarning.openWhenReady())
    }

    @Test
    fun `OneConfig tells its listeners of a world's load but not of the lobby scene's`() {
        val minecraft = client()
        val loads = mutableListOf<ClientLevel?>()
        val listener = object : EventHandler<WorldEvent.Load>() {
            override fun getEventClass(): Class<WorldEvent.Load> = WorldEvent.Load::class.java
            // It records the client's level at each event, so the list shows which world each load
            // brought.
            override fun handle(event: WorldEvent.Load): Boolean = false.also { loads += minecraft.level }
        }
        EventManager.register(listener)
        try {
            val handle = LobbyApi.start("bundled:lush_cave", midnightFeed, LobbyMode.EMBEDDED).get()
            try {
                assertTrue(tickUntil { handle.phase() != LobbyPhase.LOADING })
            } finally {
                handle.stop()
            }
            // The lobby scene reached a phase past LOADING without any Load event.
            assertEquals(emptyList<ClientLevel?>(), loads)
            val world = ClientLevel()
            minecraft.loadLevel(world, "test")
            assertEquals(listOf(world), loads)
        } finally {
            EventManager.unregister(listener)
            minecraft.loadLevel(null, "test")
        }
    }
}
