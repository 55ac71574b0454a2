// Stand-in for Fabric API's screen events (loader library, not served by a registry): after a
// screen initialises (fired by the Screen stand-in), the per-screen removal event (fired by the
// Gui stand-in as the screen goes away) and the per-screen event after each frame's draw (fired by
// the Screen stand-in once the frame's draw state is collected).
package net.fabricmc.fabric.api.client.screen.v1

import java.util.WeakHashMap
import net.fabricmc.fabric.api.event.Event
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen

object ScreenEvents {
    fun interface AfterInit {
        fun afterInit(client: Minecraft, screen: Screen, scaledWidth: Int, scaledHeight: Int)
    }

    fun interface Remove {
        fun onRemove(screen: Screen)
    }

    @JvmField
    val AFTER_INIT: Event<AfterInit> = Event { all -> AfterInit { c, s, w, h -> all.forEach { it.afterInit(c, s, w, h) } } }

    fun interface AfterRender {
        fun afterRender(screen: Screen, graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float)
    }

    private val renders = WeakHashMap<Screen, Event<AfterRender>>()

    @JvmStatic
    fun afterRender(screen: Screen): Event<AfterRender> =
        renders.getOrPut(screen) { Event { all -> AfterRender { s, g, x, y, d -> all.forEach { it.afterRender(s, g, x, y, d) } } } }

    private val removals = WeakHashMap<Screen, Event<Remove>>()

    @JvmStatic
    fun remove(screen: Screen): Event<Remove> =
        removals.getOrPut(screen) { Event { all -> Remove { s -> all.forEach { it.onRemove(s) } } } }
}
