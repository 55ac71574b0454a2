package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable

/** Empty content slot for the scene picker. */
internal val scenePickerContent: @Composable () -> Unit = {
}
