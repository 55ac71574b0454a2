/*
 * Exposes a getter and setter pair for binding an EmoteController to an avatar being rendered.
 */
package org.melmevik.polyplus.client.cosmetics.access;

import org.melmevik.polyplus.client.emotes.playback.EmoteController;

public interface AvatarEmoteRenderAccess {
    EmoteController polyplus$boundEmoteController();

    void polyplus$bindEmoteController(EmoteController controller);
}
