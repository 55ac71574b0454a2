/*
 * Shows the cosmetics loading screen, or its failure state, from a progress snapshot.
 * CosmeticsLoadingScreen picks the heading and message from the snapshot's failure text. On
 * failure it offers a Retry button that calls onRetry, unless the failure is the exact
 * outdated-runtime text. Otherwise it shows a ProgressBar. That bar fills toward a known fraction,
 * or sweeps a segment across the track when the fraction is null.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.ppShape

@Composable
fun CosmeticsLoadingScreen(state: CosmeticLoadProgress.Snapshot, onRetry: () -> Unit) {
    // Any non-null failure counts as failed, even an empty string.
    val failed = state.failure != null
    // This is an exact string comparison, so any other wording takes the generic failure path.
    val outdatedRuntime = state.failure == "Fabric Language Kotlin is out of date"
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SocialText(
            if (failed) "Couldn't load cosmetics" else "Loading cosmetics",
            fontSize = 16.sp,
            color = OneConfigTheme.current.textColor,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        // The outdatedRuntime case must come before failed because it is always also a failure;
        // swapping them would show the connection message for an outdated runtime.
        val message = when {
            outdatedRuntime ->
                "PolyPlus needs a newer Fabric Language Kotlin. Update it and restart the game."
            failed -> "PolyPlus couldn't reach its servers (${state.failure}). Check your connection and try again."
            else -> state.label
        }
        SocialText(
            message,
            fontSize = 12.sp,
            modifier = Modifier.width(360.dp),
            color = OneConfigTheme.current.textColorSecondary,
            textAlign = TextAlign.Center,
        )
        if (failed) {
            // The outdated-runtime message asks for an update and a restart, so no Retry button is
            // shown for it.
            if (!outdatedRuntime) {
                Spacer(Modifier.height(2.dp))
                SmallButton("Retry", "refresh", true, onRetry)
            }
        } else {
            // A null fraction here selects the indeterminate sweep inside ProgressBar.
            ProgressBar(state.fraction, Modifier.width(360.dp))
        }
    }
}

@Composable
private fun ProgressBar(fraction: Float?, modifier: Modifier) {
    val t = OneConfigTheme.current
    val shape = ppShape(4.dp)
    Box(
        modifier
            .height(8.dp)
            .clip(shape)
            .background(t.chipBackground)
            .border(1.dp, t.borderColor, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        if (fraction != null) {
            // Clamping keeps fillMaxWidth within 0..1, so 1.3 becomes 1 and -0.2 becomes 0. Each
            // new fraction animates over 220 ms from the value currently shown.
            val eased = animateFloatAsState(fraction.coerceIn(0f, 1f), tween(220)).value
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(eased)
                    .clip(shape)
                    .background(OneConfigTheme.accent),
            )
        } else {
            // Unknown progress: a segment sweeps repeatedly across the track.
            val transition = rememberInfiniteTransition("cosmeticsLoadingSweep")
            // The head runs linearly from -0.35 to 1 and restarts every 1100 ms. At -0.35 the
            // segment covers -0.35..0 of the track, just out of view on the left. At 1 it covers
            // 1..1.35, just past the right edge. The clip on the track hides the overflow.
            val head by transition.animateFloat(
                initialValue = -SWEEP_WIDTH_FRACTION,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(1100, easing = LinearEasing),
                    RepeatMode.Restart,
                ),
                label = "cosmeticsLoadingSweepHead",
            )
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The track width in dp turns the fractional head into an offset. For example, on
                // a 360 dp track with head 0.5, the offset is 180 dp and the segment is 126 dp
                // wide.
                val width = maxWidth
                Box(
                    Modifier
                        .offset(x = width * head)
                        .fillMaxHeight()
                        .width(width * SWEEP_WIDTH_FRACTION)
                        .clip(shape)
                        .background(OneConfigTheme.accent),
                )
            }
        }
    }
}

/**
 * This is the sweep segment's share of the track width. It also sets the head's starting value, so
 * the segment enters from fully off-track.
 */
private const val SWEEP_WIDTH_FRACTION = 0.35f
