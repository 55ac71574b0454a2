package org.melmevik.polyplus.client.gui

import java.lang.reflect.Constructor
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

/**
 * A late-bound reference to a screen's single-[Screen] constructor, named by class. The
 * first class name that resolves wins; the reflective lookup is done once and cached, and a
 * missing or broken screen leaves the current one open.
 */
internal class ParentScreenFactory(private vararg val classNames: String) {
    private val constructor: Constructor<*>? by lazy {
        classNames.firstNotNullOfOrNull { name ->
            runCatching {
                // Loads without running static initialisers, and only a public constructor taking
                // exactly one Screen matches; any lookup failure moves on to the next name.
                Class.forName(name, false, javaClass.classLoader).getConstructor(Screen::class.java)
            }.getOrNull()
        }
    }

    /** True when the screen resolved: callers can hide the entry rather than offer a dead link. */
    val isUsable: Boolean get() = constructor != null

    /** Opens the screen with [parent] wired back. A failure leaves the current screen open. */
    fun open(parent: Screen) {
        // A failed construction or a non-Screen result returns here, so the current screen stays
        // open.
        val screen = runCatching { constructor?.newInstance(parent) as? Screen }.getOrNull()
            ?: return
        Minecraft.getInstance().setScreen(screen)
    }
}
