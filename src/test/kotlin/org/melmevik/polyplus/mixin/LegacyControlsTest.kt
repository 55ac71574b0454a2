/*
 * Exercises the legacy options and controls mixins by building anonymous subclasses of them. Their
 * fields are written and read through field and fieldValue, and named handlers are called through
 * handler. One test covers the key and row filtering and one the options screen layout. The third
 * covers the list background, separators and row clipping that depend on modernInGameMenus, a
 * global flag that is reset in finally.
 */
package org.melmevik.polyplus.mixin

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.KeyMapping
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.controls.KeyBindsList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.PolyPlusEntrypoint
import org.melmevik.polyplus.mixin.client.MixinAbstractSelectionList
import org.melmevik.polyplus.mixin.client.MixinControlsListWidget
import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.mojang.blaze3d.vertex.BufferBuilder.Fill
import net.minecraft.client.gui.components.AbstractSelectionList
import net.minecraft.unmapped.C_96603444
import org.lwjgl.opengl.GL11
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.mixin.client.MixinGameOptions
import org.melmevik.polyplus.mixin.client.MixinOptionsScreen

/** The legacy options and controls screens: modern layout, no stream keys, no empty rows. */
class LegacyControlsTest {
    @Test
    fun `stream keys are unbound and left out of the options and the controls list`() {
        val game = KnotClient.start()
        // A stream key on F6 in the stream category, appended to the game's own mappings below.
        val stream = KeyMapping("key.streamStartStop", KEY_F6, STREAM)
        val options = object : MixinGameOptions() {}
        options.field("f_41636781", game.options.keyMappings + stream)
        options.handler("polyplus\$removeStreamKeys", null)

        // After the handler runs, the array must again equal the game's own keys: the appended
        // stream key is removed, and it is also unbound (code 0) and its category is dropped from
        // KeyMapping.CATEGORIES.
        val kept = (options.fieldValue("f_41636781") as Array<*>).toList()
        assertEquals(game.options.keyMappings.toList(), kept)
        // The PolyPlus hide-screen key is one of the game's mappings and survives the filter.
        assertTrue(PolyPlusEntrypoint.hideScreen in kept)
        assertEquals(0, stream.getKeyCode())
        assertFalse(STREAM in KeyMapping.CATEGORIES)

        val list = object : MixinControlsListWidget() {}
        val header = KeyBindsList.CategoryEntry("PolyPlus")
        val row = KeyBindsList.KeyEntry(PolyPlusEntrypoint.hideScreen)
        // A category header and a key row, with a null slot after each of them.
        list.field("f_55584428", arrayOf(header, null, row, null))
        list.handler("polyplus\$dropEmptyEntries", null)
        // The nulls are removed and the other entries keep their order.
        assertEquals(listOf(header, row), (list.fieldValue("f_55584428") as Array<*>).toList())
    }

    @Test
    fun `the modern layout drops dead settings, lays the rest in a grid and puts Done in the footer`() {
        val screen = object : MixinOptionsScreen() {}
        screen.init(KnotClient.start(), 320, 240)
        // top = 240 / 6 - 12 = 28, and row k is at 82 + 24k, giving 82, 106 and 130; Done sits at
        // 40 + 168 = 208.
        val top = 240 / 6 - 12
        val row = { k: Int -> 240 / 6 + 42 + 24 * k }
        @Suppress("UNCHECKED_CAST")
        val buttons = screen.fieldValue("f_78519977") as MutableList<Button>
        buttons += listOf(
            Button(0, 5, top, 150, 20, "FOV"), Button(108, 165, top, 150, 20, "Difficulty"),
            Button(110, 5, row(0), 150, 20, "Skin"), Button(106, 165, row(0), 150, 20, "Sounds"),
            Button(101, 5, row(1), 150, 20, "Video"), Button(100, 165, row(1), 150, 20, "Controls"),
            Button(107, 5, row(2), 150, 20, "Stream"), Button(104, 165, row(2), 150, 20, "Snooper"),
            Button(200, 60, 240 / 6 + 168, 200, 20, "Done"),
        )
        // Stream (107) and Snooper (104) are removed. The others move, for example FOV from (5,
        // 28) to (6, 29), Difficulty from (165, 28) to (164, 29), Controls from (165, 106) to
        // (164, 115), and Done from y 208 to 213 at the same x.
        screen.handler("polyplus\$removeDeadSettings", null)
        val at = buttons.associate { it.f_92999450 to (it.getX() to it.getY()) }
        assertEquals(setOf(0, 108, 110, 106, 101, 100, 200), at.keys)
        assertEquals(6 to 29, at[0])
        assertEquals(164 to 29, at[108])
        assertEquals(6 to 91, at[110])
        assertEquals(164 to 115, at[100])
        assertEquals(60 to 213, at[200])
    }

