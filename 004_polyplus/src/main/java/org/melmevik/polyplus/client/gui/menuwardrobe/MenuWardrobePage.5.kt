package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep

/**
 * Runs when the effect leaves composition. Any Throwable from clearing the preview cache is
 * swallowed so disposal never fails.
 */
private fun DisposableEffectScope.wardrobeContentDisposeEffect(): DisposableEffectResult = onDispose {
    try {
        PreviewAvatarCache.clear()
    } catch (_: Throwable) {
    }
}

@Composable
private fun WardrobeSection(
    online: Boolean, onAccepted: () -> Unit,
    status: MutableState<String>, consentCard: MutableState<Boolean>,
) {
    // Branch order matters: online always shows the outfit panel, whatever consentCard holds. The
    // consent step appears only when offline and requested.
    when {
        online -> OutfitPanel(
            status = { status.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .height(OutfitRowHeight),
        )

        // Declining clears the flag, which falls back to the capes-only panel. Its onTerms sets
        // the flag again.
        consentCard.value -> ConsentStep(
            message = "Cosmetics and outfits need online services.",
            modifier = Modifier.fillMaxWidth(),
            onDecline = { consentCard.value = false },
            onAccepted = onAccepted,
        )

        else -> CapesOnlyPanel(
            onTerms = { consentCard.value = true },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun SeasonalBundleSection(items: List<StoreItem>, onMarketplace: () -> Unit) {
    SeasonalBundlePanel(
        items = items,
        onViewMarketplace = onMarketplace,
        modifier = Modifier.fillMaxWidth(),
    )
}

private val OutfitRowHeight = 520.dp

/**
 * Shadow oval centred at 86% of the height. For a 1000×600 area: radius 170, oval 340×60, top-left
 * (330, 486).
 */
private fun DrawScope.drawWardrobeGlow() {
    val center = Offset(size.width / 2f, size.height * 0.86f)
    val radius = size.width * 0.34f / 2f
    drawOval(
        brush = Brush.radialGradient(
            0.0f to Color.Black.copy(alpha = 0.55f),
            1.0f to Color.Transparent,
            center = center,
            radius = radius,
        ),
        topLeft = Offset(center.x - radius, center.y - size.height * 0.05f),
        size = Size(radius * 2, size.height * 0.05f * 2),
    )
}
