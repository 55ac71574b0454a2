package org.melmevik.polyplus.client.gui.pausescreen

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Caches the outcome of linking a type-switch call site, either the linked value or the
 * LinkageError it failed with, once per cell.
 */
internal class CallSiteLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    fun get(): Any? {
        // A failed link rethrows the same stored error on every call, so linking is never retried
        // for that cell.
        if (error != null) throw error
        return value
    }

    companion object {
        // Runs the bootstrap and checks that it made a call site of the requested type; errors
        // pass through, anything else is wrapped in a BootstrapMethodError.
        @Suppress("TooGenericExceptionCaught")
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any =
            try {
                (bootstrap.invokeWithArguments(*arguments) as? CallSite)
                    ?.also { site ->
                        if (site.target.type() != arguments[2]) {
                            // arguments[2] is the requested MethodType; a target of any other type
                            // would fail the caller's invokeExact.
                            throw WrongMethodTypeException()
                        }
                    } ?: throw ClassCastException()
            } catch (error: Error) {
                // Errors, including LinkageError, pass through unwrapped so callers can cache them
                // in a cell.
                throw error
            } catch (linkage: Throwable) {
                throw BootstrapMethodError(linkage)
            }

        // A bootstrap must take a Lookup first and at least two parameters.
        @Suppress("TooGenericExceptionCaught")
        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any =
            try {
                val type = bootstrap.type()
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup::class.java) {
                    throw BootstrapMethodError()
                }
                // Passing the result through identity casts it to the requested class; a mismatch
                // throws ClassCastException, which is wrapped below.
                MethodHandles.identity(arguments[2] as Class<*>)
                    .invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Error) {
                throw error
            } catch (linkage: Throwable) {
                throw BootstrapMethodError(linkage)
            }

        // Each cell holds either the linked value or the LinkageError it failed with.
        val cells = AtomicReferenceArray<CallSiteLinkage?>(4)

        // The first result stored in a cell wins.
        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
            // A losing compareAndSet is ignored and the re-read returns the winner, so racing
            // threads all see one outcome.
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return cells[cell]!!
        }

        // Turns a reflective lookup failure into the matching LinkageError.
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            if (cause is LinkageError) return cause
            var linkage: LinkageError = IncompatibleClassChangeError(thrown.message)
            // Later checks override the IncompatibleClassChangeError default, so each reflective
            // exception maps to its matching Error.
            if (thrown is IllegalAccessException) linkage = IllegalAccessError(thrown.message)
            if (thrown is NoSuchMethodException) linkage = NoSuchMethodError(thrown.message)
            if (thrown is NoSuchFieldException) linkage = NoSuchFieldError(thrown.message)
            linkage.initCause(thrown.cause ?: thrown)
            return linkage
        }

        /**
         * Always throws; the return type only lets callers write `throw pass(x)` so the branch
         * visibly ends.
         */
        fun pass(thrown: Throwable): RuntimeException = throw thrown
    }
}
