/*
 * Declares the page scaffold's row item, leading and trailing composables, each with an empty
 * body, so none emits UI.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** ── Page scaffold ────────────────────────────────────────────────────────── */
@Composable
private fun RowScope.PageScaffoldRowItem() { }

@Composable
private fun PageScaffoldLeading() { }

@Composable
private fun PageScaffoldTrailing() { }
