/*
 * Changes three spots inside Confirm Disconnect's PauseScreenMixin handlers through MixinSquared.
 * In onDisconnect and tickDelay, each read of the field_1755 screen field is swapped for
 * getVanilla() when it holds a OneClientPauseScreen, and any other screen passes through
 * unchanged. In onDisconnect, the parent handed to ConfirmDisconnectScreen becomes the
 * OneClientPauseScreen being shown. Together, the handler's checks see the vanilla pause screen
 * while the dialog is parented to the replacement.
 */
package org.melmevik.polyplus.mixin.compat.confirmdisconnect;

import com.bawnorton.mixinsquared.TargetHandler;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;

import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

// Confirm Disconnect reads the current screen as the vanilla pause screen; these handlers map the
// replacement pause screen to its vanilla one
@Mixin(value = PauseScreen.class, priority = 1500)
public class MixinConfirmDisconnectPauseScreen {
  /**
   * require = 0 and expect = 0 make this a no-op when Confirm Disconnect or the handler is not
   * present.
   */
  @TargetHandler(
    mixin = "dev.microcontrollers.confirmdisconnect.mixin.PauseScreenMixin",
    name = "onDisconnect"
  )
  @ModifyExpressionValue(
    method = "@MixinSquared:Handler",
    at = @At(
      value = "FIELD",
      target = "Lnet/minecraft/class_310;field_1755:Lnet/minecraft/class_437;"
    ),
    require = 0,
    expect = 0
  )
  private static Screen polyplus$vanillaPauseScreen(Screen shown) {
    // The casts through Object allow the type test and conversion between these types; null fails
    // the test and is returned as is.
    return (Object) shown instanceof OneClientPauseScreen pause ? (Screen) (Object) pause.getVanilla() : shown;
  }

  // the confirmation dialog gets the shown pause screen as its parent
  @TargetHandler(
    mixin = "dev.microcontrollers.confirmdisconnect.mixin.PauseScreenMixin",
    name = "onDisconnect"
  )
  @ModifyArg(
    method = "@MixinSquared:Handler",
    at = @At(
      value = "INVOKE",
      target = "Ldev/microcontrollers/confirmdisconnect/ConfirmDisconnectScreen;<init>(Lnet/minecraft/class_2561;Lnet/minecraft/class_437;)V"
    ),
    index = 1,
    require = 0,
    expect = 0
  )
  private static Screen polyplus$shownParent(Screen parent) {
    // The current screen is read again here, because the parent argument may already be the
    // vanilla screen from the mapping above; if nothing replaced is showing, parent is kept.
    return (Object) ClientPlatform.INSTANCE.currentScreen() instanceof OneClientPauseScreen shown
        ? (Screen) (Object) shown : parent;
  }

  /**
   * Same mapping as the onDisconnect one, applied to the tickDelay handler so both handlers see
   * the same vanilla screen.
   */
  @TargetHandler(
    mixin = "dev.microcontrollers.confirmdisconnect.mixin.PauseScreenMixin",
    name = "tickDelay"
  )
  @ModifyExpressionValue(
    method = "@MixinSquared:Handler",
    at = @At(
      value = "FIELD",
      target = "Lnet/minecraft/class_310;field_1755:Lnet/minecraft/class_437;"
    ),
    require = 0,
    expect = 0
  )
  private static Screen polyplus$vanillaPauseScreenForTick(Screen shown) {
    return (Object) shown instanceof OneClientPauseScreen pause ? (Screen) (Object) pause.getVanilla() : shown;
  }
}
