/*
 * Uses MixinSquared to reach the init handler that Better F3's BossbarMixin adds to
 * BossHealthOverlay, and ANDs the result of a method_53536 call there with a further check.
 */
package org.melmevik.polyplus.mixin.compat.betterf3;

import com.bawnorton.mixinsquared.TargetHandler;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// better f3's bossbar handler only counts the debug hud as shown while it is actually open
@Mixin(value = BossHealthOverlay.class, priority = 1500)
public class MixinBetterF3Bossbar {
  /**
   * require = 0 and expect = 0 let this apply when the handler or call is absent, and Better F3 is
   * then left untouched.
   */
  @TargetHandler(
    mixin = "me.cominixo.betterf3.mixin.bossbar.BossbarMixin",
    name = "init"
  )
  @ModifyExpressionValue(
    method = "@MixinSquared:Handler",
    at = @At(
      value = "INVOKE",
      target = "Lnet/minecraft/class_340;method_53536()Z"
    ),
    require = 0,
    expect = 0
  )
  private boolean polyplus$onlyWhileF3Open(boolean shown) {
    // If shown is false, method_72776 is never called; the result is true only when both are true.
    return shown && Minecraft.method_1551().field_61504.method_72776();
  }
}
