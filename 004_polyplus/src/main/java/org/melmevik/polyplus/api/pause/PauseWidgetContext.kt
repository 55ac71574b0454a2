package org.melmevik.polyplus.api.pause

import java.util.function.Function
import net.minecraft.unmapped.C_85740840
import org.jetbrains.annotations.ApiStatus

/** Live access to the vanilla pause screen for pause-menu widgets. */
@ApiStatus.Experimental
@ApiStatus.NonExtendable
interface PauseWidgetContext {
    /** The vanilla pause screen this widget was placed on. */
    val pauseScreen: C_85740840

    /** Whether to honor reduced-motion preferences when animating. */
    val reducedMotion: Boolean

    /** Open a follow-up Minecraft screen built from the previous one. */
    fun openScreen(factory: Function<C_85740840, C_85740840>)

    /** Close the pause screen. */
    fun closePauseScreen()
}
