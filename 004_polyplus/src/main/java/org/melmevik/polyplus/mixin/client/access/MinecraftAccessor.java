/*
 * Gathers accessors on Minecraft for five fields: setters for an int, a C_87604186 and a
 * C_06196994, and getters for a PropertyMap and a C_05587068.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.authlib.properties.PropertyMap;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_05587068;
import net.minecraft.unmapped.C_06196994;
import net.minecraft.unmapped.C_87604186;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftAccessor {
    @Accessor("f_12143847") void polyplus$setAttackDelay(int delay);
    @Mutable
    @Accessor("f_69329575") void polyplus$setSession(C_87604186 user);
    @Accessor("f_19873772") PropertyMap polyplus$getProfileProperties();
    @Accessor("f_14235564") void polyplus$setMainRenderTarget(C_06196994 target);
    @Accessor("f_49692220") C_05587068 polyplus$getConnection();
}
