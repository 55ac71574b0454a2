package org.melmevik.polyplus.mixin.client.access;

import java.util.concurrent.atomic.AtomicBoolean;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the source handle ({@code field_18893}) and the initialization flag ({@code field_18894}).
 */
@Mixin(Channel.class)
public interface ChannelAccessor {
    /**
     * Read-only: no setter is generated for the handle.
     */
    @Accessor("field_18893")
    int polyplus$source();

    /**
     * Returns the field's own AtomicBoolean, so changes to it affect the instance.
     */
    @Accessor("field_18894")
    AtomicBoolean polyplus$initialized();
}
