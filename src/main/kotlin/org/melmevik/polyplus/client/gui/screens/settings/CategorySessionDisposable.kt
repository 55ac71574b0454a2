package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Tells every provider that [node] was closed; a failing provider doesn't stop the rest. */
@Suppress("FunctionName")
internal fun CategorySessionDisposable(
    providers: List<SettingsEntryProvider>,
    scope: DisposableEffectScope,
    node: SettingsNode,
): DisposableEffectResult = scope.onDispose {
    // Exceptions are discarded without logging, so this dispose callback never throws itself.
    providers.forEach { provider ->
        runCatching { provider.closed(node.id) }
    }
}
