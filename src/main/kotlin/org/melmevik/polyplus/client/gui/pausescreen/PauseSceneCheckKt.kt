/*
 * Draws a score ring and lazily links SwitchBootstraps.typeSwitch call sites that pick a case
 * number for a LobbySpotState. Each switch function builds its call site on first use, passing its
 * case classes to the bootstrap handle from typeSwitchHandle, and stores the outcome in its own
 * CallSiteLinkage cell (0, 2 or 3; the handle uses cell 1). A LinkageError is cached and rethrown
 * on every later call, while other failures escape uncached. Once linked, the target is invoked
 * with the spot and a restart index.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.runtime.SwitchBootstraps
import org.melmevik.polyplus.client.lobby.LobbySpotState

/** The score ring's stroke thickness. */
private val RING_STROKE = 8.dp

// Draws the full track, then the progress arc starting at the top.
private fun DrawScope.drawScoreRing(track: Color, fraction: Float, arcTone: Color) {
    val stroke = RING_STROKE.toPx()
    // Half the stroke is inset so the stroke's outer edge stays inside the canvas: with an 8px
    // stroke on a 100px square the arc box is 92x92 at (4,4).
    val inset = stroke / 2f
    val arc = Size(size.width - stroke, size.height - stroke)
    val topLeft = Offset(inset, inset)
    drawArc(track, startAngle = 0f, sweepAngle = 360f, useCenter = false,
        topLeft = topLeft, size = arc, style = Stroke(stroke))
    // Skipping zero keeps the round cap from drawing a dot; -90° is twelve o'clock, and fraction
    // 0.25 sweeps 90° clockwise to three o'clock.
    if (fraction > 0f) drawArc(arcTone, startAngle = -90f, sweepAngle = 360f * fraction, useCenter = false,
        topLeft = topLeft, size = arc, style = Stroke(stroke, cap = StrokeCap.Round))
}

private fun typeSwitchSurveyingSaving(spot: Any?, restart: Int): Int {
    // Two threads may both link here; keep stores only the first outcome and both return it.
    val linked = CallSiteLinkage.cells[0] ?: runCatching {
        CallSiteLinkage.keep(
            0,
            CallSiteLinkage.site(
                typeSwitchHandle(),
                MethodHandles.lookup(),
                "typeSwitch",
                typeSwitchType(),
                LobbySpotState.Surveying::class.java,
                LobbySpotState.Saving::class.java,
            ),
            null,
        )
    }.getOrElse { if (it is LinkageError) CallSiteLinkage.keep(0, null, it) else throw it }
    // The result is the index of the first matching case class at or after restart: a Saving spot
    // gives 1, a null spot gives -1, and an unmatched spot gives 2.
    return try {
        (linked.get() as CallSite).target.invokeExact(spot, restart) as Int
    } catch (thrown: Throwable) {
        // pass rethrows the original throwable itself; the outer throw only satisfies the return
        // type.
        throw CallSiteLinkage.pass(thrown)
    }
}

private fun typeSwitchHandle(): MethodHandle {
    val linked = CallSiteLinkage.cells[1] ?: runCatching {
        CallSiteLinkage.keep(
            1,
            MethodHandles.lookup().findStatic(
                SwitchBootstraps::class.java,
                "typeSwitch",
                linkageBootstrapType(),
            ),
            null,
        )
    }.getOrElse {
        // Reflective lookup failures are mapped to LinkageErrors so they are cached like linkage
        // failures.
        val linkage = when (it) {
            is ReflectiveOperationException -> CallSiteLinkage.failure(it)
            is LinkageError -> it
            else -> throw it
        }
        CallSiteLinkage.keep(1, null, linkage)
    }
    return linked.get() as MethodHandle
}

/**
 * findStatic needs typeSwitch's exact signature; the case classes fill the trailing Object[].
 */
private fun linkageBootstrapType(): MethodType = MethodType.methodType(
    CallSite::class.java,
    arrayOf(
        MethodHandles.Lookup::class.java,
        String::class.java,
        MethodType::class.java,
        Array<Any>::class.java,
    ),
)

/**
 * site rejects a call site whose target type differs from this (Object, int)int.
 */
private fun typeSwitchType(): MethodType = MethodType.methodType(
    Int::class.javaPrimitiveType!!,
    arrayOf(Any::class.java, Int::class.javaPrimitiveType!!),
)

private fun typeSwitchWaiting(spot: Any?, restart: Int): Int {
    val linked = CallSiteLinkage.cells[2] ?: runCatching {
        CallSiteLinkage.keep(
            2,
            CallSiteLinkage.site(
                typeSwitchHandle(),
                MethodHandles.lookup(),
                "typeSwitch",
                typeSwitchType(),
                LobbySpotState.Waiting::class.java,
                LobbySpotState.Surveying::class.java,
                LobbySpotState.Saving::class.java,
            ),
            null,
        )
    }.getOrElse { if (it is LinkageError) CallSiteLinkage.keep(2, null, it) else throw it }
    // Here a Waiting spot gives 0, a Surveying spot 1 and a Saving spot 2.
    return try {
        (linked.get() as CallSite).target.invokeExact(spot, restart) as Int
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

private fun typeSwitchSurveyingSavingAgain(spot: Any?, restart: Int): Int {
    val linked = CallSiteLinkage.cells[3] ?: runCatching {
        CallSiteLinkage.keep(
            3,
            CallSiteLinkage.site(
                typeSwitchHandle(),
                MethodHandles.lookup(),
                "typeSwitch",
                typeSwitchType(),
                LobbySpotState.Surveying::class.java,
                LobbySpotState.Saving::class.java,
            ),
            null,
        )
    }.getOrElse { if (it is LinkageError) CallSiteLinkage.keep(3, null, it) else throw it }
    return try {
        (linked.get() as CallSite).target.invokeExact(spot, restart) as Int
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}
