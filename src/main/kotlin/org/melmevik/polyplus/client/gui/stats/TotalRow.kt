package org.melmevik.polyplus.client.gui.stats

/** A single totals row: a label, its value, and an optional detail. */
internal class TotalRow(val label: String, val value: String, val detail: String? = null)
