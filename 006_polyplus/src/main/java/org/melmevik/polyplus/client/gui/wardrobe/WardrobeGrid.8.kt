package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement

/**
 * A vertical column of swatches for a cosmetic's variants, aligned
 * to the end edge. Each swatch is its own [TooltipBox] so hovering it
 * shows the variant's name.
 */
@Composable
private fun variantSwatchesContent(
	variants: List<CosmeticVariantUi>,
	selectedVariantId: Int?,
	onPick: (Int?) -> Unit,
) {
	// Full width gives Alignment.End room to push the swatches to the end edge.
	Column(
		modifier = Modifier.fillMaxWidth(),
		verticalArrangement = Arrangement.spacedBy(4.dp),
		horizontalAlignment = Alignment.End,
	) {
		variants.forEach { variant ->
			TooltipBox(
				variant.name,
				Modifier,
				TooltipPlacement.AboveStart,
			) { variantSwatchTooltipContent(variant, selectedVariantId, onPick) }
		}
	}
}

// ── Rename dialog popup ─────────────────────────────────────────────

private fun renamePopupConfirm(
	onDismiss: () -> Unit,
	current: String,
	onSave: (String) -> Unit,
	value: MutableState<String>,
) {
	val name = renamePopupValue(value).trim()
	// A blank or whitespace-only name does nothing, leaving the popup open so the user can keep
	// editing.
	if (name.isNotEmpty()) {
		onDismiss()
		// An unchanged name still closes the popup but skips onSave; surrounding spaces are
		// trimmed before this comparison.
		if (name != current) onSave(name)
	}
}

private fun renamePopupOnChange(value: MutableState<String>, it: String) = renamePopupSetValue(value, it)
