/*
 * Widens Flashback's canReplaceScreen so it also returns true for screens that
 * MainMenuReplacement.isMenu accepts. With require = 0 and expect = 0, nothing fails when
 * Flashback is not present.
 */
package org.melmevik.polyplus.mixin.compat.flashback;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.gui.screens.Screen;

import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.moulberry.flashback.Flashback", remap = false)
public class MixinFlashbackScreens {
    @ModifyReturnValue(method = "canReplaceScreen", at = @At("RETURN"), remap = false, require = 0, expect = 0)
    private static boolean polyplus$openOverMainMenu(boolean original, @Local(argsOnly = true) Screen screen) {
        // Keeps the original result, so this can only turn false into true; @Local(argsOnly =
        // true) takes the class_437 argument of the static target method.
        return original || MainMenuReplacement.isMenu(screen);
    }
}
