// Stand-in for Wynntils' managers (another mod, not served): its feature manager, the one asked here.
package com.wynntils.core.components;

import com.wynntils.core.consumers.features.FeatureManager;

public final class Managers {
    public static final FeatureManager Feature = new FeatureManager();

    private Managers() {
    }
}
