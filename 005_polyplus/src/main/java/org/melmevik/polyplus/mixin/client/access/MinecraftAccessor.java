/*
 * Mixin setters that let mod code replace several fields of a class_310 instance after
 * construction, by casting the instance to this interface. The fields are the class_320 user, the
 * profile and user-properties futures, the UserApiService, the class_7853 and class_6628 managers,
 * and the int field field_1771.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_6628;
import net.minecraft.class_7853;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_310.class)
public interface MinecraftAccessor {
    @Accessor("field_1771")
    void polyplus$setAttackDelay(int delay);

    @Mutable
    @Accessor("field_1726")
    void polyplus$setUser(class_320 user);

    @Mutable
    @Accessor("field_45899")
    void polyplus$setProfileFuture(CompletableFuture<ProfileResult> future);

    @Mutable
    @Accessor("field_26902")
    void polyplus$setUserApiService(UserApiService service);

    @Mutable
    @Accessor("field_47680")
    void polyplus$setUserPropertiesFuture(CompletableFuture<UserApiService.UserProperties> future);

    @Mutable
    @Accessor("field_39068")
    void polyplus$setProfileKeyPairManager(class_7853 manager);

    @Mutable
    @Accessor("field_41331")
    void polyplus$setTelemetryManager(class_6628 manager);
}
