package org.melmevik.polyplus.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.AbstractButton
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle
import org.melmevik.polyplus.mixin.client.MixinGui

/** P4: with the vanilla pause menu and its player panel chosen, the game's pause screen gains the PolyPlus panel beside its buttons. */
class PausePanelTest {
    @Test
    fun `the vanilla pause menu gains Customize, Wardrobe and Settings`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val style = PolyPlusPauseConfig.pauseScreenStyle
        val panel = PolyPlusPauseConfig.vanillaPausePlayerPanel
        val level = ClientLevel()
        val player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) }
        minecraft.loadLevel(level, "test")
        level.addEntity(player)
        minecraft.player = player
        try {
            PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.VANILLA
            PolyPlusPauseConfig.vanillaPausePlayerPanel = true
            val opened = mutableListOf<Screen>()
            MixinGui().handler("polyplus\$replaceScreen", PauseScreen(true), Operation<Void> { opened += it[0] as Screen; null })
            val pause = opened.single()
            assertTrue(pause is PauseScreen, "opened: $pause")
            minecraft.setScreen(pause)
            val labels = pause.children().filterIsInstance<AbstractButton>().map { it.message.string.trim() }
            assertTrue(labels.containsAll(listOf("Customize", "Wardrobe", "Settings")), "buttons: $labels")
        } finally {
            PolyPlusPauseConfig.pauseScreenStyle = style
            PolyPlusPauseConfig.vanillaPausePlayerPanel = panel
            minecraft.player = null
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
        }
    }
}
