/*
 * Size and count caps for archives; the per-entry cap defaults to unbounded.
 */
package org.melmevik.polyplus.client.cosmetics.assets

data class ArchiveLimits(
    val maxDownloadBytes: Long,
    val maxExtractedBytes: Long,
    val maxEntries: Int,
    val maxEntryBytes: Long = Long.MAX_VALUE,
)
