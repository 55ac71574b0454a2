/*
 * Lets mod code replace the final UserApiService field of class_5520 through a Mixin-generated
 * setter, with @Mutable lifting the final modifier.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.authlib.minecraft.UserApiService;

import net.minecraft.class_5520;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_5520.class)
public interface PlayerSocialManagerAccessor {
    @Mutable
    @Accessor("field_26912")
    void polyplus$setService(UserApiService service);
}
