/*
 * Builds a CreateWorldScreen through its five-argument constructor by reflection, sets its world
 * type to the flat preset, and opens it as the create shell. Next and Customize then open the
 * game's flat screen, which must be routed to the flat shell. Picking Desert and Done must write
 * that preset's layers into the create screen's settings and route back to the same create shell.
 * The screen and WorldRoutes are cleared afterwards.
 */
package org.melmevik.polyplus.client.gui.screens.world

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext
import net.minecraft.world.level.WorldDataConfiguration
import net.minecraft.world.level.levelgen.WorldOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.openThroughGui

/** A superflat world's Customize opens the game's flat screen as the flat shell; the preset picked there is the world's once done. */
class FlatWorldTest {
    @Test
    fun `customising a superflat world opens the flat shell, whose done hands the picked preset to the create screen`() {
        val minecraft = client()
        try {
            // CreateWorldScreen.openFresh's screen, before the game's setScreen routes it.
            val context = WorldCreationContext(WorldOptions(WorldOptions.randomSeed(), true, false), WorldDataConfiguration.DEFAULT)
            // The constructor is chosen by its parameter count, and the arguments are passed in
            // the order given here.
            val screen = CreateWorldScreen::class.java.declaredConstructors.single { it.parameterCount == 5 }.apply { isAccessible = true }
                .newInstance(minecraft, Runnable { minecraft.setScreen(null) }, context, null, false) as CreateWorldScreen
            // The flat preset is found by its key's path, so Customize opens the flat editor.
            screen.uiState.worldType = screen.uiState.normalPresetList.first { it.preset().unwrapKey().get().identifier().path == "flat" }
            val create = openThroughGui(screen)
            drawn({ create!!.HostContent() }) {
                click("Next")
                click("Customize")
            }
            val flat = openThroughGui(minecraft.screen)
            assertTrue(flat is FlatWorldShell, "opened: $flat")
            drawn({ flat!!.HostContent() }) {
                click("Desert")
                click("Done")
            }
            // The layers are joined with commas in the order the settings list them, bedrock
            // first.
            val layers = screen.uiState.settings.flatSettings()?.getLayersInfo()?.joinToString(",")
            assertEquals("minecraft:bedrock,3*minecraft:stone,52*minecraft:sandstone,8*minecraft:sand", layers)
            // Done must route back to the same create shell instance, not a new one.
            assertSame(create, openThroughGui(minecraft.screen))
        } finally {
            minecraft.gui.setScreen(null)
            WorldRoutes.forget()
        }
    }
}
