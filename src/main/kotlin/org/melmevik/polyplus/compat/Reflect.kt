package org.melmevik.polyplus.compat

import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Small reflection helpers shared by the compatibility bridges: types are found at runtime by name,
 * methods by name and parameter types or by parameter count.
 */
object Reflect {
    /**
     * Returns null instead of throwing when the class is absent.
     */
    fun find(name: String, loader: ClassLoader? = Reflect::class.java.classLoader): Class<*>? =
        runCatching { Class.forName(name, false, loader) }.getOrNull()

    fun method(owner: Class<*>, name: String, vararg params: Class<*>): Method? =
        runCatching { owner.getMethod(name, *params) }.getOrNull()

    /**
     * Throws NoSuchElementException when nothing matches. When public overloads share the arity,
     * whichever the JVM lists first wins.
     */
    fun methodByArity(owner: Class<*>, name: String, parameters: Int): Method =
        owner.methods.first { it.name == name && it.parameterCount == parameters }

    /**
     * The field is made accessible so that private fields can be read.
     */
    fun declared(owner: Class<*>, name: String): Field =
        owner.getDeclaredField(name).also { it.isAccessible = true }

    // Probes `type` itself and then each superclass in turn, returning the first declaration of
    // `name`, or null once the hierarchy is exhausted.
    fun field(type: Class<*>, name: String): Field? {
        var current: Class<*>? = type
        while (current != null) {
            runCatching { declared(current, name) }.getOrNull()?.let { return it }
            current = current.superclass
        }
        return null
    }
}
