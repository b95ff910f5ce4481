/** Stand-in of the platform annotation kd.sdk.annotation.SdkModule: names an SDK module and its packages (read by reflection only). */
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkModule {

    String name();

    String desc() default "";

    String[] includePackages() default {};
}
