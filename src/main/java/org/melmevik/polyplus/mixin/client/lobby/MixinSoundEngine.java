/*
 * Wraps each Map.put call inside the engine's method_4854. When a SoundInstance is stored against
 * a channel handle, LobbySoundGate.bind receives the sound and the handle's channel, read through
 * an accessor.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.melmevik.polyplus.client.lobby.LobbySoundGate;
import org.melmevik.polyplus.mixin.client.access.ChannelHandleAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands each sound's channel to the lobby sound gate as the engine registers it.
 */
@Mixin(SoundEngine.class)
public class MixinSoundEngine {
    @WrapOperation(
        method = "method_4854",
        at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")
    )
    private Object polyplus$bindLobbyChannel(Map<Object, Object> map, Object key, Object value, Operation<Object> original) {
        // The pattern checks guard the cast, so puts with any other key or value types pass
        // through unbound.
        if (key instanceof SoundInstance sound && value instanceof ChannelAccess.ChannelHandle handle) {
            LobbySoundGate.bind(sound, ((ChannelHandleAccessor) (Object) handle).polyplus$channel());
        }
        // Binding happens before the put, and the original put always runs.
        return original.call(map, key, value);
    }
}
