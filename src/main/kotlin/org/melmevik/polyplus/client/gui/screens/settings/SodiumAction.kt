/*
 * Data for one group action button; run takes a Screen.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.client.gui.screens.Screen

class SodiumAction(
    val key: String,
    val label: String,
    val hint: String?,
    val enabled: Boolean,
    val run: (Screen) -> Unit,
)
