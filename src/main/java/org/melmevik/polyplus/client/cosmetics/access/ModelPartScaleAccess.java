/*
 * Reads three per-axis scale factors and sets all three together in one call.
 */
package org.melmevik.polyplus.client.cosmetics.access;

public interface ModelPartScaleAccess {
    float polyplus$scaleX();

    float polyplus$scaleY();

    float polyplus$scaleZ();

    void polyplus$setScale(float x, float y, float z);
}
