// Stand-in for Wynntils' feature base (another mod, not served): whether the player has the feature on
// (every feature starts on).
package com.wynntils.core.consumers.features;

public abstract class Feature {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }
}
