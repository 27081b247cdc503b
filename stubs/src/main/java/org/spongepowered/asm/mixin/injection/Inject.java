// Stand-in for Mixin's @Inject: marks a callback injected into target methods.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Inject {
    String[] method() default {};

    At[] at();

    boolean cancellable() default false;

    int require() default -1;

    boolean remap() default true;
}
