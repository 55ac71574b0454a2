/*
 * The entry prefix matches the focus that OneClientConfigs.entries puts before each tree id.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.ui.unit.dp

internal val OneClientGutter = 25.dp

internal val OneClientSearchWidth = 200.dp

private const val ONECLIENT_ENTRY_PREFIX = "oneclient:config:"

private const val ONECLIENT_FOCUS = "oneclient:option:"
