/*
 * Declares a single setter, polyplus$setQuiet, taking a boolean quiet flag.
 */
package org.melmevik.polyplus.client.lobby;

public interface UiAmbienceAccess {
    void polyplus$setQuiet(boolean quiet);
}
