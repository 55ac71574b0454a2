package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

/**
 * Smooth mouse-wheel scrolling of [state] along the horizontal axis.
 *
 * Every notch is accumulated into [target] over the full scroll range, then the
 * viewport eases to the latest target.
 */
internal suspend fun PointerInputScope.scrollWheelHorizontally(
    state: ScrollState,
    target: Ref.FloatRef,
) = coroutineScope { awaitPointerEventScope { scrollWheel(state, target, this@coroutineScope) } }
