// Stand-in for Wynntils' cosmetics feature (another mod, not served): while it is on, Wynntils draws its
// players' capes.
package com.wynntils.features.embellishments;

import com.wynntils.core.consumers.features.Feature;

public class WynntilsCosmeticsFeature extends Feature {
}
