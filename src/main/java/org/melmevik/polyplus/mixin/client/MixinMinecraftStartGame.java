/*
 * Remembers the integrated server's thread when m_49232044 is called with a null level while a
 * server exists. The next m_16362034 call then waits for that thread to end before the new world
 * starts. The field is cleared before the wait, so each remembered thread is waited on at most
 * once.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.multiplayer.ClientLevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melmevik.polyplus.mixin.client.access.MinecraftServerAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MixinMinecraftStartGame {

    @Unique
    private static final Logger polyplus$LOGGER = LogManager.getLogger("PolyPlus");
    @Unique
    private static final long polyplus$STOP_WAIT_MILLIS = 10_000L;

    @Shadow
    private IntegratedServer f_54883745;

    @Unique
    private Thread polyplus$stoppingServer;

    @Inject(method = "m_49232044(Lnet/minecraft/unmapped/C_34399650;Ljava/lang/String;)V", at = @At("HEAD"))
    private void polyplus$rememberStoppingServer(ClientLevel world, String cause, CallbackInfo ci) {
        if (world == null && f_54883745 != null) {
            // Reads the server's thread through the MinecraftServerAccessor interface.
            polyplus$stoppingServer = ((MinecraftServerAccessor) f_54883745).polyplus$getThread();
        }
    }

    @Inject(method = "m_16362034(Ljava/lang/String;Ljava/lang/String;Lnet/minecraft/unmapped/C_06007608;)V", at = @At("HEAD"))
    private void polyplus$waitForStoppingServer(String folder, String levelName, LevelSettings settings,
                                                CallbackInfo ci) {
        Thread stopping = polyplus$stoppingServer;
        polyplus$stoppingServer = null;
        // Returns when there is no thread or it has already ended. It also returns on the thread
        // itself, because joining the current thread would always wait out the full timeout.
        if (stopping == null || !stopping.isAlive() || stopping == Thread.currentThread()) return;
        try {
            stopping.join(polyplus$STOP_WAIT_MILLIS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that join cleared, so code further up still sees the
            // interrupt.
            Thread.currentThread().interrupt();
        }
        // A timeout only logs at debug level, and the world start goes ahead anyway.
        if (stopping.isAlive()) {
            polyplus$LOGGER.debug("Previous integrated server is still stopping after {} ms; starting the new one anyway",
                    polyplus$STOP_WAIT_MILLIS);
        }
    }
}
