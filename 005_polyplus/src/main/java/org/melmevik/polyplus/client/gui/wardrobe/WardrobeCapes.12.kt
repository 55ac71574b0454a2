/*
 * Builds the body of the cape-order sheet and links a cached type switch over MojangCapeState. The
 * sheet shows a hint, a locked PolyPlus row, and a height-capped scroll area whose rows come from
 * capeOrderSheetList. Toggling a provider only writes through CapeOrder.setEnabled, and the rows
 * read the flag back from CapeOrder.isEnabled. typeSwitchSite gets the SwitchBootstraps.typeSwitch
 * handle from typeSwitchHandle, then binds a call site labelled Loaded then Unavailable. Both
 * results sit in the two BootstrapLinkage cells, so linking happens once and a failed link is
 * rethrown on every later call.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray
import org.melmevik.design.ui.components.GridReorderState
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyThemeData
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider

/**
 * winner is the provider whose cape is currently displayed. It marks the pinned row as showing and
 * is passed on to the list.
 */
@Composable
private fun capeOrderSheetContent(
    theme: PolyThemeData,
    winner: CapeProvider?,
    listState: LazyListState,
    reorder: GridReorderState<Any?>,
    rows: List<Any?>,
    scope: ColumnScope,
) {
    scope.apply {
        Text(
            "Each player shows the cape from the first provider here that has one. " +
                "Drag to change the order. PolyPlus always stays on top.",
            color = theme.textColorSecondary,
            style = theme.typography.small,
        )

        // PolyPlus is pinned above the reorderable list and cannot be moved.
        CapeOrderRow(
            provider = CapeProvider.POLYPLUS,
            enabled = CapeOrder.isEnabled(CapeProvider.POLYPLUS),
            locked = true,
            showing = winner == CapeProvider.POLYPLUS,
        )

        // Capping the height at ORDER_LIST_MAX_HEIGHT makes the list scroll inside the sheet
        // instead of stretching it. The same listState is used for both the container and the
        // list, so dragging and scrolling stay in step.
        ScrollContainer(
            listState = listState,
            modifier = Modifier.fillMaxWidth()
                .heightIn(max = ORDER_LIST_MAX_HEIGHT),
        ) {
            capeOrderSheetList(reorder, listState, rows, winner, this)
        }
    }
}

private fun capeOrderRowToggle(provider: CapeProvider, nowEnabled: Boolean) {
    CapeOrder.setEnabled(provider, nowEnabled)
}

/**
 * A 16dp box centres the 14dp icon, which leaves 1dp of space on each side.
 */
@Composable private fun infoTipContent(theme: PolyThemeData) {
    val theme_ = theme
    Box(
        modifier = Modifier.size(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            name = "info",
            modifier = Modifier.size(14.dp),
            color = theme_.textColorSecondary,
        )
    }
}

// Type switch over MojangCapeState, linked on first use and cached.
private fun typeSwitchSite(value: Any?, restart: Int): Int {
    // Cell 0 holds the linked call site. Because keep uses compareAndSet, threads that race on
    // first use all end up with the first result that was stored.
    var site: BootstrapLinkage? = BootstrapLinkage.cells.get(0)
    if (site == null)
        try {
            site = BootstrapLinkage.keep(
                0,
                BootstrapLinkage.site(
                    typeSwitchHandle(),
                    MethodHandles.lookup(),
                    "typeSwitch",
                    typeSwitchSignature(),
                    MojangCapeState.Loaded::class.java,
                    MojangCapeState.Unavailable::class.java,
                ),
                null,
            )
        } catch (e: LinkageError) {
            // The error is cached rather than retried, so every later call gets the same
            // LinkageError from get().
            site = BootstrapLinkage.keep(0, null, e)
        }
    try {
        // invokeExact needs the exact (Object, int) to int type, and site() has already checked
        // this. With restart 0 the switch returns 0 for Loaded, 1 for Unavailable, 2 for any other
        // type and -1 for null.
        return (
            site!!.get() as CallSite
        ).target.invokeExact(value, restart) as Int
    } catch (t: Throwable) {
        // Any throwable, including a checked one, is rethrown unchanged through pass.
        throw BootstrapLinkage.pass<Throwable>(t)
    }
}

