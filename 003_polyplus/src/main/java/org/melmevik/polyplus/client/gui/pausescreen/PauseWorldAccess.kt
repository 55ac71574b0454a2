package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.class_2561
import net.minecraft.class_310

/** Pause-screen values read directly from the client. */
internal object PauseWorldAccess {
    val singleplayer: Boolean get() = class_310.method_1551().method_1496()

    /**
     * Read again on every access; the value is not cached.
     */
    val hostLabel: String get() = class_2561.method_43471("polyplus.hostWorld").string
}
