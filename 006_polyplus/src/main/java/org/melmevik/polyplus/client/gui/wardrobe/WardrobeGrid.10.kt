package org.melmevik.polyplus.client.gui.wardrobe

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

private fun callSiteMethodType(): MethodType = MethodType.methodType(
    CallSite::class.java,
    MethodHandles.Lookup::class.java,
    String::class.java,
    MethodType::class.java,
    Array<Any>::class.java,
)

private fun intMethodType(): MethodType = MethodType.methodType(Int::class.javaPrimitiveType!!, Any::class.java, Int::class.javaPrimitiveType!!)

// Holds the result of linking a bootstrap call site or constant; a stored linkage error is rethrown on every get.
private class BootstrapLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    fun get(): Any? {
        error?.let { throw it }
        return value
    }

    companion object {
        private val cells = AtomicReferenceArray<BootstrapLinkage?>(2)

        // The first result stored for a cell wins; later ones are discarded.
        fun keep(id: Int, value: Any?, error: LinkageError?): BootstrapLinkage {
            // compareAndSet makes concurrent links race for one slot, so every caller gets the
            // same stored result. The id must be 0 or 1 because the array has two cells.
            cells.compareAndSet(id, null, BootstrapLinkage(value, error))
            return requireNotNull(cells.get(id))
        }

        /**
         * Errors pass through unwrapped, while any other throwable is wrapped in
         * BootstrapMethodError.
         */
        fun site(bootstrap: MethodHandle, vararg args: Any?): Any? = try {
            val value = bootstrap.invokeWithArguments(*args)
            val site = if (value is CallSite) value else throw ClassCastException()
            // args[2] is the requested MethodType, and the returned site's target must match it
            // exactly.
            if (site.target.type() != args[2]) throw WrongMethodTypeException()
            site
        } catch (t: Error) {
            throw t
        } catch (t: Throwable) {
            throw BootstrapMethodError(t)
        }

        fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? = try {
            // A constant bootstrap must take a Lookup first and at least one more parameter.
            if (bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
            ) {
                throw BootstrapMethodError()
            }
            // Converts the bootstrap result to the requested constant type.
            MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
        } catch (t: Error) {
            throw t
        } catch (t: Throwable) {
            throw BootstrapMethodError(t)
        }

        fun failure(e: ReflectiveOperationException): LinkageError {
            (e.cause as? LinkageError)?.let { return it }
            val error = when (e) {
                is IllegalAccessException -> IllegalAccessError(e.message)
                is NoSuchMethodException -> NoSuchMethodError(e.message)
                is NoSuchFieldException -> NoSuchFieldError(e.message)
                else -> IncompatibleClassChangeError(e.message)
            }
            error.initCause(e.cause ?: e)
            return error
        }

        /**
         * The cast is erased, so a checked exception is rethrown undeclared. The return type lets
         * callers write "throw pass(t)".
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(t: Throwable): RuntimeException = throw t as T
    }
}
