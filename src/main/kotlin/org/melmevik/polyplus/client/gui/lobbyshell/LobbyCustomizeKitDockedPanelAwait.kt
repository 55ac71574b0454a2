package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Keeps awaiting pointer events for as long as the pointer input scope is alive.
internal val dockedPanelAwaitBlock: suspend AwaitPointerEventScope.() -> Unit =
    { while (true) awaitPointerEvent() }
