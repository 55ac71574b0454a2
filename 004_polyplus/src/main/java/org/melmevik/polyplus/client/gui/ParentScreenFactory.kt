package org.melmevik.polyplus.client.gui

import java.lang.reflect.Constructor
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_85740840

/**
 * Opens a screen whose class is looked up by name at first use. Any failure while resolving or
 * constructing the screen makes it do nothing.
 */
internal class ParentScreenFactory(vararg classNames: String) {
    /**
     * Candidate screen classes, tried in order until one has a public constructor taking the
     * parent screen.
     */
    private val classNames = classNames

    /**
     * Resolved once on first use; a null result is cached too, so missing classes aren't searched
     * again.
     */
    private val parentConstructorLazy = lazy {
        for (name in this.classNames) {
            val constructor = try {
                // Loads without initializing, so candidates that are rejected never run static
                // initializers.
                Class.forName(name, false, javaClass.classLoader).getConstructor(C_85740840::class.java)
            } catch (_: Throwable) { null }
            if (constructor != null) {
                return@lazy constructor
            }
        }
        null
    }
    private val parentConstructor: Constructor<*>? get() = parentConstructorLazy.value

    fun isUsable(): Boolean = parentConstructor != null

    fun open(parent: C_85740840) {
        val screen = try {
            // A constructor failure or a result that isn't a screen yields null, and open returns
            // without switching screens.
            parentConstructor?.newInstance(parent) as? C_85740840
        } catch (_: Throwable) { null } ?: return
        Minecraft.m_20213497().m_52715402(screen)
    }
}
