package org.melmevik.polyplus.mixin.compat.oneconfig;

import org.melmevik.oneconfig.api.event.v1.EventManager;
import org.melmevik.oneconfig.api.event.v1.events.Event;
import org.melmevik.oneconfig.api.event.v1.events.WorldEvent;
import org.melmevik.polyplus.api.lobby.LobbyApi;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses OneConfig world load events while the lobby scene is building.
 *
 * Listeners of {@link WorldEvent.Load} would otherwise treat the scene's level as a real world.
 */
@Mixin(value = EventManager.class, remap = false)
public class MixinEventManager {

    @Inject(method = "post", at = @At("HEAD"), cancellable = true, remap = false)
    private void polyplus$hideSceneLevels(Event event, CallbackInfo ci) {
        // Other events pass through untouched; only WorldEvent.Load is ever cancelled.
        if (!(event instanceof WorldEvent.Load)) return;
        boolean building = LobbyApi.isBuilding();
        // Cancelling at HEAD means no listener receives the event; when not building, post runs
        // normally.
        if (building) ci.cancel();
    }
}
