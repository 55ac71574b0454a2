package org.melmevik.polyplus.client.gui.screens.packs

import java.lang.invoke.MethodHandles

private class Linkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    fun get(): Any? {
        // A failed link is stored, so every later call rethrows that same LinkageError and never
        // retries linking.
        error?.let { throw it }
        return value
    }

    companion object {
        val cells = java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(4)

        fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
            // Only the first result is stored; concurrent linkers all return the winner, whether
            // value or error.
            cells.compareAndSet(cell, null, Linkage(value, error))
            return cells[cell]
        }

        fun site(bootstrap: java.lang.invoke.MethodHandle, vararg args: Any): Any {
            try {
                val created = bootstrap.invokeWithArguments(*args)
                if (created !is java.lang.invoke.CallSite) {
                    throw ClassCastException()
                }
                // args[2] is the requested method type, so the returned site's target must match
                // it exactly.
                if (created.target.type() != args[2]) {
                    throw java.lang.invoke.WrongMethodTypeException()
                }
                return created
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun constant(bootstrap: java.lang.invoke.MethodHandle, vararg args: Any): Any? {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup::class.java) {
                    throw BootstrapMethodError()
                }
                // Passing the result through identity of the args[2] class makes it fail if it is
                // not of that type.
                val wrapper = java.lang.invoke.MethodHandles.identity(args[2] as Class<*>)
                return wrapper.invoke(bootstrap.invokeWithArguments(*args))
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun failure(thrown: ReflectiveOperationException): LinkageError {
            if (thrown.cause is LinkageError) {
                return thrown.cause as LinkageError
            }
            val replacement: LinkageError = when (thrown) {
                is IllegalAccessException -> IllegalAccessError(thrown.message)
                is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                else -> IncompatibleClassChangeError(thrown.message)
            }
            replacement.initCause(thrown.cause ?: thrown)
            return replacement
        }

        /**
         * The unchecked cast lets a checked throwable be rethrown as it is, without wrapping.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): Nothing = throw (thrown as T)
    }
}

// Lazily links the typeSwitch call site for PackLine.Folder / PackLine.Item and invokes it.
private fun siteSwitch(arg0: Any?, arg1: Int): Int {
    val linked = Linkage.cells[3] ?: try {
        Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", bootstrapMethodType(), PackLine.Folder::class.java, PackLine.Item::class.java), null)
    } catch (error: LinkageError) {
        Linkage.keep(3, null, error)
    }
    // invokeExact needs the target type to be exactly (Any?, Int) returning Int.
    return try {
        (linked.get() as java.lang.invoke.CallSite).target.invokeExact(arg0, arg1) as Int
    } catch (thrown: Throwable) {
        throw Linkage.pass<Throwable>(thrown)
    }
}