/**
 * Cell 1 caches the bootstrap handle, so the reflective lookup runs at most once per successful
 * store.
 */
private fun typeSwitchHandle(): MethodHandle {
    var h: BootstrapLinkage? = BootstrapLinkage.cells.get(1)
    if (h == null)
        try {
            h = BootstrapLinkage.keep(
                1,
                MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", typeSwitchBootstrapType()),
                null,
            )
        } catch (e: ReflectiveOperationException) {
            // failure turns the reflective exception into a LinkageError, which lets it be cached
            // like the others.
            h = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(e))
        } catch (e: LinkageError) {
            h = BootstrapLinkage.keep(1, null, e)
        }
    return h!!.get() as MethodHandle
}

/**
 * This is the typeSwitch bootstrap shape: lookup, name, call-site type, and a varargs array of
 * labels.
 */
private fun typeSwitchBootstrapType(): MethodType =
    MethodType.methodType(
        CallSite::class.java,
        MethodHandles.Lookup::class.java,
        String::class.java,
        MethodType::class.java,
        Array<Any>::class.java,
    )

private fun typeSwitchSignature(): MethodType =
    MethodType.methodType(Int::class.javaPrimitiveType, Any::class.java, Int::class.javaPrimitiveType)

/**
 * Holds the outcome of one linkage attempt: either a value, or an error that get() throws.
 */
private class BootstrapLinkage(private val value: Any?,
    private val error: LinkageError?) {

    fun get(): Any? {
        if (error != null)
            throw error
        return value
    }

    companion object {
        val cells: AtomicReferenceArray<BootstrapLinkage?> =
            AtomicReferenceArray<BootstrapLinkage?>(2)

        /**
         * A second keep on a filled cell changes nothing and returns the value that was stored
         * first.
         */
        fun keep(cell: Int, value: Any?, error: LinkageError?): BootstrapLinkage {
            BootstrapLinkage.cells.compareAndSet(cell, null, BootstrapLinkage(value, error))
            return BootstrapLinkage.cells.get(cell)!!
        }

        /**
         * a[2] is the requested MethodType. If the returned site's target differs from it,
         * WrongMethodTypeException is thrown, which is then wrapped in BootstrapMethodError.
         */
        fun site(bootstrap: MethodHandle, vararg a: Any?): Any {
            try {
                val r = bootstrap.invokeWithArguments(*a)
                if (r !is CallSite)
                    throw ClassCastException()
                if (r.target.type() != a[2])
                    throw WrongMethodTypeException()
                return r
            } catch (e: Error) {
                throw e
            } catch (e: Throwable) {
                throw BootstrapMethodError(e)
            }
        }

        /**
         * The result goes through identity of class a[2], so a value of the wrong type fails, and
         * that failure is wrapped as BootstrapMethodError.
         */
        fun constant(bootstrap: MethodHandle, vararg a: Any?): Any? {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
                        .parameterType(0) != MethodHandles.Lookup::class.java)
                    throw BootstrapMethodError()
                return MethodHandles.identity(a[2] as Class<*>)
                    .invoke(bootstrap.invokeWithArguments(*a))
            } catch (e: Error) {
                throw e
            } catch (e: Throwable) {
                throw BootstrapMethodError(e)
            }
        }

        /**
         * For example, NoSuchMethodException becomes NoSuchMethodError with the exception as its
         * cause. A cause that is already a LinkageError is returned as it is.
         */
        fun failure(e: ReflectiveOperationException): LinkageError {
            if (e.cause is LinkageError)
                return e.cause as LinkageError
            var error: LinkageError = IncompatibleClassChangeError(e.message)
            if (e is IllegalAccessException)
                error = IllegalAccessError(e.message)
            if (e is NoSuchMethodException)
                error = NoSuchMethodError(e.message)
            if (e is NoSuchFieldException)
                error = NoSuchFieldError(e.message)
            error.initCause(if (e.cause != null) e.cause else e)
            return error
        }

        /**
         * Because of erasure the cast to T is never checked, so e is thrown as it is. The declared
         * return type only lets callers write throw pass(t).
         */
        @Suppress("UNCHECKED_CAST") fun <T: Throwable?> pass(e: Throwable): RuntimeException {
            throw e as T
        }
    }

}
