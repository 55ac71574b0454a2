// Stand-in for MixinSquared's canceller interface (a mixin library not on Maven Central): MixinSquared
// asks each "mixinsquared" entrypoint whether to drop a mixin before it is applied.
package com.bawnorton.mixinsquared.api;

import java.util.List;

public interface MixinCanceller {
    boolean shouldCancel(List<String> targetClassNames, String mixinClassName);
}
