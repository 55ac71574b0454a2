package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import net.minecraft.unmapped.C_85740840

/**
 * Reports [shown] as hidden to [SettingsMemory] when the effect leaves.
 */
@Suppress("FunctionName")
internal fun DisposableEffectScope.ShownDisposable(shown: C_85740840): DisposableEffectResult = onDispose {
    // Runs when the enclosing effect is disposed, not on each recomposition.
    SettingsMemory.hidden(shown)
}
