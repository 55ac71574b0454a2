package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.screens.settings.SettingsPageHeader

private val IconSize = 36.dp
private val RowMinHeight = 52.dp
/**
 * 50 ms per tick, twenty ticks a second.
 */
private const val TICK_MILLIS = 50L

/** The header at the top of a Packs pane. */
@Composable
internal fun PackHeader(title: String, subtitle: String) =
    SettingsPageHeader(title = title, subtitle = subtitle)
