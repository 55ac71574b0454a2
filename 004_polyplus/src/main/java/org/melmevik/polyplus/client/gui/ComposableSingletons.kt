/*
 * Holds two composable lambdas, each created once when the object is initialized and kept in a
 * field, so every read returns the same instance. Each lambda checks its change flags and wraps
 * its body in optional trace events. One draws a close icon tinted with the ghost button content
 * color; the other draws the notifications center panel.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonDefaults
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.NotificationsCenterPanel

object `ComposableSingletons$PolyPlusMainMenuScreenKt` {

    @Suppress("UNCHECKED_CAST")
    internal val `lambda$-808963264`: Function2<Composer, Int, Unit> = composableLambdaInstance(-808963264, false) { c: Composer, changed: Int ->
        sourceInformation(c, "C696@30778L32,696@30734L99:PolyPlusMainMenuScreen.kt#2x01sw")
        // Skips recomposition when the caller reports unchanged inputs
        if (c.shouldExecute((changed and 3) != 2, changed and 1)) {
            // Start and end events are each guarded by isTraceInProgress, so with tracing off
            // neither runs, while the body still runs.
            if (isTraceInProgress()) {
                traceEventStart(
                    -808963264, changed, -1,
                    "org.melmevik.polyplus.client.gui.ComposableSingletons\$PolyPlusMainMenuScreenKt.lambda\$-808963264.<anonymous> (PolyPlusMainMenuScreen.kt:696)"
                )
            }
            // The tint comes from the ghost control style's content color rather than a fixed
            // color.
            val tmp0_iconColor = ButtonDefaults.contentColor(ControlStyle.Ghost, c, 54)
            Icon("assets/polyplus/mainmenu/x-close.svg", tmp0_iconColor, Modifier.size(11.dp), c, 390)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping jumps past this group, so the icon emitted earlier stays in place.
            c.skipToGroupEnd()
        }
        Unit
    } as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal val `lambda$1677771097`: Function2<Composer, Int, Unit> = composableLambdaInstance(1677771097, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C881@38009L26:PolyPlusMainMenuScreen.kt#2x01sw")
        // Skips recomposition when the caller reports unchanged inputs
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1677771097, changed, -1,
                    "org.melmevik.polyplus.client.gui.ComposableSingletons\$PolyPlusMainMenuScreenKt.lambda\$1677771097.<anonymous> (PolyPlusMainMenuScreen.kt:881)"
                )
            }
            NotificationsCenterPanel(null, composer, 0, 1)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        // Returning Unit explicitly matches the Function2<Composer, Int, Unit> type the lambda is
        // cast to.
        Unit
    } as Function2<Composer, Int, Unit>
}
