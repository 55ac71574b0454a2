/*
 * Mixin accessor whose setters replace single fields of class_310 on an instance cast to this
 * interface, several of them holding authlib services, profile futures and user-related objects.
 * Each setter assigns only its own field, so nothing else in the target is updated along with it.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_702;
import net.minecraft.class_7853;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_310.class)
public interface MinecraftAccessor {
    @Accessor("field_1771")
    void polyplus$setAttackDelay(int attackDelay);

    @Mutable
    @Accessor("field_1726")
    void polyplus$setUser(class_320 user);

    @Mutable
    @Accessor("field_45899")
    void polyplus$setProfileFuture(CompletableFuture<ProfileResult> profileFuture);

    @Mutable
    @Accessor("field_26902")
    void polyplus$setUserApiService(UserApiService userApiService);

    @Mutable
    @Accessor("field_47680")
    void polyplus$setUserPropertiesFuture(CompletableFuture<UserApiService.UserProperties> userPropertiesFuture);

    @Mutable
    @Accessor("field_39068")
    void polyplus$setProfileKeyPairManager(class_7853 profileKeyPairManager);

    @Mutable
    @Accessor("field_1713")
    void polyplus$setParticleEngine(class_702 particleEngine);
}
