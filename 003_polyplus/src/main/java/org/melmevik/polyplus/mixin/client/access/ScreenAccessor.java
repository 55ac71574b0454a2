package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_6379;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_437.class)
public interface ScreenAccessor {
    /**
     * The bounds mirror the target: the widget must be all three types, and it returns typed as T.
     */
    @Invoker("method_37063")
    <T extends class_364 & class_4068 & class_6379> T polyplusAddRenderableWidget(T widget);

    @Invoker("method_37060")
    <T extends class_4068> T polyplusAddRenderableOnly(T widget);
}
