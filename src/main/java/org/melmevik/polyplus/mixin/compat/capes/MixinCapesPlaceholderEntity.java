/*
 * Sends the static fields that the Capes mod's PlaceholderEntity reads in its getters through
 * CapesCompat, which receives each original value and returns the one to use. Profile, skin, slim
 * flag and cape-loaded flag each go through their own CapesCompat method. Every injector uses
 * require = 0 and expect = 0 with remapping off, so a missing target does not fail at load.
 */
package org.melmevik.polyplus.mixin.compat.capes;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.PlayerSkin;

import org.objectweb.asm.Opcodes;
import org.melmevik.polyplus.compat.CapesCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "me.cael.capes.render.PlaceholderEntity", remap = false)
public abstract class MixinCapesPlaceholderEntity {
    /**
     * Matches every GETSTATIC of gameProfile in the three listed methods, so each read yields
     * previewProfile of the stored value instead.
     */
    @ModifyExpressionValue(method = {"getGameProfile", "getCapeTexture", "getElytraTexture"},
            at = @At(value = "FIELD", target = "Lme/cael/capes/render/PlaceholderEntity;gameProfile:Lcom/mojang/authlib/GameProfile;", opcode = Opcodes.GETSTATIC),
            remap = false, require = 0, expect = 0)
    private GameProfile polyplus$currentProfile(GameProfile original) {
        return CapesCompat.previewProfile(original);
    }

    /**
     * This target gives no field type, so it matches skin by name alone; getCapeTexture is hooked
     * by this injector and by the profile injector.
     */
    @ModifyExpressionValue(method = {"getSkin", "getSkinTexture", "getCapeTexture"},
            at = @At(value = "FIELD", target = "Lme/cael/capes/render/PlaceholderEntity;skin", opcode = Opcodes.GETSTATIC),
            remap = false, require = 0, expect = 0)
    private PlayerSkin polyplus$currentSkin(PlayerSkin original) {
        return CapesCompat.previewSkin(original);
    }

    @ModifyExpressionValue(method = "getSlim",
            at = @At(value = "FIELD", target = "Lme/cael/capes/render/PlaceholderEntity;slim:Z", opcode = Opcodes.GETSTATIC),
            remap = false, require = 0, expect = 0)
    private boolean polyplus$currentSlim(boolean original) {
        return CapesCompat.previewSlim(original);
    }

    /**
     * Only getCapeTexture's read of capeLoaded is changed, so the flag CapesCompat returns decides
     * what that method sees as the cape's loaded state.
     */
    @ModifyExpressionValue(method = "getCapeTexture",
            at = @At(value = "FIELD", target = "Lme/cael/capes/render/PlaceholderEntity;capeLoaded:Z", opcode = Opcodes.GETSTATIC),
            remap = false, require = 0, expect = 0)
    private boolean polyplus$reloadCapeForAccount(boolean original) {
        return CapesCompat.previewCapeLoaded(original);
    }
}
