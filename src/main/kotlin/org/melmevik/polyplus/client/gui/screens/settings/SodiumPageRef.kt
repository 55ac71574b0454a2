package org.melmevik.polyplus.client.gui.screens.settings

import java.util.function.Consumer
import net.minecraft.client.gui.screens.Screen

/** One Sodium page as plain data: sidebar identity + the retained page object that
 * [SodiumBackend] turns into groups. [external] is set only for a page backed by its own
 * Screen. */
class SodiumPageRef(
    val id: String,
    val label: String,
    val icon: String,
    val owner: SettingsOwner,
    val page: Any,
    val external: Consumer<Screen>?,
)
