// Stand-in for MixinSquared's TargetHandler annotation (a library not on Maven Central): names the
// other mod's mixin handler that a "@MixinSquared:Handler" injector targets.
package com.bawnorton.mixinsquared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface TargetHandler {
    String mixin();

    String name();
}
