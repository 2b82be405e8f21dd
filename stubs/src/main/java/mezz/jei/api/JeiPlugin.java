// Stand-in for JEI's mezz.jei.api.JeiPlugin: only what this project calls.
package mezz.jei.api;

public @interface JeiPlugin {
}
