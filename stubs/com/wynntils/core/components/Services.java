// Stand-in for Wynntils' services (another mod, not served): its cosmetics service, the one asked here.
package com.wynntils.core.components;

import com.wynntils.services.cosmetics.CosmeticsService;

public final class Services {
    public static final CosmeticsService Cosmetics = new CosmeticsService();

    private Services() {
    }
}
