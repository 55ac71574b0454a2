// Stand-in for the mixinconstraints library's mod-presence constraint (not on a public registry), on a
// mixin class or one of its injectors.
package com.moulberry.mixinconstraints.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface IfModLoaded {
    String value();

    String minVersion() default "";

    String maxVersion() default "";
}
