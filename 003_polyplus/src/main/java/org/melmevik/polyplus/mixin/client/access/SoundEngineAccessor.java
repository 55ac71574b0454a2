/*
 * Returns the map in field_18950 of class_1140, whose values are the handles ChannelHandleAccessor
 * reads; SoundManagerAccessor supplies the class_1140.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.Map;

import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_4235;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1140.class)
public interface SoundEngineAccessor {
    @Accessor("field_18950")
    Map<class_1113, class_4235.class_4236> polyplus$channels();
}
