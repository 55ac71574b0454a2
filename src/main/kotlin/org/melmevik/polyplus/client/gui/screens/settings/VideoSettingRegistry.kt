package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.gui.screens.world.DialogSpec

/** The video page's settings as the platform has them now: read afresh on every access. */
object VideoSettingRegistry {
    class Registry(val sections: List<SettingSection>, val restartRequired: Boolean, val pendingDialog: DialogSpec?)

    val registry: Registry
        get() = Registry(SettingsPlatform.videoSections(), SettingsPlatform.restartRequired(), SettingsPlatform.graphicsWarning())
}

/**
 * A callback that marks the settings as changed: calling it recomposes the caller, so the values it
 * reads (such as [VideoSettingRegistry.registry]) are read again.
 */
@Composable
fun rememberSettingsMutationTick(): () -> Unit {
    val tick = remember { mutableIntStateOf(0) }
    // Read here, so a bump invalidates the calling composable.
    tick.intValue
    return remember { { tick.intValue++ } }
}
