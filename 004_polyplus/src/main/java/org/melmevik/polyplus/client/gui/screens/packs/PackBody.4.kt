package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
private fun DropGap(drag: PackDragState) {
    val accent = OneConfigTheme.accent
    // The gap matches the dragged card's pixel height, converted to dp.
    val h = with(LocalDensity.current) { drag.cardSize.height.toDp() }
    val shape = OneConfigTheme.shape(10.dp)
    // With reduced motion the gap starts fully visible and never animates; otherwise it fades in
    // from 0 to 1 over 120 ms, once per composition entry.
    val shown = remember { Animatable(if (Motion.reduced) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (!Motion.reduced) {
            shown.animateTo(1f, tween(120))
        }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(h)
            .graphicsLayer { alpha = shown.value }
            .clip(shape)
            .background(accent.copy(alpha = 0.08f))
            .border(1.dp, accent.copy(alpha = 0.5f), shape),
    )
}

private fun handleDrop(view: PackView) {
    val s = view.session
    // A null result from finish() means no drop is applied.
    val (payload, target) = view.drag.finish() ?: return
    when (target) {
        is PackDropTarget.Column -> when (target.side) {
            // Ids whose sideOf is null are filtered out before placement.
            PackSide.Selected -> s.request(PackPlacement(payload.ids.filter { s.sideOf(it) != null }, target.anchor, true))
            // Only drags that came from Selected are unselected here; a drop within Available
            // changes nothing.
            PackSide.Available -> if (payload.from == PackSide.Selected) s.unselect(payload.ids)
        }
        is PackDropTarget.Folder -> s.movePacks(payload.ids, target.path)
    }
}
