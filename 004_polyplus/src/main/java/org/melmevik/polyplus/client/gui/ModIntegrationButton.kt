package org.melmevik.polyplus.client.gui

import net.minecraft.unmapped.C_85740840

/**
 * The logo supplier runs at most once, on first read of logo.
 */
class ModIntegrationButton(
    val icon: String,
    val tooltip: String,
    val isPresent: () -> Boolean,
    val onClick: (C_85740840?) -> Unit,
    logo: () -> ByteArray? = { null },
) {
    /** Embedded brand logo, if any; loaded lazily. */
    val logo: ByteArray? by lazy(logo)
}
