/*
 * Mixin accessor interface for the Minecraft client that generates setters for private fields: the
 * miss-time counter, the user, the profile and user-properties futures, the user API service, the
 * profile key pair manager and the particle engine. @Mutable strips a target field's final
 * modifier so its generated setter can write it.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftAccessor {
    /**
     * Writes the missTime field. The method name calls it the attack delay.
     */
    @Accessor("missTime")
    void polyplus$setAttackDelay(int value);

    /**
     * Each setter writes only its own field, so replacing the user leaves the profile future, API
     * service and key pair manager unchanged unless they are set too.
     */
    @Mutable @Accessor("user")
    void polyplus$setUser(User user);

    @Mutable @Accessor("profileFuture")
    void polyplus$setProfileFuture(CompletableFuture<ProfileResult> future);

    @Mutable @Accessor("userApiService")
    void polyplus$setUserApiService(UserApiService service);

    @Mutable @Accessor("userPropertiesFuture")
    void polyplus$setUserPropertiesFuture(CompletableFuture<UserApiService.UserProperties> future);

    @Mutable @Accessor("profileKeyPairManager")
    void polyplus$setProfileKeyPairManager(ProfileKeyPairManager manager);

    @Mutable @Accessor("particleEngine")
    void polyplus$setParticleEngine(ParticleEngine particleEngine);
}
