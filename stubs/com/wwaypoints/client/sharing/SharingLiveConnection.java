// Stand-in for the wWaypoints mod's live sharing connection (another mod, not served; sharing is a paid
// service): it tells the player of the connection coming up, dropping and giving up, each a toast.
// No sharing server is reached here, so nothing calls these but wWaypoints itself. MixinSharingLiveConnection's
// head hook runs at the start of each, as Mixin merges it.
package com.wwaypoints.client.sharing;

import com.wwaypoints.client.screen.UiToast;
import net.fabricmc.loader.impl.launch.knot.MixinHandlers;
import org.melmevik.polyplus.mixin.compat.wwaypoints.MixinSharingLiveConnection;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class SharingLiveConnection {
    public void announceConnected() {
        if (skipped("announceConnected")) return;
        UiToast.post("Live sharing", "Connected", UiToast.Level.SUCCESS);
    }

    public void announceDropped() {
        if (skipped("announceDropped")) return;
        UiToast.post("Live sharing", "Connection lost, reconnecting", UiToast.Level.WARNING);
    }

    public void announceExhausted() {
        if (skipped("announceExhausted")) return;
        UiToast.post("Live sharing", "Could not reconnect", UiToast.Level.ERROR);
    }

    /** The mixin's head hook on the named announcement: true when it cancelled it. */
    private static boolean skipped(String method) {
        CallbackInfo head = new CallbackInfo(method, true);
        MixinHandlers.call(new MixinSharingLiveConnection(), "polyplus$skipToastWithoutSharing", head);
        return head.isCancelled();
    }
}
