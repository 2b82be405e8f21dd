// Stand-in for JEI's mezz.jei.api.runtime.IJeiRuntime: only what this project calls.
package mezz.jei.api.runtime;

public class IJeiRuntime {
}
