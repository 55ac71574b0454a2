/*
 * Pointer handler that keeps awaiting pointer events while its scope lives.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.input.pointer.PointerInputEventHandler

private val dockedPanelPointerHandler = PointerInputEventHandler {
    awaitPointerEventScope(dockedPanelAwaitBlock)
}