    private companion object {
        const val STREAM = "key.categories.stream"
        const val KEY_F6 = 0x40
        /**
         * The opaque fill queued before each background pass, so an untouched pass can be told
         * from the modern one.
         */
        const val DIRT = 0xFF202020.toInt()
    }

    @Test
    fun `in a world with modern menus a legacy list is a flat fill with thin edges and clipped rows, not dirt`() {
        val game = KnotClient.start()
        // Puts the game in a world, the case the modern list background is tested in.
        game.launchIntegratedServer("list", "List", null)
        val tesselator = C_96603444.m_23865043()
        val list = object : MixinAbstractSelectionList() {}
        for ((name, value) in listOf("f_42297045" to game, "f_44335015" to 32, "f_46226834" to 200, "f_75523779" to 0, "f_07002451" to 427)) list.field(name, value)
        val draw = Operation<Void?> { (it[0] as C_96603444).m_70070273(); null }
        // Clears the recorded fills, queues the dirt fill and lets the handler decide what reaches
        // drawn, so each call returns only its own pass's fills.
        fun background(): List<Fill> {
            tesselator.drawn.clear()
            tesselator.m_74061400().fill(0, 32, 427, 200, DIRT)
            list.handler("polyplus\$modernListBackground", tesselator, draw)
            return tesselator.drawn.toList()
        }

        PolyPlusMainMenuConfig.modernInGameMenus = false
        // With modern menus off, the dirt fill passes through unchanged.
        assertEquals(listOf(Fill(0, 32, 427, 200, DIRT)), background())

        PolyPlusMainMenuConfig.modernInGameMenus = true
        try {
            // With modern menus on, the same area is drawn as a translucent black fill instead.
            assertEquals(listOf(Fill(0, 32, 427, 200, 0x70000000)), background())
            tesselator.drawn.clear()
            // The handler returns false and draws two one-pixel lines just above the edge at 32: a
            // faint white one from 30 to 31 and a dark one from 31 to 32.
            assertEquals(false, list.handler("polyplus\$modernSeparators", null, 0, 32, 255, 255))
            assertEquals(listOf(Fill(0, 30, 427, 31, 0x33ffffff), Fill(0, 31, 427, 32, 0xbf000000.toInt())), tesselator.drawn)
            // The rows draw inside a scissor box: window pixels from the bottom, at the gui scale of 2 (854 x 480).
            var box: List<Int>? = null
            // The wrapped row draw records the scissor box only while the scissor test is on, so
            // box stays null if the rows are drawn unclipped.
            list.handler("polyplus\$clipRows", null, 2, 36, 0, 0, Operation<Void?> { box = GL11.scissorBox.toList().takeIf { GL11.scissorTest }; null })
            // GUI y 32 to 200 at scale 2 is window y 64 to 400; counted from the bottom of the
            // 480-pixel window, the box starts at 480 - 400 = 80 and is 336 high, across the full
            // 854 width.
            assertEquals(listOf(0, 80, 854, 336), box)
            // The scissor test is off again once the rows have been drawn.
            assertFalse(GL11.scissorTest)
        } finally {
            PolyPlusMainMenuConfig.modernInGameMenus = false
        }
    }
}
