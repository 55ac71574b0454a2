/*
 * Cancels OneConfig's EventManager.post for world-load events while PolyPlus is building a lobby
 * or player-preview level; all other events, and world loads at other times, are posted unchanged.
 */
package org.melmevik.polyplus.mixin.compat.oneconfig;

import org.melmevik.oneconfig.api.event.v1.EventManager;
import org.melmevik.oneconfig.api.event.v1.events.Event;
import org.melmevik.oneconfig.api.event.v1.events.WorldEvent;
import org.melmevik.polyplus.api.lobby.LobbyApi;
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Keep OneConfig from posting world-load events for the levels PolyPlus
// builds for its lobby and player preview scenes.
@Mixin(value = EventManager.class, remap = false)
public class MixinEventManager {
    @Inject(method = "post", at = @At("HEAD"), cancellable = true, remap = false)
    private void polyplus$hideSceneLevels(Event event, CallbackInfo ci) {
        // Other event types return before the building checks run.
        if (!(event instanceof WorldEvent.Load)) return;
        boolean building = LobbyApi.isBuilding() || PlayerPreviewRenderer.isBuildingLevel();
        // Cancelling at HEAD means no listener receives this load event.
        if (building) ci.cancel();
    }
}
