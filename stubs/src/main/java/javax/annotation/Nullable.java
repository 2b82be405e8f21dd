// Stand-in for JSR-305's javax.annotation.Nullable (shipped with Minecraft): only what this project calls.
package javax.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The annotated element may be null. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Nullable {
}
