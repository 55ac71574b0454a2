package org.melmevik.polyplus.client.gui

import java.lang.reflect.Constructor
import net.minecraft.class_310
import net.minecraft.class_437

/**
 * Opens the first screen class among [classNames] that can be found reflectively and has a
 * constructor taking the parent screen.
 */
private class ParentScreenFactory(private vararg val classNames: String) {

    /**
     * The lookup runs once; a null result is cached too.
     */
    private val constructor: Constructor<*>? by lazy {
        classNames.firstNotNullOfOrNull { name ->
            runCatching {
                // Classes are not initialized; a missing class or constructor yields null and the
                // next name is tried.
                Class.forName(name, false, javaClass.classLoader).getConstructor(class_437::class.java)
            }.getOrNull()
        }
    }

    /** Whether any candidate is present. */
    val isUsable: Boolean get() = constructor != null

    /** Constructs the screen with [parent] and opens it, doing nothing if no candidate is present. */
    fun open(parent: class_437) {
        // A failing constructor or non-screen result opens nothing.
        val screen = runCatching { constructor?.newInstance(parent) as? class_437 }.getOrNull() ?: return
        class_310.method_1551().method_1507(screen)
    }
}
