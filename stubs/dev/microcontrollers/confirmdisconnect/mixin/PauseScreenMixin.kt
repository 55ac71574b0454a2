// Stand-in for Confirm Disconnect's own mixin into the pause screen (another mod, not served): the
// pause screen's leave button asks it first (the PauseScreen stand-in does, while the mod is installed),
// and while the game's screen is the pause screen it opens the prompt over it instead of leaving. The
// listed MixinConfirmDisconnectPauseScreen's hooks run on its read of the screen and the prompt's parent.
package dev.microcontrollers.confirmdisconnect.mixin

import dev.microcontrollers.confirmdisconnect.ConfirmDisconnectScreen
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.mixin.compat.confirmdisconnect.MixinConfirmDisconnectPauseScreen
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

object PauseScreenMixin {
    @JvmStatic
    fun onDisconnect(ci: CallbackInfo) {
        val minecraft = Minecraft.getInstance()
        val shown = MixinHandlers.callStatic(MixinConfirmDisconnectPauseScreen::class.java, "polyplus\$vanillaPauseScreen", minecraft.screen) as Screen?
        if (shown !is PauseScreen) return
        ci.cancel()
        val parent = MixinHandlers.callStatic(MixinConfirmDisconnectPauseScreen::class.java, "polyplus\$shownParent", shown) as Screen
        minecraft.setScreen(ConfirmDisconnectScreen(Component.literal("Are you sure you want to disconnect?"), parent))
    }
}
