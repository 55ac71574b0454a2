package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.ui.unit.dp

/**
 * Sizes are dp, density-independent units that Compose converts to pixels per screen density.
 */
private val RailWidth = 212.dp
private val RailRowHeight = 36.dp
private val TabGap = 14.dp
private val RowMinHeight = 44.dp
private val SelectWidth = 190.dp
private val InlineSegmentWidth = 150.dp
private const val INLINE_SEGMENT_CHARS = 10
private val TwoColumnWidth = 620.dp
private val SectionGap = 20.dp
private val RowGap = 2.dp
private val ColumnGap = 8.dp
private const val SEGMENT_LIMIT = 5
/**
 * Durations from here down are milliseconds, held as Long.
 */
private const val REFRESH_MILLIS = 500L
private const val MAX_QUERY = 64
private const val FOCUS_SETTLE_MILLIS = 150L
private const val FOCUS_HOLD_MILLIS = 2500L
private const val FOCUS_ALPHA = 0.14f
private const val ACTION_FOCUS = "action:"
private const val WORLD_OPTIONS_ID = "minecraft:worldoptions"
