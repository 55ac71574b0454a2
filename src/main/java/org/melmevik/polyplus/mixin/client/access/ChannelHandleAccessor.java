/*
 * Reads the Channel wrapped by a ChannelAccess.ChannelHandle; ChannelAccessor then reaches that
 * channel's int source.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.sounds.ChannelAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChannelAccess.ChannelHandle.class)
public interface ChannelHandleAccessor {
    /**
     * Getter only; the handle's channel cannot be swapped here.
     */
    @Accessor("channel")
    Channel polyplus$channel();
}
