package org.melmevik.polyplus.client.gui

import com.terraformersmc.modmenu.gui.ModsScreen
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.input.KeyEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW

/** The menus' mod buttons offer Mod Menu only while it is loaded, and open its list over the menu, which closes back to it. */
class ModIntegrationButtonsTest {
    @Test
    fun `the Mod Menu button shows once Mod Menu is loaded and opens its list over the menu`() {
        KnotClient.start()
        assertTrue(ModIntegrationButtons.available().isEmpty())
        val loader = FabricLoader.getInstance()
        loader.addMod(ModContainer(ModMetadata("modmenu", "Mod Menu", "15.0.0")))
        try {
            val menu = PolyPlusMainMenuScreen()
            val button = ModIntegrationButtons.available().single()
            assertSame(button, ModIntegrationButtons.availableModMenu())
            assertEquals("Fabric Mod Menu", button.tooltip)
            button.onClick(menu)
            assertSame(menu, (Minecraft.getInstance().screen as ModsScreen).parent)
            // Escape closes the list back to the menu it was opened over.
            Minecraft.getInstance().screen!!.keyPressed(KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0))
            assertSame(menu, Minecraft.getInstance().screen)
        } finally {
            @Suppress("UNCHECKED_CAST")
            (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).remove("modmenu")
        }
    }
}
