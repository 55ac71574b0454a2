/*
 * Defines dp sizes and a millisecond constant for the pack page, plus a header composable that
 * passes its title and subtitle to SettingsPageHeader.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.screens.settings.SettingsPageHeader

private val IconSize = 36.dp
private val RowMinHeight = 52.dp
private const val TICK_MILLIS = 50L

/** Page header showing a title and subtitle, using the shared settings header. */
@Composable
fun PackHeader(title: String, subtitle: String) {
    SettingsPageHeader(title = title, subtitle = subtitle)
}
