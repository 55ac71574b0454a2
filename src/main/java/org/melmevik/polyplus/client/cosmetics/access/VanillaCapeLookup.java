/*
 * Exposes one accessor that returns a cape value typed only as Object.
 */
package org.melmevik.polyplus.client.cosmetics.access;

public interface VanillaCapeLookup {
    Object polyplus$vanillaCape();
}
