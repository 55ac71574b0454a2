/*
 * Reads the private int source field of an audio Channel through a generated Mixin accessor.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Channel.class)
public interface ChannelAccessor {
    @Accessor("source")
    int polyplus$source();
}
