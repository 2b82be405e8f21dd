// Stand-in for Jade's snownee.jade.api.WailaPlugin: only what this project calls.
package snownee.jade.api;

public @interface WailaPlugin {
    String value() default "";
}
