package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.MutableState

// Called while the range slider is dragged: keeps the dragged value and applies it at once for live settings.
private fun onRangeValueChange(
    kind: SettingKind.Range,
    dragDelegate: MutableState<Float?>,
): (Float) -> Unit = { dragged ->
    dragDelegate.value = dragged
    if (kind.live) kind.set(dragged)
}

// Called when the drag ends: applies the last dragged value, clears it, saves and reports the change.
private fun onRangeValueChangeFinished(
    kind: SettingKind.Range,
    changed: () -> Unit,
    dragDelegate: MutableState<Float?>,
): () -> Unit = {
    dragDelegate.value?.let { kind.set(it) }
    dragDelegate.value = null
    SettingsPlatform.save()
    changed()
}
