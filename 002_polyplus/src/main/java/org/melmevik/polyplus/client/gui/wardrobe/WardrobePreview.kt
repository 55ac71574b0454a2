package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.network.http.responses.BodySlot

/**
 * This value sets the preview's layout height and also feeds the shift calculation, so both always
 * agree.
 */
private val PREVIEW_HEIGHT = 330.dp

// How large the full body is drawn relative to the preview's height.
private const val BODY_MODEL_SCALE = 0.50f

private const val BODY_ANCHOR = 0.5f

// Scale and anchor used when a head cosmetic is shown, so the hat stays in frame.
private const val HAT_MODEL_SCALE = 0.4f

private const val HAT_ANCHOR = 0.59f

/** The player preview with the selected item, an optional header, variant chips and aura colour pill. */
@Composable
fun PreviewPanel(
    selected: CosmeticUiItem?,
    status: String?,
    modifier: Modifier,
    heading: Pair<String, String>? = null,
    selectedVariantId: Int? = null,
    onSelectVariant: (Int) -> Unit = {},
    rotation: PreviewRotation? = null,
    onResetRotation: () -> Unit = {},
    selectionPreview: SelectionPreview? = null,
    showAuraColor: Boolean = false,
    auraColor: Int? = null,
    onPreviewAuraColor: (Int) -> Unit = {},
    onSelectAuraColor: (Int?) -> Unit = {},
) {
    // Both heights stay 0 until the first layout reports them through onSizeChanged. The state
    // write then recomposes with the real values, so the first frame draws the preview unshifted.
    var panelHeight by remember { mutableIntStateOf(0) }
    var headerHeight by remember { mutableIntStateOf(0) }
    // An explicit heading replaces the selected item's name and collection. With neither, title
    // and subtitle are both null.
    val (title, subtitle) = heading ?: (selected?.let { it.name to it.collection } ?: (null to null))
    // A subtitle alone never makes a header because it is only drawn under a title.
    val hasHeader = title != null || status != null
    val density = LocalDensity.current
    val previewHeightPx = with(density) { PREVIEW_HEIGHT.roundToPx() }
    // The preview is centred, so its top edge sits (panelHeight - previewHeightPx) / 2 below the
    // panel top; the shift is how far the header reaches past that edge. Example: a 500 px panel,
    // a 330 px preview and a 120 px header give 120 - 85 = 35 px. It never goes negative, so a
    // short header leaves the preview centred.
    val previewShift = if (!hasHeader) {
        0
    } else {
        (headerHeight - ((panelHeight - previewHeightPx) / 2)).coerceAtLeast(0)
    }
    Box(
        modifier.themedSurface(SurfaceKind.Card, OneConfigTheme.shape(12.dp), interactive = false)
            .onSizeChanged { panelHeight = it.height },
    ) {
        // A selection preview's own flag wins. Without one, this checks whether the local player
        // has a hat equipped.
        val hasHeadCosmetic = (selectionPreview?.hasHeadCosmetic
            ?: CosmeticCatalog.localEquipped().equipped.containsKey(BodySlot.Hat))
        PlayerPreview(
            modifier = Modifier
                .align(Alignment.Center)
                // header card: push the preview down below the header
                .offset { IntOffset(0, previewShift) }
                .fillMaxWidth()
                .height(PREVIEW_HEIGHT),
            // Falls back to the live local player when no selection preview is given.
            source = selectionPreview?.source ?: PlayerPreviewSource.LocalLive,
            interactive = false,
            modelScale = if (hasHeadCosmetic) HAT_MODEL_SCALE else BODY_MODEL_SCALE,
            anchor = if (hasHeadCosmetic) HAT_ANCHOR else BODY_ANCHOR,
            yaw = 202.9f,
            autoRotate = true,
            rotation = rotation,
        )
        ResetRotationButton(rotation, onResetRotation)
        // The header is declared after the preview, so it draws over it.
        Column(
            Modifier
                .align(Alignment.TopStart)
                .onSizeChanged { headerHeight = it.height }
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (title != null) {
                Column {
                    Text(
                        title,
                        color = OneConfigTheme.current.textColor,
                        style = OneConfigTheme.current.typography.body
                            .copy(fontWeight = FontWeight.Medium),
                    )
                    if (subtitle != null) {
                        Text(
                            subtitle,
                            color = OneConfigTheme.current.textColorSecondary,
                            style = OneConfigTheme.current.typography.small,
                        )
                    }
                }
            }
            if (status != null) {
                Text(
                    status,
                    color = OneConfigTheme.current.textColorSecondary,
                    style = OneConfigTheme.current.typography.small,
                )
            }
        }
        // With a null selection, or hasVariants not true, the list is empty even if variants
        // exist.
        val variants = if (selected?.hasVariants == true) selected.variants else emptyList()
        // The bottom column is only added when it has a variant block or an aura pill to show.
        if (variants.isNotEmpty() || showAuraColor) {
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (variants.isNotEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().themedSurface(
                            kind = SurfaceKind.Field,
                            shape = OneConfigTheme.shape(12.dp),
                            interactive = false,
                        ).padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            "Variants",
                            color = OneConfigTheme.current.textColorSecondary,
                            style = OneConfigTheme.current.typography.small,
                        )
                        VariantChips(variants, selectedVariantId, onSelectVariant)
                    }
                }
                if (showAuraColor) {
                    PreviewPill(
                        auraColor,
                        onPreviewAuraColor,
                        onSelectAuraColor,
                        Modifier.align(Alignment.CenterHorizontally),
                    )
                }
            }
        }
    }
}

// Size bounds for chips.
private val MAX_CHIP_HEIGHT = 96.dp
private val MAX_CHIP_WIDTH = 168.dp
private val PILL_RADIUS = 18.dp
