package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_06007608;

import org.melmevik.polyplus.client.gui.screens.connection.TerrainCard;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Passes the name of the world about to load (or its folder) to {@link TerrainCard}. */
@Mixin(Minecraft.class)
public class MixinMinecraftWorldLoad {

    @Inject(method = "m_16362034", at = @At("HEAD"))
    private void polyplus$noteWorldLoad(String folder, String name, C_06007608 settings, CallbackInfo ci) {
        // Falls back to the folder when the name is null; if both are null, null is passed.
        TerrainCard.noteWorldLoad(name != null ? name : folder);
    }
}
