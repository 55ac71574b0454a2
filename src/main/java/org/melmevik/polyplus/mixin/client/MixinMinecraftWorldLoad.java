package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.melmevik.polyplus.client.gui.screens.connection.TerrainCard;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds the join terrain card on integrated-server world loads: names the
 * world being loaded and shows a "preparing" screen in place of the
 * disconnect progress screen.
 */
@Mixin(Minecraft.class)
public class MixinMinecraftWorldLoad {

    /** Passes the loading world's name to the terrain card. */
    @Inject(method = "doWorldLoad", at = @At("HEAD"))
    private void polyplus$noteWorldLoad(LevelStorageSource.LevelStorageAccess levelSource, PackRepository packRepository, WorldStem worldStem, Optional<GameRules> loadedRules, boolean newWorld, CallbackInfo ci) {
        // Runs at HEAD, so the world name is recorded before the wrapped disconnect call later in
        // this same method.
        TerrainCard.noteWorldLoad(worldStem.worldDataAndGenSettings().data().getLevelName());
    }

    /** While a world load is pending, disconnects to the preparing screen instead of vanilla's progress screen. */
    @WrapOperation(method = "doWorldLoad", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;disconnectWithProgressScreen()V"))
    private void polyplus$preparingCard(Minecraft instance, Operation<Void> original) {
        // With a pending load, the preparing message screen takes the place of vanilla's progress
        // screen, and the original call is skipped.
        if (TerrainCard.worldPending()) {
            instance.disconnect(new GenericMessageScreen(TerrainCard.PREPARING), false);
            return;
        }
        // With no pending load, vanilla's disconnect and progress screen are unchanged.
        original.call(instance);
    }
}
