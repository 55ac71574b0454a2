// Stand-in for the wWaypoints mod's live sharing connection (another mod, not served; sharing is a paid
// service): it tells the player of the connection coming up, dropping and giving up, each a toast.
// No sharing server is reached here, so nothing calls these but wWaypoints itself.
package com.wwaypoints.client.sharing;

import com.wwaypoints.client.screen.UiToast;

public class SharingLiveConnection {
    public void announceConnected() {
        UiToast.post("Live sharing", "Connected", UiToast.Level.SUCCESS);
    }

    public void announceDropped() {
        UiToast.post("Live sharing", "Connection lost, reconnecting", UiToast.Level.WARNING);
    }

    public void announceExhausted() {
        UiToast.post("Live sharing", "Could not reconnect", UiToast.Level.ERROR);
    }
}
