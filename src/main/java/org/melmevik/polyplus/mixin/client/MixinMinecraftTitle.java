/*
 * Passes the title that Minecraft.createTitle builds through OneClientWindowTitle.apply and uses
 * whatever that returns as the window title.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.Minecraft;

import org.melmevik.polyplus.client.OneClientWindowTitle;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Minecraft.class)
public class MixinMinecraftTitle {
    @ModifyReturnValue(method = "createTitle", at = @At("RETURN"))
    private String polyplus$oneClientTitle(String vanillaTitle) {
        return OneClientWindowTitle.apply(vanillaTitle);
    }
}
