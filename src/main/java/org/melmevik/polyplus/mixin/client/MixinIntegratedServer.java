package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.server.IntegratedServer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin; it adds and changes nothing in IntegratedServer.
 */
@Mixin(IntegratedServer.class)
public class MixinIntegratedServer {
}
