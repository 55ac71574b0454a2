/*
 * Exposes a model root part plus hooks that restore parts to stored rest values and track whether
 * the model was posed.
 */
package org.melmevik.polyplus.client.cosmetics.access;

import net.minecraft.unmapped.C_94760802;

public interface PlayerModelRootAccess {

    C_94760802 polyplus$root();


    void polyplus$resetPart(C_94760802 part);


    void polyplus$copyRest(C_94760802 from, float[] rest);


    void polyplus$markPosed();

    void polyplus$resetPose();
}
