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
    fun call(mixin: Any, name: String, vararg args: Any?): Any? = invoke(mixin.javaClass, mixin, name, args)

    /** Runs the static handler [name] of the mixin class [type]. */
    @JvmStatic
    fun callStatic(type: Class<*>, name: String, vararg args: Any?): Any? = invoke(type, null, name, args)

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
