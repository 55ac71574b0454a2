/*
 * Describes one clickable action on a host page; run receives the value the page's parent supplier
 * returns.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.unmapped.C_85740840

class ArgentumAction(
    val key: String,
    val label: String,
    val hint: String?,
    val enabled: Boolean,
    val run: (C_85740840) -> Unit,
)
