package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Empty bodies: each scaffold slot composes nothing.
 */
private val scaffoldRowContent: @Composable RowScope.() -> Unit = {}

private val scaffoldTopContent: @Composable () -> Unit = {}

private val scaffoldBottomContent: @Composable () -> Unit = {}
