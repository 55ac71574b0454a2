// Stand-in for Mixin's merging of a listed mixin's handler into its target (the host's part here: the
// stand-in launcher runs no mixin transformer). A stand-in method calls the handler where the game's
// merged code runs it, on the mixin instance that stands for the target (the target itself, where
// the stand-in extends the mixin).
package net.fabricmc.loader.impl.launch.knot

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

object MixinHandlers {
    private val handlers = ConcurrentHashMap<Pair<Class<*>, String>, Method>()

    /** Runs [mixin]'s handler [name] with [args]; what it throws leaves as the merged code would throw it. */
    @JvmStatic
    fun call(mixin: Any, name: String, vararg args: Any?): Any? = invoke(mixin.javaClass, mixin, name, args)

    /** Runs the static handler [name] of the mixin class [type]. */
    @JvmStatic
    fun callStatic(type: Class<*>, name: String, vararg args: Any?): Any? = invoke(type, null, name, args)

    /** [mixin] with its shadowed [fields] (name to value) set, as they would be the target's own fields. */
    fun <T : Any> shadowing(mixin: T, vararg fields: Pair<String, Any?>): T {
        for ((name, value) in fields) field(mixin, name).set(mixin, value)
        return mixin
    }

    /** The value [mixin]'s handlers left in its shadowed field [name], for the target to take back. */
    fun shadowed(mixin: Any, name: String): Any? = field(mixin, name).get(mixin)

    private fun field(mixin: Any, name: String) =
        generateSequence(mixin.javaClass) { it.superclass }.firstNotNullOf { type -> type.declaredFields.firstOrNull { it.name == name } }
            .apply { isAccessible = true }

    private fun invoke(type: Class<*>, mixin: Any?, name: String, args: Array<out Any?>): Any? {
        val handler = handlers.getOrPut(type to name) {
            generateSequence(type) { it.superclass }.flatMap { it.declaredMethods.asSequence() }
                .first { it.name == name }.apply { isAccessible = true }
        }
        try {
            return handler.invoke(mixin, *args)
        } catch (failure: InvocationTargetException) {
            throw failure.cause!!
        }
    }
}
