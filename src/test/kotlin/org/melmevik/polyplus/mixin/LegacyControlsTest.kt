package org.melmevik.polyplus.mixin

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.KeyMapping
import net.minecraft.client.gui.screens.controls.KeyBindsList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.PolyPlusEntrypoint
import org.melmevik.polyplus.mixin.client.MixinControlsListWidget
import org.melmevik.polyplus.mixin.client.MixinGameOptions

/** ST5: the legacy controls screen loses the Twitch stream keys and the rows they leave empty. */
class LegacyControlsTest {
    @Test
    fun `stream keys are unbound and left out of the options and the controls list`() {
        val game = KnotClient.start()
        val stream = KeyMapping("key.streamStartStop", KEY_F6, STREAM)
        val options = object : MixinGameOptions() {}
        options.field("f_41636781", game.options.keyMappings + stream)
        options.handler("polyplus\$removeStreamKeys", null)

        val kept = (options.fieldValue("f_41636781") as Array<*>).toList()
        assertEquals(game.options.keyMappings.toList(), kept)
        assertTrue(PolyPlusEntrypoint.hideScreen in kept)
        assertEquals(0, stream.getKeyCode())
        assertFalse(STREAM in KeyMapping.CATEGORIES)

        val list = object : MixinControlsListWidget() {}
        val header = KeyBindsList.CategoryEntry("PolyPlus")
        val row = KeyBindsList.KeyEntry(PolyPlusEntrypoint.hideScreen)
        list.field("f_55584428", arrayOf(header, null, row, null))
        list.handler("polyplus\$dropEmptyEntries", null)
        assertEquals(listOf(header, row), (list.fieldValue("f_55584428") as Array<*>).toList())
    }

    private companion object {
        const val STREAM = "key.categories.stream"
        const val KEY_F6 = 0x40
    }
}
