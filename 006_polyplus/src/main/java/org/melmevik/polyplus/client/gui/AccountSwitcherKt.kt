package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.headShape

/**
 * Used for both the box size and headShape, so the clip matches the block exactly.
 */
private val HEAD_SIZE = 28.dp

/** A non-interactive placeholder row with a pulsing fill. */
@Composable
private fun SkeletonRow() {
    // Alpha runs 0.06 to 0.14 over 700 ms, then back again because of Reverse, so one full pulse
    // takes 1400 ms with no jump at the wrap.
    val pulse by Motion.animateInfiniteFloat(
        initialValue = 0.06f,
        targetValue = 0.14f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
    )
    // One fill drives the head and both bars, so every block pulses in step; only alpha changes,
    // keeping the theme's text hue.
    val fill = OneConfigTheme.current.textColor.copy(alpha = pulse)
    val bar = OneConfigTheme.shape(4.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .height(CustomizeKit.rowHeight)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // head block
        Box(
            Modifier
                .size(HEAD_SIZE)
                .clip(headShape(HEAD_SIZE))
                .background(fill),
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Box(Modifier.width(120.dp).height(10.dp).clip(bar).background(fill)) // name bar
            Box(Modifier.width(70.dp).height(8.dp).clip(bar).background(fill))   // subtitle bar
        }
    }
}
